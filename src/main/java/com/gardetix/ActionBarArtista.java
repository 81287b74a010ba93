/*
 * Shows one artist's songs fetched through Volley requests, and lets the user open a song's chords
 * or save chords for one song or for the whole artist into the local database. Each action builds
 * a DownloadTask with a mode (0 song list, 1 open a song, 3 save the artist, 4 save a song). For
 * modes 0, 1, 3 and 4, its onPreExecute shows a wait dialog and enqueues a request. Its
 * doInBackground polls until update, fed by CifraEventBroadcaster, stores the response in musicas
 * or cifras and unpauses the task. The background step then writes the received chords through the
 * Light or Full DAOs chosen by the edition's access level, and onPostExecute closes the dialogs
 * and passes the outcome to handleResult. The current task and both dialogs live in static fields
 * shared by every instance, and onDestroy cancels a task only when it belongs to the screen being
 * destroyed.
 */
package com.gardetix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.ListItem;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.token.Auth;
import com.gardetix.modelo.token.TokenFiltro;
import com.gardetix.modelo.SongRowHolder;
import com.gardetix.modelo.volley.Cifra;
import com.gardetix.modelo.volley.RetornoMusica;
import com.gardetix.modelo.ItemListAdapter2;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.volley.ControlaVolley;

import app.res.DrawableIds;
import app.res.ViewIds;
import app.res.LayoutIds;
import app.res.ResourceIds;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import org.apache.log4j.Logger;

import enums.SourceType;
import enums.AccessLevel;
import enums.EventType;
import enums.ItemKind;
import enums.PlanType;
import enums.SongKind;
import types.ArtistState;

import app.core.InterstitialAdManager;
import app.core.AppPreferences;
import app.core.SettingsHolder;
import app.core.CifraUtils;

import app.session.SubscriptionManager;

import listeners.ListCallback;

import model.Artist;
import entity.Chord;
import entity.Genre;
import model.Song;

/**
 * Acts as the ListCallback handed to the ItemListAdapter2 built in handleResult, so row clicks
 * arrive in onItemClick. It is also the Observer registered with CifraEventBroadcaster in
 * onCreate, so request outcomes arrive in update.
 */
public class ActionBarArtista extends AppCompatActivity implements ListCallback, java.util.Observer {
    /**
     * Opens the chords of the clicked song by starting a mode 1 task. That task first saves the
     * received chords, and handleResult then opens them or offers a choice between versions.
     */
    @Override
    public void onItemClick (View view, int position) {

        try{

            // The row's getArtist text is parsed as the numeric code the mode 1 task puts in its
            // request filter. Text that is not a number makes parseInt throw, which lands in the
            // catch below and shows the chord load error toast instead of starting a task.
            SongRowHolder viewHolder = new SongRowHolder(view);

            currentTask = new DownloadTask(this, Integer.parseInt(viewHolder
                    .getArtist().getText().toString()), 1);
            // Replacing the static currentTask means later events handled by update unpause this
            // task, not any earlier one.
            currentTask.execute(null, null, null);

        }catch (Exception e){
            CifraUtils.showToast(getString(ResourceIds.chordLoadError), this);
            this.logger.error(e.getMessage(), e);
        }

    }
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    protected RecyclerView recyclerView;
    /**
     * Index of the version checked in the multi-version dialog. It is reset to 0 each time that
     * dialog is built and is read by its confirm button.
     */
    protected int selectedIndex;
    private RelativeLayout rootLayout;
    private TextView titleView;
    /**
     * Songs from the latest volley_musicas_by_artista event, read as RetornoMusica items. It stays
     * null until the first such event, and handleResult mode 0 treats null as a failed load.
     */
    private java.util.List musicas;
    /**
     * Chord entries (Cifra) from the latest chords-by-song or chords-by-artist event. An error
     * event sets it to null, and it is read both by the background save methods and by
     * handleResult mode 1.
     */
    private java.util.List cifras;
    /**
     * Artist code from the codigoArtista extra, 0 when that extra is absent. It is the filter of
     * the first mode 0 request and of the mode 3 download.
     */
    private Integer artistaId;
    private String artistaNome;
    protected Button button;

    /**
     * Single Toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast;

    private final Logger logger = Logger.getLogger(ActionBarArtista.class);

    /**
     * Loading dialog of the running task. Because it is static, every instance of this screen
     * shares it, and whichever task finishes, or whichever owning screen is destroyed, dismisses
     * it.
     */
    private static androidx.appcompat.app.AlertDialog alertDialog;

    /**
     * Horizontal progress dialog created only for mode 3. downloadMusicasFull and
     * downloadMusicasLight set its maximum and advance its progress while saving.
     */
    private static ProgressDialog progressDialog;

    /**
     * The one task that update feeds. Each new DownloadTask overwrites it, and update only
     * unpauses or cancels the task held here.
     */
    private static DownloadTask currentTask;


    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            EdgeToEdge.enable(this);

            setContentView(LayoutIds.activityArtista);
            // Registering before the first task starts lets update receive the response to the
            // request that the task's onPreExecute enqueues. onDestroy removes the registration.
            CifraEventBroadcaster.getInstance().addObserver(this);
            Intent intent = getIntent();
            // A missing extra leaves the code at 0 and the name null.
            artistaId = intent.getIntExtra("codigoArtista", 0);
            artistaNome = intent.getStringExtra("nomeArtista");

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(DrawableIds.homeAsUpIcon);

            {
                getSupportActionBar().setDisplayOptions(7);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            getSupportActionBar().setTitle(artistaNome);
            getSupportActionBar().setDisplayShowTitleEnabled(true);

            // applies the system bar insets as margins of the root layout
            this.rootLayout = (RelativeLayout) findViewById(ViewIds.rootLayout);
            // Returning CONSUMED stops the same insets from being passed on to the child views, so
            // they are applied once, as margins of the root layout only.
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
                androidx.core.graphics.Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.leftMargin = bars.left;
                mlp.bottomMargin = bars.bottom;
                mlp.topMargin = bars.top;
                mlp.rightMargin = bars.right;
                v.setLayoutParams(mlp);
                return WindowInsetsCompat.CONSUMED;
            });

            recyclerView = (RecyclerView)findViewById(ViewIds.recyclerView);

            // A vertical DividerItemDecoration draws the listDivider drawable between song rows.
            androidx.recyclerview.widget.DividerItemDecoration horizontalDecoration = new

                    androidx.recyclerview.widget.DividerItemDecoration(ActionBarArtista.this, LinearLayoutManager.VERTICAL);
            Drawable horizontalDivider = androidx.core.content.ContextCompat.getDrawable(
                    getBaseContext(), DrawableIds.listDivider);
            horizontalDecoration.setDrawable(horizontalDivider);
            recyclerView.addItemDecoration(horizontalDecoration);

            this.titleView = (TextView)findViewById(ViewIds.titleText);
            Typeface createFromAsset = Typeface.createFromAsset(getAssets(), "fonts/san_francisco.otf");
            this.titleView.setTypeface(createFromAsset, Typeface.BOLD);

            button = (Button)findViewById(ViewIds.downloadButton);

            // The download button saves the artist's chords through a mode 3 task. Errors here are
            // only logged.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View view) {

                    try {
                        downloadArtista();
                        return;

                    }catch (Exception e1) {
                        logger.error(e1.getMessage(), e1);
                    }
                }
            });

            // Mode 0 loads the artist's song list. The task shows a wait dialog and requests the
            // songs, and handleResult fills the RecyclerView when they arrive.
            currentTask = new DownloadTask(this, this.artistaId, 0);
            currentTask.execute(null, null, null);

            // The interstitial appears only on the free plan when no recent purchase is recorded.
            // handleResult uses the same test before inserting ads into the list.
            if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA &&
                    !SubscriptionManager.getInstance().hasRecentPurchase()) {

                InterstitialAdManager.getInstance().show(this);
            }

        }catch (Exception e) {
            this.logger.error(e.getMessage(), e);
        }
    }

    @Override
    protected void onDestroy () {

        try {
            // Unregistering first keeps the broadcaster from calling update on a screen that is
            // going away.
            CifraEventBroadcaster.getInstance().deleteObserver(this);

            // A task still waiting for its answer ends without delivering to this screen, and its
            // dialogs close with it.
            if (currentTask != null && currentTask.activity == this) {
                // setCancelled ends the polling loop in doInBackground at its next check.
                // cancel(false) does not interrupt the thread, but it makes AsyncTask call
                // onCancelled instead of onPostExecute, so handleResult never runs for this
                // destroyed screen. The activity check leaves alone a task that belongs to a newer
                // instance of this screen, since the static field is shared.
                currentTask.setCancelled(true);
                currentTask.cancel(false);
                if (alertDialog != null) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

        }catch (Exception e){
            logger.error(e.getMessage(), e);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {

        int id = item.getItemId();

        // The toolbar up arrow enabled in onCreate simply finishes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }
    }

    // mode 0: songs of the artist, 1: chords of a song, 3: all chords of the artist, 4: chords of a listed song
    private void handleResult (Object result, int mode) {

        // Runs on the main thread from onPostExecute. result is the background method's Integer
        // count, or null, and only modes 3 and 4 read it; modes 0 and 1 read the musicas and
        // cifras fields that update filled.
        try {

            // doInBackground has no branch for mode 0 and returns null, so the song list comes
            // from the musicas field set by update.
            if (mode == 0) {

                // musicas is null when no song response arrived before the task ended, for
                // instance when an error event ended it.
                if(musicas == null) {
                    CifraUtils.showToast(getString(ResourceIds.songsLoadFailed), this);
                    return;

                } else if(musicas != null) {

                    if(musicas.size() == 0) {
                        CifraUtils.showToast(getString(ResourceIds.noSongsFound), this);
                        return;
                    }
                }

                // Picks the singular message or the formatted plural one. With 12 songs, the
                // songsFoundFormat string is formatted with 12.
                String msg = "";

                if(musicas.size() == 0) {
                    msg = getString(ResourceIds.zeroSongsFound);

                }else if(musicas.size() == 1) {
                    msg = getString(ResourceIds.oneSongFound);

                }else{
                    msg = String.format(getString(ResourceIds.songsFoundFormat), musicas.size());

                }

                CifraUtils.showToast(msg, this);

                // Each song becomes a ListItem of kind musica_download carrying the song name, a
                // subtitle built from the artist name, and the song's code.
                java.util.List items = new java.util.ArrayList();

                java.util.Iterator it = musicas.iterator();

                while(it.hasNext()) {

                    RetornoMusica musica = (RetornoMusica)it.next();

                    items.add(new ListItem(
                            5,
                            musica.getNome(),
                            getString(ResourceIds.songItemSubtitle, artistaNome),
                            ItemKind.musica_download,
                            musica.getCodigo())
                    );
                }

                java.util.List list;
                // On the free plan without a recent purchase, the song items go through
                // CifraUtils.insertAds with two counts read from AppPreferences, and the adapter
                // shows the list that call returns. Otherwise the items are shown as they are.
                if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA  && !
                        SubscriptionManager.getInstance().hasRecentPurchase()) {

                    list = CifraUtils.insertAds(items,
                            AppPreferences.getRecentLargeAdInitialitemsCount(),
                            AppPreferences.getRecentLargeAdItemsCount());

                }else{
                    list = items;

                }

                // Passing this as the callback routes row clicks back to onItemClick. A new
                // adapter and a new vertical LinearLayoutManager are set on every mode 0 result.
                ItemListAdapter2 itemListAdapter = new ItemListAdapter2(
                        this,
                        list,
                        false,
                        true,
                        false,
                        this,  getString(ResourceIds.listAdapterLabel));

                recyclerView.setAdapter(itemListAdapter);

                LinearLayoutManager llm =
                        new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

                recyclerView.setLayoutManager(llm);

            } else if (mode == 1) {

                try {

                    // Mode 1 runs after the background step has already passed cifras to
                    // downloadCifrasLight or downloadCifrasFull, so the entries handled here are
                    // the ones just given to the save.
                    if(cifras == null) {

                        CifraUtils.showToast(getString(ResourceIds.chordLoadError), this);

                        return;

                    } else if(cifras != null) {

                        if(cifras.size() == 0) {
                            CifraUtils.showToast(getString(ResourceIds.noChordsFound), this);
                            return;

                        } else if(cifras.size() == 1) {
                            // Announces atualizar_lista so other observers can reload their lists
                            // after the save. update has no branch for this type, so this screen
                            // ignores its own broadcast.
                            CifraEventBroadcaster.getInstance().broadcast(EventType.atualizar_lista);

                            Cifra acifra = (Cifra)cifras.get(0);
                            CifraUtils.showToast(getString(ResourceIds.openingChord), this);

                            // findCifraSource looks the song up by artist name and song name. When
                            // found, it returns a list whose first entry is the Song and whose
                            // second is its SourceType; null means not found, and a load error
                            // toast is shown.
                            java.util.List retorno = CifraUtils.findCifraSource(
                                    acifra.getMusica().getArtista().getNome(),
                                    acifra.getMusica().getNome(), this);

                            if(retorno != null) {

                                Song musica = (Song)retorno.get(0);
                                SourceType tipo = (SourceType)retorno.get(1);
                                // The chord screen class comes from the settings holder and
                                // receives the song id, the song name and the SourceType ordinal.
                                // FLAG_ACTIVITY_CLEAR_TOP clears the screens stacked above an
                                // existing instance of that screen.
                                Intent intent = new Intent(ActionBarArtista.this,
                                        SettingsHolder.getInstance().get().getCifraActivity());
                                intent.putExtra("codigoMusica", musica.getId());
                                intent.putExtra("nomeMusica", musica.getName());
                                intent.putExtra("tipoBase", tipo.ordinal());
                                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                            }else{
                                CifraUtils.showToast(getString(ResourceIds.chordLoadError), this);

                            }
                            return;

                        }else if(cifras.size() > 1) {
                            // With several entries, the user picks one from a single-choice
                            // dialog. The broadcast comes first, so other lists refresh even if
                            // the dialog is then cancelled.
                            CifraEventBroadcaster.getInstance().broadcast(EventType.atualizar_lista);

                            android.app.AlertDialog.Builder escolha = new android.app.AlertDialog.Builder(this);
                            escolha.setIcon(DrawableIds.dialogIcon);
                            escolha.setCancelable(false);
                            escolha.setTitle(getString(ResourceIds.chooseVersionTitle));

                            android.widget.ArrayAdapter arrayAdapter = new android.widget.ArrayAdapter(this, android.R.layout.select_dialog_singlechoice);

                            // Labels are 1-based: three entries give versionFormat formatted with
                            // 1, 2 and 3.
                            for(int i = 0; i < cifras.size(); i++)
                                arrayAdapter.add(String.format(getString(ResourceIds.versionFormat), (i + 1)));

                            // Reset to 0 to match the item checked when the dialog opens. Each
                            // radio click then stores the chosen index.
                            selectedIndex = 0;
                            escolha.setSingleChoiceItems(arrayAdapter, 0, new android.content.DialogInterface.OnClickListener() {

                                @Override
                                public void onClick (android.content.DialogInterface dialog, int which) {
                                    selectedIndex = which;

                                }
                            });

                            escolha.setPositiveButton(getString(ResourceIds.confirmButton),
                                    new android.content.DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick (android.content.DialogInterface dialog, int which) {

                                            try {
                                                dialog.cancel();
                                                dialog.dismiss();
                                                showToast(getResources().getString(ResourceIds.openingChord));
                                                // With the second version chosen, selectedIndex is
                                                // 1, and the lookup name is versionNameFormat filled
                                                // with the song name and 2.
                                                Cifra acifra = (Cifra)cifras.get(selectedIndex);

                                                String nome = String.format(getString(ResourceIds.versionNameFormat),
                                                        acifra.getMusica().getNome(),
                                                        (selectedIndex + 1));

                                                java.util.List retorno = CifraUtils.findCifraSource(
                                                        acifra.getMusica().getArtista().getNome(),
                                                        nome, ActionBarArtista.this);

                                                if(retorno != null) {

                                                    Song musica = (Song)retorno.get(0);
                                                    SourceType tipo = (SourceType)retorno.get(1);
                                                    Intent intent = new Intent(ActionBarArtista.this, SettingsHolder.getInstance().get().getCifraActivity());
                                                    intent.putExtra("codigoMusica", musica.getId());
                                                    intent.putExtra("nomeMusica", musica.getName());
                                                    intent.putExtra("tipoBase", tipo.ordinal());
                                                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);

                                                }else{
                                                    CifraUtils.showToast(getString(ResourceIds.chordLoadError), ActionBarArtista.this);
                                                }

                                            }catch (Exception e) {
                                                CifraUtils.showToast(getString(ResourceIds.chordLoadError), ActionBarArtista.this);
                                                logger.error(e.getMessage(), e);
                                            }
                                        }
                                    });

                            // Cancel only closes the dialog; the background step has already
                            // handed the chords to the save method.
                            escolha.setNegativeButton(getString(ResourceIds.cancelButton), new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick (android.content.DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    dialog.cancel();
                                }
                            });

                            escolha.setIcon(DrawableIds.dialogIcon);
                            // This later call overrides the setCancelable(false) above, so the
                            // back key can also close the dialog.
                            escolha.setCancelable(true);
                            escolha.create().show();
                        }

                        return;
                    }

                }catch (Exception e) {
                    CifraUtils.showToast(getString(ResourceIds.chordLoadError), this);
                    logger.error(e.getMessage(), e);
                }

            } else if (mode == 3) {

                // Mode 3 reports the count returned by downloadMusicasFull or
                // downloadMusicasLight. null comes from a missing or empty chord list, a failed
                // save, or a task ended by an error event.
                if(result == null) {
                    CifraUtils.showAlertDialog(getString(ResourceIds.artistDownloadFailed),getString(ResourceIds.downloadResultTitle), this);
                    return;

                } else{

                    String msg = "";
                    // The count selects the message: 0 gives nothingDownloaded, 1 gives
                    // oneChordDownloaded, and 7 formats artistChordsDownloadedFormat with 7. The
                    // list refresh is broadcast only when something new was saved.
                    Integer quantidade = (Integer)result;

                    if(quantidade.intValue() == 0)
                        msg = getString(ResourceIds.nothingDownloaded);

                    if(quantidade.intValue() == 1)
                        msg = getString(ResourceIds.oneChordDownloaded);

                    if(quantidade.intValue() > 1)
                        msg = String.format(getString(ResourceIds.artistChordsDownloadedFormat), quantidade);

                    CifraUtils.showAlertDialog(msg, getString(ResourceIds.downloadResultTitle), this);

                    if(quantidade.intValue() > 0) {
                        CifraEventBroadcaster.getInstance().broadcast
                                (EventType.atualizar_lista);
                    }
                }
                return;

            } else if (mode == 4) {

                // Mode 4 follows the same rules as mode 3 for a single song, with its own failure
                // and plural messages. It broadcasts before showing the alert.
                if(result == null) {
                    CifraUtils.showAlertDialog(getString(ResourceIds.songDownloadFailed), getString(ResourceIds.downloadResultTitle), this);
                    return;

                } else{

                    String msg = "";
                    Integer quantidade = (Integer)result;

                    if(quantidade.intValue() == 0)
                        msg = getString(ResourceIds.nothingDownloaded);

                    if(quantidade.intValue() == 1)
                        msg = getString(ResourceIds.oneChordDownloaded);

                    if(quantidade.intValue() > 1)
                        msg = String.format(getString(ResourceIds.chordsDownloadedFormat), quantidade);

                    if(quantidade.intValue() > 0) {
                        CifraEventBroadcaster.getInstance().broadcast(
                                EventType.atualizar_lista);
                    }
                    CifraUtils.showAlertDialog(msg, getString(ResourceIds.downloadResultTitle), this);
                }
                return;

            }
        }catch (Exception e) {
            logger.error(e.getMessage(), e);

        }
    }

    /**
     * position indexes musicas, the song list from the last song response, and that song's code
     * becomes the filter of a mode 4 request. A null list or an out-of-range position throws and
     * is only logged.
     */
    public void downloadMusica (int position) {

        try {
            currentTask = new DownloadTask(this,
                    ((RetornoMusica) musicas.get(position)).getCodigo(),
                    4);
            currentTask.execute(null, null, null);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Starts a mode 3 task that requests this artist's chords and saves the ones whose names are
     * not yet stored.
     */
    public void downloadArtista () {

        try {
            currentTask = new DownloadTask(this, this.artistaId, 3);
            currentTask.execute(null, null, null);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Runs one request cycle: onPreExecute shows a wait dialog and enqueues the request,
     * doInBackground waits for update to release it and then saves chords, and onPostExecute hands
     * the outcome to handleResult. As a non-static inner class, it uses the outer screen's
     * getString, logger and cifras field.
     */
    public class DownloadTask extends AsyncTask {

        /**
         * Screen that receives the result. onDestroy compares it with the screen being destroyed.
         */
        private ActionBarArtista activity;
        /**
         * 0 loads the song list, 1 opens a song's chords, 3 saves the artist's chords, and 4 saves
         * one song's chords. onPreExecute also has a branch for 2.
         */
        private int mode;
        /**
         * Code sent in the request filter. For modes 1 and 4, the callers pass a song code here.
         */
        private Integer artistaId;
        /**
         * Set by an error event or by onDestroy. doInBackground waits while paused is true and
         * this flag is false.
         */
        private boolean cancelled;
        /**
         * Starts true. update clears it when a response or an error arrives.
         */
        private boolean paused;

        private DownloadTask (ActionBarArtista activity, Integer artistaId, int mode) {
            this.activity = activity;
            this.mode = mode;
            this.artistaId = artistaId;
            paused = true;
            cancelled = false;

            // Clearing the shared reference without dismissing it lets onPreExecute's alertDialog
            // == null check pass, so the new task can show its own dialog and enqueue its request.
            ActionBarArtista.alertDialog = null;
        }

        /**
         * Passes the outcome to the owning screen together with this task's mode, which decides
         * how handleResult reads it.
         */
        private void deliverResult(Object result) {

            if (null != activity) {
                activity.handleResult(result, mode);
            }
        }

        public void setCancelled (boolean cancelled) {
            this.cancelled = cancelled;
        }

        public void setPaused (boolean paused) {
            this.paused = paused;
        }


        /**
         * Runs on a worker thread. The request was already enqueued in onPreExecute; this method
         * only waits for update and then saves the chords that the response put in cifras.
         */
        @Override
        protected Object doInBackground(Object... arg0) {

            try {
                // waits until the request answers or fails
                while (paused && !cancelled) {

                    try {
                        // Checks the flags every 50 ms. An interrupt is logged, and the loop keeps
                        // waiting.
                        Thread.sleep(50);

                    } catch (InterruptedException e) {
                        logger.error(e.getMessage(), e);
                    }
                }

                // After an error event or onDestroy, nothing is saved and null is returned.
                // handleResult treats that as a failure when onPostExecute still runs.
                if (cancelled) {
                    return null;
                }

                // The edition's access level chooses between the Light and Full save paths. A
                // level that is neither, and modes 0 and 2, fall through to return null.
                if (mode == 3) {

                    if(AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
                        return

                                downloadMusicasLight(cifras);
                    else if(AppEdition.getInstance2().getLevel() == AccessLevel.FULL)
                        return

                                downloadMusicasFull(cifras);

                } else if (mode == 1 ||
                        mode == 4) {

                    if(AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
                        return

                                downloadCifrasLight(cifras);

                    else if(AppEdition.getInstance2().getLevel() == AccessLevel.FULL)
                        return

                                downloadCifrasFull(cifras);
                }

            }catch (Exception e) {
                logger.error(e.getMessage(), e);
            }

            return null;
        }

        /**
         * Runs on the main thread only when the task was not cancelled through AsyncTask.cancel.
         * Both static dialogs are closed before delivery, so any toast, alert or choice dialog
         * from handleResult appears without the loading dialog.
         */
        @Override
        protected void onPostExecute (Object result) {

            if(ActionBarArtista.alertDialog != null) {
                ActionBarArtista.alertDialog.dismiss();
                ActionBarArtista.alertDialog = null;
            }
            if(ActionBarArtista.progressDialog != null) {
                ActionBarArtista.progressDialog.dismiss();
                ActionBarArtista.progressDialog = null;
            }

            deliverResult(result);
        }

        @Override
        protected void onPreExecute () {

            try {

                // Without a connection, a notice dialog is shown and the task is cancelled before
                // any request. doInBackground then does not run and onPostExecute is skipped.
                if (CifraUtils.isNetworkConnected(activity) == false) {

                    android.app.AlertDialog.Builder builder =
                            new android.app.AlertDialog.Builder(activity);
                    builder.setIcon(DrawableIds.dialogIcon);
                    builder.setTitle(getString(ResourceIds.connectionCheckTitle));
                    builder.setCancelable(false);
                    builder.setMessage(getString(ResourceIds.connectionCheckMessage))
                            .setPositiveButton
                                    ("OK", new android.content.DialogInterface
                                            .OnClickListener() {
                                        public void onClick
                                                (android.content.DialogInterface dialog,
                                                 int id) {
                                        }
                                    });
                    builder.show();
                    cancel(true);
                    return;
                }

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }

            // The constructor nulls alertDialog, so this check passes for a new task. An exception
            // in the connectivity check is logged, and the request still goes out.
            if (ActionBarArtista.alertDialog == null) {

                // Mode 3 shows a non-cancelable horizontal progress dialog whose bar the save loop
                // advances, then requests the artist's chords.
                if (mode == 3) {

                    try {
                        progressDialog = new ProgressDialog(activity);
                        progressDialog.setMessage(getString(ResourceIds.downloadingArtistChords));
                        progressDialog.setTitle(getString(ResourceIds.waitTitle));
                        progressDialog.setProgressStyle
                                (ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // The filter pairs the user token from Auth with the task's code.
                        TokenFiltro filtro = new TokenFiltro(Auth.getInstance().getTokenUsuario
                                (), artistaId);
                        ControlaVolley.getInstance().enqueueCifrasByArtista(filtro, activity);

                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }

                } else if (mode == 2) {

                    // Mode 2 only shows a loading dialog; this branch enqueues no request.
                    try {
                        ActionBarArtista.alertDialog = CifraUtils.showCustomDialog(getString(ResourceIds.waitTitle),
                                getString(ResourceIds.loadingMessage), activity.getLayoutInflater(), activity);

                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }

                } else if (mode == 1) {

                    // Mode 1 requests the chords of one song, and its wait dialog stays up until
                    // onPostExecute dismisses it.
                    try {
                        ActionBarArtista.alertDialog = CifraUtils.showCustomDialog(getString(ResourceIds.waitTitle),
                                getString(ResourceIds.loadingChords), activity.getLayoutInflater(), activity);

                        TokenFiltro filtro = new TokenFiltro(Auth.getInstance().getTokenUsuario
                                (), artistaId);
                        ControlaVolley.getInstance().enqueueCifrasByMusica(filtro, activity);

                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }

                } else if (mode == 4) {

                    // Mode 4 sends the same chords-by-song request as mode 1; only the dialog text
                    // and the handling in handleResult differ.
                    try {

                        ActionBarArtista.alertDialog = CifraUtils.showCustomDialog(getString(ResourceIds.waitTitle),
                                getString(ResourceIds.loadingSongChords), activity.getLayoutInflater(), activity);

                        TokenFiltro filtro = new TokenFiltro(Auth.getInstance().getTokenUsuario
                                (), artistaId);
                        ControlaVolley.getInstance().enqueueCifrasByMusica(filtro, activity);

                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }

                } else if (mode == 0) {

                    // Mode 0 builds its filter from the screen's own artistaId instead of the
                    // task's field; onCreate passes the same value to both.
                    ActionBarArtista.alertDialog = CifraUtils.showCustomDialog(getString(ResourceIds.waitTitle),
                            getString(ResourceIds.loadingSongs), activity.getLayoutInflater(), activity);

                    try {
                        TokenFiltro filtro = new TokenFiltro(Auth.getInstance().getTokenUsuario(),
                                ActionBarArtista.this.artistaId);
                        ControlaVolley.getInstance().enqueueMusicaRequest(filtro, activity);

                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
        }

        /**
         * Saves the artist's chords through the Full DAOs and returns how many new songs were
         * stored: 0 when all already exist, or null for a null or empty list or a failed save. The
         * artist name, code, letter and genre are all taken from the first entry.
         */
        private Integer downloadMusicasFull (java.util.List cifras) {

            if (cifras == null) {
                return null;
            }

            try {

                if(cifras.size() == 0) {
                    return null;
                }

                dao.ArtistDao artistaDao = new dao.ArtistDao(activity);
                app.dao2.SongDao musicaDao = new app.dao2.SongDao(activity);

                String nomeArtista = ((Cifra)cifras.get(0)).getMusica().getArtista().getNome();
                Integer artistaId = ((Cifra)cifras.get(0)).getMusica().getArtista().getCodigo();

                Genre genre = null;
                String genero = null;

                if(((Cifra)cifras.get(0)).getMusica().getArtista().getGenero() == null)
                    genero = null;
                else
                    genero = ((Cifra)cifras.get(0)).getMusica().getArtista().getGenero().getNome();

                // The genre is looked up by name and inserted when absent, even when the artist
                // already exists.
                if(genero != null) {

                    app.dao2.GenreDao generoDao = new app.dao2.GenreDao(activity);

                    genre = generoDao.findByName(genero);

                    if(genre == null) {
                        genre = new Genre(null, genero);

                        generoDao.insert(genre);
                    }
                }

                // A new artist is stored with the server code as its id and the download state. An
                // existing one is reused as found, without its genre being updated.
                Artist artist = artistaDao.findByName(nomeArtista);

                if(artist == null) {

                    artist = new Artist();

                    artist.setName(nomeArtista);
                    artist.setLetter(((Cifra)cifras.get(0)).getMusica().getArtista().getLetra());
                    artist.setId(artistaId);
                    artist.setGenre(genre);
                    artist.setState(ArtistState.download);
                    artistaDao.insertArtist(artist);
                }

                Song song = null;

                // groupCifrasByKey returns a list of groups. Each group is saved as versions of
                // one song, and the progress bar counts groups, not chords.
                java.util.List organizadas = CifraUtils.groupCifrasByKey(cifras);

                // Names already stored for this artist. An entry whose final name is in this list
                // is skipped, so repeating the download saves only new entries.
                java.util.List SongNomes = CifraUtils.listCifraVersions(nomeArtista, activity);

                // Uses the dialog created in onPreExecute for mode 3, the only mode that reaches
                // this method.
                ActionBarArtista.progressDialog.setMax(organizadas.size());

                int downloadedCount = 0;
                int vezes = 0;

                for(int i = 0; i < organizadas.size(); i++){

                    vezes++;

                    // vezes equals i + 1, so with 10 groups the bar goes from 1 to 10.
                    ActionBarArtista.progressDialog.setProgress(vezes);

                    java.util.List quantasPorMusica = (java.util.List)organizadas.get(i);

                    for(int j = 0; j < quantasPorMusica.size(); j++){

                        Cifra acifra = (Cifra)quantasPorMusica.get(j);

                        String nome = acifra.getMusica().getNome();

                        // A lone entry keeps the plain song name. In a group of three, the entries
                        // are named with versionNameFormat and 1, 2 and 3.
                        if(quantasPorMusica.size() > 1){
                            nome = String.format(getString(ResourceIds.versionNameFormat), nome, (j + 1));
                        }

                        if(SongNomes.contains(nome) == false){

                            downloadedCount++;

                            song = new Song();

                            song.setArtist(artist);
                            song.setName(nome);
                            song.setKind(SongKind.download);

                            // The song is inserted before the Chord that refers to it is built and
                            // saved.
                            musicaDao.insert(song);

                            app.dao2.ChordDao cifraDao = new app.dao2.ChordDao(activity);

                            Chord chord = new Chord(null,
                                    song,
                                    acifra.getAfinacao(),
                                    acifra.getCapo(),
                                    acifra.getTom(),
                                    acifra.getCifra());

                            cifraDao.saveChord(chord);
                        }
                    }
                }

                // Counts only songs inserted in this run; skipped names add nothing.
                return downloadedCount;

            } catch (Exception e) {
                // Any failure is logged, reported with the save error toast and turned into null,
                // so handleResult shows the failure alert instead of a count.
                logger.error(e.getMessage(), e);

                CifraUtils.showToast(getString(ResourceIds.chordSaveError), activity);
                return null;
            }
        }

        /**
         * Same steps as downloadMusicasFull but with the app.dao classes. The artist is found with
         * findArtistByName and stored without a state, and existing names come from
         * getSongNamesByArtist for that artist instead of CifraUtils.listCifraVersions.
         */
        private Integer downloadMusicasLight (java.util.List cifras) {

            if(cifras == null) {
                return null;
            }

            try {
                if(cifras.size() == 0) {
                    return null;
                }

                app.dao.ArtistDao artistaDao
                        = new app.dao.ArtistDao(activity);

                String nomeArtista =
                        ((Cifra)cifras.get(0)).getMusica().getArtista().getNome();

                Integer artistaId =
                        ((Cifra)cifras.get(0)).getMusica().getArtista().getCodigo();

                Genre genre = null;

                String genero = null;

                if(((Cifra)cifras.get(0)).getMusica().getArtista().getGenero() == null)

                    genero = null;
                else
                    genero = ((Cifra)cifras.get(0)).getMusica().getArtista().getGenero().getNome();

                if(genero != null) {

                    app.dao.GenreDao generoDao  = new app.dao.GenreDao(activity);

                    genre = generoDao.findByName(genero);

                    if(genre == null) {
                        genre = new Genre(null, genero);

                        generoDao.insert(genre);
                    }
                }

                Artist artist = artistaDao.findArtistByName(nomeArtista);

                if(artist == null) {

                    artist = new Artist();

                    artist.setName(nomeArtista);
                    artist.setLetter(((Cifra)cifras.get(0)).getMusica().getArtista().getLetra());
                    artist.setId(artistaId);
                    artist.setGenre(genre);
                    artistaDao.insertArtist(artist);
                }

                app.dao.SongDao musicaDao = new app.dao.SongDao(activity);

                Song song = null;

                // Read after the artist is found or inserted, since the lookup takes the artist
                // object.
                java.util.List SongNomes =
                        musicaDao.getSongNamesByArtist(artist);

                java.util.List organizadas = CifraUtils.groupCifrasByKey(cifras);

                ActionBarArtista.progressDialog.setMax(organizadas.size());

                int downloadedCount = 0;
                int vezes = 0;

                for(int i = 0; i < organizadas.size(); i++){

                    vezes++;

                    ActionBarArtista.progressDialog.setProgress(vezes);

                    java.util.List quantasPorMusica = (java.util.List)organizadas.get(i);

                    for(int j = 0; j < quantasPorMusica.size(); j++){

                        Cifra acifra = (Cifra)quantasPorMusica.get(j);

                        String nome = acifra.getMusica().getNome();

                        if(quantasPorMusica.size() > 1){
                            nome = String.format(getString(ResourceIds.versionNameFormat), nome, (j + 1));
                        }

                        if(SongNomes.contains(nome) == false){

                            downloadedCount++;

                            song = new Song();

                            song.setArtist(artist);
                            song.setName(nome);
                            song.setKind(SongKind.download);

                            musicaDao.insertSong(song);

                            app.dao.ChordDao cifraDao = new app.dao.ChordDao(activity);

                            Chord chord = new Chord(null, song,
                                    acifra.getAfinacao(),
                                    acifra.getCapo(),
                                    acifra.getTom(),
                                    acifra.getCifra());

                            cifraDao.insertChord(chord);
                        }
                    }
                }

                return

                        downloadedCount;

            } catch (Exception e) {

                logger.error(e.getMessage(), e);

                CifraUtils.showToast(getString(ResourceIds.chordSaveError), activity);

                return null;
            }
        }

        /**
         * Saves one song's chords through the Full DAOs and returns the count of new songs stored.
         * A null list makes size() throw inside the try, so it ends in the catch and returns null,
         * like an empty list.
         */
        private Integer downloadCifrasFull (java.util.List cifras) {

            try {
                if(cifras.size() == 0){
                    return null;
                }

                dao.ArtistDao artistaDao
                        = new dao.ArtistDao(activity);

                String nomeArtista = ((Cifra)cifras.get(0)).getMusica().getArtista().getNome();
                Integer artistaId = ((Cifra)cifras.get(0)).getMusica().getArtista().getCodigo();

                Genre genre = null;
                String genero = null;

                if(((Cifra)cifras.get(0)).getMusica().getArtista().getGenero() == null) genero = null;
                else genero = ((Cifra)cifras.get(0)).getMusica().getArtista().getGenero().getNome();

                // Unlike the artist-wide save, the genre is resolved only when the artist has to
                // be created.
                Artist artist = artistaDao.findByName(nomeArtista);

                if(artist == null){

                    if(genero != null){

                        app.dao2.GenreDao generoDao  = new app.dao2.GenreDao(activity);

                        genre = generoDao.findByName(genero);

                        if(genre == null){
                            genre = new Genre(null, genero);
                            generoDao.insert(genre);
                        }
                    }

                    artist = new Artist();
                    artist.setName(nomeArtista);
                    artist.setLetter(((Cifra)cifras.get(0)).getMusica().getArtista().getLetra());
                    artist.setId(artistaId);
                    artist.setGenre(genre);
                    artist.setState(ArtistState.download);
                    artistaDao.insertArtist(artist);
                }

                app.dao2.SongDao musicaDao
                        = new app.dao2.SongDao(activity);

                Song song = null;
                int downloadedCount = 0;
                java.util.List SongNomes = CifraUtils.listCifraVersions(nomeArtista, activity);

                // A single entry is stored under the plain song name, giving a count of 1, or 0
                // when that name is already stored.
                if(cifras.size() == 1) {

                    String nome = ((Cifra)cifras.get(0)).getMusica().getNome();

                    if(SongNomes.contains(nome) == false){
                        downloadedCount = 1;

                        song = new Song();

                        song.setArtist(artist);
                        song.setName(nome);
                        song.setKind(SongKind.download);
                        musicaDao.insert(song);

                        app.dao2.ChordDao cifraDao
                                = new app.dao2.ChordDao(activity);

                        Chord chord = new Chord(null, song,
                                ((Cifra)cifras.get(0)).getAfinacao(),
                                ((Cifra)cifras.get(0)).getCapo(),
                                ((Cifra)cifras.get(0)).getTom(),
                                ((Cifra)cifras.get(0)).getCifra());
                        cifraDao.saveChord(chord);
                    }

                }else{

                    // Several entries are all saved as versions: the second one, for example, gets
                    // the song name followed by a dash and versionFormat formatted with 2.
                    for(int i=0; i<cifras.size(); i++){

                        Cifra acifra  = (Cifra)cifras.get(i);

                        String nome = acifra.getMusica().getNome();

                        nome += " - " + String.format(getString(ResourceIds.versionFormat), (i+1));

                        if(SongNomes.contains(nome) == false){
                            downloadedCount = downloadedCount + 1;

                            song = new Song();

                            song.setArtist(artist);
                            song.setName(nome);
                            song.setKind(SongKind.download);
                            musicaDao.insert(song);

                            app.dao2.ChordDao cifraDao = new app.dao2.ChordDao(activity);

                            Chord chord = new Chord(null, song,
                                    acifra.getAfinacao(),
                                    acifra.getCapo(),
                                    acifra.getTom(),
                                    acifra.getCifra());

                            cifraDao.saveChord(chord);
                        }
                    }
                }

                return

                        downloadedCount;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);

                CifraUtils.showToast(getString(ResourceIds.chordSaveError), activity);
                return null;
            }
        }

        /**
         * Light counterpart of downloadCifrasFull, using the app.dao classes, insertSong and
         * insertChord, with existing names taken from getSongNamesByArtist.
         */
        private Integer downloadCifrasLight (java.util.List cifras) {

            try {

                if(cifras.size() == 0) {
                    return null;
                }

                app.dao.ArtistDao artistaDao
                        = new app.dao.ArtistDao(activity);

                String nomeArtista
                        = ((Cifra)cifras.get(0)).getMusica().getArtista().getNome();

                Integer artistaId
                        = ((Cifra)cifras.get(0)).getMusica().getArtista().getCodigo();

                Genre genre = null;

                String genero = null;

                if(((Cifra)cifras.get(0)).getMusica().getArtista().getGenero() == null)

                    genero = null;
                else
                    genero = ((Cifra)cifras.get(0)).getMusica().getArtista().getGenero().getNome();

                Artist artist = artistaDao.findArtistByName(nomeArtista);

                if(artist == null) {

                    if(genero != null) {

                        app.dao.GenreDao generoDao  = new app.dao.GenreDao(activity);

                        genre = generoDao.findByName(genero);

                        if(genre == null) {
                            genre = new Genre(null, genero);

                            generoDao.insert(genre);
                        }
                    }

                    artist = new Artist();

                    artist.setName(nomeArtista);
                    artist.setLetter(((Cifra)cifras.get(0)).getMusica().getArtista().getLetra());
                    artist.setId(artistaId);
                    artist.setGenre(genre);
                    artistaDao.insertArtist(artist);
                }

                app.dao.SongDao musicaDao
                        = new app.dao.SongDao(activity);

                app.dao.ChordDao cifraDao
                        = new app.dao.ChordDao(activity);

                int downloadedCount = 0;

                Song song = null;

                java.util.List SongNomes
                        = musicaDao.getSongNamesByArtist(artist);

                if(cifras.size() == 1) {
                    String nome = ((Cifra)cifras.get(0)).getMusica().getNome();
                    if(SongNomes.contains(nome) == false){

                        downloadedCount = 1;
                        song = new Song();
                        song.setArtist(artist);
                        song.setName(nome);
                        song.setKind(SongKind.download);

                        musicaDao.insertSong(song);
                        Chord chord = new Chord(null, song,
                                ((Cifra)cifras.get(0)).getAfinacao(),
                                ((Cifra)cifras.get(0)).getCapo(),
                                ((Cifra)cifras.get(0)).getTom(),
                                ((Cifra)cifras.get(0)).getCifra());

                        cifraDao.insertChord(chord);
                    }

                }else{

                    for(int i = 0; i < cifras.size(); i++){

                        Cifra acifra  = (Cifra)cifras.get(i);

                        String nome = acifra.getMusica().getNome();

                        nome += " - " + String.format(getString(ResourceIds.versionFormat), (i + 1));

                        if(SongNomes.contains(nome) == false){
                            downloadedCount = downloadedCount + 1;

                            song = new Song();

                            song.setArtist(artist);
                            song.setName(nome);
                            song.setKind(SongKind.download);
                            musicaDao.insertSong(song);

                            musicaDao = new app.dao.SongDao(activity);

                            Chord chord = new Chord(null, song,
                                    acifra.getAfinacao(),
                                    acifra.getCapo(),
                                    acifra.getTom(),
                                    acifra.getCifra());

                            cifraDao.insertChord(chord);
                        }
                    }
                }

                return

                        downloadedCount;

            } catch (Exception e) {
                logger.error(e.getMessage(), e);

                CifraUtils.showToast(getString(ResourceIds.chordSaveError), activity);

                return null;
            }
        }
    }

    /**
     * Creates the Toast on the first call and afterwards only changes its text and duration, so
     * the newest message shows in the same toast.
     */
    public void showToast(String message) {
        if (toast == null) {
            toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        }
        toast.setText(message);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Runs on whichever thread calls broadcast, and is the only place that releases a waiting
     * task. Each response type stores its list and clears paused on currentTask, and an error sets
     * cancelled as well.
     */
    @Override
    public void update(java.util.Observable observable, Object data) {
        try {
            // The event is cast before its source is checked, so data that is not an ActionEvent
            // throws and is only logged.
            ActionEvent event = (ActionEvent)data;

            if (observable instanceof CifraEventBroadcaster) {

                if (event.getType() == EventType.volley_on_error_response) {
                    // Clearing cifras and cancelling makes doInBackground return null right away.
                    // onPostExecute still runs, so handleResult also reports the failure for the
                    // task's mode, besides this toast.
                    cifras = null;
                    currentTask.setCancelled(true);
                    currentTask.setPaused(false);

                    CifraUtils.showToast(getString(ResourceIds.requestError), this);

                    return;

                }else if (event.getType() == EventType.volley_musicas_by_artista) {
                    // musicas is read only by handleResult after the task ends; the task itself
                    // saves nothing in mode 0.
                    musicas = (java.util.List)event.getTargets().get(0);
                    currentTask.setPaused(false);

                } else if (event.getType() == EventType.volley_cifras_by_musica) {
                    // Chords for one song serve modes 1 and 4, and the task saves them with
                    // downloadCifrasLight or downloadCifrasFull.
                    cifras = (java.util.List)event.getTargets().get(0);
                    currentTask.setPaused(false);

                } else if (event.getType() == EventType.volley_cifras_by_artista) {
                    // Chords for the whole artist serve mode 3 and are saved group by group by
                    // downloadMusicasLight or downloadMusicasFull.
                    cifras = (java.util.List)event.getTargets().get(0);
                    currentTask.setPaused(false);
                }
            }

        } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
        }
    }
}

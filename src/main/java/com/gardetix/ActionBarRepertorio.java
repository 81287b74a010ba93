/*
 * Activity that shows the songs of one saved repertorio at a time, chosen through a spinner, and
 * lets the user play, rename, delete, export, search and reorder them. Most data operations branch
 * on AppEdition's AccessLevel: FULL works on fullRepertorios and fullMusicas through
 * SetlistReorderDao and SetlistDao, LIGHT works on lightRepertorios and lightMusicas through
 * RepertorioDao and RepertorioMusicaDao. All loading goes through RepertorioLoadTask, whose work
 * runs synchronously on the UI thread during execute(). A null position rebuilds the spinner, and
 * a number fills the RecyclerView with the songs at that spinner index. A spinner selection drives
 * song loading. Search results and refresh requests arrive as events from CifraEventBroadcaster,
 * which this activity observes from onCreate until onDestroy.
 */
package com.gardetix;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.ResourceIds;
import app.res.SubscriptionDialog;
import app.res.ViewIds;

import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.AppEventBus;
import com.gardetix.modelo.BaseListItem;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.ItemCursorAdapter;
import com.gardetix.modelo.ItemListAdapter2;
import com.gardetix.modelo.ListItem;

import app.core.InterstitialAdManager;
import app.core.AppPreferences;
import app.core.CifraUtils;
import app.core.PdfExporter;
import app.core.SearchManager2;
import app.core.SettingsHolder;

import app.dao.ArtistDao;
import app.dao.ChordDao;
import app.dao.RepertorioDao;
import app.dao.RepertorioMusicaDao;

import app.dto.FullRepertorioItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import listeners.ItemActionListener;
import listeners.ListCallback;

import model.Artist;
import entity.Chord;
import app.model.LightRepertorioItem;
import app.model.Repertoire;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import org.apache.log4j.Logger;

import app.session.SubscriptionManager;

import app.dao2.SetlistDao;
import app.dao2.SetlistReorderDao;

import enums.AccessLevel;
import enums.EventKind;
import enums.EventType;
import enums.ItemKind;
import enums.LimitMessages;
import enums.PlanType;
import enums.RepertorioAction;
import enums.SourceType;

/**
 * Acts as the listener handed to ItemListAdapter2 for row callbacks and as an Observer of
 * CifraEventBroadcaster, whose update() calls deliver search results and refresh requests.
 */
public class ActionBarRepertorio extends AppCompatActivity implements ItemActionListener, Observer, ListCallback {
    private final Logger logger = Logger.getLogger(ActionBarRepertorio.class);
    /**
     * Set to this in onCreate and used as the Context for dialogs, DAOs and load tasks, so it is
     * null until onCreate has run.
     */
    private AppCompatActivity activity;
    /**
     * Name of the repertorio last loaded or renamed, shown as the first choice of the export
     * dialog. loadRepertorios sets it to the first repertorio, and loadRepertorioMusicas sets it
     * to the selected one when that repertorio has songs.
     */
    private String currentRepertorioName;
    /**
     * Export dialog choice: 0 is the current repertorio and 1 is all songs. It is reset to 0 each
     * time the dialog opens.
     */
    private Integer selectedOption;
    protected RecyclerView musicasRecycler;
    /**
     * LIGHT-mode entries of the selected repertorio as LightRepertorioItem, in the order
     * RepertorioMusicaDao returned them. Play, remove and reorder use indexes into this list.
     */
    private List lightMusicas;
    /**
     * FULL-mode counterpart that holds FullRepertorioItem entries. It is set to null when
     * loadRepertorios finds no repertorios.
     */
    private List fullMusicas;
    /**
     * LIGHT-mode repertorios in the same order as the spinner entries, so a spinner position is an
     * index here.
     */
    private List lightRepertorios;
    /**
     * FULL-mode repertorios, indexed by spinner position in the same way.
     */
    private List fullRepertorios;
    private TextView titleText;
    private Spinner repertorioSpinner;
    private ArrayAdapter repertorioSpinnerAdapter;
    /**
     * Taken from the editarRepertorio intent extra, default true. When true, the spinner shows
     * with a generic title. When false, the spinner is hidden and the title shows the repertorio
     * name.
     */
    private boolean editable;
    protected SearchView activeSearchView;
    private Toast currentToast;
    protected MenuItem searchItem;
    protected MenuItem openSearchItem;
    protected MenuItem playItem;
    protected MenuItem renameItem;
    protected MenuItem exportItem;
    protected MenuItem deleteItem;
    protected boolean searchExpanded;
    /**
     * Assigned only in showSearchResults, from the same searchItem action view as
     * activeSearchView.
     */
    protected SearchView collapsedSearchView;
    /**
     * Items from the latest search event. Suggestion positions index into this list.
     */
    public List searchResults;
    /**
     * Static, so every instance of this activity shares it. Each search result rebuilds it.
     */
    protected static Vector searchSuggestions;
    private RelativeLayout rootLayout;
    /**
     * Overlay shown while a song screen opens. onResume hides it again, and so does closing the
     * search.
     */
    private RelativeLayout loadingLayout;

    /**
     * Row to scroll to after the next song load. It is set when a chosen suggestion belongs to
     * another repertorio and cleared once it has been applied.
     */
    private Integer pendingScrollPosition;
    /**
     * Latest query text as typed, before trimming, written by both query listeners.
     */
    private String lastQuery;

    /**
     * Spinner listener: each selection loads the songs at that spinner position, subject to the
     * free-plan gate below.
     */
    class RepertorioSelectionListener implements AdapterView.OnItemSelectedListener {
        RepertorioSelectionListener() {
        }

        @Override
        public void onItemSelected(AdapterView adapterView, View view, int i, long j) {
            try {
                // On the free plan without a recent purchase, an interstitial shows on every
                // selection. The position is then checked against the repertorio limit, and a
                // position past it shows the limit dialog, empties the list and skips the load.
                if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
                    InterstitialAdManager.getInstance().show(ActionBarRepertorio.this.activity);
                    ItemKind repertorio = ItemKind.repertorio;
                    if (!CifraUtils.isBelowLimit(i, repertorio)) {
                        SubscriptionDialog.showMessage(String.format(ActionBarRepertorio.this.getString(ResourceIds.limit_reached_format), CifraUtils.getLimitForType(repertorio)), false, LimitMessages.mensagem_limite_funcionalidade, getSupportFragmentManager());
                        ActionBarRepertorio.this.musicasRecycler.setAdapter(null);
                        return;
                    }
                }
                // RepertorioLoadTask is an inner class, so it is created through the outer
                // instance. Passing i loads that repertorio's songs instead of rebuilding the
                // spinner.
                ActionBarRepertorio.this.new RepertorioLoadTask(ActionBarRepertorio.this.activity, i).execute(null, null, null);
            } catch (Exception e) {
                ActionBarRepertorio.this.logger.error(e.getMessage(), e);
            }
        }

        /**
         * A cleared selection changes nothing, and the list keeps its last content.
         */
        @Override
        public void onNothingSelected(AdapterView adapterView) {
        }
    }

    /**
     * FULL-mode rename through a text field in an AlertDialog. Invalid input shows a new dialog
     * rather than keeping this one open, so the typed text is not carried over.
     */
    private void showRenameRepertorioDialog() {
        try {
            final Builder builder = new Builder(this.activity);
            builder.setTitle(getString(ResourceIds.rename_repertorio_title));
            builder.setIcon(DrawableIds.app_icon);
            final EditText editText = new EditText(this.activity);
            // Input type 1 is InputType.TYPE_CLASS_TEXT, a plain text field.
            editText.setInputType(1);
            builder.setView(editText);
            builder.setPositiveButton("OK", new OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, int i) {
                    try {
                        // SetlistReorderDao is used through the RepertorioDao type and is created
                        // on each OK click.
                        final RepertorioDao setlistRepertorioDb = new SetlistReorderDao(ActionBarRepertorio.this.activity);
                        final String obj = editText.getText().toString();
                        // Blank or whitespace-only names are rejected. For example, three spaces
                        // give the empty-name toast, and a fresh dialog opens with an empty field.
                        if (obj.trim().equals("")) {
                            ActionBarRepertorio.this.showToast(ActionBarRepertorio.this.getString(ResourceIds.empty_name_message));
                            dialogInterface.cancel();
                            ActionBarRepertorio.this.showRenameRepertorioDialog();
                            return;
                        }
                        ActionBarRepertorio.this.currentRepertorioName = obj;
                        // The duplicate check receives the upper-cased name, so 'Rock' is looked
                        // up as 'ROCK'. On a match, the message uses the name as typed and the
                        // dialog reopens.
                        if (setlistRepertorioDb.existsByName(obj.toUpperCase())) {
                            ActionBarRepertorio.this.showToast(String.format(ActionBarRepertorio.this.getString(ResourceIds.name_exists_format), obj));
                            dialogInterface.cancel();
                            ActionBarRepertorio.this.showRenameRepertorioDialog();
                            return;
                        }
                        // The selected item id serves as an index into fullRepertorios. With an
                        // ArrayAdapter, an item's id equals its position.
                        i = (int) ActionBarRepertorio.this.repertorioSpinner.getSelectedItemId();
                        Repertoire repertorio = (Repertoire) ActionBarRepertorio.this.fullRepertorios.get(i);
                        repertorio.setName(obj);
                        setlistRepertorioDb.update(repertorio);
                        AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_repertorio);
                        // A null position rebuilds the spinner from the database. The load
                        // finishes inside execute(), so the new names are already in the adapter
                        // for the lookup below.
                        ActionBarRepertorio.this.new RepertorioLoadTask(ActionBarRepertorio.this.activity, null).execute(null, null, null);
                        // Finds the renamed entry by its exact name, so the spinner stays on it
                        // instead of resting on the first entry of the new adapter.
                        int position = ActionBarRepertorio.this.findFullRepertorioIndex(obj);
                        ActionBarRepertorio.this.repertorioSpinner.setSelection(position);
                        // When the spinner is hidden, the title carries the repertorio name, so
                        // the title must change too.
                        if (!ActionBarRepertorio.this.editable) {
                            ActionBarRepertorio.this.titleText.setText(obj);
                        }
                        ActionBarRepertorio.this.showToast(ActionBarRepertorio.this.getString(ResourceIds.rename_success_message));
                    } catch (Exception e) {
                        ActionBarRepertorio.this.logger.error(e.getMessage(), e);
                        ActionBarRepertorio.this.showToast(ActionBarRepertorio.this.getString(ResourceIds.rename_error_message));
                    }
                }
            });
            builder.setNegativeButton(getString(ResourceIds.cancel_label), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * LIGHT-mode copy of the rename dialog. It runs the same checks and steps, but the entry comes
     * from lightRepertorios and is saved through RepertorioDao.
     */
    private void showRenameRepertorioDialogLight() {
        try {
            final Builder builder = new Builder(this.activity);
            builder.setTitle(getString(ResourceIds.rename_repertorio_title));
            builder.setIcon(DrawableIds.app_icon);
            final EditText editText = new EditText(this.activity);
            editText.setInputType(1);
            builder.setView(editText);
            builder.setPositiveButton("OK", new OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, int i) {
                    try {
                        final RepertorioDao repertorioDb;
                        repertorioDb = new RepertorioDao(ActionBarRepertorio.this.activity);
                        final String obj = editText.getText().toString();
                        if (obj.trim().equals("")) {
                            ActionBarRepertorio.this.showToast(ActionBarRepertorio.this.getString(ResourceIds.empty_name_message));
                            dialogInterface.cancel();
                            ActionBarRepertorio.this.showRenameRepertorioDialogLight();
                            return;
                        }
                        ActionBarRepertorio.this.currentRepertorioName = obj;
                        if (repertorioDb.existsByName(obj.toUpperCase())) {
                            ActionBarRepertorio.this.showToast(String.format(ActionBarRepertorio.this.getString(ResourceIds.name_exists_format), obj));
                            dialogInterface.cancel();
                            ActionBarRepertorio.this.showRenameRepertorioDialogLight();
                            return;
                        }
                        i = (int) ActionBarRepertorio.this.repertorioSpinner.getSelectedItemId();
                        Repertoire repertorio = (Repertoire) ActionBarRepertorio.this.lightRepertorios.get(i);
                        repertorio.setName(obj);
                        repertorioDb.update(repertorio);
                        AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_repertorio);
                        ActionBarRepertorio.this.new RepertorioLoadTask(ActionBarRepertorio.this.activity, null).execute(null, null, null);
                        int position = ActionBarRepertorio.this.findLightRepertorioIndex(obj);
                        ActionBarRepertorio.this.repertorioSpinner.setSelection(position);
                        if (!ActionBarRepertorio.this.editable) {
                            ActionBarRepertorio.this.titleText.setText(obj);
                        }
                        ActionBarRepertorio.this.showToast(ActionBarRepertorio.this.getString(ResourceIds.rename_success_message));
                    } catch (Exception e) {
                        ActionBarRepertorio.this.logger.error(e.getMessage(), e);
                        ActionBarRepertorio.this.showToast(ActionBarRepertorio.this.getString(ResourceIds.rename_error_message));
                    }
                }
            });
            builder.setNegativeButton(getString(ResourceIds.cancel_label), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Opens playback from the first song of the loaded list. A null list (nothing loaded or no
     * repertorios) and an empty list both give the empty-repertorio toast. Levels other than FULL
     * and LIGHT do nothing.
     */
    private void playFirstMusica() {
        if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
            if (this.fullMusicas == null) {
                showToast(getString(ResourceIds.empty_repertorio_message));
            } else if (this.fullMusicas.isEmpty()) {
                showToast(getString(ResourceIds.empty_repertorio_message));
            } else {
                startMusicaActivity(0);
            }
        } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
            if (this.lightMusicas == null) {
                showToast(getString(ResourceIds.empty_repertorio_message));
            } else if (this.lightMusicas.isEmpty()) {
                showToast(getString(ResourceIds.empty_repertorio_message));
            } else {
                startMusicaActivity(0);
            }
        }
    }

    /**
     * Starts the activity class supplied by SettingsHolder, passing the repertorio id, the play
     * mode, the index i, and the song's id, name and source type. i must be a valid index into the
     * list for the current level.
     */
    private void startMusicaActivity(int i) {
        try {
            // The overlay stays up until onResume hides it when the user returns.
            loadingLayout.setVisibility(View.VISIBLE);
            showToast(getString(ResourceIds.opening_repertorio_message));
            Intent intent = new Intent(this, SettingsHolder.getInstance().get().getCifraActivity());
            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                intent.putExtra("codigoRepertorio", ((FullRepertorioItem) fullMusicas.get(i)).getRepertoire().getId());
                // Enums are sent as ordinal ints, so reordering the constants of RepertorioAction
                // or SourceType changes the numbers sent.
                intent.putExtra("acaoRepertorio", RepertorioAction.selecao_usuario.ordinal());
                intent.putExtra("posicaoRepertorio", i);
                intent.putExtra("codigoMusica", ((FullRepertorioItem) fullMusicas.get(i)).getSong().getId());
                intent.putExtra("nomeMusica", ((FullRepertorioItem) fullMusicas.get(i)).getSong().getName());
                intent.putExtra("tipoBase", ((FullRepertorioItem) fullMusicas.get(i)).getSourceType().ordinal());
            } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                intent.putExtra("codigoRepertorio", ((LightRepertorioItem) lightMusicas.get(i)).getRepertoire().getId());
                intent.putExtra("acaoRepertorio", RepertorioAction.selecao_usuario.ordinal());
                intent.putExtra("posicaoRepertorio", i);
                intent.putExtra("codigoMusica", ((LightRepertorioItem) lightMusicas.get(i)).getSong().getId());
                intent.putExtra("nomeMusica", ((LightRepertorioItem) lightMusicas.get(i)).getSong().getName());
                // LIGHT entries have no source type, so nativa is sent for every one of them.
                intent.putExtra("tipoBase", SourceType.nativa.ordinal());
            }
            startActivity(intent);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Replaces the loaded list with the same repertorio's entries sorted by
     * SetlistDao.listSortedByMusic, or by RepertorioMusicaDao.listSortedByName in LIGHT mode. It
     * saves positions 0..n-1 as the new order and reloads. The repertorio comes from the first
     * entry, so the list needs at least one item; otherwise get(0) throws and the error is only
     * logged.
     */
    public void shiftFirstMusicaUp() {
        try {
            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                this.fullMusicas = new SetlistDao(this).listSortedByMusic(((FullRepertorioItem) this.fullMusicas.get(0)).getRepertoire());
                this.saveFullMusicaOrder(this.fullMusicas);
            } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                this.lightMusicas = new RepertorioMusicaDao(this).listSortedByName(((LightRepertorioItem) this.lightMusicas.get(0)).getRepertoire());
                this.saveLightMusicaOrder(this.lightMusicas);
            }
            // getSelectedItemId returns a long, narrowed here to the spinner index, which equals
            // the id for an ArrayAdapter.
            new RepertorioLoadTask(this.activity, (int) this.repertorioSpinner.getSelectedItemId()).execute(null, null, null);
        } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
        }
    }

    /**
     * FULL-mode delete of the selected repertorio, behind a yes/no confirmation that names it.
     */
    private void showDeleteRepertorioDialog() {
        try {
            // -1 is AdapterView.INVALID_POSITION, meaning nothing is selected and there is nothing
            // to delete.
            if (repertorioSpinner.getSelectedItemPosition() == -1) {
                showToast(getString(ResourceIds.no_repertorio_selected_message));
                return;
            }
            // One listener serves both buttons. It acts only for -1, which is
            // DialogInterface.BUTTON_POSITIVE, so 'no' just closes the dialog.
            OnClickListener deleteListener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (i == -1) {
                        try {
                            // The selection is read again when the button is clicked, not captured
                            // when the dialog opened.
                            int selectedItemPosition = ActionBarRepertorio.this.repertorioSpinner.getSelectedItemPosition();
                            Repertoire repertorio = (Repertoire) ActionBarRepertorio.this.fullRepertorios.get(selectedItemPosition);
                            new SetlistReorderDao(ActionBarRepertorio.this.activity).delete(repertorio);
                            AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_repertorio);
                            ActionBarRepertorio.this.showToast(ActionBarRepertorio.this.getString(ResourceIds.delete_success_message));
                            // Rebuilding the spinner afterwards makes the new adapter start at its
                            // first repertorio. If none are left, the spinner and list are
                            // cleared.
                            ActionBarRepertorio.this.new RepertorioLoadTask(ActionBarRepertorio.this.activity, null).execute(null, null, null);
                        } catch (Exception e) {
                            ActionBarRepertorio.this.logger.error(e.getMessage(), e);
                            ActionBarRepertorio.this.showToast(ActionBarRepertorio.this.getString(ResourceIds.delete_error_message));
                        }
                    }
                }
            };
            Builder builder = new Builder(this.activity);
            builder.setTitle(getString(ResourceIds.confirm_title));
            builder.setIcon(DrawableIds.app_icon);
            builder.setMessage(String.format(getString(ResourceIds.delete_repertorio_confirm_format), ((Repertoire) this.fullRepertorios.get(this.repertorioSpinner.getSelectedItemPosition())).getName())).setPositiveButton(getString(ResourceIds.yes_label), deleteListener).setNegativeButton(getString(ResourceIds.no_label), deleteListener).show();
        } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
        }
    }

    /**
     * LIGHT-mode copy of the delete confirmation, reading lightRepertorios and deleting through
     * RepertorioDao.
     */
    private void showDeleteRepertorioDialogLight() {
        try {
            if (this.repertorioSpinner.getSelectedItemPosition() == -1) {
                showToast(getString(ResourceIds.no_repertorio_selected_message));
                return;
            }
            OnClickListener deleteListener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (i == -1) {
                        try {
                            int selectedItemPosition = ActionBarRepertorio.this.repertorioSpinner.getSelectedItemPosition();
                            Repertoire repertorio = (Repertoire) ActionBarRepertorio.this.lightRepertorios.get(selectedItemPosition);
                            new RepertorioDao(ActionBarRepertorio.this.activity).delete(repertorio);
                            AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_repertorio);
                            ActionBarRepertorio.this.showToast(ActionBarRepertorio.this.getString(ResourceIds.delete_success_message));
                            ActionBarRepertorio.this.new RepertorioLoadTask(ActionBarRepertorio.this.activity, null).execute(null, null, null);
                        } catch (Exception e) {
                            ActionBarRepertorio.this.logger.error(e.getMessage(), e);
                            ActionBarRepertorio.this.showToast(ActionBarRepertorio.this.getString(ResourceIds.delete_error_message));
                        }
                    }
                }
            };
            Builder builder = new Builder(this.activity);
            builder.setTitle(getString(ResourceIds.confirm_title));
            builder.setIcon(DrawableIds.app_icon);
            builder.setMessage(String.format(getString(ResourceIds.delete_repertorio_confirm_format), ((Repertoire) this.lightRepertorios.get(this.repertorioSpinner.getSelectedItemPosition())).getName())).setPositiveButton(getString(ResourceIds.yes_label), deleteListener).setNegativeButton(getString(ResourceIds.no_label), deleteListener).show();
        } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
        }
    }

    /**
     * Linear, case-sensitive search for the first repertorio whose name equals str. The found flag
     * stops the loop at the first match, so names [A, B, B] searched for 'B' give 1.
     */
    private int findFullRepertorioIndex(String str) {
        Integer valueOf = null;
        boolean found = false;
        for (int i = 0; !found && i < this.fullRepertorios.size(); i++) {
            if (((Repertoire) this.fullRepertorios.get(i)).getName().equals(str)) {
                valueOf = i;
                found = true;
            }
        }
        return valueOf;
    }

    /**
     * Same first-match, exact-name search over lightRepertorios.
     */
    private int findLightRepertorioIndex(String str) {
        Integer valueOf = null;
        boolean found = false;
        for (int i = 0; !found && i < this.lightRepertorios.size(); i++) {
            if (((Repertoire) this.lightRepertorios.get(i)).getName().equals(str)) {
                valueOf = i;
                found = true;
            }
        }
        return valueOf;
    }

    /**
     * Turns the file path inside uri into a content URI under the app's FileProvider authority, so
     * another app can open the file.
     */
    private void openPdf(Uri uri) {
        File file = new File(uri.getPath());
        uri = FileProvider.getUriForFile(this.activity, "com.cymetra.provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets the viewer read the content
        // URI.
        intent.addFlags(1);
        intent.setDataAndType(uri, "application/pdf");
        // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no installed app handles application/pdf, only a short toast appears (duration
            // 0 is LENGTH_SHORT).
            Toast.makeText(this.activity, "Nenhum aplicativo de PDF encontrado.", 0).show();
        }
    }

    /**
     * Selects the first spinner entry whose text matches the repertorio name, ignoring case. With
     * no match, the selection stays as it was. The spinner adapter must already be set.
     */
    private void selectRepertorio(Repertoire repertoire) {
        for (int i = 0; i < this.repertorioSpinner.getCount(); i++) {
            if (this.repertorioSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(repertoire.getName())) {
                this.repertorioSpinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * Hands the query to SearchManager2, tagged with this class. Results come back through
     * update() as a pesquisa_repertorio_finalizada event aimed at this class.
     */
    protected void searchRepertorio(String str) {
        try {
            SearchManager2.getInstance().search(str, ActionBarRepertorio.class);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Wires the search UI and needs searchItem and openSearchItem from onCreateOptionsMenu.
     * openSearchItem is the visible trigger, and searchItem holds the SearchView and stays hidden
     * until the trigger is used.
     */
    protected void setupSearchView() {
        SearchView view;
        this.searchExpanded = false;
        this.activeSearchView = (SearchView) this.searchItem.getActionView();
        this.activeSearchView.setIconifiedByDefault(true);
        this.activeSearchView.setIconified(true);
        this.activeSearchView.setSubmitButtonEnabled(true);
        view = this.activeSearchView;
        // ORs extra IME flags into the current options, so flags already set on the view are kept.
        view.setImeOptions(view.getImeOptions() | 0x12000003);
        // Swaps the trigger for the search item and expands the SearchView through
        // setIconified(false). Returning false lets normal menu handling go on.
        this.openSearchItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                ActionBarRepertorio.this.openSearchItem.setVisible(false);
                ActionBarRepertorio.this.searchItem.setVisible(true);
                ActionBarRepertorio.this.activeSearchView.setIconified(false);
                return false;
            }
        });
        // While the search is open, play, rename, delete and the trigger are hidden.
        this.activeSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActionBarRepertorio.this.playItem.setVisible(false);
                ActionBarRepertorio.this.renameItem.setVisible(false);
                ActionBarRepertorio.this.deleteItem.setVisible(false);
                ActionBarRepertorio.this.openSearchItem.setVisible(false);
                ActionBarRepertorio.this.activeSearchView.requestFocus();
            }
        });
        // Closing restores the menu items, hides the keyboard and drops the suggestions adapter so
        // old suggestions do not reappear. Returning true makes SearchView skip its own close
        // handling.
        this.activeSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                ActionBarRepertorio.this.loadingLayout.setVisibility(View.GONE);
                ActionBarRepertorio.this.playItem.setVisible(true);
                ActionBarRepertorio.this.renameItem.setVisible(true);
                ActionBarRepertorio.this.deleteItem.setVisible(true);
                ActionBarRepertorio.this.openSearchItem.setVisible(true);
                ActionBarRepertorio.this.searchItem.setVisible(false);
                CifraUtils.hideKeyboard(ActionBarRepertorio.this.activeSearchView.getWindowToken(), ActionBarRepertorio.this.activity);
                SearchView searchView = (SearchView) ActionBarRepertorio.this.searchItem.getActionView();
                ActionBarRepertorio.this.activeSearchView = (SearchView) ActionBarRepertorio.this.searchItem.getActionView();
                ActionBarRepertorio.this.activeSearchView.setSuggestionsAdapter(null);
                searchView.clearFocus();
                searchView.requestFocus();
                searchView.requestFocusFromTouch();
                return true;
            }
        });
        this.activeSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String str) {
                // A blank submit clears the suggestions and moves focus. Other text is searched
                // after trimming.
                ActionBarRepertorio.this.lastQuery = str;
                if (str.trim().equals("")) {
                    ActionBarRepertorio.this.activeSearchView.setSuggestionsAdapter(null);
                    ActionBarRepertorio.this.collapsedSearchView.clearFocus();
                    ActionBarRepertorio.this.collapsedSearchView.requestFocus();
                    ActionBarRepertorio.this.collapsedSearchView.requestFocusFromTouch();
                } else {
                    ActionBarRepertorio.this.searchRepertorio(str.trim());
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String str) {
                // Every change starts a search with the trimmed text, including an empty string
                // when the field is cleared. Returning false keeps SearchView's default handling.
                ActionBarRepertorio.this.lastQuery = str;
                ActionBarRepertorio.this.searchRepertorio(str.trim());
                return false;
            }
        });
        // Selection returns false so focus movement stays default. A click goes to
        // selectSuggestion, whose true result tells SearchView the click was handled.
        this.activeSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int i) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int i) {
                return ActionBarRepertorio.this.selectSuggestion(i);
            }
        });
        // Losing query focus collapses the search action view. The null check covers the case
        // where the menu is not yet built.
        this.activeSearchView.setOnQueryTextFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus && ActionBarRepertorio.this.searchItem != null) {
                    ActionBarRepertorio.this.searchItem.collapseActionView();
                }
            }
        });
    }

    /**
     * Reuses one Toast, replacing its text and resetting it to long duration. The first call
     * creates it, so later messages go through the same instance.
     */
    void showToast(String str) {
        if (this.currentToast == null) {
            this.currentToast = Toast.makeText(this.activity, str, Toast.LENGTH_LONG);
        }
        this.currentToast.setText(str);
        this.currentToast.setDuration(Toast.LENGTH_LONG);
        this.currentToast.show();
    }

    /**
     * Cancels the current toast and creates a fresh one, centred vertically when centered is true.
     * The new toast then becomes the one that showToast reuses.
     */
    public void showToastAt(String str, boolean centered) {
        cancelToast();
        this.currentToast = Toast.makeText(this, str, Toast.LENGTH_LONG);
        if (centered) {
            this.currentToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        }
        this.currentToast.show();
    }

    /**
     * Opens the song screen from SettingsHolder for the adapter item at i, passing tuning, key,
     * capo and chord text from the chord lookup, and waits for a result with request code 0. The
     * value from the item's getCount is the entry id used for the lookup. Item kinds not handled
     * below start nothing.
     */
    @Override
    public void onItemAction(int i) {
        try {
            ListItem listItem = (ListItem) ((ItemListAdapter2) this.musicasRecycler.getAdapter()).getItemAt(i);
            Chord buscarViaAfinacao;
            Intent intent;
            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                // repertorio_musica items take their chord settings from ChordDao and are sent as
                // nativa. repertorio_musica_extra items use app.dao2.ChordDao and are sent as extra.
                if (listItem.getKind() == ItemKind.repertorio_musica) {
                    FullRepertorioItem fullRepertorioItem = new SetlistDao(this).loadEntry(listItem.getCount());
                    buscarViaAfinacao = new ChordDao(this).loadChord(fullRepertorioItem.getSong());
                    intent = new Intent(this, SettingsHolder.getInstance().get().getSongActivity());
                    // Without a song, 0 is sent as codigoMusica.
                    if (fullRepertorioItem.getSong() != null) {
                        intent.putExtra("codigoMusica", fullRepertorioItem.getSong().getId());
                    } else {
                        intent.putExtra("codigoMusica", 0);
                    }
                    intent.putExtra("nomeArtista", fullRepertorioItem.getSong().getArtist().getName());
                    intent.putExtra("letraArtista", fullRepertorioItem.getSong().getArtist().getLetter());
                    intent.putExtra("nomeMusica", fullRepertorioItem.getSong().getName());
                    intent.putExtra("tipoBase", SourceType.nativa.ordinal());
                    // Genre is optional. Without one, nomeGenero is left out of the intent.
                    if (fullRepertorioItem.getSong().getArtist().getGenre() != null) {
                        intent.putExtra("nomeGenero", fullRepertorioItem.getSong().getArtist().getGenre().getName());
                    }
                    intent.putExtra("afinacao", buscarViaAfinacao.getTuning());
                    intent.putExtra("tom", buscarViaAfinacao.getKey());
                    intent.putExtra("capo", buscarViaAfinacao.getCapo());
                    intent.putExtra("cifra", buscarViaAfinacao.getText());
                    startActivityForResult(intent, 0);
                } else if (listItem.getKind() == ItemKind.repertorio_musica_extra) {
                    FullRepertorioItem repertorioMusicaExtra = new SetlistDao(this).loadEntry(listItem.getCount());
                    app.dao2.ChordDao musicaExtraAfinacaoDao = new app.dao2.ChordDao(this);
                    buscarViaAfinacao = musicaExtraAfinacaoDao.loadChord(repertorioMusicaExtra.getSong());
                    intent = new Intent(this, SettingsHolder.getInstance().get().getSongActivity());
                    if (repertorioMusicaExtra.getSong() != null) {
                        intent.putExtra("codigoMusica", repertorioMusicaExtra.getSong().getId());
                    } else {
                        intent.putExtra("codigoMusica", 0);
                    }
                    intent.putExtra("nomeArtista", repertorioMusicaExtra.getSong().getArtist().getName());
                    intent.putExtra("letraArtista", repertorioMusicaExtra.getSong().getArtist().getLetter());
                    intent.putExtra("nomeMusica", repertorioMusicaExtra.getSong().getName());
                    intent.putExtra("tipoBase", SourceType.extra.ordinal());
                    if (repertorioMusicaExtra.getSong().getArtist().getGenre() != null) {
                        intent.putExtra("nomeGenero", repertorioMusicaExtra.getSong().getArtist().getGenre().getName());
                    }
                    intent.putExtra("afinacao", buscarViaAfinacao.getTuning());
                    intent.putExtra("tom", buscarViaAfinacao.getKey());
                    intent.putExtra("capo", buscarViaAfinacao.getCapo());
                    intent.putExtra("cifra", buscarViaAfinacao.getText());
                    startActivityForResult(intent, 0);
                }
            } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT && listItem.getKind() == ItemKind.repertorio_musica) {
                LightRepertorioItem repertorioMusicaItem = new RepertorioMusicaDao(this).findById(listItem.getCount());
                Chord chord = new ChordDao(this).loadChord(repertorioMusicaItem.getSong());
                Intent intent2 = new Intent(this, SettingsHolder.getInstance().get().getSongActivity());
                if (repertorioMusicaItem.getSong() != null) {
                    intent2.putExtra("codigoMusica", repertorioMusicaItem.getSong().getId());
                } else {
                    intent2.putExtra("codigoMusica", 0);
                }
                intent2.putExtra("nomeArtista", repertorioMusicaItem.getSong().getArtist().getName());
                intent2.putExtra("letraArtista", repertorioMusicaItem.getSong().getArtist().getLetter());
                intent2.putExtra("nomeMusica", repertorioMusicaItem.getSong().getName());
                intent2.putExtra("tipoBase", SourceType.nativa.ordinal());
                if (repertorioMusicaItem.getSong().getArtist().getGenre() != null) {
                    intent2.putExtra("nomeGenero", repertorioMusicaItem.getSong().getArtist().getGenre().getName());
                }
                intent2.putExtra("afinacao", chord.getTuning());
                intent2.putExtra("tom", chord.getKey());
                intent2.putExtra("capo", chord.getCapo());
                intent2.putExtra("cifra", chord.getText());
                startActivityForResult(intent2, 0);
            }
        } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
        }
    }

    /**
     * Maps the tapped row back to its index in the loaded list by matching entry ids, then starts
     * playback from there. Adapter positions, which can include inserted ads, are not used
     * directly.
     */
    @Override
    public void onItemClick(View view, int i) {
        try {
            this.loadingLayout.setVisibility(View.VISIBLE);
            ListItem clickedItem = (ListItem) ((ItemListAdapter2) this.musicasRecycler.getAdapter()).getItemAt(i);
            startMusicaActivity(findPositionByMusicaCode(clickedItem.getCount()));
        } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
        }
    }

    /**
     * Only request code 1 with RESULT_OK is handled, and its URI goes to openPdf. Results for code
     * 0 from the song screen pass through unhandled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The PDF location is read from the returned intent's data.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Uri pdfUri = data.getData();
            openPdf(pdfUri);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With edge-to-edge drawing, the layout extends under the system bars. The insets listener
        // below moves it back inside them.
        EdgeToEdge.enable(this);
        setContentView(LayoutIds.activity_repertorio);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(DrawableIds.app_icon);
        // 7 combines ActionBar.DISPLAY_USE_LOGO, DISPLAY_SHOW_HOME and DISPLAY_HOME_AS_UP (1, 2
        // and 4). The bar's own title is left off, and titleText carries the title.
        getSupportActionBar().setDisplayOptions(7);

        try {
            // Registered first so search and refresh events reach this activity. onDestroy removes
            // the registration.
            CifraEventBroadcaster.getInstance().addObserver(this);
            this.activity = this;
            pendingScrollPosition = null;
            lastQuery = null;
            // LAYOUT PRINCIPAL
            rootLayout = findViewById(ViewIds.root_layout);

            // Applies the system bar insets as margins of the root layout
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
                androidx.core.graphics.Insets sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                layoutParams.leftMargin = sysBars.left;
                layoutParams.bottomMargin = sysBars.bottom;
                layoutParams.topMargin = sysBars.top;
                layoutParams.rightMargin = sysBars.right;
                v.setLayoutParams(layoutParams);
                // Returning CONSUMED keeps child views from applying the same insets again, since
                // the margins already account for them.
                return WindowInsetsCompat.CONSUMED;
            });

            musicasRecycler = (RecyclerView) findViewById(ViewIds.musicas_recycler);
            // Orientation 1 is VERTICAL, which draws a divider between rows.
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, 1);
            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getBaseContext(), DrawableIds.list_divider));
            musicasRecycler.addItemDecoration(dividerItemDecoration);
            loadingLayout = findViewById(ViewIds.loading_layout);
            loadingLayout.setVisibility(View.GONE);
            titleText = findViewById(ViewIds.title_text);
            repertorioSpinner = (Spinner) findViewById(ViewIds.repertorio_spinner);
            Typeface face = null;
            face = Typeface.createFromAsset(getAssets(), "fonts/san_francisco.otf");
            titleText.setTypeface(face, Typeface.BOLD);
            // The listener is set before the first load, so the selection made by the new adapter
            // triggers a song load.
            repertorioSpinner.setOnItemSelectedListener(new RepertorioSelectionListener());
            try {
                // execute() calls onPreExecute on this thread, and its runOnUiThread call runs at
                // once on the UI thread. The spinner adapter therefore exists before
                // selectRepertorio runs below.
                new RepertorioLoadTask(this.activity, null).execute(null, null, null);
                // getIntExtra returns -1 when codigoRepertorio is missing.
                Integer codigo = getIntent().getIntExtra("codigoRepertorio", -1);
                Boolean valueOf = Boolean.valueOf(getIntent().getBooleanExtra("editarRepertorio", true));
                this.editable = valueOf.booleanValue();
                // The id from the intent is looked up with the DAO for the current level. When
                // found, its name is selected in the spinner. Otherwise, the first repertorio
                // loaded above stays selected.
                if (!codigo.equals("")) {
                    if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                        Repertoire repertoire = new SetlistReorderDao(this).findById(codigo);
                        if (repertoire == null) {
                            return;
                        }
                        this.selectRepertorio(repertoire);
                        return;
                    } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                        Repertoire repertoire = new RepertorioDao(this).findById(codigo);
                        if (repertoire == null) {
                            return;
                        }
                        this.selectRepertorio(repertoire);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            } catch (Exception e) {
                // Errors from the load or the intent lookup show the load-error toast. The outer
                // catch covers view setup and only logs.
                this.logger.error(e.getMessage(), e);
                this.showToast(this.getString(ResourceIds.load_error_message));
                return;
            }
        } catch (Exception e2) {
            this.logger.error(e2.getMessage(), e2);
            return;
        }
    }

    /**
     * Caches the menu items that the search listeners toggle, hides the SearchView item until the
     * trigger is used, then wires the search view through setupSearchView.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(MenuRes.menu_repertorio, menu);
            searchItem = menu.findItem(ViewIds.menu_search);
            openSearchItem = menu.findItem(ViewIds.menu_open_search);
            playItem = menu.findItem(ViewIds.menu_play);
            renameItem = menu.findItem(ViewIds.menu_rename);
            exportItem = menu.findItem(ViewIds.menu_export);
            deleteItem = menu.findItem(ViewIds.menu_delete);
            searchItem.setVisible(false);
            SearchManager searchManager;
            searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            setupSearchView();
        } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Unregistering stops the broadcaster from calling update() on a destroyed activity and from
     * keeping a reference to it.
     */
    @Override
    protected void onDestroy() {
        try {
            CifraEventBroadcaster.getInstance().deleteObserver(this);
            super.onDestroy();
        } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        try {
            int itemId = menuItem.getItemId();
            // Home, the up arrow set in onCreate, just finishes the activity.
            if (itemId == android.R.id.home) {
                finish();
                return true;
            } else if (itemId == ViewIds.menu_play) {
                if (repertorioSpinner.getSelectedItem() != null) {
                    // Play and rename share the free-plan gate. A spinner position past the
                    // repertorio limit shows the limit dialog, clears the list and returns false.
                    if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
                        int selectedItemPosition = repertorioSpinner.getSelectedItemPosition();
                        ItemKind repertorio = ItemKind.repertorio;
                        if (!CifraUtils.isBelowLimit(selectedItemPosition, repertorio)) {
                            SubscriptionDialog.showMessage(String.format(getString(ResourceIds.limit_reached_format), CifraUtils.getLimitForType(repertorio)), false, LimitMessages.mensagem_limite_funcionalidade, getSupportFragmentManager());
                            musicasRecycler.setAdapter(null);
                            return false;
                        }
                    }
                    playFirstMusica();
                } else {
                    showToast(getString(ResourceIds.no_repertorios_message));
                }
                return true;
            } else if (itemId == ViewIds.menu_rename) {
                if (repertorioSpinner.getSelectedItem() != null) {
                    if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
                        int selectedItemPosition = repertorioSpinner.getSelectedItemPosition();
                        ItemKind repertorio = ItemKind.repertorio;
                        if (!CifraUtils.isBelowLimit(selectedItemPosition, repertorio)) {
                            SubscriptionDialog.showMessage(String.format(getString(ResourceIds.limit_reached_format), CifraUtils.getLimitForType(repertorio)), false, LimitMessages.mensagem_limite_funcionalidade, getSupportFragmentManager());
                            musicasRecycler.setAdapter(null);
                            return false;
                        }
                    }
                    // The rename dialog matches the current level, because each level stores
                    // repertorios through a different DAO.
                    if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                        showRenameRepertorioDialog();
                    } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                        showRenameRepertorioDialogLight();
                    }
                } else {
                    showToast(getString(ResourceIds.no_repertorios_message));
                }
                return true;
            } else if (itemId == ViewIds.menu_delete) {
                // With no selected repertorio, delete does nothing, while play and rename show a
                // toast in that case.
                if (repertorioSpinner.getSelectedItem() != null) {
                    if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                        showDeleteRepertorioDialog();
                    } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                        showDeleteRepertorioDialogLight();
                    } else {
                        showToast(getString(ResourceIds.no_repertorios_message));
                    }
                }
                return true;
            } else if (itemId == ViewIds.menu_export) {
                showExportDialog();
                return true;
            } else if (itemId == ViewIds.menu_open_search) {
                // The keyboard toggle is posted with a 500 ms delay on the view that currently has
                // focus.
                activity.getCurrentFocus().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CifraUtils.toggleKeyboard(ActionBarRepertorio.this.activity);
                    }
                }, 500L);
                return true;
            } else {
                return super.onOptionsItemSelected(menuItem);
            }
        } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Return the live field lists, so a caller holding one does not see later reloads, which
     * assign new lists.
     */
    public List getLightMusicas() {
        return this.lightMusicas;
    }

    public List getFullMusicas() {
        return this.fullMusicas;
    }

    /**
     * Offers to export, as PDF through PdfExporter, either the current repertorio's songs or all
     * songs. With no repertorios for the current level, it clears the spinner and list and only
     * shows a toast.
     */
    public void showExportDialog() {
        try {
            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                if (this.fullRepertorios.isEmpty()) {
                    this.repertorioSpinner.setAdapter(null);
                    this.fullMusicas = null;
                    this.musicasRecycler.setAdapter(null);
                    showToast(getString(ResourceIds.no_repertorios_message));
                    return;
                }
            } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT && this.lightRepertorios.isEmpty()) {
                this.repertorioSpinner.setAdapter(null);
                this.fullMusicas = null;
                this.musicasRecycler.setAdapter(null);
                showToast(getString(ResourceIds.no_repertorios_message));
                return;
            }
            final String str = this.currentRepertorioName;
            Builder builder = new Builder(this);
            builder.setIcon(DrawableIds.app_icon);
            builder.setTitle(getString(ResourceIds.export_title));
            // Not cancelable, so only the Cancel and Export buttons close it.
            builder.setCancelable(false);
            ArrayAdapter arrayAdapter = new ArrayAdapter(this, LayoutIds.select_dialog_item);
            arrayAdapter.add(str);
            arrayAdapter.add(getString(ResourceIds.all_musicas_option));
            // Reset to match the first choice that setSingleChoiceItems preselects, since the
            // field still holds the previous dialog's choice.
            selectedOption = 0;
            builder.setNegativeButton(getString(ResourceIds.cancel_label), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.setSingleChoiceItems(arrayAdapter, 0, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ActionBarRepertorio.this.selectedOption = i;
                }
            });
            builder.setPositiveButton(getString(ResourceIds.export_label), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        // 0 exports the songs loaded for the current repertorio, using the list
                        // for the current level. 1 exports every song.
                        if (ActionBarRepertorio.this.selectedOption.intValue() == 0) {
                            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                                PdfExporter.exportSelectedSongs(ActionBarRepertorio.this.fullMusicas, ActionBarRepertorio.this.activity);
                            } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                                PdfExporter.exportSelectedLightSongs(ActionBarRepertorio.this.lightMusicas, ActionBarRepertorio.this.activity);
                            }
                        } else if (ActionBarRepertorio.this.selectedOption.intValue() == 1) {
                            PdfExporter.exportAllSongs(ActionBarRepertorio.this.activity);
                        }
                    } catch (Exception e) {
                        CifraUtils.showToast(ActionBarRepertorio.this.getString(ResourceIds.export_error_message), ActionBarRepertorio.this.activity);
                        ActionBarRepertorio.this.logger.error(e.getMessage(), e);
                    }
                }
            });
            builder.show();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * position is an index into the loaded list for the current level, not an adapter position.
     * The confirmation names the song at that index.
     */
    public void confirmRemoveMusica(final int position) {
        OnClickListener removeListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == -1) {
                    try {
                        FullRepertorioItem fullRepertorioItem;
                        if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                            fullRepertorioItem = (FullRepertorioItem) ActionBarRepertorio.this.fullMusicas.get(position);
                            new SetlistDao(ActionBarRepertorio.this.activity).remove(fullRepertorioItem);
                            ActionBarRepertorio.this.showToast(ActionBarRepertorio.this.getString(ResourceIds.musica_removed_message));
                            // The reload finishes inside execute(), so fullMusicas already holds
                            // the fresh list without the removed entry when saveFullMusicaOrder
                            // renumbers it. For example, removing one of three songs reloads two
                            // entries and saves orders 0 and 1.
                            ActionBarRepertorio.this.new RepertorioLoadTask(ActionBarRepertorio.this.activity, (int) ActionBarRepertorio.this.repertorioSpinner.getSelectedItemId()).execute(null, null, null);
                            ActionBarRepertorio.this.saveFullMusicaOrder(ActionBarRepertorio.this.fullMusicas);
                        } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                            LightRepertorioItem lightRepertorioItem = (LightRepertorioItem) ActionBarRepertorio.this.lightMusicas.get(position);
                            new RepertorioMusicaDao(ActionBarRepertorio.this.activity).delete(lightRepertorioItem);
                            ActionBarRepertorio.this.showToast(ActionBarRepertorio.this.getString(ResourceIds.musica_removed_message));
                            ActionBarRepertorio.this.new RepertorioLoadTask(ActionBarRepertorio.this.activity, (int) ActionBarRepertorio.this.repertorioSpinner.getSelectedItemId()).execute(null, null, null);
                            ActionBarRepertorio.this.saveLightMusicaOrder(ActionBarRepertorio.this.lightMusicas);
                        }
                    } catch (Exception e) {
                        ActionBarRepertorio.this.logger.error(e.getMessage(), e);
                        ActionBarRepertorio.this.showToast(ActionBarRepertorio.this.getString(ResourceIds.musica_error_message));
                    }
                }
            }
        };
        Builder builder = new Builder(this.activity);
        builder.setIcon(DrawableIds.app_icon);
        builder.setTitle(getString(ResourceIds.confirm_title));
        // The song name is null for levels other than FULL and LIGHT.
        String d = AppEdition.getInstance2().getLevel() == AccessLevel.FULL ? ((FullRepertorioItem) this.fullMusicas.get(position)).getSong().getName() : AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT ? ((LightRepertorioItem) this.lightMusicas.get(position)).getSong().getName() : null;
        builder.setMessage(String.format(getString(ResourceIds.remove_musica_confirm_format), d)).setPositiveButton(getString(ResourceIds.yes_label), removeListener).setNegativeButton(getString(ResourceIds.no_label), removeListener).show();
    }

    /**
     * Broadcasts carregar_musica_artista with a list of [artist id, kind] for the item at
     * searchId, then finishes this activity. An empty adapter leads to no broadcast and no finish.
     */
    public void openMusicaArtista(Integer searchId) {
        try {
            ItemListAdapter2 adapter = (ItemListAdapter2) this.musicasRecycler.getAdapter();
            if (adapter.getItemCount() > 0) {
                ListItem cardItem = (ListItem) adapter.getItemAt(searchId);
                ItemKind kind = cardItem.getKind();

                if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                    if (kind == ItemKind.repertorio_musica) {
                        FullRepertorioItem fullRepertorioItem = new SetlistDao(this.activity).loadEntry(cardItem.getCount());
                        List listaFiltro = new ArrayList<>();
                        listaFiltro.add(fullRepertorioItem.getSong().getArtist().getId());
                        listaFiltro.add(ItemKind.artista);
                        CifraEventBroadcaster.getInstance().broadcastList(EventType.carregar_musica_artista, listaFiltro);
                    } else if (kind == ItemKind.repertorio_musica_extra) {
                        SetlistDao repertorioMusicaDb = new SetlistDao(this.activity);
                        ArtistDao musicaExtraDb = new ArtistDao(this.activity);
                        FullRepertorioItem fullRepertorioItem = repertorioMusicaDb.loadEntry(cardItem.getCount());
                        Artist artistaExtra = musicaExtraDb.findArtistByName(fullRepertorioItem.getSong().getArtist().getName());
                        List listaFiltro = new ArrayList<>();
                        if (artistaExtra != null) {
                            listaFiltro.add(artistaExtra.getId());
                            listaFiltro.add(ItemKind.artista);
                        } else {
                            listaFiltro.add(fullRepertorioItem.getSong().getArtist().getId());
                            listaFiltro.add(ItemKind.artista_extra);
                        }
                        CifraEventBroadcaster.getInstance().broadcastList(EventType.carregar_musica_artista, listaFiltro);
                    }
                } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT && kind == ItemKind.repertorio_musica) {
                    LightRepertorioItem lightRepertorioItem = new RepertorioMusicaDao(this.activity).findById(cardItem.getCount());
                    List listaFiltro = new ArrayList<>();
                    listaFiltro.add(lightRepertorioItem.getSong().getArtist().getId());
                    listaFiltro.add(ItemKind.artista);
                    CifraEventBroadcaster.getInstance().broadcastList(EventType.carregar_musica_artista, listaFiltro);
                }
                finish();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            showToastAt(getString(ResourceIds.open_artist_error_message), false);
        }
    }

    /**
     * Expects list[0] to hold the found items and list[1] an optional message. It builds a
     * MatrixCursor of (_id, text) rows that feeds the suggestion dropdown through
     * ItemCursorAdapter.
     */
    protected void showSearchResults(List list) {
        try {
            activeSearchView = (SearchView) searchItem.getActionView();
            SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) activeSearchView.findViewById(androidx.appcompat.R.id.search_src_text);
            searchAutoComplete.setThreshold(0);
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            activeSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            collapsedSearchView = (SearchView) searchItem.getActionView();
            searchResults = (ArrayList) list.get(0); // LISTA DE MUSICAS ENCONTRADAS
            String toastMessage = (String) list.get(1);
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "text"});
            searchSuggestions = new Vector();
            Iterator it = searchResults.iterator();
            while (it.hasNext()) {
                BaseListItem item = (BaseListItem) it.next();
                // The _id is the item's index found through indexOf, so two equal items share the
                // first one's index. Suggestion positions follow searchResults order.
                cursor.addRow(new String[]{String.valueOf(searchResults.indexOf(item)), item.getTitle()});
                searchSuggestions.add(item);
            }
            String[] from = {"text"};
            int[] to = {android.R.id.text1};
            ItemCursorAdapter adaptador = new ItemCursorAdapter(this, LayoutIds.suggestion_item, cursor, from, to, searchSuggestions);
            // Setting null first detaches the previous suggestions adapter before the new one is
            // attached.
            activeSearchView.setSuggestionsAdapter(null);
            activeSearchView.setSuggestionsAdapter(adaptador);
            collapsedSearchView.clearFocus();
            collapsedSearchView.requestFocus();
            collapsedSearchView.requestFocusFromTouch();
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            // A message from the search appears centred. Without one, any toast still showing is
            // cancelled.
            if (toastMessage != null) {
                showToastAt(toastMessage, true);
            } else {
                cancelToast();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Loads the songs of the repertorio at spinner index i for the current level, turns each into
     * a numbered ListItem and shows them, with ads inserted on the free plan. An empty repertorio
     * clears the list and returns before the title, spinner visibility and pending scroll are
     * touched.
     */
    protected void loadRepertorioMusicas(Integer i) {
        try {
            ListItem cardItem;
            String repertorioText = "";
            List searchList = new Vector();
            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                SetlistDao repertorioDb = new SetlistDao(this);
                app.dao2.ChordDao musicaEspecificacaoMusicaDb = new app.dao2.ChordDao(this);
                ChordDao musicaEspecificacaoDb = new ChordDao(this);
                this.fullMusicas = repertorioDb.listByRepertoire((Repertoire) this.fullRepertorios.get(i));
                if (this.fullMusicas.isEmpty()) {
                    this.musicasRecycler.setAdapter(null);
                    this.showToast(this.getString(ResourceIds.empty_repertorio_message));
                    return;
                }
                this.currentRepertorioName = ((Repertoire) this.fullRepertorios.get(i)).getName();
                // One song gets its own message. Any other count uses the count format, so 4 songs
                // pass the string "4".
                if (this.fullMusicas.size() == 1) {
                    this.showToast(this.getString(ResourceIds.one_musica_message));
                } else {
                    this.showToast(String.format(this.getString(ResourceIds.musica_count_format), String.valueOf(this.fullMusicas.size())));
                }
                // Each row is built inside its own try, so a failing entry is logged and left out
                // instead of stopping the list. Numbering still uses j + 1, so a skipped entry
                // leaves a gap in the numbers.
                for (int j = 0; j < this.fullMusicas.size(); j++) {
                    try {
                        FullRepertorioItem fullRepertorioItem = (FullRepertorioItem) this.fullMusicas.get(j);
                        if (fullRepertorioItem.getSourceType() == SourceType.nativa) {
                            // Native songs take their detail text from ChordDao and extra songs
                            // from app.dao2.ChordDao. Without a detail, the shorter format without it
                            // is used.
                            repertorioText = musicaEspecificacaoDb.loadChordTone(fullRepertorioItem.getSong());
                            if (repertorioText != null) {
                                repertorioText = String.format(this.getString(ResourceIds.musica_with_detail_format), Integer.valueOf(j + 1), fullRepertorioItem.getSong().getName(), repertorioText);
                            } else {
                                repertorioText = String.format(this.getString(ResourceIds.musica_format), Integer.valueOf(j + 1), fullRepertorioItem.getSong().getName());
                            }
                            cardItem = new ListItem(7, repertorioText, String.format(this.getString(ResourceIds.artist_format), fullRepertorioItem.getSong().getArtist().getName()), ItemKind.repertorio_musica, fullRepertorioItem.getId());
                        } else if (fullRepertorioItem.getSourceType() == SourceType.extra) {
                            repertorioText = musicaEspecificacaoMusicaDb.loadKey(fullRepertorioItem.getSong());
                            if (repertorioText != null) {
                                repertorioText = String.format(this.getString(ResourceIds.musica_with_detail_format), Integer.valueOf(j + 1), fullRepertorioItem.getSong().getName(), repertorioText);
                            } else {
                                repertorioText = String.format(this.getString(ResourceIds.musica_format), Integer.valueOf(j + 1), fullRepertorioItem.getSong().getName());
                            }
                            cardItem = new ListItem(8, repertorioText, String.format(this.getString(ResourceIds.artist_format), fullRepertorioItem.getSong().getArtist().getName()), ItemKind.repertorio_musica_extra, fullRepertorioItem.getId());
                        } else {
                            cardItem = null;
                        }
                        searchList.add(cardItem);
                    } catch (Exception e) {
                        this.logger.error(e.getMessage(), e);
                    }
                }
            } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                RepertorioMusicaDao repertorioMusicaDb = new RepertorioMusicaDao(this);
                ChordDao ajustesMusicaAfinacaoDb = new ChordDao(this);
                this.lightMusicas = repertorioMusicaDb.findByRepertorio((Repertoire) this.lightRepertorios.get(i));
                if (this.lightMusicas.isEmpty()) {
                    this.musicasRecycler.setAdapter(null);
                    this.showToast(this.getString(ResourceIds.empty_repertorio_message));
                    return;
                }
                this.currentRepertorioName = ((Repertoire) this.lightRepertorios.get(i)).getName();
                if (this.lightMusicas.size() == 1) {
                    this.showToast(this.getString(ResourceIds.one_musica_message));
                } else {
                    this.showToast(String.format(this.getString(ResourceIds.musica_count_format), String.valueOf(this.lightMusicas.size())));
                }
                for (int j = 0; j < this.lightMusicas.size(); j++) {
                    try {
                        LightRepertorioItem lightRepertorioItem = (LightRepertorioItem) this.lightMusicas.get(j);
                        // LIGHT rows always take the detail from ChordDao and use the
                        // repertorio_musica kind.
                        repertorioText = ajustesMusicaAfinacaoDb.loadChordTone(lightRepertorioItem.getSong());
                        if (repertorioText != null) {
                            repertorioText = String.format(this.getString(ResourceIds.musica_with_detail_format), Integer.valueOf(j + 1), lightRepertorioItem.getSong().getName(), repertorioText);
                        } else {
                            repertorioText = String.format(this.getString(ResourceIds.musica_format), Integer.valueOf(j + 1), lightRepertorioItem.getSong().getName());
                        }
                        searchList.add(new ListItem(7, repertorioText, String.format(this.getString(ResourceIds.artist_format), lightRepertorioItem.getSong().getArtist().getName()), ItemKind.repertorio_musica, lightRepertorioItem.getId()));
                    } catch (Exception e) {
                        this.logger.error(e.getMessage(), e);
                    }
                }
            }
            List lista3 = searchList;
            if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
                // The ad spacing argument is half of getRecentAdItemsCount using integer division, so 5
                // gives 2. Only the free plan without a recent purchase gets ads inserted.
                lista3 = CifraUtils.insertAds(searchList, AppPreferences.getRecentLargeAdInitialitemsCount().intValue(), AppPreferences.getRecentAdItemsCount().intValue() / 2);
            }
            // This activity is passed to the adapter as its listener argument.
            ItemListAdapter2 custom = new ItemListAdapter2(this, lista3, true, true, false, this, getString(ResourceIds.list_label));
            this.musicasRecycler.setAdapter(custom);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            this.musicasRecycler.setLayoutManager(layoutManager);
            // In editable mode, the spinner picks the repertorio and the title stays generic.
            if (this.editable) {
                this.repertorioSpinner.setVisibility(View.VISIBLE);
                this.titleText.setText(this.getString(ResourceIds.repertorios_title));
            } else {
                this.repertorioSpinner.setVisibility(View.GONE);
                if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                    this.currentRepertorioName = ((Repertoire) this.fullRepertorios.get(i)).getName();
                    this.titleText.setText(this.currentRepertorioName);
                } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                    this.currentRepertorioName = ((Repertoire) this.lightRepertorios.get(i)).getName();
                    this.titleText.setText(this.currentRepertorioName);
                }
                // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the size is 20 sp. Gravity 17 is
                // Gravity.CENTER.
                this.titleText.setTextSize(2, 20.0f);
                this.titleText.setGravity(17);
            }
            // Applied after the adapter and layout manager are set, so the target row exists. It
            // is cleared so later reloads do not scroll again.
            if (pendingScrollPosition != null) {
                musicasRecycler.getLayoutManager().scrollToPosition(pendingScrollPosition);
                pendingScrollPosition = null;
            }
        } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
            this.showToast(this.getString(ResourceIds.load_error_message));
        }
    }

    /**
     * Reloads every repertorio for the current level and puts their names, in list order, into a
     * new spinner adapter, so spinner positions match list indexes. With none found, the spinner
     * and list are cleared and the method returns.
     */
    public void loadRepertorios() {
        try {
            List names = new ArrayList();
            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                this.fullRepertorios = new SetlistReorderDao(this).findAll();
                if (this.fullRepertorios.isEmpty()) {
                    this.repertorioSpinner.setAdapter(null);
                    this.fullMusicas = null;
                    this.musicasRecycler.setAdapter(null);
                    this.showToast(this.getString(ResourceIds.no_repertorios_message));
                    return;
                }
                // A fresh adapter selects its first entry, so that repertorio's name becomes the
                // current one.
                this.currentRepertorioName = ((Repertoire) this.fullRepertorios.get(0)).getName();
                for (Repertoire fullRepertorio : (List<Repertoire>) this.fullRepertorios) {
                    names.add(fullRepertorio.getName());
                }
            } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                this.lightRepertorios = new RepertorioDao(this).findAll();
                if (this.lightRepertorios.isEmpty()) {
                    this.repertorioSpinner.setAdapter(null);
                    this.lightMusicas = null;
                    this.musicasRecycler.setAdapter(null);
                    this.showToast(this.getString(ResourceIds.no_repertorios_message));
                    return;
                }
                this.currentRepertorioName = ((Repertoire) this.lightRepertorios.get(0)).getName();
                for (Repertoire lightRepertorio : (List<Repertoire>) this.lightRepertorios) {
                    names.add(lightRepertorio.getName());
                }
            }
            // Anonymous adapter that applies the bundled font: regular in the dropdown, bold on
            // the closed spinner. The font asset is loaded again for each row view.
            this.repertorioSpinnerAdapter = new ArrayAdapter(this, LayoutIds.spinner_item, names) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    Typeface externalFont = Typeface.createFromAsset(ActionBarRepertorio.this.getAssets(), "fonts/san_francisco.otf");
                    ((TextView) view).setTypeface(externalFont);
                    return view;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    Typeface externalFont = Typeface.createFromAsset(ActionBarRepertorio.this.getAssets(), "fonts/san_francisco.otf");
                    ((TextView) view).setTypeface(externalFont, Typeface.BOLD);
                    return view;
                }
            };
            this.repertorioSpinnerAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
            // A new adapter makes the spinner select position 0, which fires
            // RepertorioSelectionListener and loads that repertorio's songs.
            this.repertorioSpinner.setAdapter(this.repertorioSpinnerAdapter);
        } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
            this.showToast(this.getString(ResourceIds.load_error_message));
        }
    }

    /**
     * Adds the entry's song, with its source type, to the repertorio whose id is codigo, through
     * CifraUtils. The entry also stays in the current repertorio.
     */
    public void copyFullMusicaToRepertorio(FullRepertorioItem fullRepertorioItem, Integer codigo) {
        try {
            SetlistReorderDao repertorioDb = new SetlistReorderDao(this.activity);
            CifraUtils.adicionarMusicaRepertorio(repertorioDb.findById(codigo), fullRepertorioItem.getSong(), fullRepertorioItem.getSourceType(), this.activity);
        } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
            this.showToast(this.getString(ResourceIds.musica_error_message));
        }
    }

    /**
     * LIGHT-mode copy: the song's id and name are passed instead of the song object.
     */
    public void copyLightMusicaToRepertorio(LightRepertorioItem lightRepertorioItem, Integer codigo) {
        try {
            RepertorioDao repertorioDb = new RepertorioDao(this.activity);
            CifraUtils.adicionarMusicaRepertorio(repertorioDb.findById(codigo), lightRepertorioItem.getSong().getId(), lightRepertorioItem.getSong().getName(), this.activity);
        } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
            this.showToast(this.getString(ResourceIds.musica_error_message));
        }
    }

    /**
     * Moves an entry by adding it to the target and then deleting it here.
     */
    public void moveFullMusicaToRepertorio(FullRepertorioItem fullRepertorioItem, Integer codigo) {
        try {
            RepertorioDao repertorioDb = new SetlistReorderDao(this.activity);
            SetlistDao setlistRepertorioMusicaDb = new SetlistDao(this.activity);
            Repertoire destino = repertorioDb.findById(codigo);
            CifraUtils.adicionarMusicaRepertorio(destino, fullRepertorioItem.getSong(), fullRepertorioItem.getSourceType(), this.activity);
            // The song is deleted here only once it is in the target. If the add is refused or
            // fails, the song stays in this repertorio.
            if (setlistRepertorioMusicaDb.exists(new FullRepertorioItem(null, destino, fullRepertorioItem.getSong(), fullRepertorioItem.getSourceType(), null))) {
                setlistRepertorioMusicaDb.remove(fullRepertorioItem);
            }
            // Reloads the songs of the selected repertorio so the list reflects the move.
            new RepertorioLoadTask(this.activity, (int) this.repertorioSpinner.getSelectedItemId()).execute(null, null, null);
        } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
            showToast(getString(ResourceIds.musica_error_message));
        }
    }

    /**
     * LIGHT-mode move with the same add-check-delete-reload steps, using
     * RepertorioMusicaDao.existsPair for the check.
     */
    public void moveLightMusicaToRepertorio(LightRepertorioItem lightRepertorioItem, Integer codigo) {
        try {
            RepertorioDao repertorioDb = new RepertorioDao(this.activity);
            RepertorioMusicaDao repertorioMusicaDb = new RepertorioMusicaDao(this.activity);
            Repertoire destino = repertorioDb.findById(codigo);
            CifraUtils.adicionarMusicaRepertorio(destino, lightRepertorioItem.getSong().getId(), lightRepertorioItem.getSong().getName(), activity);
            // The delete runs only once the song is in the target.
            if (repertorioMusicaDb.existsPair(new LightRepertorioItem(null, destino, lightRepertorioItem.getSong(), null))) {
                repertorioMusicaDb.delete(lightRepertorioItem);
            }
            new RepertorioLoadTask(this.activity, (int) this.repertorioSpinner.getSelectedItemId()).execute(null, null, null);
        } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
            showToast(getString(ResourceIds.musica_error_message));
        }
    }

    /**
     * Jumps to a suggestion's song. The item's getExtraCount is used as the repertorio id and
     * getSortOrder as the row to scroll to. It returns true even when an error is logged.
     */
    protected boolean selectSuggestion(int i) {
        try {
            CifraUtils.hideKeyboard(this.activeSearchView.getWindowToken(), this.activity);
            BaseListItem musicaPesquisaItem = (BaseListItem) this.searchResults.get(i);
            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                Repertoire repertorio = new SetlistReorderDao(this).findById(musicaPesquisaItem.getExtraCount());
                if (!((Repertoire) this.fullRepertorios.get(this.repertorioSpinner.getSelectedItemPosition())).getName().equals(repertorio.getName())) {
                    // The list is scrolled once the other repertorio has been loaded
                    this.pendingScrollPosition = musicaPesquisaItem.getSortOrder();
                    // Choosing another spinner entry triggers a song load through
                    // RepertorioSelectionListener, which applies pendingScrollPosition once the
                    // rows exist.
                    this.repertorioSpinner.setSelection(this.repertorioSpinnerAdapter.getPosition(repertorio.getName()));
                }
                else {
                    // Same repertorio: the rows are already loaded, so the list scrolls directly.
                    this.musicasRecycler.getLayoutManager().scrollToPosition(musicaPesquisaItem.getSortOrder());
                }
            }
            else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                Repertoire repertorio = new RepertorioDao(this).findById(musicaPesquisaItem.getExtraCount());
                if (!((Repertoire) this.lightRepertorios.get(this.repertorioSpinner.getSelectedItemPosition())).getName().equals(repertorio.getName())) {
                    this.pendingScrollPosition = musicaPesquisaItem.getSortOrder();
                    this.repertorioSpinner.setSelection(this.repertorioSpinnerAdapter.getPosition(repertorio.getName()));
                }
                else {
                    this.musicasRecycler.getLayoutManager().scrollToPosition(musicaPesquisaItem.getSortOrder());
                }
            }
        } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
        }
        return true;
    }

    /**
     * Moves an entry to novaPosicao by inserting it and then removing the old copy, then saves the
     * whole order and reloads. With [A,B,C,D], moving D (index 3) to 1: since 1 < 3, the old index
     * becomes 4, the add gives [A,D,B,C,D], and removing index 4 gives [A,D,B,C]. Moving A (index
     * 0) to 2: the add gives [A,B,A,C,D] and removing index 0 gives [B,A,C,D].
     */
    public void reorderLightMusica(LightRepertorioItem lightRepertorioItem, Integer novaPosicao) {
        try {
            // An entry missing from the list gives -1 here, so remove(-1) throws and the error
            // toast shows.
            int posicaoAtual = lightMusicas.indexOf(lightRepertorioItem);
            // Inserting before the old position shifts it by one
            if (novaPosicao.intValue() < posicaoAtual) {
                posicaoAtual += 1;
            }
            lightMusicas.add(novaPosicao.intValue(), lightRepertorioItem);
            lightMusicas.remove(posicaoAtual);
            saveLightMusicaOrder(lightMusicas);
            // Reloads by spinner position, which is the same value as the item id used by the
            // other reloads.
            new RepertorioLoadTask(this.activity, repertorioSpinner.getSelectedItemPosition()).execute(null, null, null);
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            showToast(getString(ResourceIds.musica_error_message));
        }
    }

    /**
     * FULL-mode twin of reorderLightMusica, with the same insert-then-remove index arithmetic on
     * fullMusicas.
     */
    public void reorderFullMusica(FullRepertorioItem fullRepertorioItem, Integer novaPosicao) {
        try {
            int posicaoAtual = fullMusicas.indexOf(fullRepertorioItem);
            if (novaPosicao.intValue() < posicaoAtual) {
                posicaoAtual += 1;
            }
            fullMusicas.add(novaPosicao.intValue(), fullRepertorioItem);
            fullMusicas.remove(posicaoAtual);
            saveFullMusicaOrder(fullMusicas);
            new RepertorioLoadTask(this.activity, repertorioSpinner.getSelectedItemPosition()).execute(null, null, null);
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            showToast(getString(ResourceIds.musica_error_message));
        }
    }

    /**
     * Writes each entry's list index as its order, 0..n-1, with one update per entry. If an update
     * fails partway, earlier entries keep their new order and the save-order error toast shows.
     */
    protected void saveFullMusicaOrder(List novaMusicaOrdem) {
        try {
            SetlistDao setlistRepertorioMusicaDb = new SetlistDao(activity);
            int posicao = 0;
            while (posicao < novaMusicaOrdem.size()) {
                FullRepertorioItem fullRepertorioItem = (FullRepertorioItem) novaMusicaOrdem.get(posicao);
                fullRepertorioItem.setOrder(posicao);
                setlistRepertorioMusicaDb.update(fullRepertorioItem);
                posicao = posicao + 1;
            }
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            showToast(getString(ResourceIds.save_order_error_message));
        }
    }

    /**
     * LIGHT-mode version, which writes each position through RepertorioMusicaDao.updateOrder.
     */
    protected void saveLightMusicaOrder(List novaMusicaOrdem) {
        try {
            RepertorioMusicaDao repertorioMusicaDb = new RepertorioMusicaDao(activity);
            int posicao = 0;
            while (posicao < novaMusicaOrdem.size()) {
                LightRepertorioItem lightRepertorioItem = (LightRepertorioItem) novaMusicaOrdem.get(posicao);
                lightRepertorioItem.setOrder(posicao);
                repertorioMusicaDb.updateOrder(lightRepertorioItem);
                posicao = posicao + 1;
            }
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            showToast(getString(ResourceIds.save_order_error_message));
        }
    }

    /**
     * Returns the index, in the loaded list, of the first entry whose id equals musicaCode. It
     * returns null when nothing matches or when the level is neither FULL nor LIGHT.
     */
    public Integer findPositionByMusicaCode(int musicaCode) {
        Integer position = null;

        if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
            List<FullRepertorioItem> repList = fullMusicas;
            for (FullRepertorioItem rep : repList) {
                if (rep.getId().intValue() == musicaCode) {
                    position = repList.indexOf(rep);
                    break;
                }
            }
        }
        else {
            if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                List<LightRepertorioItem> repList = lightMusicas;
                for (LightRepertorioItem rep : repList) {
                    if (rep.getId().intValue() == musicaCode) {
                        position = repList.indexOf(rep);
                        break;
                    }
                }
            }
        }

        return position;
    }

    /**
     * Cancels the toast in use without clearing the field, so showToast keeps reusing the same
     * instance.
     */
    public void cancelToast() {
        if (currentToast != null) {
            currentToast.cancel();
        }
    }

    /**
     * Cancels the current toast so it does not stay over the next screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (currentToast != null) {
            currentToast.cancel();
        }
    }

    /**
     * Same flow as shiftFirstMusicaUp, but sorted with listSortedByMusicAndArtist in FULL mode and
     * listSortedByArtist in LIGHT mode.
     */
    public void shiftFirstMusicaDown() {
        try {
            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                fullMusicas = new SetlistDao(this).listSortedByMusicAndArtist(((FullRepertorioItem) fullMusicas.get(0)).getRepertoire());
                saveFullMusicaOrder(fullMusicas);
            }
            else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                lightMusicas = new RepertorioMusicaDao(this).listSortedByArtist(((LightRepertorioItem) lightMusicas.get(0)).getRepertoire());
                saveLightMusicaOrder(lightMusicas);
            }
            new RepertorioLoadTask(activity, (int) repertorioSpinner.getSelectedItemId()).execute(null, null, null);
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }


    /**
     * Hides the overlay that startMusicaActivity or onItemClick showed, once the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            loadingLayout.setVisibility(View.GONE);
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Called by any Observable this activity observes. Search results are taken only when aimed at
     * this class, and forcar_refresh_repertorio reloads the songs of the selected spinner
     * position. Anything that is not an ActionEvent fails the cast and is only logged.
     */
    @Override
    public void update(Observable observable, Object obj) {
        try {
            ActionEvent evento = (ActionEvent) obj;
            if (observable instanceof CifraEventBroadcaster && evento.getType() == EventType.pesquisa_repertorio_finalizada && evento.getTargetClass() == ActionBarRepertorio.class) {
                showSearchResults(evento.getTargets());
            }
            else if (observable instanceof CifraEventBroadcaster && evento.getType() == EventType.forcar_refresh_repertorio) {
                new RepertorioLoadTask(activity, (int) repertorioSpinner.getSelectedItemId()).execute(null, null, null);
            }
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    // Shows a progress dialog and reloads the repertorios, or the songs of the given position, on the UI thread
    public class RepertorioLoadTask extends AsyncTask {
        /**
         * Activity passed in and used for the dialog and for runOnUiThread.
         */
        private Activity activity;
        /**
         * null rebuilds the spinner, and a number is the spinner index whose songs are loaded.
         */
        private Integer position;
        private androidx.appcompat.app.AlertDialog progressDialog;

        private RepertorioLoadTask(Activity activity2, Integer num) {
            activity = activity2;
            position = num;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // No background work is done here. Loading has already happened in onPreExecute, so
            // onPostExecute only dismisses the dialog.
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs during execute() on the calling UI thread. runOnUiThread runs the Runnable at
            // once on that thread, so the load has finished before execute() returns, and the
            // dialog is dismissed later in onPostExecute.
            progressDialog = CifraUtils.showCustomDialog(ActionBarRepertorio.this.getString(ResourceIds.loading_title), ActionBarRepertorio.this.getString(ResourceIds.loading_message), ActionBarRepertorio.this.getLayoutInflater(), activity);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (position != null) {
                        loadRepertorioMusicas(position);
                    } else {
                        loadRepertorios();
                    }
                }
            });
        }
    }

}

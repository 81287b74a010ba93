/*
 * Shows a mixed list of item rows and native ad rows in a RecyclerView, gives each item row a
 * popup menu whose actions go to the hosting fragment or activity, and adds songs to new or
 * existing repertoires. A row's ListEntry type picks its view type and holder. Ad rows take an ad
 * from NativeAdCache under adKey; if none is ready, the view is parked by position until a load
 * event calls bindAdViews. The adapter registers with CifraEventBroadcaster in its constructor and
 * unregisters in onDetachedFromRecyclerView. Between those calls, broadcast events bind, reveal,
 * hide or strip the ad rows on the UI thread.
 */
package com.gardetix.modelo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gardetix.ActionBarArtista;
import com.gardetix.ActionBarDownload;
import com.gardetix.ActionBarPesquisa;
import com.gardetix.ActionBarRepertorio;
import com.gardetix.ApplicationCymeTra;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.ResourceIds;
import app.res.SetListFragment;
import app.res.SongListFragment;
import app.res.SubscriptionDialog;
import app.res.ViewIds;
import app.core.AnalyticsLogger;
import app.core.CifraUtils;
import app.core.NativeAdCache;
import app.core.NavigationStack;
import app.dao.RepertorioDao;
import app.dao.RepertorioMusicaDao;
import app.dao.SongDao;
import app.dao2.SetlistDao;
import app.dao2.SetlistReorderDao;
import app.model.LightRepertorioItem;
import app.model.Repertoire;
import model.Song;
import enums.AccessLevel;
import enums.AnalyticsEvent;
import enums.EventKind;
import enums.EventType;
import enums.ItemKind;
import enums.ListEntryType;
import enums.LimitMessages;
import enums.PlanType;
import enums.SourceType;
import app.session.SubscriptionManager;
import app.dto.FullRepertorioItem;
import listeners.ItemActionListener;
import listeners.ListCallback;
import interfaces.ListEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * Registered as an Observer of CifraEventBroadcaster from either constructor, so update() can
 * react to ad loads and subscription changes. The row list passed in is stored as given and shared
 * with the caller. The hosting fragment or activity receives the menu actions through instanceof
 * checks, so only hosts of the expected classes react.
 */
public class ItemListAdapter2 extends RecyclerView.Adapter implements Observer {

    /**
     * Passed to every ItemViewHolder. In normal mode onBindViewHolder also uses it for the
     * whole-row click, which reports the holder's adapter position at click time.
     */
    protected ListCallback itemClickListener;

    /**
     * When true, onBindViewHolder shows the detail text view and sets the title's top margin to 0.
     * When false, it hides the detail view.
     */
    protected boolean showSubtitle;
    /**
     * Checked in onBindViewHolder after the selection-mode branch, so this flag decides the final
     * visibility of the menu button on every item row.
     */
    protected boolean showMenuButton;
    /**
     * In selection mode rows show a checkbox tied to selectedItems and have no row click listener.
     * Change it through setSelectionMode so the selection list and the bound rows are updated
     * together.
     */
    protected boolean selectionMode;

    /**
     * Neither constructor assigns this field. The item-action menu branch checks it for null
     * before using it.
     */
    protected ActionBarListActivity listActivity;
    /**
     * Set only by the activity constructor, while fragment is set only by the fragment
     * constructor. The menu dispatch checks both, and each check is skipped when its host field is
     * null or of another class.
     */
    protected AppCompatActivity appActivity;
    protected Fragment fragment;

    /**
     * The host activity under either constructor. It serves as the Context for DAOs, dialogs and
     * strings in the menu handlers, and update() calls runOnUiThread on it.
     */
    private Activity activity;
    /**
     * Raw list of ListEntry rows, item rows and ad rows mixed, held by reference.
     * CifraUtils.removeAdItems mutates this same list when a subscription becomes active.
     */
    private List items;
    /**
     * Ad views that found no ad in the cache, keyed by adapter position. bindAdViews fills each
     * one and then empties the map.
     */
    private HashMap pendingAdViews;
    /**
     * Ads already given to a position. A rebind of that position reuses its ad and does not poll a
     * new one from the cache.
     */
    private HashMap loadedAds;
    /**
     * Every TemplateView passed to onBindViewHolder is appended here, so a recycled view can
     * appear more than once. update() shows or hides every view in this list when an
     * exibir_anuncios or remover_anuncios event arrives.
     */
    private List adViews;
    /**
     * Selected entries for selection mode. The checkboxes add and remove entries here.
     * setSelectionMode(false) replaces the list with a new one, so a reference taken earlier from
     * getSelectedItems keeps its old contents.
     */
    private List selectedItems;
    /**
     * Names the ad pool in NativeAdCache. The constructors use it to request loads,
     * onBindViewHolder and bindAdViews use it to poll ads, and update() matches it against the
     * first target of a load event.
     */
    private String adKey;

    protected static final Logger log = Logger.getLogger(ItemListAdapter2.class);

    /**
     * Indexed by ListItem.id in onBindViewHolder, so an item id must be between 0 and 11 for the
     * 12 entries here. Any other id throws inside the bind, the catch there logs it, and the rest
     * of that row's binding is skipped.
     */
    protected Integer [] typeIcons = { DrawableIds.iconNovo,
                                       DrawableIds.iconNovoExtra,
                                       DrawableIds.iconLight,
                                       DrawableIds.iconPasta,
                                       DrawableIds.iconMusica,
                                       DrawableIds.iconMusicaExtra,
                                       DrawableIds.iconFavoritos,
                                       DrawableIds.iconArtista,
                                       DrawableIds.iconArtistaExtra,
                                       DrawableIds.iconRecente,
                                       DrawableIds.iconMusicaDownload,
                                       DrawableIds.iconMusicaLight,
                                       };

    /**
     * An inner class, not static, so the label's click handler can reach the adapter's activity.
     * Both ad view types create it with showLabel true.
     */
    class AdViewHolder extends RecyclerView.ViewHolder
    {
        private TemplateView templateView;
        private TextView adLabel;
        private boolean showLabel;

        public AdViewHolder(View v, boolean showLabel)
        {
            super(v);
            this.showLabel = showLabel;

            templateView = v.findViewById(ViewIds.adTemplate);

            // The label is looked up and given a listener only when showLabel is set. Otherwise
            // adLabel stays null.
            if(showLabel) {
                adLabel = v.findViewById(ViewIds.adLabel);

                // A tap on the label sends the visualizar_assinaturas analytics event with the
                // retirar_anuncio_navegacao message name, then starts the main activity from the
                // adapter's activity.
                adLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.visualizar_assinaturas, LimitMessages.retirar_anuncio_navegacao.toString());
                        CifraUtils.startMainActivity(activity);
                    }
                });
            }
        }

        /**
         * Looks the template up again on each call and stores the result. It returns null after
         * logging if the lookup throws, so onBindViewHolder's catch then handles the setStyles
         * call on null.
         */
        public TemplateView getTemplateView() {
            try {
                this.templateView = itemView.findViewById(ViewIds.adTemplate);

                return templateView;
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                return null;
            }
        }
    }

    /**
     * Static, so it keeps its own adapter reference to reach the adapter's private showPopupMenu
     * and getItemList. Views are looked up once here and then read through the getters during
     * binding.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        private CheckBox checkBox;
        private TextView titleView;
        private TextView detailView;
        private TextView typeView;
        private TextView countView;
        private ImageView iconView;
        private ImageView menuButton;
        private View itemView;
        private ListCallback clickListener;

        private ItemListAdapter2 adapter;
        /**
         * The position recorded by the last onBindViewHolder call. The menu-button handler uses it
         * to read the bound entry from the adapter's list.
         */
        private int position;

        public ItemViewHolder(View itemView, ListCallback clickListener, ItemListAdapter2 adapterx) {
            super(itemView);

            this.titleView = itemView.findViewById(ViewIds.itemTitle);
            this.detailView = itemView.findViewById(ViewIds.itemDetail);
            this.iconView = itemView.findViewById(ViewIds.itemIcon);
            this.typeView = itemView.findViewById(ViewIds.itemType);
            this.countView = itemView.findViewById(ViewIds.itemCount);
            this.menuButton = itemView.findViewById(ViewIds.itemMenu);
            this.checkBox = itemView.findViewById(ViewIds.itemCheckbox);

            this.clickListener = clickListener;
            this.adapter = adapterx;
            this.itemView = itemView;

            menuButton = itemView.findViewById(ViewIds.itemMenu);
            // On the free plan with no recent purchase, the handler turns NativeAdCache off before
            // opening the menu. The popup's dismiss listener in showPopupMenu turns it back on, so
            // ads stay disabled only while the menu is open.
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase())
                    {
                        NativeAdCache.getInstance().setEnabled(false);
                    }

                    // The current adapter position goes in as the position the menu actions act
                    // on. The entry comes from the position stored at bind time and is cast to
                    // ListItem, so an ad row at that index would fail the cast.
                    adapter.showPopupMenu(getAdapterPosition(), view, (ListItem) adapter.getItemList().get(position));
                }
            });
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public TextView getDetailView() { return detailView; }

        public TextView getCountView() {
            return countView;
        }

        public ImageView getIconView() {
            return iconView;
        }

        public ImageView getMenuButton() { return menuButton; }

        public View getItemView()
        {
            return itemView;
        }

        public TextView getTypeView() {
            return typeView;
        }

        public TextView getTitleView()
        {
            return titleView;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Fragment-hosted form. appActivity stays null, so menu branches that need an ActionBar
     * activity do nothing under this constructor. The activity is read from the fragment right
     * away, so the fragment must already be attached to an activity.
     */
    public ItemListAdapter2(Fragment fragment, List items, boolean subtitle, boolean showMenuButton, boolean selectionMode, ListCallback clickListener, String adKey)
    {
        // Ads are requested for this adKey only on the free plan without a recent purchase. Paying
        // users never fill the cache from here, and their ad rows are filled only by ads that are
        // already cached.
        if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase())
        {
            NativeAdCache.getInstance().loadAdsFor(adKey);
        }

        this.adKey = adKey;
        this.items = items;
        this.showSubtitle = subtitle;
        this.showMenuButton = showMenuButton;
        this.selectionMode = selectionMode;
        this.fragment = fragment;

        this.activity = fragment.getActivity();

        this.itemClickListener = clickListener;
        this.selectedItems = new ArrayList();
        this.pendingAdViews = new HashMap();
        this.loadedAds = new HashMap();
        this.adViews = new ArrayList();

        // observa o broadcaster para ser notificado no caso de assinatura
        CifraEventBroadcaster.getInstance().addObserver(this);
    }

    /**
     * Activity-hosted form. It sets both appActivity and activity and leaves fragment null, so
     * menu branches that cast fragment only log the exception they raise. Ad loading and observer
     * registration are the same as in the fragment form.
     */
    public ItemListAdapter2(AppCompatActivity activity, List items, boolean subtitle, boolean showMenuButton, boolean selectionMode, ListCallback clickListener, String adKey)
    {
        if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase())
        {
            NativeAdCache.getInstance().loadAdsFor(adKey);
        }

        this.adKey = adKey;
        this.items = items;
        this.showSubtitle = subtitle;
        this.showMenuButton = showMenuButton;
        this.selectionMode = selectionMode;
        this.appActivity = activity;

        this.activity = activity;

        this.itemClickListener = clickListener;
        this.selectedItems = new ArrayList();
        this.pendingAdViews = new HashMap();
        this.loadedAds = new HashMap();
        this.adViews = new ArrayList();

        // observa o broadcaster para ser notificado no caso de assinatura
        CifraEventBroadcaster.getInstance().addObserver(this);
    }

    /**
     * Turning selection on appends every non-null entry, ad rows included, to the current
     * selection list without clearing it first. Turning it off swaps in a new empty list. Either
     * way notifyDataSetChanged rebinds every row, so the checkboxes and menu buttons follow the
     * new mode.
     */
    public void setSelectionMode(boolean selectionMode)
    {
        try {
            this.selectionMode = selectionMode;

            if(selectionMode)
            {
                for(Object itemx : items)
                {
                    ListEntry item = (ListEntry) itemx;

                    if(item != null)
                    {
                        selectedItems.add(item);
                    }
                }
            }
            else
            {
                selectedItems = new ArrayList();
            }

            notifyDataSetChanged();
        } catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * The count includes ad rows, because positions map one to one onto the shared items list that
     * holds both kinds of row.
     */
    @Override
    public int getItemCount()
    {
        try {
            int count = items.size();

            return count;
        } catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
            return -1;
        }
    }

    @Override
    public int getItemViewType(int position) {

        // The view type ids are the ListEntryType ordinals, and onCreateViewHolder compares
        // against the same ordinals. Any other entry type yields -1, which matches none of its
        // branches.
        ListEntry item = (ListEntry) items.get(position);

        switch(item.getType())
        {
            case item:
                return ListEntryType.item.ordinal();

            case ad:
                return ListEntryType.ad.ordinal();

            case ad_grande:
                return ListEntryType.ad_grande.ordinal();
        }

        return -1;
    }

    /**
     * Both ad view types share AdViewHolder with the label enabled and differ only in their
     * layout. The type -1, which getItemViewType returns for unknown entry types, matches no
     * branch and yields a null holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        try {
            RecyclerView.ViewHolder holder;

            if(viewType == ListEntryType.ad.ordinal())
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.adItem, parent, false);
                holder = new AdViewHolder(v, true);

                return holder;
            }
            else if(viewType == ListEntryType.ad_grande.ordinal())
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.adItemLarge, parent, false);
                holder = new AdViewHolder(v, true);

                return holder;
            }
            else if(viewType == ListEntryType.item.ordinal())
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.listItem, parent, false);
                holder = new ItemViewHolder(v, itemClickListener, this);

                return holder;
            }

            return null;

        } catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Adds a song to a repertoire on the LIGHT level through RepertorioMusicaDao. The new link
     * gets the repertoire's current song count as its order value, so a repertoire with 4 songs
     * gets order 4. A pair that already exists gives a toast and is not inserted again.
     */
    protected void addSongToLightRepertorio(Repertoire repertorio, Integer songId, String songTitle, Context context, FragmentManager fragmentManager)
    {
        try {

            // The limit check runs only on the free plan without a recent purchase. When
            // CifraUtils.canAddRepertorioMusic refuses, the subscription dialog is shown and
            // nothing is written.
            if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase())
            {
                if(!CifraUtils.canAddRepertorioMusic(repertorio, context))
                {
                    SubscriptionDialog.showMessage(context.getString(ResourceIds.limitReachedMessage), false, LimitMessages.mensagem_limite_funcionalidade, fragmentManager);
                    return;
                }
            }

            RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(context);
            Integer last = repertorioMusicaDao.countSongs(repertorio);
            // lança exceção se a contagem vier nula
            last.intValue();

            SongDao songDao = new SongDao(context);

            // The Song is loaded by id here. The title shown in the toasts is the songTitle
            // argument, not a name read from the loaded song.
            LightRepertorioItem item = new LightRepertorioItem(null, repertorio, songDao.getSong(songId), last);

            // existsPair checks whether this song and repertoire are already linked, which stops
            // the same song being added twice to one repertoire.
            if(repertorioMusicaDao.existsPair(item))
            {
                CifraUtils.showToast(String.format(context.getString(ResourceIds.songAlreadyInRepertorio), songTitle, repertorio.getName()), context);
            }
            else
            {
                repertorioMusicaDao.insert(item);

                CifraUtils.showToast(String.format(context.getString(ResourceIds.songAddedToRepertorio), songTitle, repertorio.getName()), context);
            }
        } catch (Exception ex)
        {
            // Any failure in the steps above ends here, including the null count dereferenced just
            // before, so the user sees errorAddingSong and no insert happens.
            log.error(ex.getMessage(), ex);

            CifraUtils.showToast(context.getString(ResourceIds.errorAddingSong), context);
        }
    }

    /**
     * The FULL-level counterpart of addSongToLightRepertorio. It takes the Song object and its
     * origin, uses SetlistDao for the count, the duplicate check and the insert, and takes the
     * toast title from song.getName().
     */
    protected void addSongToFullRepertorio(Repertoire repertorio, Song song, SourceType origin, Context context, FragmentManager fragmentManager)
    {
        try {

            if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase())
            {
                if(!CifraUtils.canAddRepertorioMusic(repertorio, context))
                {
                    SubscriptionDialog.showMessage(context.getString(ResourceIds.limitReachedMessage), false, LimitMessages.mensagem_limite_funcionalidade, fragmentManager);
                    return;
                }
            }

            SetlistDao setlistDao = new SetlistDao(context);
            // The count becomes the new entry's order value, so for a repertoire holding 7 entries
            // the song is stored with 7.
            Integer last = setlistDao.countByRepertoire(repertorio);
            // lança exceção se a contagem vier nula
            last.intValue();

            FullRepertorioItem item = new FullRepertorioItem(null, repertorio, song, origin, last);

            if(setlistDao.exists(item))
            {
                CifraUtils.showToast(String.format(context.getString(ResourceIds.songAlreadyInRepertorio), song.getName(), repertorio.getName()), context);
            }
            else
            {
                setlistDao.insert(item);

                CifraUtils.showToast(String.format(context.getString(ResourceIds.songAddedToRepertorio), song.getName(), repertorio.getName()), context);
            }
        } catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);

            CifraUtils.showToast(context.getString(ResourceIds.errorAddingSong), context);
        }
    }

    /**
     * Casts the fragment to SongListFragment and asks it to download by position, kind and refresh
     * flag. If the host is not such a fragment, or the activity constructor left fragment null,
     * the call throws and is only logged.
     */
    protected void refreshFragment(int position, ItemKind kind, boolean refresh)
    {
        try {

            ((SongListFragment) fragment).downloadArtistCifras(position, kind, refresh);
        } catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Passes the position to downloadMusica of an ActionBarDownload or ActionBarArtista host. Any
     * other host, including a fragment-hosted adapter whose appActivity is null, gets no call.
     */
    protected void removeItemFromScreen(int position)
    {
        if(appActivity instanceof ActionBarDownload)
        {
            ((ActionBarDownload) appActivity).downloadMusica(position);
        }
        else if(appActivity instanceof ActionBarArtista)
        {
            ((ActionBarArtista) appActivity).downloadMusica(position);
        }
    }

    /**
     * Asks for a name and creates a LIGHT-level repertoire, then puts the song in it. An empty or
     * already used name shows a toast, cancels the dialog and calls this method again, so the
     * prompt keeps coming back until a valid name or Cancel. The limit check also runs again on
     * each retry.
     */
    protected void showNewRepertorioDialogLight(Integer songId, String songTitle, Context context, FragmentManager fragmentManager) {

        try {

            if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
                if (!CifraUtils.canAddRepertorio(context)) {
                    SubscriptionDialog.showMessage(context.getString(ResourceIds.limitReachedMessage), false, LimitMessages.mensagem_limite_funcionalidade, fragmentManager);
                    return;
                }
            }

            final AlertDialog.Builder dialog = new AlertDialog.Builder(context);

            dialog.setTitle(context.getString(ResourceIds.newRepertorioTitle));

            // The dialog cannot be closed with back or an outside touch, so it ends only through
            // the two buttons.
            dialog.setCancelable(false);

            final EditText input = new EditText(context);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            dialog.setView(input);

            dialog.setPositiveButton(context.getString(ResourceIds.confirm),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            try {

                                RepertorioDao repertorioDao = new RepertorioDao(context);

                                String text = input.getText().toString();

                                // A name made only of spaces, such as "   ", counts as empty and
                                // leads to the retry path.
                                if (text.trim().equals("")) {
                                    CifraUtils.showToast(context.getString(ResourceIds.emptyRepertorioName), context);
                                    dialog.cancel();

                                    showNewRepertorioDialogLight(songId, songTitle, context, fragmentManager);
                                } else if (!repertorioDao.existsByName(text.toUpperCase())) {
                                    Repertoire repertorio = new Repertoire();
                                    repertorio.setName(text);

                                    repertorioDao.insert(repertorio);

                                    // The refresh event is posted right after the repertoire row
                                    // is written and before the song is added, so it goes out even
                                    // if the song insert below fails.
                                    AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_repertorio);

                                    CifraUtils.showToast(String.format(context.getString(ResourceIds.repertorioCreated), text), context);

                                    // The nested try keeps the new repertoire when the song insert
                                    // fails. That failure shows errorAddingSong instead of
                                    // errorCreatingRepertorio.
                                    try {

                                        // adiciona a musica ao repertorio
                                        RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(context);
                                        SongDao songDao = new SongDao(context);

                                        // Order 0, because the repertoire was created a moment ago
                                        // and holds no songs yet.
                                        repertorioMusicaDao.insert(new LightRepertorioItem(null, repertorio, songDao.getSong(songId), 0));

                                        CifraUtils.showToast(String.format(context.getString(ResourceIds.songAddedToNewRepertorio), songTitle, text), context);

                                    } catch (Exception ex) {
                                        log.error(ex.getMessage(), ex);

                                        CifraUtils.showToast(context.getString(ResourceIds.errorAddingSong), context);
                                    }
                                } else {
                                    CifraUtils.showToast(String.format(context.getString(ResourceIds.repertorioAlreadyExists), text), context);
                                    dialog.cancel();

                                    showNewRepertorioDialogLight(songId, songTitle, context, fragmentManager);
                                }

                            } catch (Exception ex) {
                                log.error(ex.getMessage(), ex);

                                CifraUtils.showToast(context.getString(ResourceIds.errorCreatingRepertorio), context);
                            }
                        }
                    });

            dialog.setNegativeButton(context.getString(ResourceIds.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            dialog.show();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * The FULL-level counterpart of showNewRepertorioDialogLight, with the same retry rules. It
     * checks and inserts the name through SetlistReorderDao, held as a RepertorioDao and therefore
     * a subclass of it, and adds the song with SetlistDao together with its origin.
     */
    protected void showNewRepertorioDialogFull(Song song, SourceType origem, Context context, FragmentManager fragmentManager) {

        try {


            if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
                if (!CifraUtils.canAddRepertorio(context)) {
                    SubscriptionDialog.showMessage(context.getString(ResourceIds.limitReachedMessage), false, LimitMessages.mensagem_limite_funcionalidade, fragmentManager);

                    return;
                }
            }

            final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(context.getString(ResourceIds.newRepertorioTitle));

            dialog.setCancelable(false);

            final EditText input = new EditText(context);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            dialog.setView(input);

            dialog.setPositiveButton(context.getString(ResourceIds.confirm),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            try {

                                // Assigned to a RepertorioDao variable, so existsByName and insert
                                // here are the SetlistReorderDao versions of those methods.
                                RepertorioDao repertorioDao = new SetlistReorderDao(context);

                                String text = input.getText().toString();

                                if (text.trim().equals("")) {
                                    CifraUtils.showToast(context.getString(ResourceIds.emptyRepertorioName), context);
                                    dialog.cancel();

                                    showNewRepertorioDialogFull(song, origem, context, fragmentManager);
                                } else if (!repertorioDao.existsByName(text.toUpperCase())) {
                                    Repertoire repertoire = new Repertoire();
                                    repertoire.setName(text);

                                    repertorioDao.insert(repertoire);

                                    AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_repertorio);

                                    CifraUtils.showToast(String.format(context.getString(ResourceIds.repertorioCreated), text), context);

                                    try {
                                        // adiciona a musica ao repertorio
                                        SetlistDao setlistDao = new SetlistDao(context);
                                        // Order 0 with the given origin, because the new
                                        // repertoire starts empty.
                                        setlistDao.insert(new FullRepertorioItem(null, repertoire, song, origem, 0));

                                        CifraUtils.showToast(String.format(context.getString(ResourceIds.songAddedToNewRepertorio), song.getName(), text), context);

                                    } catch (Exception ex) {
                                        log.error(ex.getMessage(), ex);

                                        CifraUtils.showToast(context.getString(ResourceIds.errorAddingSong), context);
                                    }
                                } else {
                                    CifraUtils.showToast(String.format(context.getString(ResourceIds.repertorioAlreadyExists), text), context);
                                    dialog.cancel();

                                    showNewRepertorioDialogFull(song, origem, context, fragmentManager);
                                }

                            } catch (Exception ex) {
                                log.error(ex.getMessage(), ex);

                                CifraUtils.showToast(context.getString(ResourceIds.errorCreatingRepertorio), context);
                            }
                        }
                    });

            dialog.setNegativeButton(context.getString(ResourceIds.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            dialog.show();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Item rows are filled from their ListItem, and ad rows take an ad or wait for one. Any
     * exception is logged and leaves the row partly bound, because everything runs inside one try.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        try {
            int type = getItemViewType(position);

            if(type == ListEntryType.item.ordinal()) {
                ListItem item = (ListItem) items.get(position);

                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                // Records the bound position on the holder, which the menu button later uses to
                // pick the entry.
                itemHolder.setPosition(position);
                itemHolder.getTitleView().setText(item.getTitle());
                itemHolder.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                itemHolder.getDetailView().setText(item.getSubtitle());
                itemHolder.getDetailView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                // Selection mode hides the menu button and drops the row click listener. The
                // showMenuButton check further down can make the button visible again.
                if (selectionMode) {
                    itemHolder.getMenuButton().setVisibility(View.GONE);
                    itemHolder.getItemView().setOnClickListener(null);
                    itemHolder.getCheckBox().setVisibility(View.VISIBLE);

                    // The old listener must be removed before setChecked. Otherwise a recycled
                    // holder would report the programmatic check to the listener of its previous
                    // item and change that item's selection.
                    itemHolder.getCheckBox().setOnCheckedChangeListener(null);

                    // Uses the list's contains, that is equals, so the check state follows
                    // whatever equality ListItem defines.
                    if (selectedItems.contains(item)) {
                        itemHolder.getCheckBox().setChecked(true);
                    } else {
                        itemHolder.getCheckBox().setChecked(false);
                    }

                    itemHolder.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            try {
                                if (isChecked) {
                                    // The listener captures the item bound now. A later rebind of
                                    // this holder replaces it, so changes always go to the entry
                                    // that is currently shown.
                                    selectedItems.add(item);
                                } else {
                                    selectedItems.remove(item);
                                }
                            } catch (Exception ex) {
                                log.error(ex.getMessage(), ex);
                            }
                        }
                    });
                } else {
                    itemHolder.getMenuButton().setVisibility(View.VISIBLE);
                    itemHolder.getCheckBox().setVisibility(View.GONE);

                    // The position is read at click time with getAdapterPosition, so the listener
                    // stays correct after rows shift without a rebind.
                    itemHolder.getItemView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            itemClickListener.onItemClick(v, itemHolder.getAdapterPosition());
                        }
                    });
                }

                // The label is picked by kind. Kinds not named in this chain, such as
                // artista_light or musica_download, leave whatever text the recycled view last
                // held.
                if (item.kind == ItemKind.artista) {
                    itemHolder.getTypeView().setText(ApplicationCymeTra.getAppContext().getString(ResourceIds.typeArtista));
                } else if (item.kind == ItemKind.artista_extra) {
                    itemHolder.getTypeView().setText(ApplicationCymeTra.getAppContext().getString(ResourceIds.typeArtistaExtra));
                } else if (item.kind == ItemKind.musica) {
                    itemHolder.getTypeView().setText(ApplicationCymeTra.getAppContext().getString(ResourceIds.typeMusica));
                } else if (item.kind == ItemKind.musica_extra) {
                    itemHolder.getTypeView().setText(ApplicationCymeTra.getAppContext().getString(ResourceIds.typeMusicaExtra));
                } else if (item.kind == ItemKind.pasta) {
                    itemHolder.getTypeView().setText(ApplicationCymeTra.getAppContext().getString(ResourceIds.typePasta));
                } else if (item.kind == ItemKind.favorito_artista) {
                    itemHolder.getTypeView().setText(ApplicationCymeTra.getAppContext().getString(ResourceIds.typeFavoritoArtista));
                } else if (item.kind == ItemKind.favorito_artista_extra) {
                    itemHolder.getTypeView().setText(ApplicationCymeTra.getAppContext().getString(ResourceIds.typeFavoritoArtistaExtra));
                } else if (item.kind == ItemKind.favorito_musica) {
                    itemHolder.getTypeView().setText(ApplicationCymeTra.getAppContext().getString(ResourceIds.typeFavoritoMusica));
                } else if (item.kind == ItemKind.favorito_musica_extra) {
                    itemHolder.getTypeView().setText(ApplicationCymeTra.getAppContext().getString(ResourceIds.typeFavoritoMusicaExtra));
                } else if (item.kind == ItemKind.repertorio_musica) {
                    itemHolder.getTypeView().setText(ApplicationCymeTra.getAppContext().getString(ResourceIds.typeRepertorioMusica));
                } else if (item.kind == ItemKind.repertorio_musica_extra) {
                    itemHolder.getTypeView().setText(ApplicationCymeTra.getAppContext().getString(ResourceIds.typeRepertorioMusicaExtra));
                } else if (item.kind == ItemKind.repertorio) {
                    itemHolder.getTypeView().setText(ApplicationCymeTra.getAppContext().getString(ResourceIds.typeRepertorio));
                } else if (item.kind == ItemKind.artista_pesquisa) {
                    itemHolder.getTypeView().setText(ApplicationCymeTra.getAppContext().getString(ResourceIds.typeArtistaPesquisa));
                } else if (item.kind == ItemKind.musica_pesquisa) {
                    itemHolder.getTypeView().setText(ApplicationCymeTra.getAppContext().getString(ResourceIds.typeMusicaPesquisa));
                } else if (item.kind == ItemKind.artista_extra_pesquisa) {
                    itemHolder.getTypeView().setText(ApplicationCymeTra.getAppContext().getString(ResourceIds.typeArtistaExtraPesquisa));
                } else if (item.kind == ItemKind.musica_extra_pesquisa) {
                    itemHolder.getTypeView().setText(ApplicationCymeTra.getAppContext().getString(ResourceIds.typeMusicaExtraPesquisa));
                } else if (item.kind == ItemKind.genero) {
                    itemHolder.getTypeView().setText(ApplicationCymeTra.getAppContext().getString(ResourceIds.typeGenero));
                } else if (item.kind == ItemKind.recente) {
                    itemHolder.getTypeView().setText(ApplicationCymeTra.getAppContext().getString(ResourceIds.typeRecente));
                } else if (item.kind == ItemKind.recente_extra) {
                    itemHolder.getTypeView().setText(ApplicationCymeTra.getAppContext().getString(ResourceIds.typeRecenteExtra));
                }

                // Shows the count field as text. The popup menu passes the same field as the song
                // id or the setlist entry id for its actions.
                itemHolder.getCountView().setText(String.valueOf(item.count));

                // The icon comes from typeIcons by the item's id, not by its kind.
                itemHolder.getIconView().setImageResource(typeIcons[item.id]);

                // Only this branch changes the title's layout params. It sets the top margin to 0
                // when the subtitle is shown.
                if (showSubtitle) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemHolder.getTitleView().getLayoutParams();
                    params.topMargin = 0;
                    itemHolder.getTitleView().setLayoutParams(params);

                    itemHolder.getDetailView().setVisibility(View.VISIBLE);
                } else {
                    itemHolder.getDetailView().setVisibility(View.GONE);
                }

                if (showMenuButton) {
                    itemHolder.getMenuButton().setVisibility(View.VISIBLE);
                } else {
                    itemHolder.getMenuButton().setVisibility(View.GONE);
                }
            }
            else
            {
                // Ad rows first reuse the ad already stored for this position, so scrolling back
                // shows the same ad. A poll takes a new ad from the cache only when none is
                // stored. If the cache is also empty, the view is parked in pendingAdViews.
                NativeAd ad = (NativeAd) loadedAds.get(position);

                if(ad == null)
                {

                    ad = NativeAdCache.getInstance().pollAd(adKey);

                    if(ad != null)
                    {
                        loadedAds.put(position, ad);
                    }
                }

                // Each bind builds a new default style, so ad views carry no styling left over
                // from earlier binds.
                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                TemplateView templateView = ((AdViewHolder) holder).getTemplateView();
                templateView.setStyles(styles);

                // Every bound ad view is remembered, so update() can show or hide it later.
                adViews.add(templateView);

                // The cache is off while an item popup menu is open. A view bound during that time
                // starts hidden, and only an exibir_anuncios event in update() makes it visible
                // again.
                if(!NativeAdCache.getInstance().isEnabled())
                {
                    templateView.setVisibility(View.GONE);
                }

                if(ad != null)
                {
                    templateView.setNativeAd(ad);
                }
                else
                {
                    // coloca a view com ad na lista de ads para carregamento assim que houver um disponivel
                    pendingAdViews.put(position, templateView);
                }
            }
        } catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Runs on the UI thread after update() sees a load event for this adKey. It polls one ad per
     * parked position, sets it on the parked view and stores it in loadedAds. HashMap order is not
     * fixed, so with positions 3 and 9 pending either position may get the first ad polled.
     */
    private void bindAdViews()
    {
        try {
            Iterator it = pendingAdViews.keySet().iterator();

            while(it.hasNext())
            {
                Integer position = (Integer) it.next();

                TemplateView template = (TemplateView) pendingAdViews.get(position);

                // seta o anúncio ao objeto da view
                NativeAd ad = NativeAdCache.getInstance().pollAd(adKey);

                template.setNativeAd(ad);

                // ...e notifica que o item mudou, na posicão correta
                notifyItemChanged(position);

                loadedAds.put(position, ad);
            }

            // limpa as views pendentes, já preenchidas
            pendingAdViews.clear();
        } catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Removes the registration made in the constructor, so the broadcaster stops calling update()
     * once the adapter leaves its RecyclerView.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // remover o observador
        CifraEventBroadcaster.getInstance().deleteObserver(this);
    }

    /**
     * Builds the row menu from MenuRes.itemOptions, which holds 14 fixed items addressed by index.
     * It hides all of them, shows the set that fits the entry kind, and may append repertoire
     * submenus. Clicks are routed first by group id, for the submenu entries, and then by item id,
     * for the fixed items.
     */
    private void showPopupMenu(int position, View view, ListItem entry)
    {
        try {
            // Uses the application context, not the activity, to build the popup.
            PopupMenu popupMenu = new PopupMenu(ApplicationCymeTra.getAppContext(), view);

            // Turns the ad cache back on after the menu-button handler turned it off, under the
            // same plan and purchase check.
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu popupMenu) {

                    if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase())
                    {
                        NativeAdCache.getInstance().setEnabled(true);
                    }
                }
            });

            popupMenu.getMenuInflater().inflate(MenuRes.itemOptions, popupMenu.getMenu());

            // Artist rows show fixed items 0, 1, 3 and 10. The LIGHT check sets item 3 visible
            // again, which it already is.
            if(entry.kind == ItemKind.artista)
            {
                hideAllMenuItems(popupMenu);

                popupMenu.getMenu().getItem(0).setVisible(true);
                popupMenu.getMenu().getItem(1).setVisible(true);
                popupMenu.getMenu().getItem(3).setVisible(true);
                popupMenu.getMenu().getItem(10).setVisible(true);

                if(AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
                {
                    popupMenu.getMenu().getItem(3).setVisible(true);
                }
            }
            else if(entry.kind == ItemKind.artista_extra)
            {
                hideAllMenuItems(popupMenu);

                popupMenu.getMenu().getItem(0).setVisible(true);
                popupMenu.getMenu().getItem(1).setVisible(true);
                popupMenu.getMenu().getItem(3).setVisible(true);
            }
            else if(entry.kind == ItemKind.artista_light)
            {
                hideAllMenuItems(popupMenu);
                popupMenu.getMenu().getItem(0).setVisible(true);
                popupMenu.getMenu().getItem(1).setVisible(true);
                popupMenu.getMenu().getItem(3).setVisible(true);
            }
            else if(entry.kind == ItemKind.musica)
            {
                hideAllMenuItems(popupMenu);

                popupMenu.getMenu().getItem(0).setVisible(true);
                popupMenu.getMenu().getItem(3).setVisible(true);
                popupMenu.getMenu().getItem(6).setVisible(true);
                popupMenu.getMenu().getItem(7).setVisible(true);
                popupMenu.getMenu().getItem(9).setVisible(true);

                if(AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
                {
                    popupMenu.getMenu().getItem(3).setVisible(true);
                }

                this.addPlaylistMenu(popupMenu);
            }
            else if(entry.kind == ItemKind.musica_extra)
            {
                hideAllMenuItems(popupMenu);

                popupMenu.getMenu().getItem(0).setVisible(true);
                popupMenu.getMenu().getItem(3).setVisible(true);
                popupMenu.getMenu().getItem(6).setVisible(true);
                popupMenu.getMenu().getItem(7).setVisible(true);
                popupMenu.getMenu().getItem(9).setVisible(true);

                this.addPlaylistMenu(popupMenu);
            }
            else if(entry.kind == ItemKind.musica_download)
            {
                hideAllMenuItems(popupMenu);

                popupMenu.getMenu().getItem(4).setVisible(true);
            }
            else if(entry.kind == ItemKind.artista_pesquisa)
            {
                hideAllMenuItems(popupMenu);

                popupMenu.getMenu().getItem(0).setVisible(true);
            }
            else if(entry.kind == ItemKind.artista_extra_pesquisa)
            {
                hideAllMenuItems(popupMenu);

                popupMenu.getMenu().getItem(0).setVisible(true);
            }
            else if(entry.kind == ItemKind.favorito_artista)
            {
                hideAllMenuItems(popupMenu);

                popupMenu.getMenu().getItem(2).setVisible(true);
            }
            else if(entry.kind == ItemKind.favorito_artista_extra)
            {
                hideAllMenuItems(popupMenu);

                popupMenu.getMenu().getItem(2).setVisible(true);
            }
            else if(entry.kind == ItemKind.favorito_musica)
            {
                hideAllMenuItems(popupMenu);

                popupMenu.getMenu().getItem(2).setVisible(true);
                popupMenu.getMenu().getItem(6).setVisible(true);
                popupMenu.getMenu().getItem(7).setVisible(true);
                popupMenu.getMenu().getItem(9).setVisible(true);
                popupMenu.getMenu().getItem(11).setVisible(true);
                this.addPlaylistMenu(popupMenu);
            }
            else if(entry.kind == ItemKind.musica_pesquisa)
            {
                hideAllMenuItems(popupMenu);

                popupMenu.getMenu().getItem(0).setVisible(true);
                popupMenu.getMenu().getItem(6).setVisible(true);
                popupMenu.getMenu().getItem(7).setVisible(true);
                popupMenu.getMenu().getItem(9).setVisible(true);
                popupMenu.getMenu().getItem(11).setVisible(true);
                this.addPlaylistMenu(popupMenu);
            }
            else if(entry.kind == ItemKind.musica_extra_pesquisa)
            {
                hideAllMenuItems(popupMenu);

                popupMenu.getMenu().getItem(0).setVisible(true);
                popupMenu.getMenu().getItem(6).setVisible(true);
                popupMenu.getMenu().getItem(7).setVisible(true);
                popupMenu.getMenu().getItem(9).setVisible(true);
                popupMenu.getMenu().getItem(11).setVisible(true);
                this.addPlaylistMenu(popupMenu);
            }
            else if(entry.kind == ItemKind.favorito_musica_extra)
            {
                hideAllMenuItems(popupMenu);

                popupMenu.getMenu().getItem(2).setVisible(true);
                popupMenu.getMenu().getItem(6).setVisible(true);
                popupMenu.getMenu().getItem(7).setVisible(true);
                popupMenu.getMenu().getItem(9).setVisible(true);
                popupMenu.getMenu().getItem(11).setVisible(true);
                this.addPlaylistMenu(popupMenu);
            }
            else if(entry.kind == ItemKind.repertorio_musica)
            {
                hideAllMenuItems(popupMenu);

                popupMenu.getMenu().getItem(3).setVisible(true);
                popupMenu.getMenu().getItem(6).setVisible(true);
                popupMenu.getMenu().getItem(11).setVisible(true);
                popupMenu.getMenu().getItem(12).setVisible(true);
                popupMenu.getMenu().getItem(13).setVisible(true);

                if(AppEdition.getInstance2().getLevel() == AccessLevel.FULL)
                {
                    this.addFullRepertorioMoveMenu(popupMenu, entry.count);
                    this.addFullRepertorioOrderMenu(popupMenu, entry.count, position);
                }
                else if(AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
                {
                    this.addLightRepertorioMoveMenu(popupMenu, entry.count);
                    this.addLightRepertorioOrderMenu(popupMenu, entry.count, position);
                }
            }
            else if(entry.kind == ItemKind.repertorio_musica_extra)
            {
                hideAllMenuItems(popupMenu);

                popupMenu.getMenu().getItem(3).setVisible(true);
                popupMenu.getMenu().getItem(6).setVisible(true);
                popupMenu.getMenu().getItem(11).setVisible(true);

                popupMenu.getMenu().getItem(12).setVisible(true);
                popupMenu.getMenu().getItem(13).setVisible(true);

                this.addFullRepertorioMoveMenu(popupMenu, entry.count);
                this.addFullRepertorioOrderMenu(popupMenu, entry.count, position);
            }
            else if(entry.kind == ItemKind.recente)
            {
                hideAllMenuItems(popupMenu);

                popupMenu.getMenu().getItem(0).setVisible(true);
                popupMenu.getMenu().getItem(3).setVisible(true);
                popupMenu.getMenu().getItem(6).setVisible(true);
                popupMenu.getMenu().getItem(7).setVisible(true);
                popupMenu.getMenu().getItem(9).setVisible(true);
                popupMenu.getMenu().getItem(11).setVisible(true);

                this.addPlaylistMenu(popupMenu);
            }
            else if(entry.kind == ItemKind.recente_extra)
            {
                hideAllMenuItems(popupMenu);

                popupMenu.getMenu().getItem(0).setVisible(true);
                popupMenu.getMenu().getItem(3).setVisible(true);
                popupMenu.getMenu().getItem(6).setVisible(true);
                popupMenu.getMenu().getItem(7).setVisible(true);
                popupMenu.getMenu().getItem(9).setVisible(true);
                popupMenu.getMenu().getItem(11).setVisible(true);

                this.addPlaylistMenu(popupMenu);
            }
            else
            {
                hideAllMenuItems(popupMenu);
            }

            // Setting the click listener after show() still catches every click, because clicks
            // are handled on the UI thread only after this method has returned.
            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Group 2 holds the entries built by addPlaylistMenu. Item id -1 is the "new
                    // repertoire" entry, and any other id is the id of an existing repertoire.
                    if(item.getGroupId() == 2) {
                        try {
                            // At the FULL level the song is loaded by the id in entry.count. The
                            // origin tag goes with the song into the new or existing setlist.
                            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                                if (entry.kind == ItemKind.favorito_musica || entry.kind == ItemKind.favorito_musica_extra || entry.kind == ItemKind.musica_pesquisa
                                        || entry.kind == ItemKind.musica_extra_pesquisa || entry.kind == ItemKind.musica || entry.kind == ItemKind.musica_extra
                                        || entry.kind == ItemKind.recente || entry.kind == ItemKind.recente_extra) {
                                    Song song = null;
                                    SourceType origem = null;

                                    // The kind decides both the origin tag and the DAO the song is
                                    // read from. Native kinds go through SongDao and extra kinds
                                    // through app.dao2.SongDao.
                                    if (entry.kind == ItemKind.favorito_musica || entry.kind == ItemKind.musica || entry.kind == ItemKind.musica_pesquisa || entry.kind == ItemKind.recente) {
                                        origem = SourceType.nativa;
                                        SongDao songDao = new SongDao(activity);
                                        song = songDao.getSong(entry.getCount());
                                    } else if (entry.kind == ItemKind.favorito_musica_extra || entry.kind == ItemKind.musica_extra || entry.kind == ItemKind.musica_extra_pesquisa || entry.kind == ItemKind.recente_extra) {
                                        origem = SourceType.extra;
                                        app.dao2.SongDao songDao = new app.dao2.SongDao(activity);
                                        song = songDao.findById(entry.getCount());
                                    }

                                    // The -1 entry opens the naming dialog. Any other id is first
                                    // resolved to a Repertoire through SetlistReorderDao.
                                    if (item.getItemId() == -1) {
                                        showNewRepertorioDialogFull(song, origem, activity, ApplicationCymeTra.getFragmentManager());
                                    } else {
                                        RepertorioDao dao = new SetlistReorderDao(activity);
                                        addSongToFullRepertorio(dao.findById(item.getItemId()), song, origem, activity, ApplicationCymeTra.getFragmentManager());
                                    }
                                }
                            } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                                // The LIGHT level passes the id and title straight through without
                                // loading the song. Recent kinds are not in this list, so choosing
                                // a repertoire from a recent row does nothing at LIGHT.
                                if (entry.kind == ItemKind.favorito_musica || entry.kind == ItemKind.favorito_musica_extra || entry.kind == ItemKind.musica_pesquisa
                                        || entry.kind == ItemKind.musica_extra_pesquisa || entry.kind == ItemKind.musica || entry.kind == ItemKind.musica_extra) {
                                    if (item.getItemId() == -1) {
                                        showNewRepertorioDialogLight(entry.getCount(), entry.getTitle(), activity, ApplicationCymeTra.getFragmentManager());
                                    } else {
                                        RepertorioDao dao = new RepertorioDao(activity);
                                        addSongToLightRepertorio(dao.findById(item.getItemId()), entry.getCount(), entry.getTitle(), activity, ApplicationCymeTra.getFragmentManager());
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            log.error(ex.getMessage(), ex);
                        }
                    }
                    else if(item.getGroupId() == 11 || item.getGroupId() == 13)
                    {

                        // move no repertorio
                        try {
                            // Needs an ActionBarRepertorio host. Under any other host the cast
                            // throws and the move is only logged.
                            ActionBarRepertorio activity = (ActionBarRepertorio) appActivity;
                            int newIndex = activity.findPositionByMusicaCode(item.getItemId());

                            if(item.getGroupId() == 13)
                            {
                                ++newIndex;
                            }

                            if(AppEdition.getInstance2().getLevel() == AccessLevel.FULL)
                            {
                                // The row's setlist entry id gives its index in the activity's own
                                // item list, which holds no ad rows.
                                activity.reorderFullMusica((FullRepertorioItem) activity.getFullMusicas().get(activity.findPositionByMusicaCode(entry.count)), newIndex);
                            }
                            else if(AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
                            {
                                activity.reorderLightMusica((LightRepertorioItem) activity.getLightMusicas().get(activity.findPositionByMusicaCode(entry.count)), newIndex);
                            }
                        }
                        catch (Exception ex)
                        {
                            log.error(ex.getMessage(), ex);
                        }
                    }
                    else if(item.getGroupId() == 15)
                    {
                        // move entre repertorios
                        try {
                            ActionBarRepertorio activity = (ActionBarRepertorio) appActivity;

                            if(AppEdition.getInstance2().getLevel() == AccessLevel.FULL)
                            {
                                activity.moveFullMusicaToRepertorio((FullRepertorioItem) activity.getFullMusicas().get(activity.findPositionByMusicaCode(entry.count)), item.getItemId());
                            }
                            else if(AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
                            {
                                activity.moveLightMusicaToRepertorio((LightRepertorioItem) activity.getLightMusicas().get(activity.findPositionByMusicaCode(entry.count)), item.getItemId());
                            }
                        }
                        catch (Exception ex)
                        {
                            log.error(ex.getMessage(), ex);
                        }
                    }
                    else if(item.getGroupId() == 17)
                    {
                        // copia entre repertorios
                        try {
                            ActionBarRepertorio activity = (ActionBarRepertorio) appActivity;

                            if(AppEdition.getInstance2().getLevel() == AccessLevel.FULL)
                            {
                                activity.copyFullMusicaToRepertorio((FullRepertorioItem) activity.getFullMusicas().get(activity.findPositionByMusicaCode(entry.count)), item.getItemId());
                            }
                            else if(AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
                            {
                                activity.copyLightMusicaToRepertorio((LightRepertorioItem) activity.getLightMusicas().get(activity.findPositionByMusicaCode(entry.count)), item.getItemId());
                            }
                        }
                        catch (Exception ex)
                        {
                            log.error(ex.getMessage(), ex);
                        }
                    }
                    else
                    {
                        // Fixed menu items are told apart by their resource ids. Each branch tries
                        // to reach the current host and logs any failure.
                        if(item.getItemId() == ViewIds.menuSave)
                        {
                            try {
                                // menuSave sends library and catalogue rows to a SongListFragment,
                                // search rows to an ActionBarPesquisa host and recent rows to a
                                // SetListFragment. Favourite kinds reach none of them.
                                if (entry.kind == ItemKind.artista || entry.kind == ItemKind.artista_extra || entry.kind == ItemKind.musica || entry.kind == ItemKind.musica_extra) {
                                    if (fragment instanceof SongListFragment) {
                                        ((SongListFragment) fragment).addItemToLibrary(position);
                                    }
                                } else if (entry.kind == ItemKind.artista_pesquisa || entry.kind == ItemKind.artista_extra_pesquisa || entry.kind == ItemKind.musica_pesquisa || entry.kind == ItemKind.musica_extra_pesquisa) {
                                    if (appActivity instanceof ActionBarPesquisa) {
                                        ((ActionBarPesquisa) appActivity).onItemClick(position);
                                    }
                                } else if (entry.kind == ItemKind.recente || entry.kind == ItemKind.recente_extra) {
                                    if (fragment instanceof SetListFragment) {
                                        ((SetListFragment) fragment).addRecent(position);
                                    }
                                }
                            } catch (Exception ex) {
                                log.error(ex.getMessage(), ex);
                            }
                        }
                        else if(item.getItemId() == ViewIds.menuDownload)
                        {
                            // The download path receives the entry's count value as its position
                            // argument, not the adapter position.
                            refreshFragment(entry.getCount(), entry.kind, false);
                        }
                        else if(item.getItemId() == ViewIds.menuRemoveFavorite)
                        {
                            // Assumes a SetListFragment host. A null or different fragment throws,
                            // and the exception is logged.
                            try {
                                ((SetListFragment) fragment).removeFavorite(position);
                            } catch (Exception ex) {
                                log.error(ex.getMessage(), ex);
                            }
                        }
                        else if(item.getItemId() == ViewIds.menuOpen)
                        {
                            try {
                                if (appActivity != null) {
                                    if (appActivity instanceof ActionBarRepertorio) {
                                        ((ActionBarRepertorio) appActivity).onItemAction(position);
                                    }
                                }

                                if (fragment != null) {
                                    if (fragment instanceof SongListFragment) {
                                        ((SongListFragment) fragment).showItemOptions(position);
                                    } else if (fragment instanceof SetListFragment) {
                                        if (entry.kind == ItemKind.recente || entry.kind == ItemKind.recente_extra) {
                                            ((SetListFragment) fragment).openRecent(position);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                log.error(ex.getMessage(), ex);
                            }
                        }
                        else if(item.getItemId() == ViewIds.menuRemove)
                        {
                            try {
                                removeItemFromScreen(position);
                            } catch (Exception ex) {
                                log.error(ex.getMessage(), ex);
                            }
                        }
                        else if(item.getItemId() == ViewIds.menuReload)
                        {
                            try {
                                reloadActivity();
                            } catch (Exception ex) {
                                log.error(ex.getMessage(), ex);
                            }
                        }
                        else if(item.getItemId() == ViewIds.menuItemAction)
                        {
                            try {
                                if (fragment != null) {
                                    if (fragment instanceof ItemActionListener) {
                                        ((ItemActionListener) fragment).onItemAction(position);
                                    }
                                }

                                if (listActivity != null) {
                                    if (listActivity instanceof ItemActionListener) {
                                        ((ItemActionListener) listActivity).onItemAction(position);
                                    }
                                }

                                if (appActivity != null) {
                                    if (appActivity instanceof ActionBarPesquisa) {
                                        ((ActionBarPesquisa) appActivity).onItemAction(position);
                                    } else if (appActivity instanceof ActionBarRepertorio) {
                                        ((ActionBarRepertorio) appActivity).onItemAction(position);
                                    }
                                }
                            } catch (Exception ex) {
                                log.error(ex.getMessage(), ex);
                            }
                        }
                        else if(item.getItemId() == ViewIds.menuShareDetails)
                        {
                            try {
                                SourceType origin = null;

                                if(entry.kind == ItemKind.musica || entry.kind == ItemKind.musica_pesquisa || entry.kind == ItemKind.favorito_musica || entry.kind == ItemKind.recente)
                                {
                                    origin = SourceType.nativa;
                                }
                                else if(entry.kind == ItemKind.musica_extra || entry.kind == ItemKind.musica_extra_pesquisa || entry.kind == ItemKind.favorito_musica_extra || entry.kind == ItemKind.recente_extra)
                                {
                                    origin = SourceType.extra;
                                }

                                if(AppEdition.getInstance2().getLevel() == AccessLevel.FULL)
                                {
                                    CifraUtils.shareCifraWithDetails(entry.getCount(), origin, activity);
                                }
                                else if(AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
                                {
                                    CifraUtils.shareCifra(entry.getCount(), activity);
                                }
                            } catch (Exception ex) {
                                log.error(ex.getMessage(), ex);
                            }
                        }
                        else if(item.getItemId() == ViewIds.menuRename)
                        {
                            try {
                                if (fragment != null) {
                                    if (fragment instanceof SongListFragment) {
                                        ((SongListFragment) fragment).renameItem(position);
                                    }
                                }
                            } catch (Exception ex) {
                                log.error(ex.getMessage(), ex);
                            }
                        }
                        else if(item.getItemId() == ViewIds.menuRemoveSong)
                        {
                            try {
                                if (entry.kind == ItemKind.musica || entry.kind == ItemKind.musica_extra) {
                                    ((SongListFragment) fragment).addSongArtistToLibrary(position);
                                } else if (entry.kind == ItemKind.musica_pesquisa || entry.kind == ItemKind.musica_extra_pesquisa) {
                                    if (appActivity instanceof ActionBarPesquisa) {
                                        ((ActionBarPesquisa) appActivity).onFavoriteArtistClick(position);
                                    }
                                } else if (entry.kind == ItemKind.recente || entry.kind == ItemKind.recente_extra || entry.kind == ItemKind.favorito_musica || entry.kind == ItemKind.favorito_musica_extra) {
                                    ((SetListFragment) fragment).addArtistFavorite(position);
                                }
                            } catch (Exception ex) {
                                log.error(ex.getMessage(), ex);
                            }
                        }
                        else if(item.getItemId() == ViewIds.menuOpenArtist)
                        {
                            try {
                                if (fragment != null) {
                                    if (fragment instanceof SetListFragment) {
                                        ((SetListFragment) fragment).openArtistSongs(position);
                                    }
                                }

                                if (appActivity != null) {
                                    if (appActivity instanceof ActionBarRepertorio) {
                                        ((ActionBarRepertorio) appActivity).openMusicaArtista(position);
                                    } else if (appActivity instanceof ActionBarPesquisa) {
                                        ((ActionBarPesquisa) appActivity).openSearchItem(position);
                                    }
                                }

                            } catch (Exception ex) {
                                log.error(ex.getMessage(), ex);
                            }
                        }
                        else if(item.getItemId() == ViewIds.menuChooseArtist)
                        {
                            try {
                                if (fragment != null) {
                                    if (fragment instanceof SongListFragment) {
                                        ((SongListFragment) fragment).showArtistChooser(position);
                                    }
                                }
                            } catch (Exception ex) {
                                log.error(ex.getMessage(), ex);
                            }
                        }
                        else if(item.getItemId() == ViewIds.menuMoveDown)
                        {
                            try {
                                if (appActivity != null) {
                                    if (appActivity instanceof ActionBarRepertorio) {
                                        ((ActionBarRepertorio) appActivity).shiftFirstMusicaDown();
                                    }
                                }
                            } catch (Exception ex) {
                                log.error(ex.getMessage(), ex);
                            }
                        }
                        else if(item.getItemId() == ViewIds.menuMoveUp)
                        {
                            try {
                                if (appActivity != null) {
                                    if (appActivity instanceof ActionBarRepertorio) {
                                        ((ActionBarRepertorio) appActivity).shiftFirstMusicaUp();
                                    }
                                }
                            } catch (Exception ex) {
                                log.error(ex.getMessage(), ex);
                            }
                        }
                    }


                    // Returning true marks every click as handled, including ids that no branch
                    // matches.
                    return true;
                }
            });
        } catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Adds an "add to repertoire" submenu in group 1. Its entries are in group 2: first "new
     * repertoire" with id -1, then each repertoire with its own id, ordered after it. With
     * repertoires A (id 7) and B (id 9) the entries are (-1, new), (7, A), (9, B). FULL lists
     * repertoires through SetlistReorderDao and LIGHT through RepertorioDao.
     */
    private void addPlaylistMenu(PopupMenu popupMenu)
    {
        try {
            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                SetlistReorderDao setlistReorderDao = new SetlistReorderDao(activity);
                List<Repertoire> repertorios = setlistReorderDao.findAll();

                SubMenu repertoriosSub = popupMenu.getMenu().addSubMenu(1, 0, 0, activity.getString(ResourceIds.addToRepertorio));
                repertoriosSub.add(2, -1, 0, activity.getString(ResourceIds.newRepertorio));

                if(repertorios.size() > 0)
                {
                    for(int i = 0; i < repertorios.size(); i++)
                    {
                        repertoriosSub.add(2, repertorios.get(i).getId(), (i + 1), repertorios.get(i).getName());
                    }
                }
            }
            else if(AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
            {
                RepertorioDao repertorioDao = new RepertorioDao(activity);
                List<Repertoire> repertorios = repertorioDao.findAll();

                SubMenu repertoriosSub = popupMenu.getMenu().addSubMenu(1, 0, 0, activity.getString(ResourceIds.addToRepertorio));
                repertoriosSub.add(2, -1, 0, activity.getString(ResourceIds.newRepertorio));

                if(repertorios.size() > 0)
                {
                    for(int i = 0; i < repertorios.size(); i++)
                    {
                        repertoriosSub.add(2, repertorios.get(i).getId(), (i + 1), repertorios.get(i).getName());
                    }
                }
            }
        } catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Builds the move (parent group 14, child group 15) and copy (parent group 16, child group 17)
     * submenus only when at least two repertoires exist. The entry's own repertoire is left out by
     * a case-insensitive name match, so with Rock, Samba and Pop and the entry in "rock", both
     * submenus list Samba and Pop.
     */
    private void addFullRepertorioMoveMenu(PopupMenu popupMenu, Integer musicaId)
    {
        String [] names = {ApplicationCymeTra.getAppContext().getString(ResourceIds.moveToRepertorio), ApplicationCymeTra.getAppContext().getString(ResourceIds.copyToRepertorio)};

        try {

            SetlistDao setlistDao = new SetlistDao(ApplicationCymeTra.getAppContext());
            SetlistReorderDao setlistReorderDao = new SetlistReorderDao(ApplicationCymeTra.getAppContext());

            List<Repertoire> repertorios = setlistReorderDao.findAll();
            // musicaId is the setlist entry id taken from entry.count. A null result makes the
            // name comparison throw, and the catch only logs it.
            FullRepertorioItem item = setlistDao.loadEntry(musicaId);

            if(repertorios.size() > 1) {
                SubMenu repertoriosSub = popupMenu.getMenu().addSubMenu(14, 1, 0, names[0]);

                for (int i = 0; i < repertorios.size(); i++) {
                    if (!repertorios.get(i).getName().equalsIgnoreCase(item.getRepertoire().getName())) {
                        repertoriosSub.add(15, repertorios.get(i).getId(), (i + 1), repertorios.get(i).getName());
                    }
                }

                SubMenu sub2 = popupMenu.getMenu().addSubMenu(16, 1, 0, names[1]);

                for (int i = 0; i < repertorios.size(); i++) {
                    if (!repertorios.get(i).getName().equalsIgnoreCase(item.getRepertoire().getName())) {
                        sub2.add(17, repertorios.get(i).getId(), (i + 1), repertorios.get(i).getName());
                    }
                }
            }
        } catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * The LIGHT counterpart of addFullRepertorioMoveMenu, with the same group ids and exclusion
     * rule. It loads the entry through RepertorioMusicaDao and the repertoires through
     * RepertorioDao.
     */
    private void addLightRepertorioMoveMenu(PopupMenu popupMenu, Integer musicaId)
    {
        String [] names = {ApplicationCymeTra.getAppContext().getString(ResourceIds.moveToRepertorio), ApplicationCymeTra.getAppContext().getString(ResourceIds.copyToRepertorio)};

        try {

            RepertorioMusicaDao dao = new RepertorioMusicaDao(ApplicationCymeTra.getAppContext());
            RepertorioDao repertorioDao = new RepertorioDao(ApplicationCymeTra.getAppContext());

            List<Repertoire> repertorios = repertorioDao.findAll();
            LightRepertorioItem item = dao.findById(musicaId);

            if(repertorios.size() > 1) {
                SubMenu repertoriosSub = popupMenu.getMenu().addSubMenu(14, 1, 0, names[0]);

                for (int i = 0; i < repertorios.size(); i++) {
                    if (!repertorios.get(i).getName().equalsIgnoreCase(item.getRepertoire().getName())) {
                        repertoriosSub.add(15, repertorios.get(i).getId(), (i + 1), repertorios.get(i).getName());
                    }
                }

                SubMenu sub2 = popupMenu.getMenu().addSubMenu(16, 1, 0, names[1]);

                for (int i = 0; i < repertorios.size(); i++) {
                    if (!repertorios.get(i).getName().equalsIgnoreCase(item.getRepertoire().getName())) {
                        sub2.add(17, repertorios.get(i).getId(), (i + 1), repertorios.get(i).getName());
                    }
                }
            }
        } catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Lists the other entries of the same repertoire, numbered from 1, under "place before" and
     * "place after". The row itself is skipped by comparing each list index with the adapter
     * position passed in. For three entries X, Y and Z and position 1, both submenus list "1 - X"
     * and "3 - Z".
     */
    private void addFullRepertorioOrderMenu(PopupMenu popupMenu, Integer musicaId, int position)
    {
        String [] names = {ApplicationCymeTra.getAppContext().getString(ResourceIds.changeOrder), ApplicationCymeTra.getAppContext().getString(ResourceIds.placeBefore), ApplicationCymeTra.getAppContext().getString(ResourceIds.placeAfter)};

        try {

            SetlistDao setlistDao = new SetlistDao(ApplicationCymeTra.getAppContext());
            FullRepertorioItem itemAtual = setlistDao.loadEntry(musicaId);

            List<FullRepertorioItem> items = setlistDao.listByRepertoire(itemAtual.getRepertoire());

            if(items.size() > 1) {
                // "Place before" is group 10 with children in group 11, and "place after" is group
                // 12 with children in group 13. Child item ids are setlist entry ids, which the
                // click listener resolves with findPositionByMusicaCode.
                SubMenu sub = popupMenu.getMenu().addSubMenu(10, 1, 0, names[1]);

                if (items.size() > 0) {
                    for (int i = 0; i < items.size(); i++) {
                        if (i != position) {
                            sub.add(11, items.get(i).getId(), (i + 1), (i + 1) + " - " + items.get(i).getSong().getName());
                        }
                    }
                }

                SubMenu sub2 = popupMenu.getMenu().addSubMenu(12, 1, 0, names[2]);

                if (items.size() > 0) {
                    for (int i = 0; i < items.size(); i++) {
                        if (i != position) {
                            sub2.add(13, items.get(i).getId(), (i + 1), (i + 1) + " - " + items.get(i).getSong().getName());
                        }
                    }
                }
            }
        } catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * The LIGHT counterpart of addFullRepertorioOrderMenu. It loads the entries through
     * RepertorioMusicaDao.findByRepertorio and uses the same groups 10 to 13 and the same skip by
     * position.
     */
    private void addLightRepertorioOrderMenu(PopupMenu popupMenu, Integer musicaId, int position)
    {
        String [] names = {ApplicationCymeTra.getAppContext().getString(ResourceIds.changeOrder), ApplicationCymeTra.getAppContext().getString(ResourceIds.placeBefore), ApplicationCymeTra.getAppContext().getString(ResourceIds.placeAfter)};

        try {

            RepertorioMusicaDao dao = new RepertorioMusicaDao(ApplicationCymeTra.getAppContext());
            LightRepertorioItem itemAtual = dao.findById(musicaId);

            List<LightRepertorioItem> items = dao.findByRepertorio(itemAtual.getRepertoire());

            if(items.size() > 1) {
                SubMenu sub = popupMenu.getMenu().addSubMenu(10, 1, 0, names[1]);

                if (items.size() > 0) {
                    for (int i = 0; i < items.size(); i++) {
                        if (i != position) {
                            sub.add(11, items.get(i).getId(), (i + 1), (i + 1) + " - " + items.get(i).getSong().getName());
                        }
                    }
                }

                SubMenu sub2 = popupMenu.getMenu().addSubMenu(12, 1, 0, names[2]);

                if (items.size() > 0) {
                    for (int i = 0; i < items.size(); i++) {
                        if (i != position) {
                            sub2.add(13, items.get(i).getId(), (i + 1), (i + 1) + " - " + items.get(i).getSong().getName());
                        }
                    }
                }
            }
        } catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Hides fixed items 0 to 13 by index, so the menu resource needs at least 14 items. If it has
     * fewer, getItem throws at the first missing index, the catch logs it, and items up to that
     * point stay hidden.
     */
    private void hideAllMenuItems(PopupMenu popupMenu)
    {
        try {
            popupMenu.getMenu().getItem(0).setVisible(false);
            popupMenu.getMenu().getItem(1).setVisible(false);
            popupMenu.getMenu().getItem(2).setVisible(false);
            popupMenu.getMenu().getItem(3).setVisible(false);
            popupMenu.getMenu().getItem(4).setVisible(false);
            popupMenu.getMenu().getItem(5).setVisible(false);
            popupMenu.getMenu().getItem(6).setVisible(false);
            popupMenu.getMenu().getItem(7).setVisible(false);
            popupMenu.getMenu().getItem(8).setVisible(false);
            popupMenu.getMenu().getItem(9).setVisible(false);
            popupMenu.getMenu().getItem(10).setVisible(false);
            popupMenu.getMenu().getItem(11).setVisible(false);
            popupMenu.getMenu().getItem(12).setVisible(false);
            popupMenu.getMenu().getItem(13).setVisible(false);
        } catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Returns null, after logging, for an index outside the list.
     */
    public ListEntry getItemAt(int position)
    {
        try {
            return (ListEntry) items.get(position);
        } catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Returns the same list the adapter binds from, so changes made by the caller show up after
     * the next notify call.
     */
    public List getItemList()
    {
        return items;
    }

    /**
     * Returns the live list that the checkboxes edit. setSelectionMode(false) replaces it, so call
     * this again after leaving selection mode.
     */
    public List getSelectedItems()
    {
        return selectedItems;
    }

    /**
     * The reload menu item runs downloadSelectedArtista on an ActionBarDownload host or
     * downloadArtista on an ActionBarArtista host. Other hosts get no call.
     */
    protected void reloadActivity()
    {
        if(appActivity instanceof ActionBarDownload)
        {
            ((ActionBarDownload) appActivity).downloadSelectedArtista();
        }
        else if(appActivity instanceof ActionBarArtista)
        {
            ((ActionBarArtista) appActivity).downloadArtista();
        }
    }

    /**
     * Reacts to CifraEventBroadcaster events. All view and adapter work is posted with
     * runOnUiThread, so it runs on the UI thread whatever thread sent the event. The arg is cast
     * to ActionEvent before the source is checked, so a notification with another kind of arg
     * throws and is only logged.
     */
    @Override
    public void update(Observable o, Object arg)
    {
        try {
            final ActionEvent event = (ActionEvent) arg;

            if(o instanceof CifraEventBroadcaster)
            {
                if (event.getType() == EventType.carregou_native_ads)
                {
                    // Only the first target is compared, and against this adapter's adKey, so a
                    // load for another list's key leaves this adapter alone. An event with no
                    // targets throws here and is logged.
                    String targetFragment = event.getTargets().get(0).toString();

                    if(targetFragment.equals(adKey))
                    {
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        bindAdViews();
                                    }
                                }
                        );
                    }
                }
                // remover os anúncios em caso de assinatura
                else if(event.getType() == EventType.assinatura_ativa)
                {
                    activity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Removes the ad rows from the shared list and then refreshes
                                    // every row, so the remaining positions move up to close the
                                    // gaps.
                                    CifraUtils.removeAdItems(items);

                                    notifyDataSetChanged();
                                }
                            }
                    );
                }
                else if(event.getType() == EventType.exibir_anuncios)
                {
                    // The ad views are shown again only while NavigationStack holds at least one
                    // section. Otherwise the event is ignored.
                    if(NavigationStack.getInstance().getSectionCount() > 0) {
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {

                                        Iterator it = adViews.iterator();

                                        while (it.hasNext()) {
                                            TemplateView view = (TemplateView) it.next();
                                            view.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                        );
                    }
                }
                else if(event.getType() == EventType.remover_anuncios)
                {
                    // Hides every ad view this adapter has bound. The views stay in the list, so a
                    // later exibir_anuncios event can show them again.
                    activity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {

                                    Iterator it = adViews.iterator();

                                    while (it.hasNext()) {
                                        TemplateView view = (TemplateView) it.next();
                                        view.setVisibility(View.GONE);
                                    }
                                }
                            }
                    );
                }
            }
        } catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
        }
    }
}

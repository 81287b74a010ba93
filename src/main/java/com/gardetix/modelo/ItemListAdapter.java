/*
 * Backs a list view whose rows are either content entries or native ad slots, and gives each
 * content row a popup menu whose actions depend on the row's ItemKind and on the app's
 * AccessLevel. getView inflates a layout for the entry's ListEntryType. Ad rows go through
 * loadNativeAd, which takes ads from NativeAdCache and parks template views that got none until
 * update hears that ads for adUnitID have loaded. Content rows build their popup by hiding every
 * inflated menu item, showing a per-kind subset and adding submenus filled from the repertoire
 * DAOs. The click listener dispatches on group id for those submenus and on item id otherwise,
 * calling the hosting fragment or activity, the DAOs or the create-repertoire dialogs. The adapter
 * observes CifraEventBroadcaster, whose events drive ad refill, ad-row removal and ad visibility.
 */
package com.gardetix.modelo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.gardetix.ActionBarArtista;
import com.gardetix.ActionBarDownload;
import com.gardetix.ActionBarPesquisa;
import com.gardetix.ActionBarRepertorio;
import com.gardetix.ApplicationCymeTra;
import com.obnotia.ActionBarPesquisaLight;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;

import app.core.AnalyticsLogger;
import app.core.CifraUtils;
import app.core.NativeAdCache;
import app.dao.RepertorioDao;
import app.dao.RepertorioMusicaDao;
import app.dao.SongDao;
import app.dao2.SetlistDao;
import app.dao2.SetlistReorderDao;
import app.model.LightRepertorioItem;
import app.model.Repertoire;
import model.Song;
import app.dto.FullRepertorioItem;
import enums.AccessLevel;
import enums.AnalyticsEvent;
import enums.EventKind;
import enums.EventType;
import enums.ItemKind;
import enums.ListEntryType;
import enums.LimitMessages;
import enums.PlanType;
import enums.SourceType;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.ResourceIds;
import app.res.SetListFragment;
import app.res.SongListFragment;
import app.res.SubscriptionDialog;
import app.res.ViewIds;
import app.session.SubscriptionManager;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import listeners.ItemActionListener;
import interfaces.ListEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * Raw ArrayAdapter, so getItem returns Object and every row is cast to ListEntry, and content rows
 * further to ListItem, before use.
 */
public class ItemListAdapter extends ArrayAdapter implements Observer {

	protected Fragment listFragment;
	/**
	 * Hosts that menu actions call back into. The constructor assigns only listFragment. Handlers
	 * read these two with instanceof checks, which are false for null, except the fill*Menu*
	 * builders and the repertoire-group handlers, which dereference or cast them directly; any
	 * resulting exception is caught and logged.
	 */
	protected ActionBarListActivity actionBarListActivity;
	protected AppCompatActivity appCompatActivity;

	private Activity context;
	/**
	 * When true, the subtitle row is shown and the title's top margin is zeroed; when false, the
	 * subtitle view is GONE.
	 */
	boolean showDetails;
	/**
	 * Only toggles visibility of the row's menu button; the click listener is attached either way.
	 */
	private boolean showPopup;
	/**
	 * Same list reference handed to the superclass, so edits made through it, such as removing ad
	 * entries, change what getItem and getCount see.
	 */
	private List<ListEntry> listItens;
	private final Logger log = Logger.getLogger(ItemListAdapter.class);
	/**
	 * Grows by one each time loadNativeAd puts an ad into a template view.
	 */
	private List<NativeAd> listNativeAd;
	/**
	 * Every template view bound by loadNativeAd, including repeated binds of the same position, so
	 * it keeps growing as rows are redrawn; update walks it to show or hide all ads at once.
	 */
	private List<TemplateView> listTemplateViews;
	/**
	 * Ad first given to each list position, so redrawing that position reuses the same ad instead
	 * of polling the cache again.
	 */
	private HashMap<Integer, NativeAd> mapPosicaoNativeAd;
	/**
	 * Template views that found the cache empty, keyed by position; a later bind of the same
	 * position replaces the earlier view, and refreshNativeAds empties the map.
	 */
	private HashMap<Integer, TemplateView> mapTemplateViewSemAD;
	/**
	 * Ad unit this adapter polls for, and the key that update matches against the first target of
	 * a native-ads-loaded event.
	 */
	private String adUnitID;

	/**
	 * Starts preloading ads for adUnitID only on the free plan without a recent purchase; other
	 * users get no cache load, so ad rows later find nothing to poll.
	 */
	public ItemListAdapter(Fragment listFragment, int resource, int textViewResourceId, List objects,
			boolean showDetails, boolean showPopup, String adUnitID) {
		super(listFragment.getActivity(), resource, textViewResourceId, objects);

		if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA
				&& !SubscriptionManager.getInstance().hasRecentPurchase())
			NativeAdCache.getInstance().loadAdsFor(adUnitID);

		this.listItens = (List<ListEntry>) objects;
		this.showDetails = showDetails;
		this.listFragment = listFragment;
		this.context = listFragment.getActivity();
		this.showPopup = showPopup;
		this.adUnitID = adUnitID;

		mapTemplateViewSemAD = new HashMap<>();
		mapPosicaoNativeAd = new HashMap<>();
		listNativeAd = new ArrayList<>();
		listTemplateViews = new ArrayList<>();

		// java.util.Observable ignores an observer that is already registered, so adding here and
		// again in registerDataSetObserver still yields one notification per event.
		CifraEventBroadcaster.getInstance().addObserver(this);
	}

	/**
	 * The list view drops this adapter when it is given another one or leaves the window, and the
	 * broadcaster then lets it go too; a list view that shows it again registers it again.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		CifraEventBroadcaster.getInstance().addObserver(this);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		CifraEventBroadcaster.getInstance().deleteObserver(this);
	}

	/**
	 * Gives each waiting template view one freshly polled ad, then clears the map so no view is
	 * filled twice. The ads used here are not recorded in mapPosicaoNativeAd, so a later redraw of
	 * such a position polls the cache again.
	 */
	private void refreshNativeAds() {
		try {

			for (Integer pos : mapTemplateViewSemAD.keySet()) {
				TemplateView templateView = mapTemplateViewSemAD.get(pos);
				templateView.setNativeAd(NativeAdCache.getInstance().pollAd(adUnitID));
			}

			mapTemplateViewSemAD.clear();

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Adds the "add to repertoire" submenu (group 1) with items in group 2, which the click
	 * listener treats as add targets. FULL reads repertoires through SetlistReorderDao and LIGHT
	 * through RepertorioDao; any other level adds no submenu.
	 */
	private void buildRepertorioSubmenu(PopupMenu popupMenu) {
		try {

			if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
				SetlistReorderDao repertorioDao = new SetlistReorderDao(context);
				List<Repertoire> listRepertorios = repertorioDao.findAll();
				Menu subMenuRepertorios = popupMenu.getMenu().addSubMenu(1, 0, 0,
						context.getString(ResourceIds.addToRepertoire));
				// Item id -1 marks "new repertoire"; the group-2 handler opens the create dialog
				// for -1 and looks up a repertoire by id for any other value.
				subMenuRepertorios.add(2, -1, 0, context.getString(ResourceIds.newRepertoire));
				if (listRepertorios.size() > 0) {
					for (int w = 0; w < listRepertorios.size(); w++) {
						int repertorioID = listRepertorios.get(w).getId();
						// Real repertoire ids become item ids and order follows the list, after
						// the "new" entry. For repertoires [A id 7, B id 9] the items are new(-1,
						// order 0), A(7, order 1), B(9, order 2).
						subMenuRepertorios.add(2, repertorioID, w + 1, listRepertorios.get(w).getName());
					}
				}
			} else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
				RepertorioDao repertorioDao = new RepertorioDao(context);
				List<Repertoire> listRepertorios = repertorioDao.findAll();
				Menu subMenuRepertorios = popupMenu.getMenu().addSubMenu(1, 0, 0,
						context.getString(ResourceIds.addToRepertoire));
				subMenuRepertorios.add(2, -1, 0, context.getString(ResourceIds.newRepertoire));
				if (listRepertorios.size() > 0) {
					for (int w = 0; w < listRepertorios.size(); w++) {
						int repertorioID = listRepertorios.get(w).getId();
						subMenuRepertorios.add(2, repertorioID, w + 1, listRepertorios.get(w).getName());
					}
				}
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Builds two submenus listing the other repertoires: "copy to" (submenu group 14, items group
	 * 15) and "move to" (submenu group 16, items group 17). Item ids are repertoire ids, which the
	 * group-15 and group-17 handlers pass to the activity.
	 */
	private void fillMoveMenuFull(PopupMenu popupMenu, Integer repertorioMusicaID) {
		String[] strings = new String[] { actionBarListActivity.getString(ResourceIds.copyToRepertoire),
				actionBarListActivity.getString(ResourceIds.moveToRepertoire) };

		try {
			SetlistDao dao = new SetlistDao(actionBarListActivity);
			SetlistReorderDao repertorioDao = new SetlistReorderDao(actionBarListActivity);
			List<Repertoire> listRepertorios = repertorioDao.findAll();
			// The row's repertoire entry is loaded by its id to learn which repertoire it belongs
			// to; a failed lookup throws and is logged, leaving the menu without these submenus.
			FullRepertorioItem item = dao.loadEntry(repertorioMusicaID);

			// With only one repertoire there is nowhere to copy or move to, so no submenu is
			// added. With three repertoires and the song in "Pop", each submenu lists the other
			// two.
			if (listRepertorios.size() > 1) {
				Menu submenu = popupMenu.getMenu().addSubMenu(14, 1, 0, strings[0]);
				for (int w = 0; w < listRepertorios.size(); w++) {

					// the song's own repertoire is not offered as a target
					if (listRepertorios.get(w).getName().equalsIgnoreCase(item.getRepertoire().getName()))
						continue;

					int listID = listRepertorios.get(w).getId();
					submenu.add(15, listID, w + 1, listRepertorios.get(w).getName());
				}

				Menu submenuMove = popupMenu.getMenu().addSubMenu(16, 1, 0, strings[1]);
				for (int w = 0; w < listRepertorios.size(); w++) {

					if (listRepertorios.get(w).getName().equalsIgnoreCase(item.getRepertoire().getName()))
						continue;

					int listID = listRepertorios.get(w).getId();
					submenuMove.add(17, listID, w + 1, listRepertorios.get(w).getName());
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Light-level counterpart of fillMoveMenuFull, reading repertoires through RepertorioDao and
	 * the entry as a LightRepertorioItem; groups, item ids and the skip rule are the same.
	 */
	private void fillMoveMenuLight(PopupMenu popupMenu, Integer repertorioMusicaID) {
		String[] strings = new String[] { actionBarListActivity.getString(ResourceIds.copyToRepertoire),
				actionBarListActivity.getString(ResourceIds.moveToRepertoire) };

		try {
			RepertorioMusicaDao dao = new RepertorioMusicaDao(actionBarListActivity);
			RepertorioDao repertorioDao = new RepertorioDao(actionBarListActivity);
			List<Repertoire> listRepertorios = repertorioDao.findAll();
			LightRepertorioItem repertorioMusica = dao.findById(repertorioMusicaID);

			if (listRepertorios.size() > 1) {
				Menu submenu = popupMenu.getMenu().addSubMenu(14, 1, 0, strings[0]);
				for (int w = 0; w < listRepertorios.size(); w++) {

					if (listRepertorios.get(w).getName()
							.equalsIgnoreCase(repertorioMusica.getRepertoire().getName()))
						continue;

					int listID = listRepertorios.get(w).getId();
					submenu.add(15, listID, w + 1, listRepertorios.get(w).getName());
				}

				Menu submenuMove = popupMenu.getMenu().addSubMenu(16, 1, 0, strings[1]);
				for (int w = 0; w < listRepertorios.size(); w++) {

					if (listRepertorios.get(w).getName()
							.equalsIgnoreCase(repertorioMusica.getRepertoire().getName()))
						continue;

					int listID = listRepertorios.get(w).getId();
					submenuMove.add(17, listID, w + 1, listRepertorios.get(w).getName());
				}
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Builds "move before" (submenu group 10, items group 11) and "move after" (submenu group 12,
	 * items group 13) listing every other song of the same repertoire. Item ids are
	 * repertoire-entry ids, which the handler turns back into positions.
	 */
	private void fillCopyMenuFull(PopupMenu popupMenu, Integer repertorioMusicaID, int posicao) {
		String[] strings = new String[] { actionBarListActivity.getString(ResourceIds.changePosition),
				actionBarListActivity.getString(ResourceIds.moveBefore),
				actionBarListActivity.getString(ResourceIds.moveAfter) };

		try {
			SetlistDao dao = new SetlistDao(actionBarListActivity);
			FullRepertorioItem repertorioMusica = dao.loadEntry(repertorioMusicaID);
			// The skip below compares indexes of this list with the adapter position, so the
			// list's order has to match the order of the rows on screen.
			List<FullRepertorioItem> listRepertorioMusicas = dao.listByRepertoire(repertorioMusica.getRepertoire());

			if (listRepertorioMusicas.size() > 1) {
				// Needs at least two songs, since a lone song has nothing to be placed before or
				// after.
				Menu submenu = popupMenu.getMenu().addSubMenu(10, 1, 0, strings[1]);

				if (listRepertorioMusicas.size() > 0) {
					for (int w = 0; w < listRepertorioMusicas.size(); w++) {

						// Skips the row the menu was opened from. With 4 songs A, B, C, D and
						// posicao 1, the entries are "1 - A", "3 - C" and "4 - D".
						if (w == posicao)
							continue;

						int listID = listRepertorioMusicas.get(w).getId();
						// Labels are 1-based list positions followed by the song name, and the
						// menu order uses the same w + 1.
						submenu.add(11, listID, w + 1,
								(w + 1 + " - " + listRepertorioMusicas.get(w).getSong().getName()));
					}
				}

				Menu submenuMove = popupMenu.getMenu().addSubMenu(12, 1, 0, strings[2]);

				if (listRepertorioMusicas.size() > 0) {
					for (int w = 0; w < listRepertorioMusicas.size(); w++) {

						if (w == posicao)
							continue;

						int listID = listRepertorioMusicas.get(w).getId();
						submenuMove.add(13, listID, w + 1,
								(w + 1 + " - " + listRepertorioMusicas.get(w).getSong().getName()));
					}
				}
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Light-level counterpart of fillCopyMenuFull; the songs come from listSortedByArtist, which
	 * must be the order the rows are shown in for the skip to hit the right song.
	 */
	private void fillCopyMenuLight(PopupMenu popupMenu, Integer repertorioMusicaID, int posicao) {
		String[] strings = new String[] { actionBarListActivity.getString(ResourceIds.changePosition),
				actionBarListActivity.getString(ResourceIds.moveBefore),
				actionBarListActivity.getString(ResourceIds.moveAfter) };

		try {
			RepertorioMusicaDao dao = new RepertorioMusicaDao(actionBarListActivity);
			LightRepertorioItem repertorioMusica = dao.findById(repertorioMusicaID);
			List<LightRepertorioItem> listRepertorioMusicas = dao
					.listSortedByArtist(repertorioMusica.getRepertoire());

			if (listRepertorioMusicas.size() > 1) {
				Menu submenu = popupMenu.getMenu().addSubMenu(10, 1, 0, strings[1]);

				if (listRepertorioMusicas.size() > 0) {
					for (int w = 0; w < listRepertorioMusicas.size(); w++) {

						if (w == posicao)
							continue;

						int listID = listRepertorioMusicas.get(w).getId();
						submenu.add(11, listID, w + 1,
								(w + 1 + " - " + listRepertorioMusicas.get(w).getSong().getName()));
					}
				}

				Menu submenuMove = popupMenu.getMenu().addSubMenu(12, 1, 0, strings[2]);

				if (listRepertorioMusicas.size() > 0) {
					for (int w = 0; w < listRepertorioMusicas.size(); w++) {

						if (w == posicao)
							continue;

						int listID = listRepertorioMusicas.get(w).getId();
						submenuMove.add(13, listID, w + 1,
								(w + 1 + " - " + listRepertorioMusicas.get(w).getSong().getName()));
					}
				}
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Hides menu items 0 through 13 by index, so the itemPopup resource must inflate at least 14
	 * items. If it has fewer, getItem throws part-way and the exception is logged, with the
	 * earlier items already hidden.
	 */
	private void hideMenuItems(PopupMenu popupMenu) {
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
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Holder for ad rows: keeps the inflated row so its template view can be found, and wires the
	 * optional "remove ads" text. Both calls in getView pass true for hasRemoveAdsButton.
	 */
	public class AdViewHolder {
		private TextView removeAdsText;
		private TemplateView templateView;
		private View itemView;
		private boolean hasRemoveAdsButton;

		public AdViewHolder(View view, boolean hasRemoveAdsButton) {
			try {
				this.itemView = view;
				this.hasRemoveAdsButton = hasRemoveAdsButton;

				templateView = view.findViewById(ViewIds.templateView);
				if (hasRemoveAdsButton) {
					removeAdsText = view.findViewById(ViewIds.removeAdsText);
					// Tapping "remove ads" logs an analytics event tagged with the setlist limit
					// message and then opens the main activity.
					removeAdsText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.visualizar_assinaturas,
									LimitMessages.retirar_anuncio_setlist.toString());
							CifraUtils.startMainActivity(context);
						}
					});
				}

			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}

		/**
		 * Looks the template view up again on every call instead of reusing the field set in the
		 * constructor; returns null if the lookup throws.
		 */
		public TemplateView getTemplateView() {
			try {

				templateView = itemView.findViewById(ViewIds.templateView);
				return templateView;

			} catch (Exception e) {
				log.error(e.getMessage(), e);
				return null;
			}
		}

	}

	/**
	 * Row icons indexed by ListItem.id, so id must be 0 to 11. Any other value throws inside
	 * getView, which logs it and returns null for that row.
	 */
	Integer[] imgid = { 
			
			DrawableIds.itemIcon0, DrawableIds.itemIcon1, DrawableIds.itemIcon2, DrawableIds.itemIcon3, 
			DrawableIds.itemIcon4, DrawableIds.itemIcon5, DrawableIds.itemIcon6, DrawableIds.itemIcon7, 
			DrawableIds.itemIcon8, DrawableIds.itemIcon9, DrawableIds.itemIcon10, DrawableIds.itemIcon11
	};

	/**
	 * Keeps one ad per position: the cached ad is reused if present, otherwise one is polled from
	 * NativeAdCache and remembered. When the cache is empty, the view is parked in
	 * mapTemplateViewSemAD for refreshNativeAds to fill after the ads-loaded event.
	 */
	private void loadNativeAd(final ItemListAdapter.AdViewHolder holder, Integer position) {
		try {
			NativeAd nativeAd = mapPosicaoNativeAd.get(position);

			if (nativeAd == null) {
				nativeAd = NativeAdCache.getInstance().pollAd(adUnitID);

				if (nativeAd != null)
					mapPosicaoNativeAd.put(position, nativeAd);
			}

			// Default template style, built anew for each bind.
			NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
			TemplateView templateView = holder.getTemplateView();
			templateView.setStyles(styles);
			// Added before knowing whether an ad is available, so views still waiting for an ad
			// are also shown or hidden by update.
			listTemplateViews.add(templateView);

			if (nativeAd != null) {
				templateView.setNativeAd(nativeAd);
				listNativeAd.add(nativeAd);
			} else
				// filled later, when the ads for this unit finish loading
				mapTemplateViewSemAD.put(position, templateView);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Delegates to ArrayAdapter, which uses the position itself as the id.
	 */
	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	/**
	 * Maps the entry type to its ListEntryType ordinal; any other type gives -1.
	 */
	@Override
	public int getItemViewType(int position) {

		// Reads the shared listItens directly, so a position must be inside the current list; a
		// type outside the three handled ones gets -1.
		switch (listItens.get(position).getType()) {
			case item: return ListEntryType.item.ordinal();
			case ad: return ListEntryType.ad.ordinal();
			case ad_grande: return ListEntryType.ad_grande.ordinal();
			default: return -1;
		}
	}

	/**
	 * Dispatches on the entry's ListEntryType: "ad" and "ad_grande" rows differ only in layout,
	 * and "item" rows get text, icon and the popup menu. Any exception is logged and the row view
	 * returned is null.
	 */
	@Override
	public View getView(int position, View view, final ViewGroup parent) {
		try {

			ListEntry item = (ListEntry) this.getItem(position);

			if (item.getType() == ListEntryType.ad) {

				final AdViewHolder holder;
				// A new row is inflated on each call rather than reusing the view passed in, so
				// every bind runs loadNativeAd afresh; the per-position ad map is what keeps the
				// same ad for a position.
				view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.listItemAd, parent, false);
				holder = new AdViewHolder(view, true);

				loadNativeAd(holder, position);

				view.setTag(holder);
				return view;

			} else if (item.getType() == ListEntryType.ad_grande) {

				final AdViewHolder holder;
				view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.listItemAdLarge, parent, false);
				holder = new AdViewHolder(view, true);

				loadNativeAd(holder, position);

				view.setTag(holder);
				return view;

			} else if (item.getType() == ListEntryType.item) {

				// An "item" entry must be a ListItem; this cast and the fields read below depend
				// on it.
				final ListItem cifra = (ListItem) getItem(position);

				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				view = inflater.inflate(LayoutIds.listItemRow, parent, false);

				// The holder's accessors are used by role here: getChords holds the title,
				// getTitle the subtitle, getDuration the kind label, getArtist the count and
				// getCover the icon.
				final SongRowHolder holder = new SongRowHolder(view);
				view.setTag(holder);

				TextView txtTitle = holder.getChords();
				txtTitle.setText(cifra.title);
				// Both text lines are forced to 16sp regardless of the inflated layout.
				txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

				final TextView textViewDetails = holder.getTitle();
				textViewDetails.setText(cifra.subtitle);
				textViewDetails.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

				TextView kindTextView = holder.getDuration();

				// Picks the localized label for the kind. Kinds not in this chain, such as
				// artista_light or musica_download, keep whatever text the layout inflates with.
				if (cifra.kind == ItemKind.artista)
					kindTextView.setText(getContext().getString(ResourceIds.kindArtist));
				else if (cifra.kind == ItemKind.artista_extra)
					kindTextView.setText(getContext().getString(ResourceIds.kindArtistExtra));
				else if (cifra.kind == ItemKind.musica)
					kindTextView.setText(getContext().getString(ResourceIds.kindSong));
				else if (cifra.kind == ItemKind.musica_extra)
					kindTextView.setText(getContext().getString(ResourceIds.kindSongExtra));
				else if (cifra.kind == ItemKind.pasta)
					kindTextView.setText(getContext().getString(ResourceIds.kindFolder));
				else if (cifra.kind == ItemKind.favorito_artista)
					kindTextView.setText(getContext().getString(ResourceIds.kindFavoriteArtist));
				else if (cifra.kind == ItemKind.favorito_artista_extra)
					kindTextView.setText(getContext().getString(ResourceIds.kindFavoriteArtistExtra));
				else if (cifra.kind == ItemKind.favorito_musica)
					kindTextView.setText(getContext().getString(ResourceIds.kindFavoriteSong));
				else if (cifra.kind == ItemKind.favorito_musica_extra)
					kindTextView.setText(getContext().getString(ResourceIds.kindFavoriteSongExtra));
				else if (cifra.kind == ItemKind.repertorio_musica)
					kindTextView.setText(getContext().getString(ResourceIds.kindRepertoireSong));
				else if (cifra.kind == ItemKind.repertorio_musica_extra)
					kindTextView.setText(getContext().getString(ResourceIds.kindRepertoireSongExtra));
				else if (cifra.kind == ItemKind.repertorio)
					kindTextView.setText(getContext().getString(ResourceIds.kindRepertoire));
				else if (cifra.kind == ItemKind.artista_pesquisa)
					kindTextView.setText(getContext().getString(ResourceIds.kindArtistSearch));
				else if (cifra.kind == ItemKind.musica_pesquisa)
					kindTextView.setText(getContext().getString(ResourceIds.kindSongSearch));
				else if (cifra.kind == ItemKind.artista_extra_pesquisa)
					kindTextView.setText(getContext().getString(ResourceIds.kindArtistExtraSearch));
				else if (cifra.kind == ItemKind.musica_extra_pesquisa)
					kindTextView.setText(getContext().getString(ResourceIds.kindSongExtraSearch));
				else if (cifra.kind == ItemKind.genero)
					kindTextView.setText(getContext().getString(ResourceIds.kindGenre));
				else if (cifra.kind == ItemKind.recente)
					kindTextView.setText(getContext().getString(ResourceIds.kindRecent));
				else if (cifra.kind == ItemKind.recente_extra)
					kindTextView.setText(getContext().getString(ResourceIds.kindRecentExtra));

				TextView tCount = holder.getArtist();
				// Displayed as text, but for song and repertoire-entry kinds the same count value
				// is the record id that the menu actions pass to the DAOs and dialogs.
				tCount.setText(String.valueOf(cifra.count));
				ImageView imgID = holder.getCover();
				imgID.setImageResource(imgid[cifra.id]);

				if (showDetails) {
					// With details shown, the title loses its top margin so the two lines stack
					// tightly.
					LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) txtTitle.getLayoutParams();
					p.topMargin = 0;
					txtTitle.setLayoutParams(p);
					textViewDetails.setVisibility(View.VISIBLE);
				} else
					textViewDetails.setVisibility(View.GONE);

				ImageView popupItemMenu = view.findViewById(ViewIds.popupMenuButton);

				if (showPopup)
					popupItemMenu.setVisibility(View.VISIBLE);
				else
					popupItemMenu.setVisibility(View.GONE);

				// The listener captures cifra and position from this bind, so every menu action
				// targets the row as it was when it was drawn.
				popupItemMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {

						// ads are paused while the popup menu is open
						if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA
								&& !SubscriptionManager.getInstance().hasRecentPurchase())
							NativeAdCache.getInstance().setEnabled(false);

						// Only the row's menu button opens a popup; any other view id returns at
						// once.
						if (view.getId() != ViewIds.popupMenuButton)
							return;

						PopupMenu popupMenu = new PopupMenu(getContext(), view);

						// Re-enables the ad cache on dismiss, under the same plan check that
						// disabled it, so a free user's ads resume once the popup closes.
						popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
							@Override
							public void onDismiss(PopupMenu popupMenu) {
								if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA
										&& !SubscriptionManager.getInstance().hasRecentPurchase())
									NativeAdCache.getInstance().setEnabled(true);
							}
						});

						// The itemPopup menu is inflated whole, then each kind hides everything
						// and shows a subset by index; for musica that is items 0, 3, 6, 7 and 9
						// plus the repertoire submenu.
						popupMenu.getMenuInflater().inflate(MenuRes.itemPopup, popupMenu.getMenu());

						if (cifra.kind == ItemKind.artista) {
							hideMenuItems(popupMenu);
							popupMenu.getMenu().getItem(0).setVisible(true);
							popupMenu.getMenu().getItem(1).setVisible(true);
							popupMenu.getMenu().getItem(3).setVisible(true);
							popupMenu.getMenu().getItem(10).setVisible(true);

							if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
								popupMenu.getMenu().getItem(3).setVisible(true);
						} else if (cifra.kind == ItemKind.artista_extra) {
							hideMenuItems(popupMenu);
							popupMenu.getMenu().getItem(0).setVisible(true);
							popupMenu.getMenu().getItem(1).setVisible(true);
							popupMenu.getMenu().getItem(3).setVisible(true);
						} else if (cifra.kind == ItemKind.artista_light) {
							hideMenuItems(popupMenu);
							popupMenu.getMenu().getItem(0).setVisible(true);
							popupMenu.getMenu().getItem(1).setVisible(true);
							popupMenu.getMenu().getItem(3).setVisible(true);
						} else if (cifra.kind == ItemKind.musica) {
							hideMenuItems(popupMenu);
							popupMenu.getMenu().getItem(0).setVisible(true);
							popupMenu.getMenu().getItem(3).setVisible(true);
							popupMenu.getMenu().getItem(6).setVisible(true);
							popupMenu.getMenu().getItem(7).setVisible(true);
							popupMenu.getMenu().getItem(9).setVisible(true);

							if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
								popupMenu.getMenu().getItem(3).setVisible(true);

							buildRepertorioSubmenu(popupMenu);
						} else if (cifra.kind == ItemKind.musica_extra) {
							hideMenuItems(popupMenu);
							popupMenu.getMenu().getItem(0).setVisible(true);
							popupMenu.getMenu().getItem(3).setVisible(true);
							popupMenu.getMenu().getItem(6).setVisible(true);
							popupMenu.getMenu().getItem(7).setVisible(true);
							popupMenu.getMenu().getItem(9).setVisible(true);

							buildRepertorioSubmenu(popupMenu);
						} else if (cifra.kind == ItemKind.favorito_artista) {
							hideMenuItems(popupMenu);
							popupMenu.getMenu().getItem(2).setVisible(true);
						} else if (cifra.kind == ItemKind.favorito_artista_extra) {
							hideMenuItems(popupMenu);
							popupMenu.getMenu().getItem(2).setVisible(true);
						} else if (cifra.kind == ItemKind.favorito_musica) {
							hideMenuItems(popupMenu);
							popupMenu.getMenu().getItem(2).setVisible(true);
							popupMenu.getMenu().getItem(6).setVisible(true);
							popupMenu.getMenu().getItem(7).setVisible(true);
							popupMenu.getMenu().getItem(9).setVisible(true);
							popupMenu.getMenu().getItem(11).setVisible(true);

							buildRepertorioSubmenu(popupMenu);
						} else if (cifra.kind == ItemKind.favorito_musica_extra) {
							hideMenuItems(popupMenu);
							popupMenu.getMenu().getItem(2).setVisible(true);
							popupMenu.getMenu().getItem(6).setVisible(true);
							popupMenu.getMenu().getItem(7).setVisible(true);
							popupMenu.getMenu().getItem(9).setVisible(true);
							popupMenu.getMenu().getItem(11).setVisible(true);

							buildRepertorioSubmenu(popupMenu);
						} else if (cifra.kind == ItemKind.recente) {
							hideMenuItems(popupMenu);
							popupMenu.getMenu().getItem(0).setVisible(true);
							popupMenu.getMenu().getItem(3).setVisible(true);
							popupMenu.getMenu().getItem(6).setVisible(true);
							popupMenu.getMenu().getItem(7).setVisible(true);
							popupMenu.getMenu().getItem(9).setVisible(true);
							popupMenu.getMenu().getItem(11).setVisible(true);

							buildRepertorioSubmenu(popupMenu);
						} else if (cifra.kind == ItemKind.recente_extra) {
							hideMenuItems(popupMenu);
							popupMenu.getMenu().getItem(0).setVisible(true);
							popupMenu.getMenu().getItem(3).setVisible(true);
							popupMenu.getMenu().getItem(6).setVisible(true);
							popupMenu.getMenu().getItem(7).setVisible(true);
							popupMenu.getMenu().getItem(9).setVisible(true);
							popupMenu.getMenu().getItem(11).setVisible(true);

							buildRepertorioSubmenu(popupMenu);
						} else if (cifra.kind == ItemKind.repertorio_musica) {
							// For repertoire entries, count is the repertoire-entry id, and
							// position is the adapter row the copy and move submenus skip.
							hideMenuItems(popupMenu);
							popupMenu.getMenu().getItem(3).setVisible(true);
							popupMenu.getMenu().getItem(11).setVisible(true);

							if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
								fillMoveMenuFull(popupMenu, cifra.count);
								fillCopyMenuFull(popupMenu, cifra.count, position);
							} else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
								fillMoveMenuLight(popupMenu, cifra.count);
								fillCopyMenuLight(popupMenu, cifra.count, position);
							}
						} else if (cifra.kind == ItemKind.repertorio_musica_extra) {
							// This kind always uses the FULL builders, whatever the access level.
							hideMenuItems(popupMenu);
							popupMenu.getMenu().getItem(3).setVisible(true);
							popupMenu.getMenu().getItem(11).setVisible(true);
							fillMoveMenuFull(popupMenu, cifra.count);
							fillCopyMenuFull(popupMenu, cifra.count, position);
						} else if (cifra.kind == ItemKind.musica_download) {
							hideMenuItems(popupMenu);
							popupMenu.getMenu().getItem(4).setVisible(true);
							popupMenu.getMenu().getItem(5).setVisible(true);
						} else if (cifra.kind == ItemKind.artista_pesquisa) {
							hideMenuItems(popupMenu);
							popupMenu.getMenu().getItem(0).setVisible(true);
						} else if (cifra.kind == ItemKind.artista_extra_pesquisa) {
							hideMenuItems(popupMenu);
							popupMenu.getMenu().getItem(0).setVisible(true);
						} else if (cifra.kind == ItemKind.musica_pesquisa) {
							hideMenuItems(popupMenu);
							popupMenu.getMenu().getItem(0).setVisible(true);
							popupMenu.getMenu().getItem(6).setVisible(true);
							popupMenu.getMenu().getItem(7).setVisible(true);
							popupMenu.getMenu().getItem(9).setVisible(true);

							buildRepertorioSubmenu(popupMenu);
						} else if (cifra.kind == ItemKind.musica_extra_pesquisa) {
							hideMenuItems(popupMenu);
							popupMenu.getMenu().getItem(0).setVisible(true);
							popupMenu.getMenu().getItem(6).setVisible(true);
							popupMenu.getMenu().getItem(7).setVisible(true);
							popupMenu.getMenu().getItem(9).setVisible(true);

							buildRepertorioSubmenu(popupMenu);
						} else {
							// Unlisted kinds get a popup with every fixed item hidden; it is still
							// shown.
							hideMenuItems(popupMenu);
						}

						popupMenu.show();

						// The click listener is attached after show(); it is in place before any
						// tap, since both run on the UI thread.
						popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {

								// group 2: add to repertoire submenu
								if (item.getGroupId() == 2) {
									try {
										// FULL handles native and extra songs, loading the Song
										// from the DAO that matches the source and tagging the new
										// entry with that SourceType.
										if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
											SetlistReorderDao repertorioDao = new SetlistReorderDao(context);

											if ((cifra.kind == ItemKind.favorito_musica)
													|| (cifra.kind == ItemKind.favorito_musica_extra)
													|| (cifra.kind == ItemKind.musica_pesquisa)
													|| (cifra.kind == ItemKind.musica_extra_pesquisa)
													|| (cifra.kind == ItemKind.musica)
													|| (cifra.kind == ItemKind.musica_extra)
													|| (cifra.kind == ItemKind.recente)
													|| (cifra.kind == ItemKind.recente_extra)) {

												SourceType sourceType = null;
												Song cifraObject = null;

												// Native kinds load through SongDao.getSong and
												// extra kinds through app.dao2.SongDao.findById,
												// each keyed by the row's count value.
												if ((cifra.kind == ItemKind.favorito_musica)
														|| (cifra.kind == ItemKind.musica)
														|| (cifra.kind == ItemKind.musica_pesquisa)
														|| (cifra.kind == ItemKind.recente)) {
													sourceType = SourceType.nativa;
													cifraObject = new SongDao(context).getSong(cifra.getCount());
												} else if ((cifra.kind == ItemKind.favorito_musica_extra)
														|| (cifra.kind == ItemKind.musica_extra)
														|| (cifra.kind == ItemKind.musica_extra_pesquisa)
														|| (cifra.kind == ItemKind.recente_extra)) {
													sourceType = SourceType.extra;
													cifraObject = new app.dao2.SongDao(context).findById(cifra.getCount());
												}

												// -1 is the "new repertoire" entry added by
												// buildRepertorioSubmenu.
												if (item.getItemId() == -1)
													showCreateRepertorioFull(cifraObject,
															sourceType, context,
															ApplicationCymeTra
																	.getFragmentManager());
												else {

													Repertoire repertorioObject = repertorioDao
															.findById(item.getItemId());

													addSongFull(repertorioObject,
															cifraObject, sourceType, context,
															ApplicationCymeTra
																	.getFragmentManager());
												}
											}
										} else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
											// LIGHT handles only the native song kinds; extra
											// kinds fall through and the click does nothing.
											RepertorioDao repertorioDao = new RepertorioDao(context);

											if ((cifra.kind == ItemKind.favorito_musica)
													|| (cifra.kind == ItemKind.musica)
													|| (cifra.kind == ItemKind.musica_pesquisa)
													|| (cifra.kind == ItemKind.recente)) {

												// Passes the id and title rather than a Song, since
												// the light path loads the song itself.
												if (item.getItemId() == -1)
													showCreateRepertorioLight(cifra.getCount(),
															cifra.getTitle(), context,
															ApplicationCymeTra
																	.getFragmentManager());
												else {
													Repertoire repertorioObject = repertorioDao
															.findById(item
																	.getItemId());
													addSongLight(repertorioObject,
															cifra.getCount(),
															cifra.getTitle(),
															context,
															ApplicationCymeTra
																	.getFragmentManager());
												}
											}
										}

									} catch (Exception e) {
										log.error(e.getMessage(), e);
									}
								} else if (item.getGroupId() == 11 || item.getGroupId() == 13) {

									try {
										// These handlers need the host activity to be an
										// ActionBarRepertorio; any other host throws
										// ClassCastException, which is logged.
										ActionBarRepertorio activity = (ActionBarRepertorio) appCompatActivity;

										int posicao = activity.findPositionByMusicaCode(item
												.getItemId());

										// group 13 places the song after the chosen one
										if (item.getGroupId() == 13)
											posicao = posicao + 1;

										if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
											// The adapter position indexes the activity's own song
											// list, so that list has to be in the same order as
											// the rows.
											activity.reorderFullMusica((FullRepertorioItem) activity.getFullMusicas()
													.get(position), posicao);
										} else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
											activity.reorderLightMusica((LightRepertorioItem) activity.getLightMusicas()
													.get(position), posicao);
										}

									} catch (Exception e) {
										log.error(e.getMessage(),
												e);
									}
								} else if (item.getGroupId() == 15) {
									try {
										ActionBarRepertorio activity = (ActionBarRepertorio) appCompatActivity;

										if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL)
											activity.copyFullMusicaToRepertorio((FullRepertorioItem) activity
															.getFullMusicas().get(position),
													item.getItemId());
										else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
											activity.copyLightMusicaToRepertorio(
													(LightRepertorioItem) activity.getLightMusicas().get(position),
													item.getItemId());

									} catch (Exception e) {
										log.error(e.getMessage(), e);
									}
								} else if (item.getGroupId() == 17) {
									// Move this row's song into the repertoire whose id is the
									// item id.
									try {
										ActionBarRepertorio activity = (ActionBarRepertorio) appCompatActivity;

										if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL)
											activity.moveFullMusicaToRepertorio((FullRepertorioItem) activity
															.getFullMusicas().get(position),
													item.getItemId());
										else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
											activity.moveLightMusicaToRepertorio((LightRepertorioItem) activity
															.getLightMusicas().get(position),
													item.getItemId());

									} catch (Exception e) {
										log.error(e.getMessage(), e);
									}
								} else {
									// Fixed menu items are matched by resource id, not index, so
									// hiding by index and handling by id must stay consistent with
									// the itemPopup resource.
									int id = item.getItemId();

									if (id == ViewIds.menuAdd) {
										try {
											// Library and artist kinds go to a SongListFragment
											// host, search kinds to either search activity, and
											// recents to a SetListFragment; a host of another type
											// makes the click do nothing.
											if ((cifra.kind == ItemKind.artista)
													|| (cifra.kind == ItemKind.artista_extra)
													|| (cifra.kind == ItemKind.musica)
													|| (cifra.kind == ItemKind.musica_extra)) {
												if (listFragment instanceof SongListFragment)
													((SongListFragment) listFragment)
															.addItemToLibrary(position);
											} else if ((cifra.kind == ItemKind.artista_pesquisa)
													|| (cifra.kind == ItemKind.artista_extra_pesquisa)
													|| (cifra.kind == ItemKind.musica_pesquisa)
													|| (cifra.kind == ItemKind.musica_extra_pesquisa)) {
												if (appCompatActivity instanceof ActionBarPesquisa)
													((ActionBarPesquisa) appCompatActivity).onItemClick(position);
												else if (appCompatActivity instanceof ActionBarPesquisaLight)
													((ActionBarPesquisaLight) appCompatActivity).onItemClick(position);
											} else if ((cifra.kind == ItemKind.recente)
													|| (cifra.kind == ItemKind.recente_extra)) {
												if (listFragment instanceof SetListFragment)
													((SetListFragment) listFragment)
															.addRecent(position);
											}
										} catch (Exception e) {
											log.error(e.getMessage(), e);
										}
									} else if (id == ViewIds.menuListItems) {
										// Passes the row's count as the item id and false for
										// showMessage.
										openItemList(cifra.getCount(), cifra.kind, false);
									} else if (id == ViewIds.menuRemoveFavorite) {
										try {
											((SetListFragment) listFragment).removeFavorite(position);
										} catch (Exception e) {
											log.error(e.getMessage(), e);
										}
									} else if (id == ViewIds.menuOpenItem) {
										try {

											// Both the activity and the fragment may act on the
											// same click; they are checked independently.
											if ((appCompatActivity != null)
													&& (appCompatActivity instanceof ActionBarRepertorio))
												((ActionBarRepertorio) appCompatActivity).onItemAction(position);

											if (listFragment != null) {
												if (listFragment instanceof SongListFragment)
													((SongListFragment) listFragment).showItemOptions(position);
												else if (listFragment instanceof SetListFragment) {
													if ((cifra.kind == ItemKind.recente)
															|| (cifra.kind == ItemKind.recente_extra))
														((SetListFragment) listFragment).openRecent(position);
												}
											}
										} catch (Exception e) {
											log.error(e.getMessage(), e);
										}
									} else if (id == ViewIds.menuDownloadSong) {
										try {
											openItemFromActivity(position);
										} catch (Exception e) {
											log.error(e.getMessage(), e);
										}
									} else if (id == ViewIds.menuDownloadArtist) {
										try {
											reloadActivityData();
										} catch (Exception e) {
											log.error(e.getMessage(), e);
										}
									} else if (id == ViewIds.menuItemAction) {
										try {

											if (listFragment != null) {
												// Notifies every host that implements
												// ItemActionListener, fragment first, then activity.
												if (listFragment instanceof ItemActionListener)
													((ItemActionListener) listFragment).onItemAction(position);
											}

											if (actionBarListActivity != null) {
												if (actionBarListActivity instanceof ItemActionListener)
													((ItemActionListener) actionBarListActivity).onItemAction(position);
											}

										} catch (Exception e) {
											log.error(e.getMessage(), e);
										}
									} else if (id == ViewIds.menuShare) {
										try {
											// Kinds outside the two lists leave sourceType null.
											// FULL shares with details using the source, and LIGHT
											// shares by id only.
											SourceType sourceType = null;

											if ((cifra.kind == ItemKind.musica)
													|| (cifra.kind == ItemKind.musica_pesquisa)
													|| (cifra.kind == ItemKind.favorito_musica)
													|| (cifra.kind == ItemKind.recente))
												sourceType = SourceType.nativa;
											else if ((cifra.kind == ItemKind.musica_extra)
													|| (cifra.kind == ItemKind.musica_extra_pesquisa)
													|| (cifra.kind == ItemKind.favorito_musica_extra)
													|| (cifra.kind == ItemKind.recente_extra))
												sourceType = SourceType.extra;

											if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL)
												CifraUtils.shareCifraWithDetails(cifra.getCount(), sourceType, context);
											else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
												CifraUtils.shareCifra(cifra.getCount(), context);

										} catch (Exception e) {
											log.error(e.getMessage(), e);
										}
									} else if (id == ViewIds.menuRename) {
										try {
											if (listFragment != null) {
												if (listFragment instanceof SongListFragment)
													((SongListFragment) listFragment).renameItem(position);
											}
										} catch (Exception e) {
											log.error(e.getMessage(), e);
										}
									} else if (id == ViewIds.menuRemove) {
										try {
											// The action called depends on the kind: library songs
											// go to the fragment, search songs to the search
											// activity, and recents and favorites to the
											// SetListFragment.
											if ((cifra.kind == ItemKind.musica)
													|| (cifra.kind == ItemKind.musica_extra))
												((SongListFragment) listFragment).addSongArtistToLibrary(position);
											else if ((cifra.kind == ItemKind.musica_pesquisa)
													|| (cifra.kind == ItemKind.musica_extra_pesquisa)) {
												if (appCompatActivity instanceof ActionBarPesquisa)
													((ActionBarPesquisa) appCompatActivity).onItemAction(position);
												else if (appCompatActivity instanceof ActionBarPesquisaLight)
													((ActionBarPesquisaLight) appCompatActivity).onItemAction(position);
											} else if ((cifra.kind == ItemKind.recente)
													|| (cifra.kind == ItemKind.recente_extra)
													|| (cifra.kind == ItemKind.favorito_musica)
													|| (cifra.kind == ItemKind.favorito_musica_extra))
												((SetListFragment) listFragment)
														.addArtistFavorite(position);
										} catch (Exception e) {
											log.error(e.getMessage(), e);
										}
									} else if (id == ViewIds.menuArtistSongs) {
										try {
											if (listFragment != null) {
												// A SetListFragment host and an ActionBarRepertorio
												// host can both be asked to open the artist's songs
												// for this position.
												if (listFragment instanceof SetListFragment)
													((SetListFragment) listFragment).openArtistSongs(position);
											}

											if (appCompatActivity != null) {
												if (appCompatActivity instanceof ActionBarRepertorio)
													((ActionBarRepertorio) appCompatActivity).openMusicaArtista(position);
											}
										} catch (Exception e) {
											log.error(e.getMessage(), e);
										}
									} else if (id == ViewIds.menuChooseArtist) {
										try {
											if (listFragment != null) {
												if (listFragment instanceof SongListFragment)
													((SongListFragment) listFragment).showArtistChooser(position);
											}
										} catch (Exception e) {
											log.error(e.getMessage(), e);
										}
									}
								}

								// Reports every item as handled, including ids that match none of
								// the branches.
								return true;
							}
						});
					}
				});

				return view;
			}

			// Reached only for a ListEntryType other than the three above, returning the view
			// passed in, which may be null.
			return view;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Adds a native song to an existing repertoire at the LIGHT level. The free plan without a
	 * recent purchase is first checked against the repertoire-song limit, with a subscription
	 * message shown instead when it is reached.
	 */
	protected void addSongLight(Repertoire repertorioObject, Integer musicaID, String musicaName, Context context,
			FragmentManager fragmentManager) {

		Integer count = null;
		try {

			if ((AppEdition.getInstance2().getPlan() == PlanType.GRATUITA)
					&& (!SubscriptionManager.getInstance().hasRecentPurchase())
					&& (!CifraUtils.canAddRepertorioMusic(repertorioObject, context))) {

				String message = context.getString(ResourceIds.featureLimitReached);
				SubscriptionDialog.showMessage(message, false, LimitMessages.mensagem_limite_funcionalidade,
						fragmentManager);

				return;
			}

			RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(context);
			// The current song count becomes the new entry's order, appending it at the end: a
			// repertoire holding 3 songs gets the new one at index 3.
			count = repertorioMusicaDao.countSongs(repertorioObject);

			SongDao songDao = new SongDao(context);
			Song cifraObject = songDao.getSong(musicaID);

			LightRepertorioItem repertorioMusica = new LightRepertorioItem(null, repertorioObject, cifraObject,
					count);
			// A song already paired with this repertoire only gets a toast, so no duplicate pair
			// is inserted.
			boolean exist = repertorioMusicaDao.existsPair(repertorioMusica);

			if (exist)
				CifraUtils.showToast(String.format(context.getString(ResourceIds.songAlreadyInRepertoire), musicaName,
						repertorioObject.getName()), context);
			else {
				repertorioMusicaDao.insert(repertorioMusica);
				CifraUtils.showToast(String.format(context.getString(ResourceIds.songAddedToRepertoire), musicaName,
						repertorioObject.getName()), context);
			}

		} catch (Exception e) {
			// Any DAO failure, including a song that cannot be loaded, ends in the generic "error
			// adding song" toast.
			log.error(e.getMessage(), e);

			CifraUtils.showToast(context.getString(ResourceIds.errorAddingSong), context);
		}
	}

	/**
	 * FULL-level counterpart of addSongLight: same limit check and append-at-end ordering, with
	 * the entry carrying its SourceType so native and extra songs are kept apart.
	 */
	protected void addSongFull(Repertoire repertorioObject, Song cifraObject, SourceType sourceType, Context context,
			FragmentManager fragmentManager) {

		Integer count = null;

		try {

			if ((AppEdition.getInstance2().getPlan() == PlanType.GRATUITA)
					&& (!SubscriptionManager.getInstance().hasRecentPurchase())
					&& (!CifraUtils.canAddRepertorioMusic(repertorioObject, context))) {

				String message = context.getString(ResourceIds.featureLimitReached);
				SubscriptionDialog.showMessage(message, false, LimitMessages.mensagem_limite_funcionalidade,
						fragmentManager);

				return;
			}

			SetlistDao dao = new SetlistDao(context);
			// Count before insert gives the 0-based index the new entry takes: 0 for an empty
			// repertoire.
			count = dao.countByRepertoire(repertorioObject);

			FullRepertorioItem repertorioMusica = new FullRepertorioItem(null, repertorioObject, cifraObject,
					sourceType, count);
			boolean exist = dao.exists(repertorioMusica);

			if (exist)
				CifraUtils.showToast(String.format(context.getString(ResourceIds.songAlreadyInRepertoire),
						cifraObject.getName(), repertorioObject.getName()), context);
			else {
				dao.insert(repertorioMusica);
				CifraUtils.showToast(String.format(context.getString(ResourceIds.songAddedToRepertoire),
						cifraObject.getName(), repertorioObject.getName()), context);
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);

			CifraUtils.showToast(context.getString(ResourceIds.errorAddingSong), context);
		}
	}

	/**
	 * Requires a SongListFragment host; with any other host the cast throws and is logged, so
	 * nothing opens.
	 */
	protected void openItemList(int itemID, ItemKind kind, boolean showMessage) {
		try {
			((SongListFragment) listFragment).downloadArtistCifras(itemID, kind, showMessage);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Only download and artist activities can download the song; with any other host this does
	 * nothing.
	 */
	protected void openItemFromActivity(int position) {
		if (appCompatActivity instanceof ActionBarDownload)
			((ActionBarDownload) appCompatActivity).downloadMusica(position);
		else if (appCompatActivity instanceof ActionBarArtista)
			((ActionBarArtista) appCompatActivity).downloadMusica(position);
	}

	/**
	 * Asks for a repertoire name, creates the repertoire and adds the song at order 0. The
	 * free-plan limit on repertoires is checked before the dialog opens.
	 */
	protected void showCreateRepertorioLight(Integer musicaID, String musicaName, Context context,
			FragmentManager fragmentManager) {

		try {
			if ((AppEdition.getInstance2().getPlan() == PlanType.GRATUITA)
					&& (!SubscriptionManager.getInstance().hasRecentPurchase())
					&& (!CifraUtils.canAddRepertorio(context))) {

				String message = context.getString(ResourceIds.featureLimitReached);
				SubscriptionDialog.showMessage(message, false, LimitMessages.mensagem_limite_funcionalidade,
						fragmentManager);

				return;
			}

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

			alertDialogBuilder.setTitle(context.getString(ResourceIds.createRepertoireTitle));
			// Not cancelable, so the dialog closes only through its buttons.
			alertDialogBuilder.setCancelable(false);

			final EditText input = new EditText(context);
			input.setInputType(InputType.TYPE_CLASS_TEXT);

			alertDialogBuilder.setView(input);

			alertDialogBuilder.setPositiveButton(context.getString(ResourceIds.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								RepertorioDao repertorioDao = new RepertorioDao(context);

								String repertorioName = input.getText().toString();

								// A blank name reopens a fresh dialog by calling this method
								// again, and so does a taken name below; each retry runs the limit
								// check again.
								if (repertorioName.trim().equals("")) {
									CifraUtils.showToast(context.getString(ResourceIds.emptyRepertoireName), context);
									dialog.cancel();
									showCreateRepertorioLight(musicaID, musicaName, context, fragmentManager);
								} else if (!repertorioDao.existsByName(repertorioName.toUpperCase())) {
									Repertoire repertorio = new Repertoire();
									repertorio.setName(repertorioName);
									repertorioDao.insert(repertorio);

									// Posted after the insert so listeners re-read repertoires
									// that include the new one.
									AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_repertorio);

									CifraUtils.showToast(String.format(
											context.getString(ResourceIds.repertoireCreated), repertorioName), context);

									try {
										RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(context);
										SongDao songDao = new SongDao(context);
										// Order 0 because the repertoire was just created empty. A
										// failure here leaves the repertoire created without the
										// song and shows only the song error.
										LightRepertorioItem rm = new LightRepertorioItem(null, repertorio,
												songDao.getSong(musicaID), 0);
										repertorioMusicaDao.insert(rm);

										CifraUtils.showToast(
												String.format(context.getString(ResourceIds.songAddedToNewRepertoire),
														musicaName, repertorioName), context);

									} catch (Exception e) {
										log.error(e.getMessage(), e);

										CifraUtils.showToast(context.getString(ResourceIds.errorAddingSong), context);
									}
								} else {
									CifraUtils.showToast(String.format(
											context.getString(ResourceIds.repertoireAlreadyExists), repertorioName),
											context);
									dialog.cancel();
									showCreateRepertorioLight(musicaID, musicaName, context, fragmentManager);
								}
							} catch (Exception e) {
								log.error(e.getMessage(), e);

								CifraUtils.showToast(context.getString(ResourceIds.errorCreatingRepertoire), context);
							}
						}
					});
			alertDialogBuilder.setNegativeButton(context.getString(ResourceIds.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();

			alertDialog.show();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * FULL-level counterpart of showCreateRepertorioLight that stores the already loaded Song and
	 * its SourceType in the new repertoire's first entry.
	 */
	protected void showCreateRepertorioFull(Song cifraObject, SourceType sourceType, Context context,
			FragmentManager fragmentManager) {

		try {
			if ((AppEdition.getInstance2().getPlan() == PlanType.GRATUITA)
					&& (!SubscriptionManager.getInstance().hasRecentPurchase())
					&& (!CifraUtils.canAddRepertorio(context))) {

				String message = context.getString(ResourceIds.featureLimitReached);
				SubscriptionDialog.showMessage(message, false, LimitMessages.mensagem_limite_funcionalidade,
						fragmentManager);

				return;
			}

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

			alertDialogBuilder.setTitle(context.getString(ResourceIds.createRepertoireTitle));
			alertDialogBuilder.setCancelable(false);

			final EditText input = new EditText(context);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			alertDialogBuilder.setView(input);

			alertDialogBuilder.setPositiveButton(context.getString(ResourceIds.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								// SetlistReorderDao is used through the RepertorioDao type, so it
								// is a subtype of it; FULL repertoires are checked and inserted
								// through it.
								RepertorioDao repertorioDao = new SetlistReorderDao(context);

								String repertorioName = input.getText().toString();

								if (repertorioName.trim().equals("")) {
									CifraUtils.showToast(context.getString(ResourceIds.emptyRepertoireName), context);
									dialog.cancel();
									showCreateRepertorioFull(cifraObject, sourceType, context, fragmentManager);
								} else if (!repertorioDao.existsByName(repertorioName.toUpperCase())) {
									Repertoire repertorio = new Repertoire();
									repertorio.setName(repertorioName);
									repertorioDao.insert(repertorio);

									AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_repertorio);
									CifraUtils.showToast(String.format(
											context.getString(ResourceIds.repertoireCreated), repertorioName), context);

									try {
										SetlistDao dao = new SetlistDao(context);

										FullRepertorioItem rm = new FullRepertorioItem(null, repertorio,
												cifraObject, sourceType, 0);
										dao.insert(rm);

										CifraUtils.showToast(
												String.format(context.getString(ResourceIds.songAddedToNewRepertoire),
														cifraObject.getName(), repertorioName), context);

									} catch (Exception e) {
										log.error(e.getMessage(), e);

										CifraUtils.showToast(context.getString(ResourceIds.errorAddingSong), context);
									}
								} else {
									CifraUtils.showToast(String.format(
											context.getString(ResourceIds.repertoireAlreadyExists), repertorioName),
											context);
									dialog.cancel();
									showCreateRepertorioFull(cifraObject, sourceType, context, fragmentManager);
								}
							} catch (Exception e) {
								log.error(e.getMessage(), e);

								CifraUtils.showToast(context.getString(ResourceIds.errorCreatingRepertoire), context);
							}
						}
					});
			alertDialogBuilder.setNegativeButton(context.getString(ResourceIds.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();

			alertDialog.show();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Only download and artist activities can reload the artist; with any other host this does
	 * nothing.
	 */
	protected void reloadActivityData() {
		if (appCompatActivity instanceof ActionBarDownload)
			((ActionBarDownload) appCompatActivity).downloadSelectedArtista();
		else if (appCompatActivity instanceof ActionBarArtista)
			((ActionBarArtista) appCompatActivity).downloadArtista();
	}

	/**
	 * Reacts to broadcaster events: refills waiting ad slots for this ad unit, drops ad rows once
	 * a subscription is active, and shows or hides all bound ad views.
	 */
	@Override
	public void update(Observable o, Object arg) {
		try {

			// The argument is cast before the source is checked, so a non-ActionEvent argument
			// throws and is logged.
			final ActionEvent event = (ActionEvent) arg;

			if (o instanceof CifraEventBroadcaster) {
				if (event.getType() == EventType.carregou_native_ads) {
					// Events for other ad units are ignored; an empty target list throws and is
					// logged.
					if (event.getTargets().get(0).toString().equals(adUnitID)) {
						refreshNativeAds();
					}
				} else if (event.getType() == EventType.assinatura_ativa) {
					// Removes ad entries from the list shared with the superclass, then redraws so
					// the rows disappear.
					CifraUtils.removeAdItems(listItens);
					notifyDataSetChanged();

				} else if (event.getType() == EventType.exibir_anuncios) {
					// Visibility changes are posted to the UI thread, since touching views is
					// allowed only there.
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							for (TemplateView templateView : listTemplateViews)
								templateView.setVisibility(View.VISIBLE);
						}
					});
				} else if (event.getType() == EventType.remover_anuncios) {
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							for (TemplateView templateView : listTemplateViews)
								templateView.setVisibility(View.GONE);
						}
					});
				}
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
}

/*
 * Feeds a RecyclerView from a list whose entries are either BaseListItem rows or null
 * placeholders, and picks one of three view types for each position. Row binding fills the texts
 * and the icon. In selection mode it adds a checkbox tracked in selectedItems; otherwise it adds a
 * click handler that reports the adapter position to the ListCallback. Placeholder binding asks
 * NativeAdCache for an ad under adKey and queues the template in pendingAds when none is ready,
 * until the broadcaster announces a load for that key. An active-subscription event strips the
 * placeholders and redraws the list.
 */
package com.gardetix.modelo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AnalyticsLogger;
import app.core.CifraUtils;
import app.core.NativeAdCache;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ViewIds;
import app.session.SubscriptionManager;

import com.gardetix.ApplicationCymeTra;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import enums.AnalyticsEvent;
import enums.EventType;
import enums.LimitMessages;
import enums.PlanType;
import listeners.ListCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * Adapter mixing list rows and native ad slots. A null entry in items is an ad slot. Listens on
 * CifraEventBroadcaster for ad loads and for an active subscription.
 */
public class ItemAdapter extends RecyclerView.Adapter implements Observer {

  protected static final Logger logger =
      Logger.getLogger(ItemAdapter.class);
  /**
   * Indexed by item.iconIndex, so only 0 to 11 are valid. Any other index throws inside
   * onBindViewHolder; the error is logged and the row is left partly bound.
   */
  protected Integer[] iconResIds = new Integer[]{
      DrawableIds.iconType0, DrawableIds.iconType1,
      DrawableIds.iconType2, DrawableIds.iconType3,
      DrawableIds.iconType4, DrawableIds.iconType5,
      DrawableIds.iconType6,
      DrawableIds.iconNativa,
      DrawableIds.iconExtra,
      DrawableIds.iconType9,
      DrawableIds.iconType10,
      DrawableIds.iconType11
  };
  /**
   * When true, bound rows show the subtitle view and set the title's top margin to zero.
   */
  protected boolean showTitle;
  /**
   * Filled from the constructor's showNumber argument; it decides the badge visibility at the very
   * end of row binding.
   */
  protected boolean showMore;
  /**
   * Switches rows from click handling to checkbox selection.
   */
  protected boolean selectable;
  protected AppCompatActivity activity;
  protected ListCallback clickListener;
  private Activity context;
  /**
   * Kept as the caller's list, not a copy; the subscription event removes entries from this same
   * list.
   */
  private List items;
  /**
   * Items whose checkbox is checked, compared by equals; a rebind reads it to restore the checkbox
   * state of a recycled holder.
   */
  private List selectedItems;
  /**
   * Ad templates that were bound while no ad was cached for adKey; they wait here for the matching
   * load event.
   */
  private List pendingAds;
  /**
   * Key used to request ads, to poll them and to match load events.
   */
  private String adKey;

  public ItemAdapter(final AppCompatActivity activity,
                     List items, boolean showTitle, boolean showNumber,
                     final boolean selectable, final ListCallback listener,
                     String adKey) {

      // Ads are requested only for the GRATUITA plan with no recent purchase. In every other case
      // no load starts here, and bound ad slots wait in pendingAds for a matching load event.
      if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA &&
              !SubscriptionManager.getInstance().hasRecentPurchase()) {
          NativeAdCache.getInstance().loadAdsFor(adKey);
      }

      this.adKey = adKey;
      this.items = items;
      this.showTitle = showTitle;
      this.showMore = showNumber;
      this.selectable = selectable;
      this.activity = activity;
      this.context = activity;
      this.clickListener = listener;
      this.selectedItems = new ArrayList<>();
      this.pendingAds = new ArrayList<>();
      // Pairs with deleteObserver in onDetachedFromRecyclerView; until then the broadcaster keeps
      // a reference to this adapter and delivers events to update.
      CifraEventBroadcaster.getInstance().addObserver(this);
  }

    @Override
    public int getItemCount() {
        try {
            return items.size();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return -1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null at the last position gets type 2, any other null gets type 1, and any non-null
        // entry gets type 3. For example, with items [A, null, B, null], position 1 is type 1,
        // position 3 is type 2, and positions 0 and 2 are type 3.
        if(items.get(position) == null && ((items.size() - 1) ==
                position)){
            return 2;
        }

        if(items.get(position) == null){
            return 1;
        }

        return 3;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int i) {
        try {

            // Only type 3 is a real row; types 1 and 2 both go to the ad branch below.
            if (getItemViewType(i) == 3) {

                // The cast relies on type 3, which getItemViewType returns only for non-null
                // entries.
                final BaseListItem item = (BaseListItem) items.get(i);

                final ItemAdapter.ItemViewHolder itemViewHolder =
                        (ItemAdapter.ItemViewHolder) holder;

                itemViewHolder.setPosition(i);
                itemViewHolder.getTitleView().setText(item.title);
                itemViewHolder.getTitleView().setTextSize(16);
                itemViewHolder.getSubtitleView().setText(String.format(context.getString(ResourceIds.subtitleFormat), item.subtitle));
                itemViewHolder.getSubtitleView().setTextSize(16);
        
                itemViewHolder.getDetailView().setText(String.format(context.getString(ResourceIds.pathFormat), item.path));
                itemViewHolder.getDetailView().setTextSize(16);

                if (selectable) {
                    itemViewHolder.getBadge().setVisibility(View.GONE);
                    itemViewHolder.getRoot().setOnClickListener(null);
                    itemViewHolder.getCheckBox().setVisibility(View.VISIBLE);
                    // Clearing the listener before setChecked stops the old listener of a recycled
                    // holder from adding or removing the previous row's item while the checkbox
                    // state is restored.
                    itemViewHolder.getCheckBox().setOnCheckedChangeListener(null);

                    if (selectedItems.contains(item)) {
                        itemViewHolder.getCheckBox().setChecked(true);
                    } else {
                        itemViewHolder.getCheckBox().setChecked(false);
                    }

                    // The new listener captures this binding's item, so later toggles update
                    // selectedItems for the row now shown.
                    itemViewHolder.getCheckBox().
                            setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            try {
                                if (isChecked) {
                                    selectedItems.add(item);
                                } else {
                                    selectedItems.remove(item);
                                }
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                    });
                } else {
                    itemViewHolder.getBadge().setVisibility(View.VISIBLE);
                    itemViewHolder.getCheckBox().setVisibility(View.GONE);
                    // The position is read at click time with getAdapterPosition rather than taken
                    // from i, because inserts or removals after binding can move the row.
                    itemViewHolder.getRoot().setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            clickListener.onItemClick(v, itemViewHolder.getAdapterPosition());
                        }
                    });
                }

                itemViewHolder.getActionView().
                        setText(ApplicationCymeTra.getAppContext().getString(ResourceIds.actionLabel));
                itemViewHolder.getFirstCountView().setText(String.valueOf(item.count));
                itemViewHolder.getSecondCountView().setText(String.valueOf(item.extraCount));

                itemViewHolder.getIcon().setImageResource(iconResIds[item.iconIndex]);

                // With showTitle on, the title loses its top margin and the subtitle is shown.
                // With it off, only the subtitle is hidden and the margin is left as it was.
                if (showTitle) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                            itemViewHolder.getTitleView().getLayoutParams();
                    params.topMargin = 0;
                    itemViewHolder.getTitleView().setLayoutParams(params);
                    itemViewHolder.getSubtitleView().setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.getSubtitleView().setVisibility(View.GONE);
                }

                // Runs after the selection branch, so showMore wins. When false, the badge is
                // hidden even in click mode; when true, it shows even in selection mode.
                if (showMore) {
                    itemViewHolder.getBadge().setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.getBadge().setVisibility(View.GONE);
                }
            }
            else{
                // Each bind of an ad slot asks the cache for an ad under adKey and styles the
                // template with the default NativeTemplateStyle.
                NativeAd loadedNativeAd = NativeAdCache.getInstance().pollAd(adKey);
                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

                TemplateView template = ((ItemAdapter.AdViewHolder) holder).getTemplateView();
                template.setStyles(styles);

                if(loadedNativeAd != null) {
                    template.setNativeAd(loadedNativeAd);
                }
                else{
                    // With no ad yet, the template is queued so applyNativeAds can fill it when
                    // ads for adKey finish loading.
                    pendingAds.add(template);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Type 1 and type 2 inflate different ad layouts, and both create the remove-ads button. Type
     * 3 inflates the list row, and any other type returns null.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        try {
            if(viewType == 1){
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutIds.nativeAdItem, parent, false);

                return new ItemAdapter.AdViewHolder(v, true);
            }
            else if(viewType == 2){
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutIds.nativeAdLastItem, parent, false);

                return new ItemAdapter.AdViewHolder(v, true);
            }
            else if(viewType == 3){
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutIds.listItem, parent, false);

                return new ItemAdapter.ItemViewHolder(v, clickListener, this);
            }
            return null;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Unregisters from the broadcaster so this adapter stops receiving events once it leaves its
     * RecyclerView.
     */
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        CifraEventBroadcaster.getInstance().deleteObserver(this);
    }

    public void update(Observable o, Object arg) {
        try {
            // The argument is cast before the source is checked, so an argument that is not an
            // ActionEvent throws; the error is caught and logged.
            final ActionEvent appEvent = (ActionEvent) arg;

            if(o instanceof CifraEventBroadcaster) {
                if(appEvent.getType() == EventType.carregou_native_ads) {

                    // Only the first target is compared with adKey; load events for other keys are
                    // ignored.
                    if(appEvent.getTargets().get(0).toString().equals(adKey)) {
                        // Observer callbacks may arrive off the main thread, and views may only be
                        // touched on the UI thread, so the work is posted there.
                        context.runOnUiThread(new Runnable() {
                            public void run() {
                                applyNativeAds();
                            }
                        });
                    }
                }
                else if(appEvent.getType() == EventType.assinatura_ativa) {
                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            // Removing the nulls drops every ad slot, and notifyDataSetChanged
                            // rebinds the shortened list so no ad placeholder remains.
                            CifraUtils.removeNullItems(items);
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Gives each queued template the next ad polled for adKey, then refreshes the list and empties
     * the queue. The queue is emptied whether or not each poll returned an ad.
     */
    private void applyNativeAds() {
        try {
            for (TemplateView templateView : (List<TemplateView>) pendingAds) {
                NativeAd loadedAd = NativeAdCache.getInstance().pollAd(adKey);
                templateView.setNativeAd(loadedAd);
            }

            notifyDataSetChanged();
            pendingAds.clear();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Looks up the row's child views once, at construction, so binding only calls getters. It is
     * static and reaches the adapter only through its own field.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView subtitleView;
        private TextView detailView;
        private ImageView badge;
        private ImageView icon;
        private TextView actionView;
        private ListCallback listener;
        private ItemAdapter adapter;
        private TextView firstCountView;
        private TextView secondCountView;
        private View root;
        private CheckBox checkBox;
        private int position;

        public ItemViewHolder(View v, ListCallback listener, ItemAdapter adapter) {
            super(v);
            titleView = (TextView) v.findViewById(ViewIds.title);
            subtitleView = (TextView) v.findViewById(ViewIds.subtitle);
            detailView = (TextView) v.findViewById(ViewIds.detail);
            icon = (ImageView) v.findViewById(ViewIds.icon);
            actionView = (TextView) v.findViewById(ViewIds.action);
            firstCountView = (TextView) v.findViewById(ViewIds.firstCount);
            secondCountView = (TextView) v.findViewById(ViewIds.secondCount);
            this.badge = (ImageView) v.findViewById(ViewIds.badge);
            this.checkBox = (CheckBox) v.findViewById(ViewIds.checkBox);
            this.listener = listener;
            this.adapter = adapter;
            this.root = v;
            this.badge = (ImageView) root.findViewById(ViewIds.badge);
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public TextView getFirstCountView() {
            return firstCountView;
        }

        public TextView getSecondCountView() {
            return secondCountView;
        }

        public ImageView getIcon() {
            return icon;
        }

        public ImageView getBadge() {
            return badge;
        }

        public View getRoot() {
            return root;
        }

        public TextView getSubtitleView() {
            return subtitleView;
        }

        public TextView getTitleView() {
            return titleView;
        }

        public TextView getDetailView() {
            return detailView;
        }

        public TextView getActionView() {
            return actionView;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Inner, not static, so the remove-ads click can reach the adapter's context through
     * ItemAdapter.this.
     */
    class AdViewHolder extends RecyclerView.ViewHolder {

        private TemplateView templateView;
        private TextView removeAdButton;
        private boolean withRemoveButton;

        public AdViewHolder(View itemView, boolean withRemoveButton) {
            super(itemView);
            this.withRemoveButton = withRemoveButton;
            this.templateView = (TemplateView) itemView.findViewById(ViewIds.nativeTemplate);

            // The button is wired only when the flag is set; both creation paths in
            // onCreateViewHolder pass true.
            if(withRemoveButton) {
                removeAdButton = itemView.findViewById(ViewIds.removeAds);
                removeAdButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Sends the view-subscriptions analytics event with this action before
                        // opening the main activity.
                        final String action = LimitMessages.retirar_anuncio_navegacao.toString();
                        AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.visualizar_assinaturas, action);
                        CifraUtils.startMainActivity(ItemAdapter.this.context);
                    }
                });
            }
        }

        /**
         * Looks the template up again on each call instead of relying on the field set in the
         * constructor, and returns null if the lookup throws.
         */
        public TemplateView getTemplateView() {
            try {
                templateView = itemView.findViewById(ViewIds.nativeTemplate);
                return templateView;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            return null;
        }
    }
}

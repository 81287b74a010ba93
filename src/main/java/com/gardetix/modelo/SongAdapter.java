/*
 * Adapter for a set list that mixes item rows with native ad rows. The entry type picks both the
 * layout and the view type used for recycling. Ad rows take an ad from NativeAdCache for this list
 * id, or wait in pendingAdViews until the broadcaster reports that this list's ads have loaded.
 * The adapter observes CifraEventBroadcaster and reacts to ad-loaded, subscription-active,
 * show-ads and hide-ads events. Item rows get a popup menu whose actions are passed to the owning
 * SetListFragment.
 */
package com.gardetix.modelo;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.Spannable;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;

import app.core.AnalyticsLogger;
import app.core.CifraUtils;
import app.core.NativeAdCache;
import interfaces.ListEntry;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.ResourceIds;
import app.res.SetListFragment;
import app.res.ViewIds;
import app.session.SubscriptionManager;
import enums.AnalyticsEvent;
import enums.EventType;
import enums.ItemKind;
import enums.ListEntryType;
import enums.LimitMessages;
import enums.PlanType;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public class SongAdapter extends ArrayAdapter implements Observer {
	private final Logger log = Logger.getLogger(SongAdapter.class);
    private List items;
    /**
     * Wraps an ad row: it finds the native template view and, when withAd is true, wires the
     * remove-ads button. Both call sites pass true.
     */
    public class AdViewHolder {
        private boolean withAd;
        private View view;
        private TextView removeAdsButton;
        private TemplateView templateView;
        public AdViewHolder(View view, boolean withAd) {
            try {
                this.view = view;
                this.withAd = withAd;
                templateView = view.findViewById(ViewIds.native_ad_template);
                if (withAd) {
                    removeAdsButton = view.findViewById(ViewIds.btn_remove_ads);
                    removeAdsButton.setOnClickListener(new View.OnClickListener() {
	                      @Override
	                      public void onClick(View view) {
	                          // Logs the subscription-view event, then opens the main activity
	                          // through CifraUtils.
	                          AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.visualizar_assinaturas, LimitMessages.retirar_anuncio_repertorio.toString());
	                          CifraUtils.startMainActivity(context);
	                      }
	                });
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        /**
         * Looks the template view up again on each call, so it always matches the view this holder
         * wraps.
         */
        public TemplateView getTemplateView() {
            try {
                templateView = view.findViewById(ViewIds.native_ad_template);
                return templateView;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return null;
            }
        }
    }
    private Context context;
	/**
	 * Row icons are picked by the item's id, so that id must be in 0 to 4; index 4 repeats the
	 * third icon.
	 */
	private Integer[] idIcones = {DrawableIds.ic_item_first, DrawableIds.ic_item_second, DrawableIds.ic_item_third, DrawableIds.ic_item_fourth, DrawableIds.ic_item_third};
	private SetListFragment listener;
	/**
	 * Every ad template bound so far, kept so show and hide events can change their visibility.
	 */
	private List adViews;
	/**
	 * Ad templates bound when the cache had no ad for this list; applyPendingAds fills and empties
	 * it.
	 */
	private List pendingAdViews;
	private String listId;
	/**
	 * The fragment must be a SetListFragment, or the cast throws. On the free plan without a
	 * recent purchase, ads for this list id start loading before any row is drawn.
	 */
	public SongAdapter(androidx.fragment.app.ListFragment fragment, int resource, int textViewResourceId, List objects, String id) {
		super(fragment.getActivity(), resource, textViewResourceId, objects);
		if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
			NativeAdCache.getInstance().loadAdsFor(id);
		}
		this.listener = (SetListFragment) fragment;
		this.listId = id;
		this.items = objects;
		this.context = listener.getContext();
		this.pendingAdViews = new ArrayList();
		this.adViews = new ArrayList();
		// java.util.Observable ignores an observer that is already registered, so this call and
		// the one in registerDataSetObserver do not add duplicates.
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
	 * Gives each waiting template the next ad polled for this list, then clears the list. If any
	 * step throws, the error is logged and the list is left as it was.
	 */
	private void applyPendingAds() {
		try {
			for (Object objAdView : pendingAdViews) {
	            TemplateView adView = (TemplateView) objAdView;
	            // pollAd is called once per waiting view, so two pending rows take two separate
	            // ads.
	            adView.setNativeAd(NativeAdCache.getInstance().pollAd(listId));
	        }
			pendingAdViews.clear();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	/**
	 * Styles the holder's template and records it in adViews. If the cache has an ad ready it is
	 * applied now; otherwise the template waits in pendingAdViews.
	 */
	private void bindAdView(AdViewHolder holder) {
        try {
            NativeAd nativeAd = NativeAdCache.getInstance().pollAd(listId);
            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
            
            TemplateView adView = holder.getTemplateView();
            adView.setStyles(styles);
            // Each call appends, including when a recycled row is bound again.
            adViews.add(adView);
            if (nativeAd != null) {
            	adView.setNativeAd(nativeAd);
            } else {
                // filled in when the ads for this list arrive
                pendingAdViews.add(adView);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
    @Override
    public int getViewTypeCount() {
        // One view type per ListEntryType constant, so every ordinal returned below is a valid
        // type and rows are only recycled into rows of the same type.
        return ListEntryType.values().length;
    }
    /**
     * Maps the entry type to an ListEntryType ordinal. Any other type returns -1.
     */
    @Override
    public int getItemViewType(int position) {
        ListEntry listEntry = (ListEntry) items.get(position);
        switch (listEntry.getType()) {
            case item:
                return ListEntryType.item.ordinal();
            case ad:
                return ListEntryType.ad.ordinal();
            case ad_grande:
                return ListEntryType.ad_grande.ordinal();
            default:
                // Android treats -1 as the ignore type, so such a row is never recycled.
                return -1;
        }
    }
	
	@Override 
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
        	final ListEntry entry = (ListEntry) getItem(position);
        	
        	// Because view types follow the entry type, a recycled convertView here already uses
        	// the ad layout. A new AdViewHolder still replaces its tag on each bind.
        	if (entry.getType() == ListEntryType.ad) {
            	if (convertView == null) {
                	LayoutInflater inflater = LayoutInflater.from(parent.getContext()); 
	                convertView = inflater.inflate(LayoutIds.row_native_ad, parent, false);
	            }
            	AdViewHolder holder = new AdViewHolder(convertView, true);
            	bindAdView(holder);
            	convertView.setTag(holder);
            	return convertView;
            } else if (entry.getType() == ListEntryType.ad_grande) {
            	if (convertView == null) {
                	LayoutInflater inflater = LayoutInflater.from(parent.getContext()); 
	                convertView = inflater.inflate(LayoutIds.row_native_ad_large, parent, false);
	            }
	            AdViewHolder holder = new AdViewHolder(convertView, true);        
            	bindAdView(holder);
            	convertView.setTag(holder);
            	return convertView;
            } else if (entry.getType() == ListEntryType.item) {
            	// The same entry cast to ListItem to reach title, kind, id and count; item entries
            	// must be ListItem instances.
            	final ListItem entry2 = (ListItem) getItem(position);
                if (convertView == null) {
	            	LayoutInflater inflater = LayoutInflater.from(parent.getContext()); 
	                convertView = inflater.inflate(LayoutIds.row_list_entry, parent, false);
                }
	            // A new holder is built and set on every bind, so the getTag read below always
	            // returns this holder.
	            CardViewHolder holder = new CardViewHolder(convertView);     
            	convertView.setTag(holder);
            	CardViewHolder viewHolder = (CardViewHolder) convertView.getTag();
    
            	TextView titulo = viewHolder.getRating();
            	titulo.setText(entry2.title);
            	titulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            	
                TextView artista = viewHolder.getArtist();
                // Picks the caption for the second text view from the item kind. A kind not listed
                // keeps whatever text the recycled row already had.
                ItemKind kind = entry2.kind;
                if (kind == ItemKind.artista) {
                	artista.setText(getContext().getString(ResourceIds.label_artista));
                } else if (kind == ItemKind.artista_extra) {
                	artista.setText(getContext().getString(ResourceIds.label_artista_extra));
                } else if (kind == ItemKind.musica) {
                	artista.setText(getContext().getString(ResourceIds.label_musica));
                } else if (kind == ItemKind.musica_extra) {
                	artista.setText(getContext().getString(ResourceIds.label_musica_extra));
                } else if (kind == ItemKind.pasta) {
                	artista.setText(getContext().getString(ResourceIds.label_pasta));
                } else if (kind == ItemKind.favorito_artista) {
                	artista.setText(getContext().getString(ResourceIds.label_favorito_artista));
                } else if (kind == ItemKind.favorito_artista_extra) {
                	artista.setText(getContext().getString(ResourceIds.label_favorito_artista_extra));
                } else if (kind == ItemKind.favorito_musica) {
                	artista.setText(getContext().getString(ResourceIds.label_favorito_musica));
                } else if (kind == ItemKind.favorito_musica_extra) {
                	artista.setText(getContext().getString(ResourceIds.label_favorito_musica_extra));
                } else if (kind == ItemKind.repertorio_musica) {
                	artista.setText(getContext().getString(ResourceIds.label_repertorio_musica));
                } else if (kind == ItemKind.repertorio_musica_extra) {
                	artista.setText(getContext().getString(ResourceIds.label_repertorio_musica_extra));
                } else if (kind == ItemKind.repertorio) {
                	artista.setText(getContext().getString(ResourceIds.label_repertorio));
                } else if (kind == ItemKind.artista_pesquisa) {
                	artista.setText(getContext().getString(ResourceIds.label_artista_pesquisa));
                } else if (kind == ItemKind.musica_pesquisa) {
                	artista.setText(getContext().getString(ResourceIds.label_musica_pesquisa));
                } else if (kind == ItemKind.artista_extra_pesquisa) {
                	artista.setText(getContext().getString(ResourceIds.label_artista_extra_pesquisa));
                } else if (kind == ItemKind.musica_extra_pesquisa) {
                	artista.setText(getContext().getString(ResourceIds.label_musica_extra_pesquisa));
                } else if (kind == ItemKind.genero) {
                 	artista.setText(getContext().getString(ResourceIds.label_genero));
                }
                TextView qtd = viewHolder.getTitle();
                 
                // String.valueOf turns a null count into "null" instead of throwing.
                qtd.setText(String.valueOf(entry2.getCount()));
            	
                ImageView coverImage = viewHolder.getCover();
	            coverImage.setImageResource(idIcones[entry2.id]);
	            
	            ImageView optionsIcon = (ImageView) convertView.findViewById(ViewIds.btn_item_options);            
	        	optionsIcon.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	// On the free plan, the ad cache is disabled while the popup is open; the
	                	// dismiss listener below enables it again.
	                	if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
	                		NativeAdCache.getInstance().setEnabled(false);					
						}
	                	if (v.getId() == ViewIds.btn_item_options) {
	                		PopupMenu popup = new PopupMenu(getContext(), v);
	                		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
		                       @Override
		                       public void onDismiss(PopupMenu menu) {
			                       if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
				                       NativeAdCache.getInstance().setEnabled(true);
			                       }
	                        }
			           });
		                    // Inflate the menu from xml
		                    popup.getMenuInflater().inflate(MenuRes.menu_item_options, popup.getMenu());		
		                    // Shrinks each menu title to 90% size by wrapping it in a span that
		                    // covers the whole title.
		                    for (int i = 0; i < popup.getMenu().size(); i++) {
		                        MenuItem menuItem = popup.getMenu().getItem(i);
		                        String menuTitle = menuItem.getTitle().toString();

		                        SpannableStringWrapper newTitle = new SpannableStringWrapper(menuTitle);
		                        newTitle.setSpan(new RelativeSizeSpan(0.9f), 0, newTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		                        menuItem.setTitle(newTitle);
		                    }
		                    // Setup menu item selection
		                    popup.show();
		                    // Set after show, which still works because selections only arrive
		                    // after the menu is on screen.
		                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		                                @Override
		                                public boolean onMenuItemClick(MenuItem item) {
		                                	// Maps menu actions 0 to 6 onto onItemAction with the
		                                	// same number and the entry's count. Any other id is
		                                	// ignored but still counts as handled.
		                                	int itemId = item.getItemId();
		                                	if (itemId == ViewIds.menu_action_0) {
		                                		listener.onItemAction(0, entry2.getCount()); 
		                                	} else if (itemId == ViewIds.menu_action_1) { 
		                                		listener.onItemAction(1, entry2.getCount());
		                                	} else if (itemId == ViewIds.menu_action_2) {
		                                		listener.onItemAction(2, entry2.getCount());
		                                	} else if (itemId == ViewIds.menu_action_3) {
		                                		listener.onItemAction(3, entry2.getCount());
		                                	} else if (itemId == ViewIds.menu_action_4) {
		                                		listener.onItemAction(4, entry2.getCount());
		                                	} else if (itemId == ViewIds.menu_action_5) {
		                                		listener.onItemAction(5, entry2.getCount());
		                                	} else if (itemId == ViewIds.menu_action_6) {
		                                		listener.onItemAction(6, entry2.getCount());
		                                	}
	                                        return true;
	                                }
	                            });
	                        }
	                   } 
	            });	
	            return convertView;
            } else {
            	// Rows of the ignored type return the recycled view unchanged, which may be null.
            	return convertView;
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // A failure while binding any row is logged and the row comes back as null.
            return null;
        }
    }
	@Override
	public void update(Observable o, Object arg) {
		try {
			ActionEvent ev  = (ActionEvent) arg;
		    if (o instanceof CifraEventBroadcaster) {
		        if (ev.getType() == EventType.carregou_native_ads) {
		        	// The first target holds the list id, so only the adapter whose ads finished
		        	// loading fills its waiting templates.
		        	String targetListId = ev.getTargets().get(0).toString();
		        	if (targetListId.equals(listId) ) {
		        	    applyPendingAds();
				    }
			    } else if (ev.getType() == EventType.assinatura_ativa) {
			    	// After a subscription becomes active, ad entries are removed from the backing
			    	// list and the list view is refreshed. This runs on whichever thread delivered
			    	// the event.
			    	CifraUtils.removeAdItems(items);
				    this.notifyDataSetChanged();
			    } else if (ev.getType() == EventType.exibir_anuncios) {
			        // Visibility changes are posted to the fragment's activity UI thread because
			        // they touch views, and they apply to every template in adViews.
			        listener.getActivity().runOnUiThread(new Runnable() {
				        @Override
				        public void run() {
					        for (Object objAdView : adViews) {
					        	((TemplateView) objAdView).setVisibility(View.VISIBLE);
					        }
					    }
				    });
			    } else if (ev.getType() == EventType.remover_anuncios) {
			    	listener.getActivity().runOnUiThread(new Runnable() {
				        @Override
				        public void run() {
					        for (Object objAdView : adViews) {
						        ((TemplateView) objAdView).setVisibility(View.GONE);
					        }
					    }
				    });
			    }
		    }
		} catch (Exception e) {
            log.error(e.getMessage(), e);
        }
	}
}

/*
 * Adds three native ad slots (top, middle, bottom) and free-plan quota limits to the chord viewer.
 * onCreate asks NativeAdCache for top and bottom ads and calls loadAdIntoView for each slot, which
 * either shows a cached ad at once or queues the view. When the cache later announces ads through
 * update, attachPendingViews fills the queued views. onRenderFinished decides whether the middle
 * slot is used, and subscription events hide the ads. The save and library overrides check the
 * plan and any recent purchase, show a limit dialog when the quota is used up, and otherwise pass
 * the call to the superclass.
 */
package com.cymetra;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.gardetix.VisualizadorActivity;
import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

import app.res.ResourceIds;
import app.res.SubscriptionDialog;
import app.res.ViewIds;

import enums.AnalyticsEvent;
import enums.EventType;
import enums.ItemKind;
import enums.LimitMessages;
import enums.PlanType;
import enums.SourceType;

import app.model.Repertoire;

import app.core.AnalyticsLogger;
import app.core.CifraUtils;
import app.core.InterstitialAdManager;
import app.core.NativeAdCache;

import app.session.SubscriptionManager;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;

public class VisualizadorActivityGratuito extends VisualizadorActivity {

    /**
     * Views waiting for an ad of their unit; loadAdIntoView adds to them when the cache is empty,
     * and attachPendingViews drains them.
     */
    private List pendingTopViews;
    private List pendingMiddleViews;
    private List pendingBottomViews;
    /**
     * Ads already placed into views, added by loadAdIntoView. onRenderFinished also uses middleAds
     * being non-null to tell that onCreate took the free-plan branch.
     */
    private List topAds;
    private List middleAds;
    private List bottomAds;
    /**
     * Top and bottom views are looked up in onCreate, but the middle view only in
     * onRenderFinished, so middleAdView can be null until the first render.
     */
    private TemplateView topAdView;
    private TemplateView middleAdView;
    private TemplateView bottomAdView;
    /**
     * Holds the hasAd value from the last render; it is false until onRenderFinished runs, so
     * onCreate normally skips the middle slot.
     */
    private boolean middleAdEnabled;

    /**
     * The top link is looked up in onRenderFinished and the bottom link in onCreate, matching the
     * ad views they belong to.
     */
    private TextView removeAdsTopLink;
    private TextView removeAdsBottomLink;

    @Override
    protected void onRenderFinished(boolean hasAd){
        super.onRenderFinished(hasAd);

        try{
            // The old value is kept so the middle ad is only requested on a change from disabled
            // to enabled. For example, two renders in a row with hasAd true request an ad on the
            // first and skip it on the second, so no extra ad is polled.
            boolean wasEnabled = middleAdEnabled;
            middleAdEnabled = hasAd;
            // Looked up again on every render, which also sets middleAdView for the event handlers
            // and onConfigurationChanged.
            middleAdView = (TemplateView) findViewById(ViewIds.middleAdTemplate);
            removeAdsTopLink = (TextView) findViewById(ViewIds.removeAdsTopLink);

            removeAdsTopLink.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    // Logs the subscription-view event with the top-link label, then opens the
                    // main activity.
                    AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.visualizar_assinaturas,LimitMessages.retirar_anuncio_visualizador.toString());
                    CifraUtils.startMainActivity(hostActivity);
                }
            });


            // The middle slot and top link are shown only when the plan is free, there is no
            // recent purchase, the ad cache is enabled and the render reported room for an ad; in
            // every other case both are hidden.
            if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && (!SubscriptionManager.getInstance().hasRecentPurchase()) && NativeAdCache.getInstance().isEnabled()) {
                if(hasAd){
                    middleAdView.setVisibility(View.VISIBLE);
                    removeAdsTopLink.setVisibility(View.VISIBLE);
                    // A non-null middleAds means onCreate set up the lists, so loadAdIntoView has
                    // lists to record into or queue on.
                    if(middleAds != null && !wasEnabled){
                        NativeAdCache.getInstance().loadAdsFor(getString(ResourceIds.nativeAdMiddle));
                        loadAdIntoView(middleAdView,getString(ResourceIds.nativeAdMiddle));
                    }
                }else{
                    middleAdView.setVisibility(View.GONE);
                    removeAdsTopLink.setVisibility(View.GONE);
                }
            }else{
                middleAdView.setVisibility(View.GONE);
                removeAdsTopLink.setVisibility(View.GONE);
            }
        }catch(Exception e){
            logger.error(e.getMessage(),e);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){

        super.onConfigurationChanged(newConfig);

        try{

            // On a configuration change each active slot calls loadAdIntoView again, which shows a
            // newly polled cached ad or queues the view.
            if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && (!SubscriptionManager.getInstance().hasRecentPurchase())) {

                loadAdIntoView(topAdView,getString(ResourceIds.nativeAdTop));
                if(middleAdEnabled){
                    loadAdIntoView(middleAdView,getString(ResourceIds.nativeAdMiddle));
                }
                loadAdIntoView(bottomAdView,getString(ResourceIds.nativeAdBottom));

            }else{
                // A paid plan or a recent purchase hides all three slots and both links.
                topAdView.setVisibility(View.GONE);
                middleAdView.setVisibility(View.GONE);
                bottomAdView.setVisibility(View.GONE);
                removeAdsTopLink.setVisibility(View.GONE);
                removeAdsBottomLink.setVisibility(View.GONE);
            }
        }catch(Exception e){
            logger.error(e.getMessage(),e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            topAdView = (TemplateView) findViewById(ViewIds.topAdTemplate);
            bottomAdView = (TemplateView) findViewById(ViewIds.bottomAdTemplate);
            removeAdsBottomLink = (TextView) findViewById(ViewIds.removeAdsBottomLink);

            removeAdsBottomLink.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.visualizar_assinaturas,LimitMessages.retirar_anuncio_visualizador_final.toString());
                    CifraUtils.startMainActivity(hostActivity);
                }
            });

            // The pending and ad lists are created only here, and only on this branch; on a paid
            // plan they stay null.
            if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && (!SubscriptionManager.getInstance().hasRecentPurchase())) {

                pendingTopViews = new ArrayList();
                pendingMiddleViews = new ArrayList();
                pendingBottomViews = new ArrayList();
                topAds = new ArrayList();
                middleAds = new ArrayList();
                bottomAds = new ArrayList();
                // Ads for top and bottom are requested first. If none are cached yet,
                // loadAdIntoView below queues the views, and they are filled when the cache
                // broadcasts that it has loaded.
                NativeAdCache.getInstance().loadAdsFor(getString(ResourceIds.nativeAdTop));
                NativeAdCache.getInstance().loadAdsFor(getString(ResourceIds.nativeAdBottom));
                // Slots become visible only while the cache is enabled, but the load calls below
                // still run either way.
                if(NativeAdCache.getInstance().isEnabled()){
                    topAdView.setVisibility(View.VISIBLE);
                    bottomAdView.setVisibility(View.VISIBLE);
                    removeAdsBottomLink.setVisibility(View.VISIBLE);
                }
                loadAdIntoView(topAdView,getString(ResourceIds.nativeAdTop));
                loadAdIntoView(bottomAdView,getString(ResourceIds.nativeAdBottom));
                // True here only if onRenderFinished has already run and reported an ad.
                if(middleAdEnabled){
                    NativeAdCache.getInstance().loadAdsFor(getString(ResourceIds.nativeAdMiddle));
                    loadAdIntoView(middleAdView,getString(ResourceIds.nativeAdMiddle));
                }
                // The interstitial is shown only for free users without a recent purchase.
                InterstitialAdManager.getInstance().show(this);

            }
        }catch(Exception e){
            logger.error(e.getMessage(),e);
        }

    }

    // Shows a cached ad right away, or queues the view until an ad for the unit arrives
    private void loadAdIntoView(final TemplateView view, final String unitId){

        try{
            // Takes one ad for the unit from the cache, or null when none is ready.
            final NativeAd ad = NativeAdCache.getInstance().pollAd(unitId);

            // A default template style is applied before any ad is set, on every call.
            view.setStyles(new NativeTemplateStyle.Builder().build());

            if(ad != null){
                view.setNativeAd(ad);
                // The unit id is compared with the three ad-unit resource strings. An id that
                // matches none of them leaves the ad untracked.
                if(unitId.equals(getString(ResourceIds.nativeAdTop))){
                    topAds.add(ad);
                    return;
                }
                if(unitId.equals(getString(ResourceIds.nativeAdMiddle))){
                    middleAds.add(ad);
                    return;
                }
                if(unitId.equals(getString(ResourceIds.nativeAdBottom))){
                    bottomAds.add(ad);
                    return;
                }
            }else{
                // A view queued several times before ads arrive, for example after repeated
                // configuration changes, sits in the list once per call, and attachPendingViews
                // polls one ad for each entry.
                if(unitId.equals(getString(ResourceIds.nativeAdTop))){
                    pendingTopViews.add(view);
                    return;
                }
                if(unitId.equals(getString(ResourceIds.nativeAdMiddle))){
                    pendingMiddleViews.add(view);
                    return;
                }
                if(unitId.equals(getString(ResourceIds.nativeAdBottom))){
                    pendingBottomViews.add(view);
                    return;
                }
            }
        }catch(Exception e){
            logger.error(e.getMessage(),e);
        }
    }

    @Override
    public void showNextHint() {
        try {
            vBottomPanel.setVisibility(View.VISIBLE);
            // Shows the bottom panel and places the drawer above drawerAnchor, 150 dp tall after
            // conversion to pixels.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.FILL_PARENT);
            params.addRule(RelativeLayout.ABOVE, ViewIds.drawerAnchor);
            params.height = CifraUtils.dpToPx(150);
            mDrawer.setLayoutParams(params);

            if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA) {
                SubscriptionManager.getInstance().hasRecentPurchase();
            }

            CifraUtils.pxToDp(vBottomPanel
                    .getLayoutParams().height);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void hideBottomPanel() {

        try {

            vBottomPanel.setVisibility(View.GONE);

            // Looks up the drawer again before changing its layout.
            mDrawer = (SlidingDrawer) findViewById(ViewIds.slidingDrawer);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.FILL_PARENT);
            // With a loaded cifraItem the drawer sits above the main anchor; without one it uses
            // the alternate anchor.
            if(cifraItem != null){
                params.addRule(RelativeLayout.ABOVE, ViewIds.drawerAnchor);
            } else{
                params.addRule(RelativeLayout.ABOVE, ViewIds.drawerAnchorAlt);
            }

            params.height = CifraUtils.dpToPx(150);
            mDrawer.setLayoutParams(params);

            if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA) {
                SubscriptionManager.getInstance().hasRecentPurchase();
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

    }


    @Override
    protected void saveCifraToList(Repertoire item, Integer nota, SourceType origem ){

        try {

            // If the check itself throws, control falls through to the super call and the item is
            // still saved; only a quota denial returns early.
            if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && (!SubscriptionManager.getInstance().hasRecentPurchase())) {
                // The limit is judged per item through canAddRepertorioMusic.
                boolean canSave = CifraUtils.canAddRepertorioMusic(item,this);

                if (!canSave) {
                    SubscriptionDialog.showMessage(getString(ResourceIds.limitMessage), false, LimitMessages.mensagem_limite_funcionalidade, getSupportFragmentManager());

                    return;
                }
            }

        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
        super.saveCifraToList(item,nota,origem);
    }

    @Override
    protected void showSaveDialog(String artista) {

        try {

            // Here the super call is inside the try, so an exception from the dialog is logged
            // instead of passed on.
            if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && (!SubscriptionManager.getInstance().hasRecentPurchase())) {
                boolean saveQuotaAvailable = CifraUtils.isSaveQuotaAvailable(this);

                if (!saveQuotaAvailable) {
                    SubscriptionDialog.showMessage(getString(ResourceIds.limitMessage), false, LimitMessages.mensagem_limite_funcionalidade, getSupportFragmentManager());

                    return;
                }else{
                    super.showSaveDialog(artista);
                }
            }else{
                super.showSaveDialog(artista);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }

    }

    @Override
    protected void startLoadTask(){


        try {

            // Loading is gated by the same save quota as the save dialog, with the same limit
            // message.
            if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && (!SubscriptionManager.getInstance().hasRecentPurchase())) {
                boolean saveQuotaAvailable = CifraUtils.isSaveQuotaAvailable(this);

                if (!saveQuotaAvailable) {
                    SubscriptionDialog.showMessage(getString(ResourceIds.limitMessage), false, LimitMessages.mensagem_limite_funcionalidade, getSupportFragmentManager());

                    return;
                }else{
                    super.startLoadTask();
                }
            } else{
                super.startLoadTask();
            }


        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }

    }


    @Override
    public void update(Observable observable, Object data) {

        // The superclass handles the event first. The data is cast to ActionEvent before the
        // observable's type is checked, so other data throws and is only logged.
        super.update(observable, data);

        try{
            ActionEvent event = (ActionEvent)data;
            if(observable instanceof CifraEventBroadcaster){

                if(event.getType() == EventType.assinatura_ativa){

                    // Observable notifies on the thread that called notifyObservers, so view
                    // changes are posted to the UI thread. An active subscription hides every slot
                    // and both links.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Top and bottom views and the bottom link come from onCreate. The
                            // middle view and top link are null-checked because they appear only
                            // after a render.
                            topAdView.setVisibility(View.GONE);
                            if(middleAdView != null){
                                middleAdView.setVisibility(View.GONE);
                            }
                            bottomAdView.setVisibility(View.GONE);
                            if(removeAdsTopLink != null){
                                removeAdsTopLink.setVisibility(View.GONE);
                            }
                            removeAdsBottomLink.setVisibility(View.GONE);
                        }
                    });

                }else if(event.getType() == EventType.carregou_native_ads){
                    // The first event target is treated as the ad-unit id. Units other than the
                    // three slots are ignored.
                    final String unitId = event.getTargets().get(0).toString();
                    if(unitId.equals(getString(ResourceIds.nativeAdTop)) || unitId.equals(getString(ResourceIds.nativeAdMiddle)) || unitId.equals(getString(ResourceIds.nativeAdBottom))){
                        attachPendingViews(unitId);
                    }

                }else if(event.getType() == EventType.exibir_anuncios){
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            topAdView.setVisibility(View.VISIBLE);
                            bottomAdView.setVisibility(View.VISIBLE);
                            // The middle slot is shown again only if the last render enabled it.
                            if(middleAdEnabled){
                                middleAdView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }else if(event.getType() == EventType.remover_anuncios){
                    // Removing ads hides the slots but leaves the remove-ads links as they are.
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            topAdView.setVisibility(View.GONE);
                            if(middleAdView != null){
                                middleAdView.setVisibility(View.GONE);
                            }
                            bottomAdView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }catch(Exception e){
            logger.error(e.getMessage(),e);
        }
    }

    // Fills the views that were waiting for an ad of the given unit
    private void attachPendingViews(String unitId){

        // Each queued view gets its own poll, so two queued top views take two top ads from the
        // cache. The list is cleared afterwards so the same views are not filled again by the next
        // broadcast.
        try{
            if(unitId.equals(getString(ResourceIds.nativeAdTop))){
                Iterator iterator = pendingTopViews.iterator();
                while(iterator.hasNext()){
                    TemplateView view = (TemplateView)(iterator.next());
                    view.setNativeAd(NativeAdCache.getInstance().pollAd(unitId));
                }
                pendingTopViews.clear();
                return;
            }

            if(unitId.equals(getString(ResourceIds.nativeAdMiddle))){
                Iterator iterator = pendingMiddleViews.iterator();
                while(iterator.hasNext()){
                    TemplateView view = (TemplateView)(iterator.next());
                    view.setNativeAd(NativeAdCache.getInstance().pollAd(unitId));
                }
                pendingMiddleViews.clear();
                return;
            }

            if(unitId.equals(getString(ResourceIds.nativeAdBottom))){
                Iterator iterator = pendingBottomViews.iterator();
                while(iterator.hasNext()){
                    TemplateView view = (TemplateView)(iterator.next());
                    view.setNativeAd(NativeAdCache.getInstance().pollAd(unitId));
                }
                pendingBottomViews.clear();
                return;
            }
        }catch(Exception e){
            logger.error(e.getMessage(),e);
        }
    }

    @Override
    protected void addToLibrary(){

        try{

            // Adding the artist checks the artist list quota. Any exception, including one from
            // the superclass, shows an error toast as well as being logged.
            if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && (!SubscriptionManager.getInstance().hasRecentPurchase())) {
                boolean saveQuotaAvailable = CifraUtils.canAddToList(ItemKind.artista,this);

                if (!saveQuotaAvailable) {
                    SubscriptionDialog.showMessage(getString(ResourceIds.limitMessage), false, LimitMessages.mensagem_limite_funcionalidade, getSupportFragmentManager());

                    return;
                }else{
                    super.addToLibrary();
                }
            }else{
                super.addToLibrary();
            }
        }catch(Exception e){
            super.showToast(getString(ResourceIds.errorMessage));
            logger.error(e.getMessage(),e);
        }
    }


    @Override
    protected boolean addSongToLibrary(){

        try{

            // Returns false on a quota denial or an exception. Otherwise it returns whatever the
            // superclass reports.
            if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && (!SubscriptionManager.getInstance().hasRecentPurchase())) {
                // Checks the song list quota, separate from the artist quota used by addToLibrary.
                boolean saveQuotaAvailable = CifraUtils.canAddToList(ItemKind.musica,this);

                if (!saveQuotaAvailable) {
                    SubscriptionDialog.showMessage(getString(ResourceIds.limitMessage), false, LimitMessages.mensagem_limite_funcionalidade, getSupportFragmentManager());

                    return false;
                }else{
                    return super.addSongToLibrary();
                }
            }else{
                return super.addSongToLibrary();
            }
        }catch(Exception e){
            super.showToast(getString(ResourceIds.errorMessage));
            logger.error(e.getMessage(),e);
        }
        return false;
    }
}

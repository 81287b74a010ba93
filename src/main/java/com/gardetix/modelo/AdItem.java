package com.gardetix.modelo;

import app.model.FeedItem;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Pairs a FeedItem with a NativeAd. Both are stored as given and may be null.
 */
public class AdItem
{
    private FeedItem item;
    private NativeAd nativeAd;

    public AdItem(FeedItem item, NativeAd nativeAd)
    {
        this.item = item;
        this.nativeAd = nativeAd;
    }

    public FeedItem getItem()
    {
        return item;
    }

    public NativeAd getNativeAd()
    {
        return nativeAd;
    }
}

package com.gardetix.modelo;

import org.joda.time.DateTime;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Pairs the time an ad was loaded with the NativeAd. Both are stored as given and may be null.
 */
public class AdItem
{
    private DateTime item;
    private NativeAd nativeAd;

    public AdItem(DateTime item, NativeAd nativeAd)
    {
        this.item = item;
        this.nativeAd = nativeAd;
    }

    public DateTime getItem()
    {
        return item;
    }

    public NativeAd getNativeAd()
    {
        return nativeAd;
    }
}

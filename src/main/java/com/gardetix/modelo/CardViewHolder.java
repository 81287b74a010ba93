/*
 * Caches the title, thumbnail, subtitle and info views found under one card's root View. Each
 * getter looks its view up by id on its first call and keeps the reference, so rebinding the card
 * skips searching the hierarchy. Null marks a view that has not been looked up yet, so a lookup
 * that finds nothing is repeated on the next call.
 */
package com.gardetix.modelo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.ViewIds;

public class CardViewHolder
{

    private View root;

    private TextView rating = null;
    private ImageView cover = null;
    private TextView artist = null;
    private TextView title = null;

    public CardViewHolder(final View v)
    {
        root = v;
    }

    public TextView getTitle()
    {
        if(title == null)
            title = root.findViewById(ViewIds.nameText);

        return title;
    }

    public ImageView getCover()
    {
        if(cover == null)
            cover = root.findViewById(ViewIds.thumbnailImage);

        return cover;
    }

    /**
     * The artist is read from the subtitleText view and the rating from infoText.
     */
    public TextView getArtist()
    {
        if(artist == null)
            artist = root.findViewById(ViewIds.subtitleText);

        return artist;
    }

    public TextView getRating()
    {
        if(rating == null)
            rating = root.findViewById(ViewIds.infoText);

        return rating;
    }
}

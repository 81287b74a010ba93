/*
 * Looks up the title, artist, cover, duration and chords views of a song row under one root View.
 * Unlike the other holders, each getter searches the hierarchy on every call and overwrites its
 * field, so the fields only keep the latest result. Any exception from a lookup is logged and
 * turned into a null return, so callers must check for null.
 */
package com.gardetix.modelo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.ViewIds;

import org.apache.log4j.Logger;

public class SongRowHolder
{

    protected static final Logger logger = Logger.getLogger(SongRowHolder.class);

    private View root;

    private TextView chords = null;
    private TextView title = null;
    private ImageView cover = null;
    private TextView duration = null;
    private TextView artist = null;

    public SongRowHolder(final View v)
    {
        root = v;
    }

    public TextView getTitle()
    {
        try
        {
            title = root.findViewById(ViewIds.titleText);

            return title;
        }
        catch(Exception e)
        {
            logger.error(e.getMessage(), e);

            return null;
        }
    }

    /**
     * The artist comes from the nameText view, the duration from subtitleText and the chords from
     * infoText, so field names and view ids differ.
     */
    public TextView getArtist()
    {
        try
        {
            artist = root.findViewById(ViewIds.nameText);

            return artist;
        }
        catch(Exception e)
        {
            logger.error(e.getMessage(), e);

            return null;
        }
    }

    /**
     * If the view under coverImage is not an ImageView, the cast at assignment throws
     * ClassCastException; the catch logs it and returns null.
     */
    public ImageView getCover()
    {
        try
        {
            cover = root.findViewById(ViewIds.coverImage);

            return cover;
        }
        catch(Exception e)
        {
            logger.error(e.getMessage(), e);

            return null;
        }
    }

    public TextView getDuration()
    {
        try
        {
            duration = root.findViewById(ViewIds.subtitleText);

            return duration;
        }
        catch(Exception e)
        {
            logger.error(e.getMessage(), e);

            return null;
        }
    }

    public TextView getChords()
    {
        try
        {
            chords = root.findViewById(ViewIds.infoText);
            return chords;
        }
        catch(Exception e)
        {
            logger.error(e.getMessage(), e);

            return null;
        }
    }
}

/*
 * Caches the views of a player screen under one root: header, lyrics, author, key, tempo and capo
 * text, plus the chords and play buttons. Each getter looks its view up by id on its first call
 * and keeps the reference, so later calls skip searching the hierarchy. Null marks a view that has
 * not been looked up yet, so an id that finds nothing is searched for again on every call.
 */
package com.gardetix.modelo;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.res.ViewIds;

public class PlayerViewHolder
{
    private TextView header = null;
    private TextView lyrics = null;
    private TextView author = null;
    private TextView key = null;
    private TextView tempo = null;
    private TextView capo = null;
    private Button chordsButton = null;
    private Button playButton = null;

    private View root;

    /**
     * Only the root is stored; no view is looked up until a getter is called.
     */
    public PlayerViewHolder(View v)
    {
        root = v;
    }

    public TextView getHeader()
    {
        if(header == null)
            header = root.findViewById(ViewIds.headerText);

        return header;
    }

    /**
     * findViewById is generic, so assigning its result to a Button field casts it, and a view of
     * another type under this id throws ClassCastException.
     */
    public Button getPlayButton()
    {
        if(playButton == null)
            playButton = root.findViewById(ViewIds.playButton);

        return playButton;
    }

    public Button getChordsButton()
    {
        if(chordsButton == null)
            chordsButton = root.findViewById(ViewIds.chordsButton);

        return chordsButton;
    }

    public TextView getTempo()
    {
        if(tempo == null)
            tempo = root.findViewById(ViewIds.tempoText);

        return tempo;
    }

    public TextView getKey()
    {
        if(key == null)
            key = root.findViewById(ViewIds.keyText);

        return key;
    }

    public TextView getCapo()
    {
        if(capo == null)
            capo = root.findViewById(ViewIds.capoText);

        return capo;
    }

    public TextView getLyrics()
    {
        if(lyrics == null)
            lyrics = root.findViewById(ViewIds.lyricsText);

        return lyrics;
    }

    public TextView getAuthor()
    {
        if(author == null)
            author = root.findViewById(ViewIds.authorText);

        return author;
    }
}

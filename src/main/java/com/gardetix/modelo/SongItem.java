/*
 * List entry row carrying an id, label, count and enabled flag. getType always reports the item
 * view type, so an adapter can tell these rows apart from SectionItem headers.
 */
package com.gardetix.modelo;

import android.content.Context;

import app.types.ItemViewType;

public class SongItem implements ListItem3
{
    private int id;
    private String label;
    private int count;
    private boolean enabled;

    /**
     * Builds the item through its setters, storing size as count and the enabled flag as given.
     */
    public static SongItem create(int id, String label, int size, boolean enabled, Context context)
    {
        SongItem instance = new SongItem();

        instance.setId(id);
        instance.setLabel(label);
        instance.setCount(size);

        instance.setEnabled(enabled);

        return instance;
    }

    public int getCount()
    {
        return count;
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * Stored as given; zero and negative values are accepted.
     */
    public void setCount(final int size)
    {
        count = size;
    }

    public void setId(final int id)
    {
        this.id = id;
    }

    public void setLabel(final String s)
    {
        label = s;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    @Override
    public int getId()
    {
        return id;
    }

    @Override
    public ItemViewType getType()
    {
        return ItemViewType.item;
    }
}

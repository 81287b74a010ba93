/*
 * List header row holding a name and an id, built only through create because the constructor is
 * private. getType always reports the section view type, which lets a list adapter tell it apart
 * from SongItem rows.
 */
package com.gardetix.modelo;

import app.types.ItemViewType;

public class SectionItem implements ListItem3
{
    private String name;
    private int id;

    private SectionItem() {}

    public String getName()
    {
        return name;
    }

    public void setId(final int id)
    {
        this.id = id;
    }

    public void setName(final String s)
    {
        name = s;
    }

    /**
     * Copies tag into the name and sets the id, with no validation, so a null tag is kept as null.
     */
    public static SectionItem create(final int id, final String tag)
    {
        SectionItem instance = new SectionItem();
        instance.setName(tag);
        instance.setId(id);
        return instance;
    }

    @Override
    public int getId()
    {
        return id;
    }

    @Override
    public ItemViewType getType()
    {
        return ItemViewType.section;
    }
}

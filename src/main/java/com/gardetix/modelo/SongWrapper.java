/*
 * Pairs a song name with a UiState settings object; both start null and are set only through
 * setters.
 */
package com.gardetix.modelo;

public class SongWrapper
{
    private UiState settings = null;
    private String name = null;

    public String getName()
    {
        return name;
    }

    public void setName(String s)
    {
        name = s;
    }

    public void setSettings(final UiState e)
    {
        settings = e;
    }
}

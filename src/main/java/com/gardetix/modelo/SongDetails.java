/*
 * Song metadata in which every field starts as null. Rating and duration are boxed Double, so
 * callers must check for null before unboxing.
 */
package com.gardetix.modelo;

public class SongDetails
{
    private String title = null;
    private String artist = null;
    private String key = null;
    private String capo = null;
    private String tuning = null;
    private String lyrics = null;
    private String genre = null;
    /**
     * Boxed, so an unknown rating stays null; unboxing a null here throws NullPointerException.
     */
    private Double rating = null;
    private Double duration = null;
    private String url = null;

    public String getLyrics()
    {
        return lyrics;
    }

    public String getArtist()
    {
        return artist;
    }

    public String getKey()
    {
        return key;
    }

    public Double getRating()
    {
        return rating;
    }

    public Double getDuration()
    {
        return duration;
    }

    public String getCapo()
    {
        return capo;
    }

    public String getTuning()
    {
        return tuning;
    }

}

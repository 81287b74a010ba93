/*
 * Holds a key and value string pair, set at construction and exposed read-only.
 */
package com.gardetix.modelo;

public class LabelPair
{
    private String key;
    private String value;

    public LabelPair(String k, String v)
    {
        key = k;
        value = v;
    }

    public String getValue()
    {
        return value;
    }

    public String getKey()
    {
        return key;
    }
}

/*
 * Mutable bundle of an index, a flag, a text and a StateHolder source. The index, text and source
 * start null and the flag starts false.
 */
package com.gardetix.modelo;

public class UiState
{
    private Integer index = null;
    private boolean flag;
    private String text = null;
    private StateHolder source = null;

    /**
     * Sets the flag to false explicitly, the same value a boolean field already defaults to.
     */
    public UiState()
    {
        setFlag(false);
    }

    public StateHolder getSource()
    {
        return source;
    }

    public Integer getIndex()
    {
        return index;
    }

    public String getText()
    {
        return text;
    }

    public void setSource(StateHolder s)
    {
        this.source = s;
    }

    public void setIndex(Integer integer)
    {
        index = integer;
    }

    public void setFlag(final boolean b)
    {
        flag = b;
    }

    public void setText(String s)
    {
        this.text = s;
    }
}

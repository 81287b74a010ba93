/*
 * Wraps SpanString as a public Spannable over a character sequence and exposes setSpan and
 * removeSpan by delegation. subSequence returns a new wrapper over the given range of this one
 * rather than a plain string.
 */
package com.gardetix.modelo;

import android.text.GetChars;
import android.text.Spannable;

public class SpannableStringWrapper extends SpanString implements CharSequence, GetChars, Spannable {

    public SpannableStringWrapper(CharSequence source){
        super(source, 0, source.length());
    }
    private SpannableStringWrapper(CharSequence source, int start, int end){
        super(source, start, end);
    }
    @Override
    public final CharSequence subSequence(int start, int end){
        return new SpannableStringWrapper(this, start, end);
    }
    @Override
    public void removeSpan(Object what){
        super.removeSpan(what);
    }
    @Override
    public void setSpan(Object what, int start, int end, int flags) {
        super.setSpan(what, start, end, flags);
    }
}

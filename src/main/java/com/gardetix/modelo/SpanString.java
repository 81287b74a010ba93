/*
 * Spanned implementation whose text is a String and whose spans sit in parallel arrays: spans[i]
 * holds the markup object, and spanData holds its start, end and flags at i*3, i*3+1 and i*3+2.
 * The constructor copies a slice of a source CharSequence and reattaches the source's spans,
 * clipped to that slice. setSpan and removeSpan keep both arrays in step and notify any
 * SpanWatcher spans that overlap the affected range. The lookups scan the arrays linearly,
 * matching spans by identity.
 */
package com.gardetix.modelo;

import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;

import java.lang.reflect.Array;

/**
 * Base class providing text data and span storage for any
 * CharSequence implementation.
 */
abstract class SpanString implements Spanned
{
    static final Object[] EMPTY_SPANS = new Object[0];
    private String text;
    private Object[] spans;
    /**
     * Always three times the length of spans, since both arrays are allocated together in the
     * constructor and in setSpan.
     */
    private int[] spanData;
    /**
     * Number of live entries; slots at or after spanCount in either array are left over and never
     * read.
     */
    private int spanCount;

    SpanString(CharSequence source, int start, int end)
    {
        // When the whole source is requested it is taken with toString(); otherwise only
        // start..end is kept, so every stored offset is relative to start.
        if(start == 0 && end == source.length())
        {
            text = source.toString();
        }
        else
            {
            text = source.toString().substring(start, end);
        }

        // ArrayUtils.idealObjectArraySize sets the initial capacity, and spanData gets three ints
        // per slot.
        final int initialCapacity = ArrayUtils.idealObjectArraySize(0);
        spans = new Object[initialCapacity];
        spanData = new int[initialCapacity * 3];

        if(source instanceof Spanned)
        {
            final Spanned sp = (Spanned)source;
            // Only spans that overlap start..end are fetched from the source.
            final Object[] tags = sp.getSpans(start, end, Object.class);

            for(int i = 0; i < tags.length; i++)
            {
                final int s = sp.getSpanStart(tags[i]);
                final int e = sp.getSpanEnd(tags[i]);
                final int f = sp.getSpanFlags(tags[i]);

                // Offsets are shifted by start and clamped to the slice, and flags are copied
                // unchanged. For example, slicing 5..10 stores a source span at 3..8 as 0..3 and
                // one at 7..12 as 2..5.
                setSpan(tags[i], (s < start) ? 0 : (s - start),
                        ((e > end) ? (end - start) : (e - start)), f);
            }
        }
    }

    public final char charAt(int index)
    {
        return text.charAt(index);
    }

    /**
     * Rejects, in this order, an end before start, an index past length() and a negative index,
     * each with an IndexOutOfBoundsException naming the operation and range; for example (-1, -2)
     * is reported as end before start.
     */
    private void checkRange(final String operation, int start, int end)
    {
        if(end < start)
        {
            throw new IndexOutOfBoundsException(operation + " " +
                    describeRange(start, end) + " has end before start");
        }

        int len = length();

        if(start > len || end > len)
        {
            throw new IndexOutOfBoundsException(operation + " " +
                    describeRange(start, end) + " ends beyond length " + len);
        }

        if(start < 0 || end < 0)
        {
            throw new IndexOutOfBoundsException(operation + " " +
                    describeRange(start, end) + " starts before 0");
        }
    }

    private static  String describeRange(int start, int end)
    {
        return "(" + start + " ... " + end + ")";
    }

    /**
     * Objects are equal when the other is Spanned, has the same text, and has the same spans in
     * the same order with matching start, end and flags. Spans are compared with equals, except a
     * span that is this object itself, which must line up with the other object itself. Order
     * comes from other.getSpans, so the same spans returned in a different order compare unequal.
     */
    @Override
    public boolean equals(Object o)
    {
        if(o instanceof Spanned && toString().equals(o.toString()))
        {
            // Check span data
            final Spanned other = (Spanned)o;
            final Object[] otherSpans = other.getSpans(0, other.length(), Object.class);
            if(spanCount == otherSpans.length)
            {
                for(int i = 0; i < spanCount; ++i)
                {
                    Object thisSpan = spans[i];
                    Object otherSpan = otherSpans[i];
                    if(thisSpan == this)
                    {
                        if(other != otherSpan ||
                                getSpanStart(thisSpan) != other.getSpanStart(otherSpan) ||
                                getSpanEnd(thisSpan) != other.getSpanEnd(otherSpan) ||
                                getSpanFlags(thisSpan) != other.getSpanFlags(otherSpan))
                        {
                            return false;
                        }
                    }
                    else if(!thisSpan.equals(otherSpan) ||
                            getSpanStart(thisSpan) != other.getSpanStart(otherSpan) ||
                            getSpanEnd(thisSpan) != other.getSpanEnd(otherSpan) ||
                            getSpanFlags(thisSpan) != other.getSpanFlags(otherSpan))
                    {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces only the text; stored span offsets are left as they were.
     */
    public void setText(String text)
    {
        this.text = text;
    }

    /**
     * Copies chars start to end-1 into dest from destoff, following String.getChars bounds rules.
     */
    public final void getChars(int start, int end, char[] dest,
            int destoff)
    {
        text.getChars(start, end, dest, destoff);
    }

    /**
     * Return the buffer offset of the end of the specified
     * markup object, or -1 if it is not attached to this buffer.
     */
    public int getSpanEnd(Object tag)
    {
        // Scans from the newest entry back and matches by identity (==), so an equal but distinct
        // object is not found.
        int count = spanCount;
        Object[] spans = this.spans;
        int[] data = spanData;

        for(int i = count - 1; i >= 0; i--) if(spans[i] == tag)
            return data[i * 3 + 1];

        return -1;
    }

    /**
     * Return the flags of the specified
     * markup object, or 0 if it is not attached to this buffer.
     */
    public int getSpanFlags(Object tag)
    {
        // Same identity scan as getSpanEnd; the 0 returned for an unknown span looks the same as a
        // span stored with no flags.
        int count = spanCount;
        Object[] spans = this.spans;
        int[] data = spanData;

        for(int i = count - 1; i >= 0; i--) if(spans[i] == tag)
            return data[i * 3 + 2];

        return 0;
    }

    /**
     * Return the buffer offset of the beginning of the specified
     * markup object, or -1 if it is not attached to this buffer.
     */
    public int getSpanStart(Object tag)
    {
        // Same identity scan as getSpanEnd, reading the start slot.
        int count = spanCount;
        Object[] spans = this.spans;
        int[] data = spanData;

        for(int i = count - 1; i >= 0; i--) if(spans[i] == tag)
            return data[i * 3];

        return -1;
    }

    /**
     * Return an array of the spans of the specified type that overlap
     * the specified range of the buffer.  The kind may be Object.class to get a list of all the spans regardless of type.
     */
    public Object[] getSpans(int queryStart, int queryEnd, Class kind)
    {
        // Collects matches in stored order and places prioritized spans by SPAN_PRIORITY. With one
        // match, nothing is allocated until the end. At the second match the working array is
        // sized count - i + 1, which holds the first match plus every entry still to be scanned.
        int count = spanCount;
        Object[] spans = this.spans;
        int[] data = spanData;
        Object[] ret = null;
        int ret1 = 0;
        Object first = null;

        for(int i = 0; i < count; i++)
        {
            // A null kind skips the type filter.
            if(kind != null && !kind.isInstance(spans[i]))
                continue;

            int spanStart = data[i * 3];
            int spanEnd = data[i * 3 + 1];

            // Spans wholly after or before the query are skipped, and so is a non-empty span that
            // only touches a non-empty query at one edge. For example, span 2..5 queried at 5..8
            // is excluded, but an empty span 5..5, or an empty query 5..5 against span 2..5, is
            // included.
            if(spanStart > queryEnd)
            {
            }
            else if(spanEnd < queryStart)
            {
            }
            else if(spanStart != spanEnd && queryStart != queryEnd &&
                    (spanStart == queryEnd || spanEnd == queryStart))
            {
            }
            else
            {
                if(ret1 == 0)
                {
                    first = spans[i];
                }
                else
                {
                    if(ret1 == 1)
                    {
                        ret = (Object[]) Array.newInstance(kind, count - i + 1);
                        ret[0] = first;
                    }

                    // Priority bits come from this span's flags; spans with zero priority are
                    // appended in stored order.
                    int p = data[i * 3 + 2] & Spanned.SPAN_PRIORITY;

                    if(p == 0)
                    {
                        ret[ret1] = spans[i];
                    }
                    else
                    {
                        // insertion sort, higher priority first
                        int j;

                        // Finds the first slot with a lower priority than p; equal priorities keep
                        // their insertion order. For example, existing priorities [3, 1] and p=2
                        // give [3, 2, 1].
                        for(j = 0; j < ret1; j++)
                        {
                            int prio = getSpanFlags(ret[j]) & Spanned.SPAN_PRIORITY;
                            if(p > prio)
                            {
                                break;
                            }
                        }

                        System.arraycopy(ret, j, ret, j + 1, ret1 - j);
                        ret[j] = spans[i];
                    }
                }

                ret1++;
            }
        }

        if(ret1 == 0)
        {
            return ArrayUtils.arrayForClass(kind);
        }

        if(ret1 == 1)
        {
            Object[] single = (Object[]) Array.newInstance(kind, 1);
            single[0] = first;
            return single;
        }

        if(ret1 == ret.length)
        {
            return ret;
        }

        // Trims the working array to the match count; when every slot was filled, the array is
        // returned as is. Results are always arrays of kind, which lets the notify methods cast
        // them to SpanWatcher[].
        Object nret[] = (Object[]) Array.newInstance(kind, ret1);
        System.arraycopy(ret, 0, nret, 0, ret1);
        return nret;
    }

    @Override
    public int hashCode()
    {
        // Mixes the text hash, span count, and each span's hash, start, end and flags in stored
        // order with a multiplier of 31. A span that is this object adds only its offsets and
        // flags, so hashCode never calls itself.
        int hash = toString().hashCode();
        hash = hash * 31 + spanCount;
        for(int i = 0; i < spanCount; ++i)
        {
            Object span = spans[i];
            if(span != this)
                hash = hash * 31 + span.hashCode();
            hash = hash * 31 + getSpanStart(span);
            hash = hash * 31 + getSpanEnd(span);
            hash = hash * 31 + getSpanFlags(span);
        }
        return hash;
    }

    public int length()
    {
        return text.length();
    }

    public int nextSpanTransition(int start, int limit, Class kind)
    {
        // Returns the smallest start or end of a matching span that lies strictly after start and
        // before limit, or limit if none does; for example, start 2, limit 10 and spans 0..4 and
        // 6..8 give 4.
        int count = spanCount;
        Object[] spans = this.spans;
        int[] data = spanData;

        // A null kind matches every span.
        if(kind == null)
            kind = Object.class;

        for(int i = 0; i < count; i++)
        {
            int st = data[i * 3];
            int en = data[i * 3 + 1];

            if(st > start && st < limit && kind
                    .isInstance(spans[i]))
                limit = st;
            if(en > start && en < limit && kind
                    .isInstance(spans[i]))
                limit = en;
        }

        return limit;
    }

    void removeSpan(Object what)
    {
        int count = spanCount;
        Object[] spans = this.spans;
        int[] data = spanData;

        // Removes the newest entry identical to what by shifting later entries down one slot in
        // both arrays, keeping their relative order; an unknown span leaves everything unchanged.
        for(int i = count - 1; i >= 0; i--)
        {
            if(spans[i] == what)
            {
                int ostart = data[i * 3];
                int oend = data[i * 3 + 1];

                // c counts the entries after i; for example, count 5 and i 1 move 3 spans and 9
                // ints.
                int c = count - (i + 1);

                System.arraycopy(spans, i + 1, spans, i, c);
                System.arraycopy(data, (i + 1) * 3, data, i * 3, c * 3);

                // The count drops before notification, so the removed span is not among the
                // watchers told of its removal.
                spanCount--;
                notifySpanRemoved(what, ostart, oend);
                return;
            }
        }
    }

    void setSpan(Object what, int start, int end, int flags)
    {
        // The range is checked against the current text before anything else.
        checkRange("setSpan", start, end);

        // Paragraph spans must start and end at 0, at length(), or just after a newline; for
        // example, in "ab\ncd" start 3 is allowed and start 1 throws.
        if((flags & Spannable.SPAN_PARAGRAPH) == Spannable.SPAN_PARAGRAPH)
        {
            if(start != 0 && start != length())
            {
                char c = charAt(start - 1);

                if(c != '\n')
                {
                    throw new RuntimeException(
                            "PARAGRAPH span must start at paragraph boundary" +
                                    " (" + start + " follows " + c + ")");
                }
            }

            if(end != 0 && end != length())
            {
                char c = charAt(end - 1);

                if(c != '\n')
                {
                    throw new RuntimeException(
                            "PARAGRAPH span must end at paragraph boundary" +
                                    " (" + end + " follows " + c + ")");
                }
            }
        }

        int count = spanCount;
        Object[] spans = this.spans;
        int[] data = spanData;

        // An entry already present (by identity) is updated in place and keeps its position.
        // Watchers over the union of the old and new ranges are then told of the change, and no
        // added event is sent.
        for(int i = 0; i < count; i++)
        {
            if(spans[i] == what)
            {
                int ostart = data[i * 3];
                int oend = data[i * 3 + 1];

                data[i * 3] = start;
                data[i * 3 + 1] = end;
                data[i * 3 + 2] = flags;

                notifySpanChanged(what, ostart, oend, start, end);
                return;
            }
        }

        // Grows when the next insert would fill the last slot, so one slot always stays free. Both
        // arrays are reallocated together, and the locals are repointed so the writes below go to
        // the new storage.
        if(spanCount + 1 >= spans.length)
        {
            int newsize = spanCount + 1;

            newsize = ArrayUtils.idealObjectArraySize(newsize);

            Object[] newspans = new Object[newsize];
            int[] newdata = new int[newsize * 3];

            System.arraycopy(spans, 0, newspans, 0, spanCount);
            System.arraycopy(data, 0, newdata, 0, spanCount * 3);

            this.spans = newspans;
            spanData = newdata;
            spans = newspans;
            data = newdata;
        }

        spans[spanCount] = what;
        data[spanCount * 3] = start;
        data[spanCount * 3 + 1] = end;
        data[spanCount * 3 + 2] = flags;
        spanCount++;

        // Add notifications are sent only when the instance is also Spannable, because watchers
        // receive it cast to Spannable.
        if(this instanceof Spannable)
        {
            notifySpanAdded(what, start, end);
        }
    }

    @Override
    public final String toString()
    {
        return text;
    }

    private void notifySpanAdded(Object what, int start, int end)
    {
        // Watchers are found with getSpans, so only watchers whose own range overlaps under its
        // edge rules are notified, and a newly added watcher sees its own addition.
        final SpanWatcher[] spans = (SpanWatcher[]) getSpans(start, end, SpanWatcher.class);
        for(SpanWatcher span : spans)
        {
            span.onSpanAdded((Spannable)this, what, start, end);
        }
    }

    private void notifySpanChanged(Object what, int ostart, int oend, int nstart, int nend)
    {
        // Queries from the smaller start to the larger end, so watchers over either the old or the
        // new range hear of the move; for example, a move from 2..4 to 6..9 queries 2..9.
        final SpanWatcher[] spans = (SpanWatcher[]) getSpans(
                Math.min(ostart, nstart),
                Math.max(oend, nend),
                SpanWatcher.class);
        for(SpanWatcher span : spans)
        {
            span.onSpanChanged((Spannable)this, what, ostart, oend, nstart, nend);
        }
    }

    private void notifySpanRemoved(Object what, int ostart, int oend)
    {
        final SpanWatcher[] spans = (SpanWatcher[]) getSpans(ostart, oend, SpanWatcher.class);
        for(SpanWatcher span : spans)
        {
            span.onSpanRemoved((Spannable)this, what, ostart, oend);
        }
    }
}

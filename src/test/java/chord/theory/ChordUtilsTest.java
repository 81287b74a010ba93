/*
 * Checks how ChordUtils.buildChord spells chords. Each case builds a chord from a root, a mode and
 * zero or more extensions, names every note with CifraUtils.noteToString and compares the
 * space-joined names with the expected spelling, so a minor chord must keep its minor third
 * whatever extensions it carries.
 */
package chord.theory;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.CifraUtils;
import music.ChordType;
import music.Mode;
import music.Note;

@RunWith(RobolectricTestRunner.class)
public class ChordUtilsTest {

    @Test
    public void minorChordsKeepTheIntervalsOfTheirExtensions() {
        // With no extensions the result is the bare triad: C minor gives root C, minor third D#
        // and fifth G.
        assertEquals("C D# G", notes(Note.C, Mode.menor));
        assertEquals("C D# G B", notes(Note.C, Mode.menor, ChordType.com7_maior));
        assertEquals("C D# F#", notes(Note.C, Mode.menor, ChordType.diminuto));
        // add6 and add13 reach the same pitch class, so both spell A minor plus F#.
        assertEquals("A C E F#", notes(Note.A, Mode.menor, ChordType.add6));
        assertEquals("A C E F#", notes(Note.A, Mode.menor, ChordType.add13));
        assertEquals("G B D F A C E", notes(Note.G, Mode.maior, ChordType.com13));
    }

    private static String notes(Note root, Mode mode, ChordType... extensions) {
        List<String> names = new ArrayList<String>();
        // getNotes yields untyped elements, hence the Object loop variable and the cast below; the
        // varargs array is copied into a growable ArrayList rather than passed as the fixed-size
        // Arrays.asList view.
        for (Object note : ChordUtils.buildChord(root, mode, new ArrayList<ChordType>(Arrays.asList(extensions))).getNotes()) {
            names.add(CifraUtils.noteToString((Note) note));
        }
        return String.join(" ", names);
    }
}

/*
 * Robolectric unit tests of CifraUtils. They check chord transposition by half a tone in each
 * direction, and the free-plan count limit for each item kind.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.enums.CifraAction;
import enums.ItemKind;

@RunWith(RobolectricTestRunner.class)
public class CifraUtilsTest {

    @Test
    public void transposesChordsHalfAToneUpAndDown() {
        // The list covers a natural chord, a minor seventh, a slash chord, a flat, a sharp minor
        // and a suspended chord.
        List<String> chords = Arrays.asList("C", "Am7", "F#/A#", "Bb", "G#m", "Dsus4");

        Map up = CifraUtils.transposeChords(chords, CifraAction.maisMeioTom);
        assertEquals("C#", up.get("C"));
        assertEquals("A#m7", up.get("Am7"));
        // Both the root and the bass move: F# becomes G and A# becomes B.
        assertEquals("G/B", up.get("F#/A#"));
        // Flats come back spelled as naturals or sharps, so Bb up half a tone is B.
        assertEquals("B", up.get("Bb"));
        // G# up half a tone wraps to A; the m suffix is kept.
        assertEquals("Am", up.get("G#m"));
        assertEquals("D#sus4", up.get("Dsus4"));

        Map down = CifraUtils.transposeChords(chords, CifraAction.menosMeioTom);
        // C down half a tone wraps back to B.
        assertEquals("B", down.get("C"));
        assertEquals("G#m7", down.get("Am7"));
        assertEquals("F/A", down.get("F#/A#"));
        assertEquals("A", down.get("Bb"));
    }

    @Test
    public void freePlanLimitsStopAtTheirCounts() {
        // Each value sits on a limit boundary for its kind, e.g. repertorio is still below the
        // limit at 4 but not at 5, and musica is still below it at 50.
        assertTrue(CifraUtils.isBelowLimit(1, ItemKind.favorito_artista));
        assertFalse(CifraUtils.isBelowLimit(2, ItemKind.favorito_artista_extra));
        assertTrue(CifraUtils.isBelowLimit(2, ItemKind.favorito_musica));
        assertFalse(CifraUtils.isBelowLimit(3, ItemKind.favorito_musica_extra));
        assertTrue(CifraUtils.isBelowLimit(4, ItemKind.repertorio));
        assertFalse(CifraUtils.isBelowLimit(5, ItemKind.repertorio));
        assertTrue(CifraUtils.isBelowLimit(50, ItemKind.musica));
    }
}

/*
 * Extends ChordInfo with a string lookup that returns a ChordList, plus a Chord getter.
 */
package chord.model;

public interface ChordBook extends ChordInfo {
	public ChordList findRow(String str);

	public Chord getChord();
}

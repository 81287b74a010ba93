/*
 * Declares an indexed, read-only sequence of ChordInfo entries with a length.
 */
package chord.model;

public interface ChordList {
	public ChordInfo getInfo(int i);

	public int getLength();
}

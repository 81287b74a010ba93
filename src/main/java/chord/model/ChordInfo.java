/*
 * Declares getters only, linking each info to its rows, attribute map and owning book, plus a
 * short capo value.
 */
package chord.model;

public interface ChordInfo {
	public String getTitle();

	public String getArtist();

	public ChordList getRows();

	public AttributeMap getAttributes();

	public ChordBook getBook();

	public short getCapo();
}

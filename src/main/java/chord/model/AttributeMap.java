/*
 * Declares a single lookup that maps a string to a ChordInfo.
 */
package chord.model;

public interface AttributeMap {
	public ChordInfo getInfo(String str);
}

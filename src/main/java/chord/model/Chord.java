/*
 * Extends ChordInfo with a string-to-string transpose call and a symbol getter.
 */
package chord.model;

public interface Chord extends ChordInfo {
	public String transpose(String str);

	public String getSymbol();
}

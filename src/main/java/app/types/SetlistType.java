/*
 * Four setlist kinds whose getValue is the ordinal, recente 0 to repertorio 3.
 */
package app.types;

public enum SetlistType {
	recente, artista, musica, repertorio;

	public int getValue() {
		return ordinal();
	}
}

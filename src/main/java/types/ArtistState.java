/*
 * Artist state, set through Artist.setState: download, manualmente or existente.
 */
package types;

public enum ArtistState {
	download, manualmente, existente
}

/*
 * Two sort orders for favourites, musica and artista, as plain constants.
 */
package app.types;

public enum FavoriteSortOrder {
	musica, artista
}

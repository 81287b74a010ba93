/*
 * Scope of a favourites action: artists, songs, repertoires, or completo.
 */
package enums;

public enum FavoritesAction {
	artistas_favoritos, musicas_favoritas, repertorios, completo
}

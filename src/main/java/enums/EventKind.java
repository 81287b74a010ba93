/*
 * Three refresh requests, one each for artists, songs and repertoires.
 */
package enums;

public enum EventKind {
	forcar_refresh_artista, forcar_refresh_musicas, forcar_refresh_repertorio
}

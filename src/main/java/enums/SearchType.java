/*
 * Search scopes: local, server, both, or within an artist, a repertoire or a song excerpt.
 */
package enums;

public enum SearchType {
	local, servidor, local_servidor, artista, repertorio, trecho_musica
}

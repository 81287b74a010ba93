/*
 * Three orders for the recents list: acesso, artista and musica.
 */
package app.types;

public enum RecentSort {
	acesso, artista, musica
}

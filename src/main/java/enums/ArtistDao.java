/*
 * Three selector constants, with ordinals 0 to 2 in the order declared.
 */
package enums;

public enum ArtistDao {
	CifrasByMusica, CifrasByArtista, CifrasByNomeArtista
}

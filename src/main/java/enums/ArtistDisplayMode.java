/*
 * Two artist list modes, matching Artist's letter and genre fields.
 */
package enums;

public enum ArtistDisplayMode {
	letra, genero
}

/*
 * Kind stored with each Song; the DAO tests save download and salva songs.
 */
package enums;

public enum SongKind {
	download, manualmente, edicao, salva, salva_como
}

/*
 * Import target: cache selects the external cache path, dados the data directory.
 */
package enums;

public enum StorageLocation {
	cache, dados
}

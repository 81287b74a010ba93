/*
 * Which store a record belongs to; UserDaoTest keeps rows with the same song id apart by this
 * value.
 */
package enums;

public enum SourceType {
	nativa, extra, light
}

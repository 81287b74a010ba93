/*
 * Two row kinds, item and section, as constants with no data.
 */
package app.types;

public enum ItemViewType {
	item, section
}

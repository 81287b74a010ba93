/*
 * Row of a mixed list that reports whether it is an item, an ad or a large ad.
 */
package interfaces;

import enums.ListEntryType;

public interface ListEntry {

	ListEntryType getType();
}

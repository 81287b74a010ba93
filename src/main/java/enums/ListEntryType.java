/*
 * What a ListEntry row holds: a normal item, an ad or a large ad.
 */
package enums;

public enum ListEntryType {
	item, ad, ad_grande
}

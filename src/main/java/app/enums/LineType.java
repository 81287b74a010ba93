/*
 * Two constants with no fields; ordinal() is 0 for letra and 1 for cifraTab.
 */
package app.enums;

public enum LineType {
	letra, cifraTab
}

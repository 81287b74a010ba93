/*
 * Two access levels; FULL is declared second, so its ordinal is 1.
 */
package enums;

public enum AccessLevel {
	LIGHT, FULL
}

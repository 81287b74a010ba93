/*
 * Three track constants; v2000_v3200000 names both of the others.
 */
package enums;

public enum TrackItem {
	v2000, v3200000, v2000_v3200000
}

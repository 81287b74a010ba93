/*
 * Two constants with no fields or methods; only their names and order tell them apart.
 */
package app.enums;

public enum CifraAction {
	maisMeioTom, menosMeioTom
}

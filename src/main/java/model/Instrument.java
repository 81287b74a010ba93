/*
 * Instruments: cavaco, teclado, violao and ukulele.
 */
package model;

public enum Instrument {
	cavaco, teclado, violao, ukulele
}

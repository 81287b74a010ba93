/*
 * Colour schemes: padrao and three noturno variants.
 */
package q3;

public enum ColorScheme {
	padrao, noturno1, noturno2, noturno3
}

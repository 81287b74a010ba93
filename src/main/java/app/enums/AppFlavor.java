/*
 * getValue is the ordinal, so reordering constants changes every later value.
 */
package app.enums;

public enum AppFlavor {
	gratuito, light, pro, plus, cavaco, teclado;

	public Integer getValue() {
		return ordinal();
	}
}

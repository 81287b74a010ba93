/*
 * Three constants with no fields; values() and ordinal() follow this declared order.
 */
package app.enums;

public enum DropAction {
	copiar, mover, apontar
}

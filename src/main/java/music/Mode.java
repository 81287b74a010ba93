/*
 * Key mode: maior or menor.
 */
package music;

public enum Mode {
	maior, menor
}

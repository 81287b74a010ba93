/*
 * The twelve chromatic notes from C upward, sharps only; the ordinal gives the semitone offset
 * from C.
 */
package music;

public enum Note {
	C, C_sustenido, D, D_sustenido, E, F, F_sustenido, G, G_sustenido, A, A_sustenido, B
}

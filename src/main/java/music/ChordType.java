/*
 * Chord qualities and extensions: sus, add and com forms with diminished and augmented variants,
 * plus diminuto. They are followed by twelve baixo_ constants, one for each chromatic bass note
 * from C to B.
 */
package music;

public enum ChordType {
	sus2, sus2_diminuida, sus2_aumentada, add2, add2_aumentada, add2_diminuida, sus4, sus4_diminuida, sus4_aumentada, add4, add4_aumentada, add4_diminuida, com5, com5_diminuida, com5_aumentada, add6, add6_aumentada, add6_diminuida, com7, com7_maior, com9, com9_diminuida, com9_aumentada, add9, add9_aumentada, add9_diminuida, com11, com11_diminuida, com11_aumentada, add11, add11_aumentada, add11_diminuida, com13, com13_diminuida, com13_aumentada, add13, add13_aumentada, add13_diminuida, diminuto, baixo_C, baixo_C_sustenido, baixo_D, baixo_D_sustenido, baixo_E, baixo_F, baixo_F_sustenido, baixo_G, baixo_G_sustenido, baixo_A, baixo_A_sustenido, baixo_B
}

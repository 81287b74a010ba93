/*
 * State of one string in a chord shape: played, not played, or bass.
 */
package music;

public enum StringState {
	tocar, nao_tocar, baixo
}

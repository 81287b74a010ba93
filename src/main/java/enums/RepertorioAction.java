/*
 * Repertoire play options: first song, random, sorted songs, artists then songs sorted, or user
 * choice.
 */
package enums;

public enum RepertorioAction {
	primeira_musica, aleatorio, musicas_ordenadas, artistas_musicas_ordenadas, selecao_usuario
}

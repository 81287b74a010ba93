/*
 * Kinds of list item; CifraUtilsTest passes favourite, repertoire and song kinds to isBelowLimit
 * to check the free-plan limits.
 */
package enums;

public enum ItemKind {
	artista, artista_extra, artista_extra_pesquisa, artista_light, artista_pesquisa, favorito_artista, favorito_artista_extra, favorito_musica, favorito_musica_extra, genero, musica, musica_download, musica_extra, musica_extra_pesquisa, musica_light, musica_pesquisa, pasta, recente, recente_extra, repertorio, repertorio_musica, repertorio_musica_extra
}

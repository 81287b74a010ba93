/*
 * Seven message identifiers: an initial message, a feature-limit message and five ad-removal
 * prompts.
 */
package enums;

public enum LimitMessages {
	mensagem_inicial, mensagem_limite_funcionalidade, retirar_anuncio_navegacao, retirar_anuncio_repertorio, retirar_anuncio_setlist, retirar_anuncio_visualizador, retirar_anuncio_visualizador_final
}

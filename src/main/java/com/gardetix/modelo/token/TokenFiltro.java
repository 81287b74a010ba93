package com.gardetix.modelo.token;

/**
 * Bundles a user token with a filter of any type, both given to the constructor. Only the filter
 * has a getter.
 */
public class TokenFiltro {

    private TokenUsuario tokenUsuario;
    private Object filtro;

    public TokenFiltro(TokenUsuario tokenUsuario, Object filtro) {
        this.tokenUsuario = tokenUsuario;
        this.filtro = filtro;
    }

    public Object getFiltro() {
        return filtro;
    }
}

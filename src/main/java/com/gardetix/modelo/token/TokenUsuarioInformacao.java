/*
 * Pairs a user token with a UsuarioInformacao. Both start null and are filled through their
 * setters, and only the UsuarioInformacao can be read back.
 */
package com.gardetix.modelo.token;

import com.gardetix.modelo.volley.UsuarioInformacao;

public class TokenUsuarioInformacao {

    private TokenUsuario tokenUsuario = null;
    private UsuarioInformacao usuarioInformacao = null;

    public UsuarioInformacao getUsuarioInformacao() {
        return usuarioInformacao;
    }

    public void setTokenUsuario(TokenUsuario tokenUsuario) {
        this.tokenUsuario = tokenUsuario;
    }

    public void setUsuarioInformacao(UsuarioInformacao usuarioInformacao) {
        this.usuarioInformacao = usuarioInformacao;
    }
}

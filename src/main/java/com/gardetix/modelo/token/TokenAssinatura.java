/*
 * Pairs an Assinatura with the user token it belongs to. Only the Assinatura can be read back; the
 * token can only be set.
 */
package com.gardetix.modelo.token;

import com.gardetix.modelo.volley.Assinatura;

public class TokenAssinatura {

    private Assinatura assinatura;
    private TokenUsuario tokenUsuario;

    public Assinatura getAssinatura() {
        return assinatura;
    }

    public void setTokenUsuario(TokenUsuario tokenUsuario) {
        this.tokenUsuario = tokenUsuario;
    }
}

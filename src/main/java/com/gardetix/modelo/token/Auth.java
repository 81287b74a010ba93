/*
 * Holds the current session as a lazily created singleton. setSession stores the token and builds
 * a Usuario whose codigo is the token's user number. Both getters return null until it runs.
 */
package com.gardetix.modelo.token;

import com.gardetix.modelo.volley.Usuario;

public class Auth {

    private static Auth auth;
    private TokenUsuario tokenUsuario = null;
    private Usuario usuarioCodigo = null;

    private Auth() {

    }

    public static Auth getInstance() {
        if (auth == null) {
            auth = new Auth();
        }

        return auth;
    }

    public TokenUsuario getTokenUsuario() {
        return tokenUsuario;
    }

    public Usuario getUsuarioCodigo() {
        return usuarioCodigo;
    }

    /**
     * tokenUsuario must not be null, because getUsuario is called on it right away.
     */
    public void setSession(TokenUsuario tokenUsuario) {
        this.tokenUsuario = tokenUsuario;
        usuarioCodigo = new Usuario();
        usuarioCodigo.setCodigo(this.tokenUsuario.getUsuario());
    }
}

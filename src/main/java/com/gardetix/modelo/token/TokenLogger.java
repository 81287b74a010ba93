package com.gardetix.modelo.token;

import com.gardetix.modelo.volley.Logger;

/**
 * Bundles a user token with a Logger, both set once in the constructor. Only the Logger can be
 * read back.
 */
public class TokenLogger {

    private TokenUsuario tokenUsuario;
    private Logger logger;

    public TokenLogger(TokenUsuario tokenUsuario, Logger logger) {
        this.tokenUsuario = tokenUsuario;
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }
}

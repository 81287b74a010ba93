package com.gardetix.modelo.token;

/**
 * A token string plus a user number; Auth.setSession reads the number through getUsuario.
 */
public class TokenUsuario {

    private String token;
    private Integer usuario;

    public Integer getUsuario() {
        return usuario;
    }
}

package com.gardetix.modelo.volley;

import lombok.Setter;

/**
 * Profile details for a Usuario: cidade, bairro, coordinates and a Firebase Messaging token, all
 * null at first. Lombok setters exist for every field except codigo and bairro, and only the token
 * has a getter.
 */
public class UsuarioInformacao {

    private Integer codigo = null;
    @Setter private Usuario usuario = null;
    @Setter private Cidade cidade = null;
    private Bairro bairro = null;
    @Setter private Double latitude = null;
    @Setter private Double longitude = null;
    @Setter private String tokenFirebaseMessaging = null;

    public String getTokenFirebaseMessaging() {
        return tokenFirebaseMessaging;
    }
}

package com.gardetix.modelo.volley;

import lombok.Getter;

/**
 * Artista record. Lombok getters cover codigo, genero, letra and nome, while acesso and url have
 * none.
 */
public class Artista {

    private Integer acesso;
    @Getter private Integer codigo;
    @Getter private Genero genero;
    @Getter private String letra;
    @Getter private String nome;
    private String url;
}

package com.gardetix.modelo.volley;

import lombok.Getter;

/**
 * A codigo and nome pair set by the constructor; Lombok adds getCodigo, and nome has no accessor.
 */
public class RedeSocial {

    @Getter private Integer codigo;
    private String nome;

    public RedeSocial(Integer codigo, String nome) {
        this.codigo = codigo;
        this.nome = nome;
    }
}

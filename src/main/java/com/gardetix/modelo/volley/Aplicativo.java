package com.gardetix.modelo.volley;

import lombok.Getter;

/**
 * A codigo and nome set by the constructor; Lombok generates a getter for codigo alone.
 */
public class Aplicativo {

    @Getter private Integer codigo;
    private String nome;

    public Aplicativo(Integer codigo, String nome) {
        this.codigo = codigo;
        this.nome = nome;
    }
}

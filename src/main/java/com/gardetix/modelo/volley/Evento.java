package com.gardetix.modelo.volley;

/**
 * A codigo and nome pair set once by the constructor, with no accessors.
 */
public class Evento {

    private Integer codigo;
    private String nome;

    public Evento(Integer codigo, String nome) {
        this.codigo = codigo;
        this.nome = nome;
    }
}

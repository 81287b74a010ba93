package com.gardetix.modelo.volley;

/**
 * Links a codigo and nome to a Cidade, with no accessors declared.
 */
public class Bairro {

    private Integer codigo;
    private Cidade cidade;
    private String nome;
}

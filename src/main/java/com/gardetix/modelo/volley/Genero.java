package com.gardetix.modelo.volley;

import lombok.Getter;

/**
 * Genero record of codigo and nome, with a Lombok getter for nome only.
 */
public class Genero {

    private Integer codigo;
    @Getter private String nome;
}

package com.gardetix.modelo.volley;

import lombok.Setter;

/**
 * Holds codigo, nome, sigla and Pais, all starting null; Lombok generates setters for every field
 * except codigo.
 */
public class Estado {

    private Integer codigo = null;
    @Setter private String nome = null;
    @Setter private String sigla = null;
    @Setter private Pais pais = null;
}

package com.gardetix.modelo.volley;

/**
 * Package-private codigo, nome and letra, all null at first, with getters for codigo and nome
 * only.
 */
public class RetornoArtista {

    Integer codigo;
    String nome;
    String letra;

    public RetornoArtista() {

    }

    public Integer getCodigo() {
        return codigo;
    }

    public String getNome() {
        return nome;
    }
}

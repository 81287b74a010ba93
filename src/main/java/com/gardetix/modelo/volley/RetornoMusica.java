package com.gardetix.modelo.volley;

/**
 * Package-private codigo, nome and a nested RetornoArtista; getters cover only codigo and nome.
 */
public class RetornoMusica {

    Integer codigo;
    String nome;
    RetornoArtista retornoArtista;

    public RetornoMusica() {

    }

    public Integer getCodigo() {
        return codigo;
    }

    public String getNome() {
        return nome;
    }
}

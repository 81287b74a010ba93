package com.gardetix.modelo.volley;

/**
 * Groups codigo, trechoMusica, a RetornoMusica and a RetornoArtista in package-private fields,
 * with no accessors.
 */
public class RetornoCifra {

    Integer codigo;
    String trechoMusica;
    RetornoMusica musica;
    RetornoArtista artista;

    public RetornoCifra() {

    }
}

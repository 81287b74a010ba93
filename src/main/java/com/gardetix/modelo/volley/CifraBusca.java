package com.gardetix.modelo.volley;

/**
 * Groups palavrasCifra with a Musica and two Cifra values, cifra and cifraOriginal, with no
 * accessors.
 */
public class CifraBusca {

    private String palavrasCifra;
    private Musica musica;
    private Cifra cifra;
    private Cifra cifraOriginal;
}

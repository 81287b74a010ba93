package com.gardetix.modelo.volley;

import lombok.Getter;

/**
 * Chart record for a Musica. Lombok getters expose musica, capo, afinacao, tom and cifra, while
 * codigo, json and codigoCifraOriginal have no accessor.
 */
public class Cifra {

    private Integer codigo;
    @Getter private Musica musica;
    @Getter private Integer capo;
    @Getter private String afinacao;
    @Getter private String tom;
    @Getter private String cifra;
    private String json;
    private Integer codigoCifraOriginal;
}

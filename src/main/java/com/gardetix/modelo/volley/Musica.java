package com.gardetix.modelo.volley;

import lombok.Getter;

/**
 * Song record linked to its Artista. Lombok getters expose codigo, nome and artista, while url and
 * the six Integer fields from baixo to versoes have none.
 */
public class Musica {

    @Getter private Integer codigo;
    @Getter private String nome;
    @Getter private Artista artista;
    private String url;
    private Integer baixo;
    private Integer bateria;
    private Integer gaita;
    private Integer guitarpro;
    private Integer partitura;
    private Integer versoes;
}

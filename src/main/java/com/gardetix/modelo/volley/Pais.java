package com.gardetix.modelo.volley;

import lombok.Setter;

/**
 * Holds codigo, nome and sigla, all starting null; Lombok adds setters for nome and sigla, and
 * codigo has none.
 */
public class Pais {

    private Integer codigo = null;
    @Setter private String nome = null;
    @Setter private String sigla = null;
}

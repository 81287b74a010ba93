package com.gardetix.modelo.volley;

import lombok.Setter;

/**
 * Holds codigo, nome and Estado, all starting null; Lombok generates setters for nome and estado
 * only.
 */
public class Cidade {

    private Integer codigo = null;
    @Setter private String nome = null;
    @Setter private Estado estado = null;
}

package com.gardetix.modelo.volley;

import java.util.Date;

import lombok.Getter;

/**
 * Coupon record for an Aplicativo. Lombok getters expose aplicativo, nome, sku, descricao and
 * cupom, while codigo and cadastro have none.
 */
public class CupomResgate {

    private Integer codigo;
    @Getter private Aplicativo aplicativo;
    @Getter private String nome;
    @Getter private String sku;
    @Getter private String descricao;
    private Date cadastro;
    @Getter private String cupom;
}

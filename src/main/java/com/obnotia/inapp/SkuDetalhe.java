/*
 * Holds one product's SKU, title, description, price as text and as a number, and currency code.
 * All are set only by the constructor and read back through getters.
 */
package com.obnotia.inapp;

public class SkuDetalhe {
    private String sku;
    private String titulo;
    private String descricao;
    private String precoString;
    /**
     * Boxed Double, so the numeric price can be null.
     */
    private Double precoDouble;
    private String currency;

    /**
     * Stores each argument unchanged with no checks, so nulls reach the getters as is.
     */
    public SkuDetalhe(String sku, String titulo, String descricao, String precoString, Double precoDouble, String currency) {
        this.sku = sku;
        this.titulo = titulo;
        this.descricao = descricao;
        this.precoString = precoString;
        this.precoDouble = precoDouble;
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescricao() {
        return descricao;
    }

    public Double getPrecoDouble() {
        return precoDouble;
    }

    public String getSku() {
        return sku;
    }

    public String getTitulo() {
        return titulo;
    }
}

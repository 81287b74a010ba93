/*
 * Immutable pairing of an Integer key with a text label; both are stored exactly as given,
 * including null.
 */
package com.gardetix.modelo;

/**
 * Par de chave numérica e rótulo.
 */
public class IdLabelPair {
    private Integer key;
    private String label;

    public IdLabelPair(Integer key, String label) {
        this.key = key;
        this.label = label;
    }

    public Integer getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }
}

package com.gardetix.modelo.volley;

/**
 * Subscription record tied to a Usuario. The purchase fields are public and are read and written
 * directly, while codigo, usuario and autoRenewing have no accessors.
 */
public class Assinatura {

    private Integer codigo;
    private Usuario usuario;
    private boolean autoRenewing;
    public String orderId;
    public Integer purchaseState;
    public Long purchaseTime;
    public String purchaseToken;
    public String productId;
    public String packageName;
    public String developerPayload;
    public String developerPayloadEnviado;

    public String dataSignature;
}

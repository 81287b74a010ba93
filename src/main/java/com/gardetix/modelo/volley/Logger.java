/*
 * Log record carrying device details, app version, user, event, time and message; Lombok generates
 * only setters.
 */
package com.gardetix.modelo.volley;

import java.util.Date;

import lombok.Setter;

@Setter
public class Logger {

    private int sdkVersion;
    private String manufacturer;
    private String model;
    private Aplicativo aplicativo;
    private Integer appVersion;
    private String androidId;
    private Usuario usuario;
    private Evento evento;
    private Date date;
    private String message;
}

/*
 * User record with code, name and sign-in network; Lombok generates accessors.
 */
package com.gardetix.modelo.volley;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Usuario {

    private Integer codigo;
    private String nome;
    private RedeSocial redeSocial;
}

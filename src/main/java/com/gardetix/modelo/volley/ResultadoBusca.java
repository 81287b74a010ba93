package com.gardetix.modelo.volley;

import java.util.List;

/**
 * Package-private lists of artistas, musicas and cifras, each null until filled. The getters
 * return raw List types for the first two, and cifras has no getter.
 */
public class ResultadoBusca {

    List<Artista> artistas;
    List<Musica> musicas;
    List<Cifra> cifras;

    public ResultadoBusca() {

    }

    public List getArtistas() {
        return artistas;
    }

    public List getMusicas() {
        return musicas;
    }
}

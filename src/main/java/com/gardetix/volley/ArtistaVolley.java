/*
 * Sends a POST with the JSON of a TokenFiltro to the artist filter endpoint and announces the
 * outcome through CifraEventBroadcaster, tagged with the class of the caller's context. A
 * successful body is parsed as a list of RetornoArtista and broadcast as volley_artistas_filtro. A
 * 401 becomes usuario_nao_autenticado, and other failures show a toast and broadcast
 * volley_on_error_response. Volley calls getBody and getBodyContentType to send the request, then
 * parseNetworkResponse and one of the listeners.
 */
package com.gardetix.volley;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.token.TokenFiltro;
import com.gardetix.modelo.volley.RetornoArtista;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import app.core.CifraUtils;
import app.res.ResourceIds;

import org.apache.log4j.Logger;

import enums.EventType;

public class ArtistaVolley extends StringRequest {

    protected static final Logger log = Logger.getLogger(ArtistaVolley.class);
    /**
     * Static and shared by every instance: the static listeners read it when they fire, so they
     * use the context of the most recently constructed request.
     */
    private static Context context;
    private TokenFiltro tokenFiltro;

    public ArtistaVolley(TokenFiltro tokenFiltro, Context context) {
        // The listeners come from static factories because no instance member can be used before
        // super returns; the URL is built at construction from the current base URL.
        super(Request.Method.POST, buildUrl(), createResponseListener(), createErrorListener());
        this.tokenFiltro = tokenFiltro;

        this.context = context;
    }

    private static Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {

                    final NetworkResponse networkResponse = error.networkResponse;

                    if (networkResponse != null) {

                        // An unauthenticated user gets only this event, with no toast and no
                        // generic error event.
                        if (networkResponse.statusCode == 401) {
                            CifraEventBroadcaster.getInstance().broadcastWithType(EventType.usuario_nao_autenticado, context.getClass());
                            return;
                        }

                    }

                    CifraUtils.showToast(context.getString(ResourceIds.volley_error), context);

                    CifraEventBroadcaster.getInstance().broadcastWithType(EventType.volley_on_error_response, context.getClass());

                    log.error(error.getMessage(), error);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);

                    CifraUtils.showToast(context.getString(ResourceIds.unexpected_error), context);

                    CifraEventBroadcaster.getInstance().broadcastWithType(EventType.volley_on_error_response, context.getClass());

                }
            }
        };
    }

    private static Response.Listener createResponseListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    Gson g = new Gson();
                    // The TypeToken keeps the generic element type, which a plain List.class would
                    // lose, so Gson builds RetornoArtista objects instead of maps.
                    List<RetornoArtista> listRetornoArtista = g.fromJson(response.toString(), new TypeToken<List<RetornoArtista>>() {
                    }.getType());

                    List<List<RetornoArtista>> list = new ArrayList<>();
                    // Wrapped in a one-element outer list because broadcastListWithType carries a
                    // list of payload objects.
                    list.add(listRetornoArtista);
                    CifraEventBroadcaster.getInstance().broadcastListWithType(EventType.volley_artistas_filtro, list, context.getClass());
                } catch (Exception e) {
                    // A body that is not the expected JSON array ends here and is reported like a
                    // network error, without a toast.
                    CifraEventBroadcaster.getInstance().broadcastWithType(EventType.volley_on_error_response, context.getClass());
                    log.error(e.getMessage(), e);
                }
            }
        };
    }

    public static String buildUrl() {

        return ControlaVolley.getInstance().getBaseUrl() + "artista/getArtistasFiltro";
    }

    @Override
    public byte[] getBody() {
        try {
            Gson g = new Gson();
            String tokenFiltroJson = g.toJson(tokenFiltro);
            if (tokenFiltroJson == null) {
                return null;
            } else {
                return tokenFiltroJson.getBytes("utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    // Avisar ao servidor o tipo de conteúdo, sem isso ele não conhece o objeto de parâmetro passado na request
    @Override
    public String getBodyContentType() {
        // Volley's default content type is form-urlencoded, which would not describe this JSON
        // body.
        return "application/json; charset=utf-8";
    }

    // to parse the http data
    @Override
    protected com.android.volley.Response parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {

            // Decodes the body as UTF-8 whatever charset the response headers declare; the default
            // StringRequest parsing reads the header and falls back to ISO-8859-1.
            parsed = response != null ? new String(response.data, "UTF-8") : "";
        } catch (UnsupportedEncodingException e) {
            // nunca acontecerá pois é padrão UTF-8
            log.error(e.getMessage(), e);
            parsed = "";

        }

        // The cache entry is derived from the response headers, so Volley caches the result
        // according to the server's cache directives.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}

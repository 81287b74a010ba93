/*
 * Posts the JSON of a TokenFiltro to the combined artist and song search endpoint and broadcasts
 * the outcome through CifraEventBroadcaster, tagged with the class of the caller's context. A
 * successful body is parsed as one ResultadoBusca object and broadcast as
 * volley_artistas_musicas_filtro. On error, a server error body is first decoded and parsed as
 * JSON, and only decode or parse failures are logged. After that, a 401 becomes
 * usuario_nao_autenticado, and any other failure shows a toast and broadcasts
 * volley_on_error_response.
 */
package com.gardetix.volley;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.token.TokenFiltro;
import com.gardetix.modelo.volley.ResultadoBusca;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import app.core.CifraUtils;
import app.res.ResourceIds;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import enums.EventType;

public class BuscaVolley extends StringRequest {

    protected static final Logger log = Logger.getLogger(BuscaVolley.class);
    /**
     * Static and shared by every instance, so the static listeners use the context of the most
     * recently constructed request when they fire.
     */
    private static Context context;
    private TokenFiltro tokenFiltro;

    public BuscaVolley(TokenFiltro tokenFiltro, Context context) {
        // Listeners are built in static factories because instance members cannot be used before
        // super returns.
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

                    // Only a ServerError with a response body is decoded here; whatever happens
                    // inside, control falls through to the status check below.
                    if (error instanceof ServerError && networkResponse != null) {
                        try {

                            // Uses the charset from the response headers, falling back to utf-8
                            // when none is declared.
                            String res = new String(networkResponse.data,
                                    com.android.volley.toolbox.HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            JSONObject obj = new JSONObject(res);

                        } catch (UnsupportedEncodingException e1) {
                            // Couldn't properly decode data to string
                            log.error(e1.getMessage(), e1);
                        } catch (JSONException e2) {
                            // returned data is not JSONObject?
                            log.error(e2.getMessage(), e2);
                        }
                    }

                    // A 401 produces only usuario_nao_autenticado, with no toast and no generic
                    // error event.
                    if (networkResponse != null) {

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
                    // If the handling above throws, the user still sees a generic unexpected-error
                    // toast and listeners still get volley_on_error_response.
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
                    // The body is a single JSON object, not an array, so one ResultadoBusca is
                    // built from it.
                    ResultadoBusca resultadoBusca = g.fromJson(response.toString(), new TypeToken<ResultadoBusca>() {
                    }.getType());

                    List<ResultadoBusca> list = new ArrayList<>();
                    // Wrapped in a one-element list because broadcastListWithType carries a list
                    // of payload objects.
                    list.add(resultadoBusca);
                    CifraEventBroadcaster.getInstance().broadcastListWithType(EventType.volley_artistas_musicas_filtro, list, context.getClass());
                } catch (Exception e) {
                    // A body that does not parse as a ResultadoBusca is reported like a network
                    // error, without a toast.
                    CifraEventBroadcaster.getInstance().broadcastWithType(EventType.volley_on_error_response, context.getClass());
                    log.error(e.getMessage(), e);
                }
            }
        };
    }

    public static String buildUrl() {

        return ControlaVolley.getInstance().getBaseUrl() + "busca/getArtistasMusicas";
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

            // Decoded as UTF-8 regardless of the declared charset, unlike the default
            // StringRequest parsing, which falls back to ISO-8859-1.
            parsed = response != null ? new String(response.data, "UTF-8") : "";
        } catch (UnsupportedEncodingException e) {
            // nunca acontecerá pois é padrão UTF-8
            log.error(e.getMessage(), e);
            parsed = "";

        }

        // The cache entry is derived from the response headers, so caching follows the server's
        // cache directives.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}

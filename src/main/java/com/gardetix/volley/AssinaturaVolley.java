/*
 * Posts the JSON of a TokenAssinatura to the subscription log endpoint and reports only success or
 * failure through CifraEventBroadcaster, tagged with the class of the caller's context. The
 * response body is ignored. A success broadcasts assinatura_logada, and any error, a 401 included,
 * broadcasts erro_log_assinatura without a toast.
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
import com.gardetix.modelo.token.TokenAssinatura;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

import enums.EventType;

public class AssinaturaVolley extends StringRequest {

    protected static final Logger log = Logger.getLogger(AssinaturaVolley.class);
    /**
     * Static and shared by all instances, so the static listeners tag events with the context of
     * the latest request constructed.
     */
    private static Context context;
    private TokenAssinatura tokenAssinatura;

    public AssinaturaVolley(TokenAssinatura tokenAssinatura, Context context) {
        // Listeners come from static factories because instance members cannot be used until super
        // returns; the URL is fixed at construction from the current base URL.
        super(Request.Method.POST, buildUrl(), createResponseListener(), createErrorListener());
        this.tokenAssinatura = tokenAssinatura;

        this.context = context;
    }

    private static Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {

                    CifraEventBroadcaster.getInstance().broadcastWithType(EventType.erro_log_assinatura, context.getClass());

                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        };
    }

    private static Response.Listener createResponseListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Fires whenever Volley delivers a response; the content of that response is
                    // not inspected.
                    CifraEventBroadcaster.getInstance().broadcastWithType(EventType.assinatura_logada, context.getClass());

                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        };
    }

    public static String buildUrl() {

        return ControlaVolley.getInstance().getBaseUrl() + "assinatura/log";
    }

    @Override
    public byte[] getBody() {
        try {
            Gson g = new Gson();
            // Serializes the token stored by the constructor; Volley calls getBody when it sends
            // the request, after construction.
            String tokenFiltroJson = g.toJson(tokenAssinatura);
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
        // Volley defaults to a form-urlencoded content type, which would not describe this JSON
        // body.
        return "application/json; charset=utf-8";
    }

    // to parse the http data
    @Override
    protected com.android.volley.Response parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {

            // Decoded as UTF-8 regardless of the declared charset; the string reaches onResponse,
            // which does not read it.
            parsed = response != null ? new String(response.data, "UTF-8") : "";
        } catch (UnsupportedEncodingException e) {
            // nunca acontecerá pois é padrão UTF-8
            log.error(e.getMessage(), e);
            parsed = "";

        }

        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}

/*
 * Posts a TokenFiltro as JSON to one of two coupon endpoints, selected by the integer 1 (coupon
 * information) or 2 (redemption), and reports the outcome through CifraEventBroadcaster. The same
 * integer picks the URL in buildUrl and the branch in the success listener, which captures it per
 * request. Context and metodo are static, so error handling uses the Context of the latest
 * CupomResgateVolley built. Statuses 401, 400 and 410 map to dedicated events, and other failures
 * show a toast.
 */
package com.gardetix.volley;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.gardetix.modelo.token.TokenFiltro;
import com.gardetix.modelo.volley.CupomResgate;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import app.res.ResourceIds;

import org.apache.log4j.Logger;

import enums.EventType;

import app.core.CifraUtils;

public class CupomResgateVolley extends StringRequest {
	protected static final Logger log = Logger.getLogger(CupomResgateVolley.class);
	private static Context context;
	private static Integer metodo;
	private TokenFiltro tokenFiltro;

	public CupomResgateVolley(TokenFiltro tokenFiltro, Integer metodo, Context context) {
		super(Method.POST, buildUrl(metodo), buildListener(metodo), buildErrorListener());
		this.tokenFiltro = tokenFiltro;
		// Assigns the static field through this, so every instance shares it; the listener reads
		// its own captured copy instead.
		this.metodo = metodo;
		this.context = context;
	}

	static Context getContext() {
		return context;
	}

	private static Response.ErrorListener buildErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {

					NetworkResponse response = error.networkResponse;

					// Checked in order: 401 unauthenticated, 400 invalid coupon, 410 expired
					// coupon; each broadcasts and returns with no toast or log.
					if (response != null) {
						if (response.statusCode == 401) {
							CifraEventBroadcaster.getInstance().broadcastWithType(EventType.usuario_nao_autenticado, getContext().getClass());
							return;
						} else if (response.statusCode == 400) {
							CifraEventBroadcaster.getInstance().broadcastWithType(EventType.informacoes_cupom_invalido, getContext().getClass());
							return;
						} else if (response.statusCode == 410) {
							CifraEventBroadcaster.getInstance().broadcastWithType(EventType.informacoes_cupom_expirado, getContext().getClass());
							return;
						}
					}

					// Reached for any other status, or when the error carries no network response.
					CifraUtils.showToast(getContext().getString(ResourceIds.erroRequisicao), getContext());
					CifraEventBroadcaster.getInstance().broadcastWithType(EventType.volley_on_error_response, getContext().getClass());
					log.error(error.getMessage(), error);
				} catch (Exception e) {
					CifraUtils.showToast(getContext().getString(ResourceIds.erroProcessamento), getContext());
					CifraEventBroadcaster.getInstance().broadcastWithType(EventType.volley_on_error_response, getContext().getClass());
					log.error(e.getMessage(), e);
				}
			}
		};
	}

	private static Response.Listener<String> buildListener(final Integer metodo) {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {

					// metodo is an Integer, so == against an int literal unboxes and compares
					// values; any value other than 1 or 2 does nothing on success.
					if (metodo == 1) {
						Gson gson = new Gson();
						// Parses one CupomResgate object, not a list, and wraps it in a
						// one-element list; this broadcast carries no Context class, unlike the
						// error paths.
						CupomResgate cupomResgate = gson.fromJson(response.toString(), new TypeToken<CupomResgate>() {
						}.getType());

						List lista = new ArrayList<CupomResgate>();
						lista.add(cupomResgate);

						CifraEventBroadcaster.getInstance().broadcastList(EventType.informacoes_cupom_adquirido, lista);
					} else if (metodo == 2) {
						// Redemption ignores the response body and only signals success.
						CifraEventBroadcaster.getInstance().broadcast(EventType.cupom_resgatado);
					}

				} catch (Exception e) {
					// Failures on success are only logged, so the screen receives no event.
					log.error(e.getMessage(), e);
				}
			}
		};
	}

	// 1: informações do cupom; 2: resgate do cupom
	public static String buildUrl(Integer acao) {
		// A null acao throws NullPointerException when the switch unboxes it; other unmatched
		// values return null.
		switch (acao) {
			case 1:
				return ControlaVolley.getInstance().getBaseUrl() + "cupomResgate/informacoesCupom";
			case 2:
				return ControlaVolley.getInstance().getBaseUrl() + "cupomResgate/resgatarCupom";
		}
		return null;
	}

	@Override
	public byte[] getBody() {
		try {
			Gson gson = new Gson();
			String requestBody = gson.toJson(tokenFiltro);

			if (requestBody == null)
				return null;
			else
				return requestBody.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public String getBodyContentType() {
		return "application/json; charset=utf-8";
	}

	@Override
	protected Response parseNetworkResponse(NetworkResponse response) {
		String responseString = "";

		if (response != null) {
			try {
				// A null response leaves the empty string, which Gson parses to null, so for
				// metodo 1 the broadcast list would hold null.
				responseString = new String(response.data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				log.error(e.getMessage(), e);
			}
		}

		return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
	}
}

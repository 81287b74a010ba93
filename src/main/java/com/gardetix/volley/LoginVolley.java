/*
 * Posts a Usuario as JSON to login/auth and turns the reply into authentication events on
 * CifraEventBroadcaster. A success body is parsed into a TokenUsuario and broadcast as
 * usuario_autenticado, while a 401 becomes usuario_nao_autenticado. The Context is kept in a
 * static field, so listeners use the Context of the latest LoginVolley built, and every event
 * carries that Context's class.
 */
package com.gardetix.volley;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.gardetix.modelo.token.TokenUsuario;
import com.gardetix.modelo.volley.Usuario;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import app.res.ResourceIds;

import org.apache.log4j.Logger;

import enums.EventType;

import app.core.CifraUtils;

public class LoginVolley extends StringRequest {
	protected static final Logger log = Logger.getLogger(LoginVolley.class);
	private static Context context;
	private Usuario usuario;

	public LoginVolley(Usuario usuario, Context context) {
		super(Method.POST, buildUrl(), buildListener(), buildErrorListener());
		this.usuario = usuario;
		LoginVolley.context = context;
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

					if (response != null) {
						// Here the 401 case is logged before broadcasting, but still shows no
						// toast.
						if (response.statusCode == 401) {
							log.error(error.getMessage(), error);
							CifraEventBroadcaster.getInstance().broadcastWithType(EventType.usuario_nao_autenticado, getContext().getClass());
							return;
						}
					}

					// Any other status, or a failure with no network response, shows the
					// request-error toast.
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

	private static Response.Listener<String> buildListener() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					TokenUsuario tokenUsuario = null;
					Gson gson = new Gson();
					// An empty body, produced when parseNetworkResponse had no response, makes
					// Gson return null and takes the branch below; invalid JSON throws into the
					// catch.
					tokenUsuario = gson.fromJson(response.toString(), TokenUsuario.class);

					if (tokenUsuario == null) {
						CifraEventBroadcaster.getInstance().broadcastWithType(EventType.volley_on_error_response, getContext().getClass());
						log.error("LoginVolley - getListener() - tokenUsuario == null");
						return;
					}

					// Receivers get a one-element list whose item is the TokenUsuario.
					List lista = new ArrayList();
					lista.add(tokenUsuario);
					CifraEventBroadcaster.getInstance().broadcastListWithType(EventType.usuario_autenticado, lista, getContext().getClass());

				} catch (Exception e) {
					// Parsing failures broadcast the generic error with no toast, unlike the error
					// listener.
					CifraEventBroadcaster.getInstance().broadcastWithType(EventType.volley_on_error_response, getContext().getClass());
					log.error(e.getMessage(), e);
				}
			}
		};
	}

	public static String buildUrl() {
		return ControlaVolley.getInstance().getBaseUrl() + "login/auth";
	}

	@Override
	public byte[] getBody() {
		try {
			Gson gson = new Gson();
			String requestBody = gson.toJson(usuario);

			if (requestBody == null)
				return null;
			else
				return requestBody.getBytes("utf-8");
		} catch (Exception e) {
			// Catches any Exception, not only encoding errors, and returns null so the request
			// carries no body.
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
		// A decoding failure is returned as a ServerError, so Volley calls the error listener
		// instead of delivering an empty string to the success listener.
		try {
			String stringResponse = "";

			if (response != null)
				stringResponse = new String(response.data, "UTF-8");

			return Response.success(stringResponse, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage(), e);
			return Response.error(new ServerError(response));
		}
	}
}

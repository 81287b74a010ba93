/*
 * Sends a POST whose JSON body is the serialized TokenFiltro to one of three cifra endpoints,
 * chosen by the ArtistDao value, and turns the reply into events on CifraEventBroadcaster. The
 * constructor can only pass static builders to super, so the URL and both listeners are fixed
 * before any field is set. The action and the Context live in static fields, so every listener
 * here reads the Context of the most recently constructed CifraVolley. parseNetworkResponse
 * decodes the bytes as UTF-8, and the success listener parses them into a list of Cifra; failures
 * become a toast plus an error event.
 */
package com.gardetix.volley;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.gardetix.modelo.token.TokenFiltro;
import com.gardetix.modelo.volley.Cifra;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import app.res.ResourceIds;

import org.apache.log4j.Logger;

import enums.ArtistDao;
import enums.EventType;

import app.core.CifraUtils;

public class CifraVolley extends StringRequest {
	protected static final Logger log = Logger.getLogger(CifraVolley.class);
	private static ArtistDao acaoCifraVolley;
	private static Context context;
	private TokenFiltro tokenFiltro;

	public CifraVolley(TokenFiltro tokenFiltro, ArtistDao acao, Context context) {
		// buildUrl returns null for any ArtistDao other than the three it handles, and
		// buildListener captures acao per request, so the success branch does not depend on the
		// static field.
		super(Method.POST, buildUrl(acao), buildListener(acao), buildErrorListener());
		this.tokenFiltro = tokenFiltro;
		acaoCifraVolley = acao;
		CifraVolley.context = context;
	}

	static ArtistDao getAcao() {
		return acaoCifraVolley;
	}

	static Context getContext() {
		return context;
	}

	/**
	 * A 401 counts as an authentication failure: it only broadcasts usuario_nao_autenticado and
	 * returns, with no toast or log. Any other status, or a failure that carries no network
	 * response, shows the request-error toast and broadcasts volley_on_error_response.
	 */
	private static Response.ErrorListener buildErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					NetworkResponse response = error.networkResponse;

					if (response != null) {
						if (response.statusCode == 401) {
							CifraEventBroadcaster.getInstance().broadcastWithType(EventType.usuario_nao_autenticado, CifraVolley.getContext().getClass());
							return;
						}
					}

					CifraUtils.showToast(CifraVolley.getContext().getString(ResourceIds.erroRequisicao), CifraVolley.getContext());
					CifraEventBroadcaster.getInstance().broadcastWithType(EventType.volley_on_error_response, CifraVolley.getContext().getClass());
					log.error(error.getMessage(), error);
				} catch (Exception e) {
					// If anything in the normal error handling throws, the processing-error text
					// is shown instead, followed by the same generic error event.
					log.error(e.getMessage(), e);
					CifraUtils.showToast(CifraVolley.getContext().getString(ResourceIds.erroProcessamento), CifraVolley.getContext());
					CifraEventBroadcaster.getInstance().broadcastWithType(EventType.volley_on_error_response, CifraVolley.getContext().getClass());
				}
			}
		};
	}

	private static Response.Listener<String> buildListener() {
		return buildListener(CifraVolley.getAcao());
	}

	private static Response.Listener<String> buildListener(final ArtistDao acao) {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					Gson gson = new Gson();
					// An empty body, which parseNetworkResponse yields when there is no response,
					// makes Gson return null and leads to the toast below; malformed JSON throws
					// into the catch.
					List<Cifra> cifras = gson.fromJson(response.toString(), new TypeToken<List<Cifra>>() {
					}.getType());

					if (cifras == null) {
						CifraUtils.showToast(CifraVolley.getContext().getString(ResourceIds.erroCarregarCifras), CifraVolley.getContext());
						return;
					}

					// The whole List<Cifra> is added as the single element, so receivers get a
					// one-element list whose first item is the list of cifras.
					List lista = new ArrayList<>();
					lista.add(cifras);

					// Only CifrasByMusica has its own event; both CifrasByArtista and
					// CifrasByNomeArtista broadcast volley_cifras_by_artista.
					if (acao == ArtistDao.CifrasByMusica)
						CifraEventBroadcaster.getInstance().broadcastListWithType(EventType.volley_cifras_by_musica, lista, CifraVolley.getContext().getClass());
					else
						CifraEventBroadcaster.getInstance().broadcastListWithType(EventType.volley_cifras_by_artista, lista, CifraVolley.getContext().getClass());
				} catch (Exception e) {
					CifraUtils.showToast(CifraVolley.getContext().getString(ResourceIds.erroCarregarCifras), CifraVolley.getContext());
					CifraEventBroadcaster.getInstance().broadcastWithType(EventType.volley_on_error_response, CifraVolley.getContext().getClass());
					log.error(e.getMessage(), e);
				}
			}
		};
	}

	/**
	 * Each path is appended to getBaseUrl, which already ends in a slash. A null acao throws
	 * NullPointerException from the enum switch.
	 */
	public static String buildUrl(ArtistDao acao) {
		switch (acao) {
			case CifrasByMusica:
				return ControlaVolley.getInstance().getBaseUrl() + "cifra/getCifrasByMusica";
			case CifrasByArtista:
				return ControlaVolley.getInstance().getBaseUrl() + "cifra/getCifrasByArtista";
			case CifrasByNomeArtista:
				return ControlaVolley.getInstance().getBaseUrl() + "cifra/getCifrasByNomeArtista";
		}
		return null;
	}

	/**
	 * Serializes the whole TokenFiltro with default Gson settings and encodes it as UTF-8 to match
	 * getBodyContentType.
	 */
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

	/**
	 * Decodes the body as UTF-8 whatever charset the headers declare and derives the cache entry
	 * from the headers; a null response is delivered as a successful empty string.
	 */
	@Override
	protected Response parseNetworkResponse(NetworkResponse response) {
		String responseString = "";

		if (response != null) {
			try {
				responseString = new String(response.data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				log.error(e.getMessage(), e);
			}
		}

		return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
	}
}

/*
 * Sends a POST request carrying a filter token as JSON and turns the reply into a list of
 * RetornoMusica objects, which it publishes through CifraEventBroadcaster. The constructor fixes
 * the URL and both listeners. Volley then calls getBody and getBodyContentType to build the
 * request, and parseNetworkResponse decodes the reply as UTF-8. Finally, one of the static
 * listeners reads the shared context to tag events and show toasts.
 */
package com.gardetix.volley;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.gardetix.modelo.token.TokenFiltro;
import com.gardetix.modelo.volley.RetornoMusica;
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

/**
 * Classe que será utilizada pelo volley para buscar as musicas de um determinado artista
 */
public class MusicaVolley extends StringRequest
{
	protected final static Logger log = Logger.getLogger(MusicaVolley.class);
	/**
	 * Static and shared by every instance, and each constructor call replaces it. The listeners
	 * read it only when a callback runs, so they always use the context passed to the most
	 * recently built request.
	 */
	private static Context context;

	private TokenFiltro tokenFiltro;
	
	public MusicaVolley(TokenFiltro tokenFiltro, Context context)
	{
		// The listeners come from static methods because they are created before this object
		// exists. They can reach the context only through the static field.
		super(Request.Method.POST,
			  buildMusicasByArtistaUrl(),
			  createResponseListener(),
			  createErrorListener());

		this.tokenFiltro = tokenFiltro;
		this.context = context;
	}

	static Context getContext()
	{
		return context;
	}

	private static Response.ErrorListener createErrorListener()
	{
		Response.ErrorListener ret;

		ret = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				try
				{
					NetworkResponse networkResponse = error.networkResponse;

					// A 401 status sends only the not-authenticated event. Any other failure,
					// including one with no network response, shows a toast, sends the generic
					// error event and logs the error.
					if( networkResponse != null
							&& networkResponse.statusCode == 401 )
					{
						CifraEventBroadcaster.getInstance().broadcastWithType(EventType.usuario_nao_autenticado, getContext().getClass());
					}
					else
					{
						CifraUtils.showToast(MusicaVolley.getContext().getString(ResourceIds.nao_foi_possivel_carregar_dados_servidor), MusicaVolley.getContext());
						CifraEventBroadcaster.getInstance().broadcastWithType(EventType.volley_on_error_response, MusicaVolley.getContext().getClass());
						log.error( error.getMessage(), error );
					}
				}
				catch(Exception e)
				{
					// If handling the error throws, a generic error message is shown instead, and
					// the same error event is still sent.
					CifraUtils.showToast(MusicaVolley.getContext().getString(ResourceIds.app_erro_ocorrido), MusicaVolley.getContext());
					CifraEventBroadcaster.getInstance().broadcastWithType(EventType.volley_on_error_response, MusicaVolley.getContext().getClass());
					log.error( e.getMessage(), e );
				}
			}
		};

		return ret;
	}


	private static Response.Listener createResponseListener()
	{
		Response.Listener<String> ret;

		ret = new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				List<RetornoMusica> list = null;
				List<Object> listSaida;

				try
				{
					// The reply text must be a JSON array, which is parsed into a list of
					// RetornoMusica.
					list = new Gson().fromJson(response.toString(),
							new TypeToken<List<RetornoMusica>>(){}.getType());

					listSaida = new ArrayList<Object>();
					// The whole list is added as a single element, so listSaida always has size
					// one, with the list at index 0.
					listSaida.add(list);

					CifraEventBroadcaster.getInstance().broadcastListWithType(EventType.volley_musicas_by_artista, listSaida, getContext().getClass());
				}
				catch(Exception e)
				{
					// A malformed reply is only logged, and no volley_musicas_by_artista event is
					// sent.
					log.error( e.getMessage(), e );
				}
			}
		};
		return ret;
	}

	public static String buildMusicasByArtistaUrl()
	{
		String ret;

		// Runs once per constructor call, so a later change to the base URL affects only requests
		// built afterwards.
		ret = ControlaVolley.getInstance().getBaseUrl() + "musica/getMusicasArtista";

		return ret;
	}

	@Override
	public byte[] getBody()
	{
		byte[] ret = null;
		String json;

		try
		{
			json = new Gson().toJson(tokenFiltro);
			if( json == null )
			{
				ret = null;
			}
			else
			{
				// Serializes the whole tokenFiltro and encodes it as UTF-8, matching the charset
				// declared in getBodyContentType.
				ret = json.getBytes("utf-8");
			}
		}
		catch (UnsupportedEncodingException uee)
		{
			log.error( uee.getMessage(), uee );
			ret = null;
		}

		return ret;
	}

	@Override
	public String getBodyContentType()
	{
		return "application/json; charset=utf-8";
	}

	@Override
	protected Response parseNetworkResponse(NetworkResponse response)
	{
		String responseString = "";
		if (response != null)
		{
			try
			{
				// Decodes as UTF-8 regardless of the response headers. If decoding fails, the
				// empty string is still delivered as a success.
				responseString = new String(response.data, "UTF-8");
			}
			catch(UnsupportedEncodingException uee)
			{
				log.error( uee.getMessage(), uee );
			}
		}

		return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
	}
}

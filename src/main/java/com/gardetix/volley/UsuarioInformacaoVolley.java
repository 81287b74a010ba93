/*
 * Posts a user-information token as JSON to the save-or-update endpoint and publishes the single
 * UsuarioInformacao object in the reply through CifraEventBroadcaster. Volley builds the body with
 * getBody, decodes the reply as UTF-8 in parseNetworkResponse and hands that text to the response
 * listener, which parses and broadcasts it. The error listener only logs, so a failed call raises
 * no event and shows no message.
 */
package com.gardetix.volley;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.gardetix.modelo.token.TokenUsuarioInformacao;
import com.gardetix.modelo.volley.UsuarioInformacao;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import enums.EventType;

/**
 * Classe que será utilizada para baixa ou atualizar as informacoes do usuario
 */
public class UsuarioInformacaoVolley extends StringRequest
{
	protected final static Logger log = Logger.getLogger(UsuarioInformacaoVolley.class);
	/**
	 * Static and shared by every instance, and each constructor call replaces it.
	 */
	private static Context context;

	private TokenUsuarioInformacao tokenUsuarioInformacao;
	
	public UsuarioInformacaoVolley(TokenUsuarioInformacao tokenUsuarioInformacao, Context context)
	{
		// The URL and listeners are fixed before the fields are set. This is why the listener
		// factories are static and cannot see tokenUsuarioInformacao.
		super(Request.Method.POST,
			  buildSaveOrUpdateUrl(),
			  createResponseListener(),
			  createErrorListener());

		this.tokenUsuarioInformacao = tokenUsuarioInformacao;
		this.context = context;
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
					// Every failure, a 401 included, is only logged here. MusicaVolley, by
					// contrast, broadcasts events and shows toasts.
					log.error( error.getMessage(), error );
				}
				catch(Exception e)
				{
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
				UsuarioInformacao usuarioInformacao;
				List<Object> listSaida;

				try
				{
					// The reply text must be a single JSON object, not an array.
					usuarioInformacao = new Gson().fromJson(response.toString(),
							new TypeToken<UsuarioInformacao>(){}.getType());

					listSaida = new ArrayList<Object>();
					listSaida.add(usuarioInformacao);

					// Broadcast without a context class, unlike MusicaVolley. listSaida always
					// holds exactly one element, the parsed object.
					CifraEventBroadcaster.getInstance().broadcastList(EventType.usuario_informacao_inserido, listSaida);
				}
				catch(Exception e)
				{
					// A parse failure is logged, and nothing is broadcast.
					log.error( e.getMessage(), e );
				}
			}
		};
		return ret;
	}

	public static String buildSaveOrUpdateUrl()
	{
		String ret;

		ret = ControlaVolley.getInstance().getBaseUrl() + "usuarioInformacao/saveOrUpdate";

		return ret;
	}

	@Override
	public byte[] getBody()
	{
		byte[] ret = null;
		String json;

		try
		{
			json = new Gson().toJson(tokenUsuarioInformacao);
			if( json == null )
			{
				ret = null;
			}
			else
			{
				// The serialized token is encoded as UTF-8 to match the charset in
				// getBodyContentType.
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
				// If decoding fails, the empty string remains and is still delivered as a success.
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

/*
 * Sends a TokenLogger as JSON to the logger endpoint as a fire-and-forget request: the success
 * listener does nothing and the error listener only logs. Dates are written with a fixed pattern
 * rather than Gson's default format.
 */
package com.gardetix.volley;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.gardetix.modelo.token.TokenLogger;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class LoggerVolley extends StringRequest {
	protected static final Logger log = Logger.getLogger(LoggerVolley.class);
	private static Context context;
	private TokenLogger tokenLogger;

	public LoggerVolley(TokenLogger tokenLogger, Context context) {
		super(Method.POST, buildUrl(), buildListener(), buildErrorListener());
		this.tokenLogger = tokenLogger;
		LoggerVolley.context = context;
	}

	private static Response.ErrorListener buildErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Failures are never broadcast, so a failed log upload has no visible effect in
				// the app.
				log.error(error.getMessage(), error);
			}
		};
	}

	private static Response.Listener<String> buildListener() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
			}
		};
	}

	public static String buildUrl() {
		return ControlaVolley.getInstance().getBaseUrl() + "logger/loggerEvento";
	}

	@Override
	public byte[] getBody() {
		try {
			// The pattern writes millisecond precision, and 'Z' is a quoted literal, so the letter
			// is appended as-is rather than computed from a time zone.
			String requestBody = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create().toJson(tokenLogger);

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
		// A null response yields an empty success string, which the empty listener ignores.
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

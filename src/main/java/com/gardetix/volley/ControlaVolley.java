/*
 * Owns the single RequestQueue and retry policy shared by every request class in this package, and
 * supplies the base URL they build endpoints from. getInstance lazily creates one instance whose
 * constructor reads host and port from system properties and builds a 10-second timeout policy;
 * these and the queue sit in static fields. Each enqueue method follows one path: return silently
 * when the payload is null, build the matching request, create the queue from the first Context
 * seen, attach the policy and add the request. Results arrive later through the request listeners;
 * exceptions here are logged and mostly broadcast.
 */
package com.gardetix.volley;

import android.app.Activity;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;
import com.gardetix.modelo.token.TokenAssinatura;
import com.gardetix.modelo.token.TokenFiltro;
import com.gardetix.modelo.token.TokenLogger;
import com.gardetix.modelo.token.TokenUsuarioInformacao;
import com.gardetix.modelo.volley.Usuario;
import com.gardetix.modelo.CifraEventBroadcaster;

import org.apache.log4j.Logger;

import enums.ArtistDao;
import enums.EventType;

public class ControlaVolley {
	protected static final Logger log = Logger.getLogger(ControlaVolley.class);
	private static ControlaVolley instance;
	/**
	 * Created by the first enqueue call from that call's Context and then reused for every later
	 * request, whatever Context those pass.
	 */
	private static RequestQueue requestQueue;
	private static String ip;
	private static String porta;
	private static int socketTimeout;
	/**
	 * The same RetryPolicy instance is attached to every request this class queues.
	 */
	private static RetryPolicy policy;

	/**
	 * Every construction overwrites the static settings, and the properties are read only here, so
	 * changing servidor.ip or servidor.porta later does not alter getBaseUrl.
	 */
	public ControlaVolley() {
		ip = System.getProperty("servidor.ip", "203.0.113.10");
		porta = System.getProperty("servidor.porta", "8080");
		// DefaultRetryPolicy takes milliseconds, so 10 * 1000 gives a 10000 ms initial timeout,
		// combined with Volley's default retry count and backoff multiplier.
		socketTimeout = 10 * 1000; // 10 segundos
		policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
	}

	/**
	 * Request classes call this from their static buildUrl while being constructed, so the
	 * instance and its settings exist before any request does.
	 */
	public static ControlaVolley getInstance() {
		if (instance == null)
			instance = new ControlaVolley();

		return instance;
	}

	/**
	 * The filter accepts every request, so all queued or running requests are cancelled; before
	 * the first enqueue there is no queue and nothing happens.
	 */
	public void cancelAll() {
		if (requestQueue != null) {
			requestQueue.cancelAll(new RequestQueue.RequestFilter() {
				@Override
				public boolean apply(Request<?> request) {
					return true;
				}
			});
		}
	}

	/**
	 * A null tokenFiltro throws NullPointerException at getFiltro, which the catch turns into an
	 * untyped volley_on_error_response broadcast; the same holds for the other enqueue methods.
	 */
	public void enqueueArtistaRequest(TokenFiltro tokenFiltro, Activity activity) {
		try {

			// A null filter is dropped silently: no request is sent and no event is broadcast, so
			// the caller hears nothing back.
			if (tokenFiltro.getFiltro() == null)
				return;

			Request<String> request = new ArtistaVolley(tokenFiltro, activity);

			if (requestQueue == null)
				requestQueue = Volley.newRequestQueue(activity);

			// Set before add so the queue dispatches the request with the shared 10-second policy
			// rather than the request's default one.
			request.setRetryPolicy(policy);
			requestQueue.add(request);

		} catch (Exception e) {
			// This broadcast carries no Context class, unlike the typed error events the request
			// listeners send.
			CifraEventBroadcaster.getInstance().broadcast(EventType.volley_on_error_response);
			log.error(e.getMessage(), e);
		}
	}

	public void enqueueBuscaRequest(TokenFiltro tokenFiltro, Activity activity) {
		try {

			if (tokenFiltro.getFiltro() == null)
				return;

			Request<String> request = new BuscaVolley(tokenFiltro, activity);

			if (requestQueue == null)
				requestQueue = Volley.newRequestQueue(activity);

			request.setRetryPolicy(policy);
			requestQueue.add(request);

		} catch (Exception e) {
			CifraEventBroadcaster.getInstance().broadcast(EventType.volley_on_error_response);
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Accepts any Context, unlike enqueueCifrasByMusica, and CifraVolley stores it statically for
	 * its listeners.
	 */
	public void enqueueCifrasByArtista(TokenFiltro tokenFiltro, Context context) {
		try {
			if (tokenFiltro.getFiltro() == null)
				return;

			Request<String> request = new CifraVolley(tokenFiltro, ArtistDao.CifrasByArtista, context);

			if (requestQueue == null)
				requestQueue = Volley.newRequestQueue(context);

			request.setRetryPolicy(policy);
			requestQueue.add(request);

		} catch (Exception e) {
			CifraEventBroadcaster.getInstance().broadcast(EventType.volley_on_error_response);
			log.error(e.getMessage(), e);
		}
	}

	public void enqueueCifrasByMusica(TokenFiltro tokenFiltro, Activity activity) {
		try {
			if (tokenFiltro.getFiltro() == null)
				return;

			Request<String> request = new CifraVolley(tokenFiltro, ArtistDao.CifrasByMusica, activity);

			if (requestQueue == null)
				requestQueue = Volley.newRequestQueue(activity);

			request.setRetryPolicy(policy);
			requestQueue.add(request);

		} catch (Exception e) {
			CifraEventBroadcaster.getInstance().broadcast(EventType.volley_on_error_response);
			log.error(e.getMessage(), e);
		}
	}

	public void enqueueCifrasByNomeArtista(TokenFiltro tokenFiltro, Context context) {
		try {
			if (tokenFiltro.getFiltro() == null)
				return;

			Request<String> request = new CifraVolley(tokenFiltro, ArtistDao.CifrasByNomeArtista, context);

			if (requestQueue == null)
				requestQueue = Volley.newRequestQueue(context);

			request.setRetryPolicy(policy);
			requestQueue.add(request);

		} catch (Exception e) {
			CifraEventBroadcaster.getInstance().broadcast(EventType.volley_on_error_response);
			log.error(e.getMessage(), e);
		}
	}

	public void enqueueInformacoesCupom(TokenFiltro tokenFiltro, Activity activity) {
		try {
			if (tokenFiltro.getFiltro() == null)
				return;

			// 1 selects the coupon-information endpoint and listener branch; enqueueResgatarCupom
			// passes 2 for redemption.
			Request<String> request = new CupomResgateVolley(tokenFiltro, 1, activity);

			if (requestQueue == null)
				requestQueue = Volley.newRequestQueue(activity);

			request.setRetryPolicy(policy);
			requestQueue.add(request);

		} catch (Exception e) {
			CifraEventBroadcaster.getInstance().broadcast(EventType.volley_on_error_response);
			log.error(e.getMessage(), e);
		}
	}

	public void enqueueMusicaRequest(TokenFiltro tokenFiltro, Activity activity) {
		try {

			if (tokenFiltro.getFiltro() == null)
				return;

			Request<String> request = new MusicaVolley(tokenFiltro, activity);

			if (requestQueue == null)
				requestQueue = Volley.newRequestQueue(activity);

			request.setRetryPolicy(policy);
			requestQueue.add(request);

		} catch (Exception e) {
			CifraEventBroadcaster.getInstance().broadcast(EventType.volley_on_error_response);
			log.error(e.getMessage(), e);
		}
	}

	public void enqueueResgatarCupom(TokenFiltro tokenFiltro, Activity activity) {
		try {
			if (tokenFiltro.getFiltro() == null)
				return;

			Request<String> request = new CupomResgateVolley(tokenFiltro, 2, activity);

			if (requestQueue == null)
				requestQueue = Volley.newRequestQueue(activity);

			request.setRetryPolicy(policy);
			requestQueue.add(request);

		} catch (Exception e) {
			CifraEventBroadcaster.getInstance().broadcast(EventType.volley_on_error_response);
			log.error(e.getMessage(), e);
		}
	}

	public String getBaseUrl() {
		return "http://" + ip + ":" + porta + "/";
	}

	public void enqueueAssinaturaRequest(TokenAssinatura assinatura, Context context) {
		try {

			if (assinatura.getAssinatura() == null)
				return;

			Request<String> request = new AssinaturaVolley(assinatura, context);

			if (requestQueue == null)
				requestQueue = Volley.newRequestQueue(context);

			request.setRetryPolicy(policy);
			requestQueue.add(request);

		} catch (Exception e) {
			// Signature failures use their own event, erro_log_assinatura, instead of the generic
			// error.
			CifraEventBroadcaster.getInstance().broadcast(EventType.erro_log_assinatura);
			log.error(e.getMessage(), e);
		}
	}

	public void enqueueLoggerRequest(TokenLogger tokenLogger, Context context) {
		try {
			if (tokenLogger.getLogger() == null)
				return;

			Request<String> request = new LoggerVolley(tokenLogger, context);

			if (requestQueue == null)
				requestQueue = Volley.newRequestQueue(context);

			request.setRetryPolicy(policy);
			requestQueue.add(request);

		} catch (Exception e) {
			// Failures here are only logged, so a logging request never raises an event.
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * The only enqueue method with no null check on its payload, and its error broadcast carries
	 * the Context's class, unlike the other enqueue methods.
	 */
	public void enqueueLoginRequest(Usuario usuario, Context context) {
		try {
			Request<String> request = new LoginVolley(usuario, context);

			if (requestQueue == null)
				requestQueue = Volley.newRequestQueue(context);

			request.setRetryPolicy(policy);
			requestQueue.add(request);

		} catch (Exception e) {
			CifraEventBroadcaster.getInstance().broadcastWithType(EventType.volley_on_error_response, context.getClass());
			log.error(e.getMessage(), e);
		}
	}

	public void enqueueUsuarioInformacaoRequest(TokenUsuarioInformacao usuarioInformacao, Context context) {
		try {
			if (usuarioInformacao.getUsuarioInformacao() == null)
				return;

			Request<String> request = new UsuarioInformacaoVolley(usuarioInformacao, context);

			if (requestQueue == null)
				requestQueue = Volley.newRequestQueue(context);

			request.setRetryPolicy(policy);
			requestQueue.add(request);

		} catch (Exception e) {
			CifraEventBroadcaster.getInstance().broadcast(EventType.volley_on_error_response);
			log.error(e.getMessage(), e);
		}
	}
}

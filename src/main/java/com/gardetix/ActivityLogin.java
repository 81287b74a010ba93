/*
 * Activity that runs two sign-in flows, Google through an activity result and Facebook through its
 * LoginButton callback, and sends both into signIn, which fills UserSession and starts
 * LoginController's server login. The screen observes CifraEventBroadcaster until it is destroyed
 * and finishes on conectado_servidor or modo_offline. Sign-in failures are logged and shown as a
 * toast, and the screen stays open for another try.
 */
package com.gardetix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.token.TokenUsuario;
import com.gardetix.modelo.volley.RedeSocial;
import com.gardetix.modelo.volley.Usuario;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import app.core.CifraUtils;
import app.core.LoginController;
import app.core.UserSession;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

import enums.EventType;
import enums.LoginProvider;
import session.LoginTypes;

/**
 * Login screen: the user signs in with Google or Facebook, then the app logs in to its server
 * through LoginController. The screen closes once the server answers, or when the user chooses
 * offline mode.
 */
public class ActivityLogin extends AppCompatActivity implements View.OnClickListener, Observer {

	/**
	 * Request code of the Google intent; any other result is passed to Facebook's CallbackManager.
	 */
	private static final int GOOGLE_SIGN_IN = 1;
	private final Logger logger = Logger.getLogger(ActivityLogin.class);
	private GoogleSignInClient googleSignInClient;
	private CallbackManager callbackManager;

	@Override
	public void onCreate(Bundle bundle) {

		super.onCreate(bundle);

		try {

			setContentView(R.layout.activity_login);
			setTitle(R.string.loginTitle);
			// Observing starts before any sign-in can begin and stops in onDestroy.
			CifraEventBroadcaster.getInstance().addObserver(this);

			// Google sign-in asks for the email along with the default profile.
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
			googleSignInClient = GoogleSignIn.getClient(this, gso);
			findViewById(R.id.googleSignInButton).setOnClickListener(this);

			callbackManager = CallbackManager.Factory.create();
			LoginButton facebookButton = (LoginButton) findViewById(R.id.facebookLoginButton);
			// Only the public profile is requested, which covers the Graph name and picture read
			// in onSuccess.
			facebookButton.setPermissions("public_profile");
			facebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					// The name and photo come from the Graph profile of the signed-in user.
					GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), (object, response) -> {
						try {
							// The photo URL sits under picture.data.url; a missing field throws
							// and ends in the error toast.
							signIn(object.getString("name"), object.getJSONObject("picture").getJSONObject("data").getString("url"), LoginTypes.facebook(), LoginProvider.facebook);
						} catch (Exception e) {
							showLoginError(e);
						}
					});
					Bundle parameters = new Bundle();
					parameters.putString("fields", "name,picture.type(large)");
					request.setParameters(parameters);
					request.executeAsync();
				}

				// A cancelled Facebook login leaves the screen open without a message.
				@Override
				public void onCancel() {
				}

				@Override
				public void onError(FacebookException e) {
					showLoginError(e);
				}
			});

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public void onClick(View view) {
		// Only the Google button has this listener, so every click starts Google sign-in.
		startActivityForResult(googleSignInClient.getSignInIntent(), GOOGLE_SIGN_IN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == GOOGLE_SIGN_IN) {
			try {
				// getResult throws ApiException when sign-in fails or is cancelled, which shows
				// the error toast.
				GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
				// An account without a photo passes null as the photo.
				signIn(account.getDisplayName(), account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString(), LoginTypes.google(), LoginProvider.google);
			} catch (Exception e) {
				showLoginError(e);
			}
		} else {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Keeps the user in UserSession (the photo URL as its nickname, as ActionBarPerfil reads it)
	 * and starts the server login.
	 */
	private void signIn(String nome, String photo, RedeSocial redeSocial, LoginProvider provider) {
		// Only the name and the social network are set here; the server's user code is added in
		// update once login succeeds.
		Usuario usuario = new Usuario();
		usuario.setNome(nome);
		usuario.setRedeSocial(redeSocial);
		UserSession.getInstance().setUser(usuario);
		UserSession.getInstance().setNickname(photo);
		UserSession.getInstance().setLoginType(provider);
		// UserSession is complete before the login starts, since update later sets the code on
		// this same user.
		LoginController.getInstance().startLogin(this);
	}

	private void showLoginError(Exception e) {
		logger.error(e.getMessage(), e);
		// The user sees one generic message whatever failed; the details go to the log.
		CifraUtils.showToast(getString(R.string.loginErrorMessage), this);
	}

	@Override
	public void update(Observable observable, Object data) {
		try {

			ActionEvent event = (ActionEvent) data;

			if (observable instanceof CifraEventBroadcaster) {
				// Only conectado_servidor and modo_offline act here; the first target of
				// conectado_servidor is the server's TokenUsuario.
				if (event.getType() == EventType.conectado_servidor) {
					// The server's code for the user names the profile photo file.
					UserSession.getInstance().getUser().setCodigo(((TokenUsuario) event.getTargets().get(0)).getUsuario());
					finish();
				} else if (event.getType() == EventType.modo_offline) {
					// Offline mode closes the screen without touching UserSession.
					finish();
				}
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	protected void onDestroy() {
		CifraEventBroadcaster.getInstance().deleteObserver(this);
		super.onDestroy();
	}
}

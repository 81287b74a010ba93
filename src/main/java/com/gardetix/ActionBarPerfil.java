/*
 * Shows the signed-in user's profile screen and signs the user out of Google or Facebook,
 * whichever they logged in with. onCreate builds the views, or sends the user to ActivityLogin
 * when UserSession has no user. onStart registers with the CifraEventBroadcaster, starts the photo
 * download and builds the Google sign-in client. Picasso hands the photo to PhotoTarget, which
 * writes it to disk on a worker thread, stores its path through UserSession.setEmail and
 * broadcasts foto_perfil_baixada. update then decodes that path, read back with getEmail, on the
 * UI thread. Signing out of either provider ends with ActivityLogin, a desconectar broadcast and
 * finish.
 */
package com.gardetix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.volley.Usuario;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.imageview.ShapeableImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.core.AppPreferences;
import app.core.CifraUtils;
import app.core.UserSession;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.json.JSONException;

import res.DisplayMode;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ViewIds;

import session.LoginTypes;

import enums.EventType;
import enums.LoginProvider;

public class ActionBarPerfil extends AppCompatActivity implements
		GoogleApiClient.OnConnectionFailedListener, View.OnClickListener,
		Observer {

	private final Logger logger = Logger.getLogger(ActionBarPerfil.class);
	private GoogleSignInOptions gso;
	private GoogleSignInClient mGoogleSignInClient;
	/**
	 * Kept in a field because Picasso holds Target objects only weakly, so a local variable could
	 * be collected before onBitmapLoaded runs.
	 */
	private PhotoTarget photoTarget;
    private RelativeLayout rootLayout;
	private TextView name;
	private TextView logout;
	private ShapeableImageView thumbnail;

	// Saves the downloaded profile photo locally and notifies observers
	class PhotoTarget implements Target {
		/**
		 * Names the subfolder under the data directory, so photos from each provider are kept
		 * apart.
		 */
		private LoginProvider provider;
		/**
		 * Its codigo names the JPEG file, giving one file per user per provider.
		 */
		private Usuario user;

		public PhotoTarget(Usuario user, LoginProvider provider) {
			this.user = user;
			this.provider = provider;
		}

		/**
		 * A failed download is ignored: no file is written, no event is broadcast and the provider
		 * icon stays.
		 */
		@Override
		public void onBitmapFailed(Exception e, Drawable errorDrawable) {

		}

		@Override
		public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

			// Picasso calls onBitmapLoaded on the main thread, so the disk write moves to a new
			// thread, and the broadcast below is also sent from that thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						File photofolder = new File(AppPreferences.getDataDirectory(
								getApplicationContext())
								+ provider.toString() + "/");
						if (!photofolder.exists()) {
							photofolder.mkdirs();
						}
						// With codigo 42 and the google provider, the path is the data directory
						// followed by google/42.jpg; the plain concatenation relies on
						// getDataDirectory ending with a separator.
						String filename = AppPreferences.getDataDirectory(
								getApplicationContext())
								+ provider.toString()
								+ "/"
								+ user.getCodigo()
								+ ".jpg";
						File file = new File(filename);
						// createNewFile leaves an existing file in place and the stream then
						// truncates it, so a newer photo replaces the old one.
						file.createNewFile();
						FileOutputStream ostream = new FileOutputStream(file);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
						ostream.flush();
						ostream.close();

						// Set before the broadcast so that update decodes the new file rather than
						// an older value.
						UserSession.getInstance().setEmail(filename);
						
						CifraEventBroadcaster cifraEventBroadcaster = CifraEventBroadcaster
								.getInstance();

						cifraEventBroadcaster
								.broadcast(EventType.foto_perfil_baixada);
					} catch (Exception e) {
						// Any I/O failure is only logged; no event goes out, so the thumbnail
						// keeps its icon.
						logger.error(e.getMessage(), e);
					}
				}

			}).start();

		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {

		}

	}

	private void loadProfilePhoto() {

		String photo = null;

		Usuario user = UserSession.getInstance().getUser();

		// The rede social code is compared with the LoginTypes codes, and the match decides which
		// folder the photo is saved under.
		if (UserSession.getInstance().getUser().getRedeSocial().getCodigo() == LoginTypes.facebook().getCodigo()) {

			photoTarget = new PhotoTarget(user, LoginProvider.facebook);

		} else if (UserSession.getInstance().getUser().getRedeSocial().getCodigo() == LoginTypes
				.google().getCodigo()) {

			photoTarget = new PhotoTarget(user, LoginProvider.google);

		}

		// The image address comes from the session's nickname value.
		photo = UserSession.getInstance().getNickname();

		// Asynchronous: the bitmap arrives later through photoTarget's callbacks.
		Picasso.get().load(photo).into(photoTarget);

	}

	/**
	 * Revokes the app's Facebook permissions with a Graph API DELETE on me/permissions, then
	 * clears the local Facebook login.
	 */
	private void revokeFacebookAccess() {

		try {
			GraphRequest.Callback callback = new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse graphResponse) {
					try {

						// A Graph error only shows a toast, and the user stays on this screen
						// still logged in.
						if (graphResponse.getError() != null) {

							CifraUtils
									.showToast(
											ActionBarPerfil.this
													.getString(ResourceIds.facebookLogoutError),
											ActionBarPerfil.this);
						} else {

							// When the success flag is false, nothing further happens.
							if (graphResponse.getJSONObject().getBoolean(
									"success")) {

								// The local login is cleared only after the server confirms the
								// revoke.
								LoginManager.getInstance().logOut();
								
								Intent intent = new Intent(ActionBarPerfil.this, ActivityLogin.class );
								startActivity(intent);

								CifraEventBroadcaster cifraEventBroadcaster = CifraEventBroadcaster
										.getInstance();

								// Tells the other observers of the broadcaster that the session
								// ended, before this activity finishes.
								cifraEventBroadcaster
										.broadcast(EventType.desconectar);

								finish();
							}
						}

					} catch (JSONException e) {
						logger.error(e.getMessage(), e);
					}
				}
			};

			// The callback above is delivered later. A failure to build or send the request is
			// caught below and shown as the Facebook logout toast.
			new GraphRequest(AccessToken.getCurrentAccessToken(), "me/permissions", new Bundle(), HttpMethod.DELETE, callback).executeAsync();

		} catch (Exception e) {
			CifraUtils.showToast(ActionBarPerfil.this.getString(ResourceIds.facebookLogoutError), this);
			logger.error(e.getMessage(), e);
		}

	}

	/**
	 * Uses the client built in onStart, so it must run after onStart; an exception here is caught
	 * and shown as the Google logout toast.
	 */
	private void signOutGoogle() {

		try {

			// onComplete runs for either outcome of the sign-out task, so the user is sent to
			// ActivityLogin even if the sign-out failed.
			mGoogleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener() {
				@Override
				public void onComplete(Task task) {
					try {
						Intent intent = new Intent(ActionBarPerfil.this, ActivityLogin.class );
						startActivity(intent);

						CifraEventBroadcaster cifraEventBroadcaster = CifraEventBroadcaster.getInstance();

						cifraEventBroadcaster
								.broadcast(EventType.desconectar);

						finish();
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			});

		} catch (Exception e) {
			CifraUtils.showToast(ActionBarPerfil.this.getString(ResourceIds.googleLogoutError), this);
			logger.error(e.getMessage(), e);
		}

	}

	/**
	 * Only the logout view is handled; the sign-out path follows the provider the session user
	 * logged in with, and any other provider gets no action.
	 */
	@Override
	public void onClick(View view) {

		if (view.getId() == ViewIds.logout) {

			if (UserSession.getInstance().getUser().getRedeSocial().getCodigo() == LoginTypes.google().getCodigo()) {

				signOutGoogle();

			} else if (UserSession.getInstance().getUser().getRedeSocial().getCodigo() == LoginTypes
					.facebook().getCodigo()) {

				revokeFacebookAccess();

			}

		}

	}

	/**
	 * Any Google API connection failure is reported with the Google logout error text.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		CifraUtils
				.showToast(
						this.getString(ResourceIds.googleLogoutError),
						this);
	}

	@Override
	public void onCreate(Bundle bundle) {

		super.onCreate(bundle);

		try {

			// Nobody is logged in: the login screen, as after signing out.
			if (UserSession.getInstance().getUser() == null) {
				startActivity(new Intent(ActionBarPerfil.this, ActivityLogin.class));
				finish();
				return;
			}

			EdgeToEdge.enable(this);
			setContentView(LayoutIds.profile);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(ResourceIds.profileTitle);
			getSupportActionBar().setDisplayShowTitleEnabled(true);

			rootLayout = (RelativeLayout) findViewById(ViewIds.rootLayout);
			// Apply the window insets as margins of the root layout
			ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
				Insets sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
				mlp.leftMargin = sysBars.left;
				mlp.bottomMargin = sysBars.bottom;
				mlp.topMargin = sysBars.top;
				mlp.rightMargin = sysBars.right;
				v.setLayoutParams(mlp);
				// Consuming the insets stops child views from applying them a second time.
				return WindowInsetsCompat.CONSUMED;
			});

			name = (TextView) findViewById(ViewIds.name);
			thumbnail = (ShapeableImageView) findViewById(ViewIds.thumbnail);
			
			// The provider icon acts as a placeholder until update swaps in the downloaded photo.
			if (UserSession.getInstance().getUser().getRedeSocial().getCodigo() == LoginTypes.google().getCodigo()) {
				thumbnail.setImageResource(DisplayMode.googleIcon);
			}else if (UserSession.getInstance().getUser().getRedeSocial().getCodigo() == LoginTypes.facebook().getCodigo()) {
				thumbnail.setImageResource(DisplayMode.facebookIcon);
			}

			logout = (TextView) findViewById(ViewIds.logout);
			logout.setOnClickListener(this);

			try {
				name.setText(UserSession.getInstance().getUser().getNome());

			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

		} catch (Exception e) {
			// Errors while building the screen are only logged, and the activity stays open with
			// whatever views were set.
			logger.error(e.getMessage(), e);
		}

	}

	@Override
	protected void onDestroy() {
		try {

			CifraEventBroadcaster cifraEventBroadcaster = CifraEventBroadcaster
					.getInstance();

			// Unregisters so that later broadcasts no longer reach this destroyed activity.
			cifraEventBroadcaster.deleteObserver(this);
			super.onDestroy();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate just closes this screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			CifraEventBroadcaster cifraEventBroadcaster = CifraEventBroadcaster
					.getInstance();
			// Registered before loadProfilePhoto so the foto_perfil_baixada event from the
			// download is not missed.
			cifraEventBroadcaster.addObserver(this);

			loadProfilePhoto();

			// Rebuilt on every onStart; besides the default sign-in, only the email is requested.
			gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
					.build();
			mGoogleSignInClient = GoogleSignIn.getClient(ActionBarPerfil.this, gso);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		try {

			// The cast runs before the source check, so any payload that is not an ActionEvent
			// throws and is logged by the catch.
			ActionEvent actionEvent = (ActionEvent) data;

			if (observable instanceof CifraEventBroadcaster) {

				if (actionEvent.getType() == EventType.foto_perfil_baixada) {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							thumbnail.setImageDrawable(null);
							// decodeFile reads the path saved by PhotoTarget; if it cannot decode
							// the file it returns null, which leaves the view empty.
							thumbnail.setImageBitmap(BitmapFactory
									.decodeFile(UserSession.getInstance()
											.getEmail()));

						}

					});

				}

			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

}

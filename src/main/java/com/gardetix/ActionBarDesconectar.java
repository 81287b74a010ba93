/*
 * Disconnect screen for a user signed in with Google or Facebook, chosen by comparing the user's
 * social network code with LoginTypes codes. It shows the user's name and a provider icon, then
 * replaces the icon with the profile photo once Picasso has downloaded it and a background thread
 * has saved it as a JPEG. The saved file path travels through UserSession's email field:
 * ProfileImageTarget writes it and broadcasts foto_perfil_baixada, and update() reads it back. The
 * disconnect button revokes access with the matching provider; on success it opens ActivityLogin,
 * broadcasts desconectar and finishes. onStart registers the observer and builds the Google
 * client; onDestroy unregisters.
 */
package com.gardetix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import enums.EventType;
import enums.LoginProvider;

import com.cymetra.R;
import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.volley.Usuario;
import com.gardetix.modelo.CifraEventBroadcaster;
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
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import session.LoginTypes;

import app.core.CifraUtils;
import app.core.UserSession;
import app.core.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.json.JSONException;

public class ActionBarDesconectar extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener, View.OnClickListener, Observer
{
	private final Logger logger = Logger.getLogger(ActionBarDesconectar.class);	
	/**
	 * Built in onStart with the default sign-in plus an email request, then used to create
	 * signInClient.
	 */
	private GoogleSignInOptions signInOptions;
	/**
	 * Set in onStart; revokeGoogleAccess needs it, and if it is still null the exception is caught
	 * and the Google disconnect alert appears.
	 */
	private GoogleSignInClient signInClient;
	private TextView userNameView;
	private TextView disconnectButton;
	private ImageView userImageView;
	/**
	 * Kept in a field because Picasso holds only a weak reference to a Target, so a local one
	 * could be collected before the image arrives.
	 */
	private ProfileImageTarget avatarTarget;
	
	// Salva a foto de perfil baixada pelo Picasso em disco
	class ProfileImageTarget implements Target
	{
		/**
		 * The user's code names the saved file.
		 */
		private Usuario user;
		/**
		 * The provider name becomes the subdirectory that holds the photo.
		 */
		private LoginProvider provider;
	
		public ProfileImageTarget(Usuario user, LoginProvider provider)
		{
			this.user = user;
			this.provider = provider;
		}
	
		@Override
		public void onPrepareLoad(Drawable arg0) 
		{
	
		}
	
		@Override
		public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom arg1)
		{
			// Compressing and writing the bitmap happen on a new thread so the main thread is not
			// blocked by file I/O.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try 
					{	
						// The folder is the app data directory plus the provider name and a slash,
						// created with its parents when missing.
						File directory = new File(AppPreferences.getDataDirectory(getApplicationContext()) + provider.toString()+ "/");
						if (!directory.exists())
						{					
							directory.mkdirs();
						}												
						
						// For a Facebook user with code 42 the path is the data directory followed
						// by "facebook/42.jpg".
						String path = AppPreferences.getDataDirectory(getApplicationContext()) + provider.toString() + "/"+user.getCodigo()+".jpg";												
						File imageFile = new File(path);
						// createNewFile returns false when the file exists, and the stream then
						// overwrites the previous photo.
						imageFile.createNewFile();
						FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
						// JPEG at quality 100, the highest setting.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
						fileOutputStream.flush();
						fileOutputStream.close();
						// Salvar caminho da foto no UserSession
						UserSession.getInstance().setEmail(path);
						// Avisar que a foto de perfil foi baixada
						CifraEventBroadcaster.getInstance().broadcast(EventType.foto_perfil_baixada);
					}
					catch (Exception e) 
					{
						logger.error(e.getMessage(), e);
					}
				}
			}).start();
		}
		@Override
		public void onBitmapFailed(Exception e, Drawable arg0) 
		{
			
		}							
	}
	
	/**
	 * Chooses the Target by the user's social network code and starts an asynchronous Picasso
	 * download into it. The image URL is read from UserSession's nickname. When the code matches
	 * neither provider, the field keeps its previous value.
	 */
	private void loadAvatar()
	{
		// Download da imagem de perfil
		Usuario user = UserSession.getInstance().getUser();

		if (UserSession.getInstance().getUser().getRedeSocial().getCodigo() == LoginTypes.facebook().getCodigo())
		{
			this.avatarTarget = new ProfileImageTarget(user, LoginProvider.facebook);
		}
		else if (UserSession.getInstance().getUser().getRedeSocial().getCodigo() == LoginTypes.google().getCodigo())
		{
			this.avatarTarget = new ProfileImageTarget(user, LoginProvider.google);
		}
		String url = UserSession.getInstance().getNickname();
		Picasso.get().load(url).into(this.avatarTarget);
	}
	
	/**
	 * Revoke Facebook access to app.
	 */
	private void revokeFacebookAccess()
	{
	    // Revokes Facebook access.
	    try
	    {	
	    	// Next the deletion Callback is set up, a Graph Request is created
	    	// to issue the actual request to delete the permissions, and executed.
	    	GraphRequest.Callback callback = new GraphRequest.Callback()
	    	{
	    	    @Override
	    	    public void onCompleted(GraphResponse response)
	    	    {
	    	    	try
	    	    	{
		    	        // On an error the alert is shown and the user stays on this screen still
		    	        // signed in.
		    	        if (response.getError() != null)
		    	        {
		    	            // if there was an error, we report it to the Activity
		    	        	CifraUtils.showAlertDialog(getString(R.string.problema_desconectar_facebook), null, ActionBarDesconectar.this);
		    	        }
		    	        else
		    	        {
		    	        	// Otherwise a simple check is done on the json response to check if the logout request was successful
		    	            if (response.getJSONObject().getBoolean("success"))
		    	            {
		    	            	// If it was successful, revoke facebook account
		    	            	LoginManager.getInstance().logOut();
		    	            	// Only a response whose "success" is true logs out of Facebook,
		    	            	// opens the login screen, notifies other observers with
		    	            	// desconectar and closes this screen; a false value does nothing.
		    	            	Intent intent = new Intent(ActionBarDesconectar.this, ActivityLogin.class);
		    	    			startActivity(intent);
		    	    			CifraEventBroadcaster.getInstance().broadcast(EventType.desconectar);
		    	    			finish();
		    	            }
		    	        }
	    	    	}
	    	    	catch (JSONException e)
	    	    	{
	    	    		logger.error(e.getMessage(), e);
	    	    	}
	    	    }
	    	};
	    	
	    	// Here the request is created and the callback set to the one created earlier
	    	GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/permissions", new Bundle(), HttpMethod.DELETE, callback);
	    	// The request runs asynchronously, so the outcome arrives only through the callback;
	    	// the surrounding catch covers failures while building or starting the request.
	    	request.executeAsync();
	    }
	    catch (Exception e) 
	    {
	    	CifraUtils.showAlertDialog(getString(R.string.problema_desconectar_facebook), null, this);
	    	this.logger.error(e.getMessage(), e);
		}	    
	}
	
	private void revokeGoogleAccess()
	{
		// Desconecta a conta Google atual
		try
		{
			// signOut is asynchronous; registering the listener with this activity limits it to
			// the activity's lifetime. The task result is not examined, so the login screen opens
			// whether or not sign-out succeeded.
			this.signInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>()
			{
			    @Override
			    public void onComplete(Task<Void> task)
			    {
			    	try 
			    	{
			    		Intent intent = new Intent(ActionBarDesconectar.this, ActivityLogin.class);
						startActivity(intent);
						CifraEventBroadcaster.getInstance().broadcast(EventType.desconectar);					
						finish();
					} 
			    	catch (Exception e)
			    	{
			    		logger.error(e.getMessage(), e);
					}
			    }
			});
		}
		catch (Exception e)
		{
			CifraUtils.showAlertDialog(this.getString(R.string.problema_desconectar_google), null, this);
			this.logger.error(e.getMessage(), e);					
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// Only the disconnect text is handled; a user whose social network code matches neither
		// provider gets no action.
		switch (v.getId())
		{
			case R.id.textViewDesconectar :
				if (UserSession.getInstance().getUser().getRedeSocial().getCodigo() == LoginTypes.google().getCodigo()) // Google
				{
					this.revokeGoogleAccess();
				}
				else if (UserSession.getInstance().getUser().getRedeSocial().getCodigo() == LoginTypes.facebook().getCodigo()) // Facebook
				{
					this.revokeFacebookAccess();
				}
				break;
		}
	}
	
	@Override	
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        try
        {
        	// Fullscreen is requested before the layout is set.
        	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.setContentView(R.layout.layout_desconectar);
			// ActionBar
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			this.getSupportActionBar().setDisplayShowHomeEnabled(true);
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			this.getSupportActionBar().setTitle(R.string.desconectar);												
			this.getSupportActionBar().setDisplayShowTitleEnabled(true);			
			this.userNameView = (TextView)this.findViewById(R.id.textViewUsuario);
			this.userImageView = (ImageView)this.findViewById(R.id.imageViewUsuario);
			// The provider icon is a placeholder until update() swaps in the downloaded photo.
			if (UserSession.getInstance().getUser().getRedeSocial().getCodigo() == LoginTypes.google().getCodigo())
			{
				this.userImageView.setImageResource(R.mipmap.google);
			}
			else if (UserSession.getInstance().getUser().getRedeSocial().getCodigo() == LoginTypes.facebook().getCodigo())
			{
				this.userImageView.setImageResource(R.mipmap.facebook);
			}
			this.disconnectButton = (TextView)this.findViewById(R.id.textViewDesconectar);
			this.disconnectButton.setOnClickListener(this);
			// A separate try means a failure reading the name is logged on its own.
			try
			{
				this.userNameView.setText(UserSession.getInstance().getUser().getNome());
			}
			catch (Exception e)
			{
				this.logger.error(e.getMessage(), e);
			}					
        }
        catch (Exception e)
        {
        	this.logger.error(e.getMessage(), e);
        }        	        
    }
	
	@Override
	protected void onDestroy() 
	{
		try
		{
			CifraEventBroadcaster.getInstance().deleteObserver(this);			
			super.onDestroy();
		}
		catch (Exception e)
		{
			this.logger.error(e.getMessage(), e);
		}			
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Respond to the action bar's Up/Home button
		switch (item.getItemId())
		{
			case android.R.id.home:
				this.finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		try
		{
			// The observer is registered before loadAvatar so a quickly finished download is not
			// missed; Observable.addObserver ignores an observer already registered, so repeated
			// onStart calls do not add duplicates.
			CifraEventBroadcaster.getInstance().addObserver(this);
			this.loadAvatar();
			this.signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
			// Cliente do Google Sign-In
			this.signInClient = GoogleSignIn.getClient(this, this.signInOptions);					
		}
		catch (Exception e)
		{
			this.logger.error(e.getMessage(), e);
		}	
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) 
	{
		// Any Google connection failure is reported with the same alert used when Google
		// disconnection fails.
		CifraUtils.showAlertDialog(this.getString(R.string.problema_desconectar_google), null, this);		
	}
	
	@Override
	public void update(Observable o, Object arg) 
	{
		try
		{
			ActionEvent event = (ActionEvent)arg;
			if (o instanceof CifraEventBroadcaster)
			{
				if (event.getType() == EventType.foto_perfil_baixada)
				{
					// The download event is broadcast from the background saving thread, so the
					// views are changed through runOnUiThread.
					this.runOnUiThread(new Runnable()
					{
						public void run()
						{
							// The placeholder is cleared first; BitmapFactory.decodeFile returns
							// null for a missing or unreadable file, which leaves the view empty.
							userImageView.setImageDrawable(null);
							userImageView.setImageBitmap(BitmapFactory.decodeFile(UserSession.getInstance().getEmail()));
						}
					});
					
				}
			}
		}
		catch (Exception e)
		{
			this.logger.error(e.getMessage(), e);
		}
	}	
}

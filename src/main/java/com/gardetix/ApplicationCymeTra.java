/*
 * Application subclass that sets up logging, location sync and the notification service at process
 * start, and keeps static handles to the application context and to the FragmentActivity last
 * resumed. Other code reaches them through getAppContext and getFragmentManager.
 */
package com.gardetix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.gardetix.service.NotificationService;

import org.apache.log4j.Logger;

import app.core.LogConfigurator;
import app.core.UserLocationSync;

public class ApplicationCymeTra extends Application {

	private static final Logger logger = Logger.getLogger(ApplicationCymeTra.class);
	private static Context context;
	private static FragmentActivity currentActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored before anything else, so getAppContext works during the rest of onCreate.
		context = getApplicationContext();
		try {
			// The log file goes first, so what the rest of the start logs is kept.
			LogConfigurator.getInstance(context).configure();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		// Subscribes to the location that the main screen looks up.
		UserLocationSync.getInstance();
		try {
			// The service registers the notification channels.
			startService(new Intent(this, NotificationService.class));
		} catch (Exception e) {
			// A process started in the background may not start a service.
			logger.error(e.getMessage(), e);
		}
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity activity) {
				if (activity instanceof FragmentActivity) {
					// A paused activity stays current until another resumes or it is destroyed.
					currentActivity = (FragmentActivity) activity;
				}
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				// Only clears when the destroyed activity is the current one, so an older one
				// closing keeps the newer handle.
				if (activity == currentActivity) {
					currentActivity = null;
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}

	public static Context getAppContext() {
		return context;
	}

	/**
	 * The fragment manager of the activity in the foreground.
	 */
	public static FragmentManager getFragmentManager() {
		// Needs a FragmentActivity that has resumed and not been destroyed; otherwise
		// currentActivity is null and this call throws.
		return currentActivity.getSupportFragmentManager();
	}
}

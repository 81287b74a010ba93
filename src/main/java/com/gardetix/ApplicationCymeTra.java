package com.gardetix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class ApplicationCymeTra extends Application {

	private static Context context;
	private static FragmentActivity currentActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity activity) {
				if (activity instanceof FragmentActivity) {
					currentActivity = (FragmentActivity) activity;
				}
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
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
		return currentActivity.getSupportFragmentManager();
	}
}

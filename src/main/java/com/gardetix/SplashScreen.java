/*
 * Runs the launch screen: on start it fetches remote configuration, may show a notice and an
 * update prompt, then, for a FULL-level edition, either runs a license check (PRO plan) or opens
 * the main activity after two seconds (GRATUITA plan). Control passes from checkRemoteConfig to
 * showUpdateDialog, then launchApp, then checkPlanAndNavigate, and LicenseResultHandler takes the
 * license result, opening the main activity on allow. The started flag lets only the first
 * remote-config outcome or the five-second fallback move on. Dialogs share the alertDialog field,
 * and several buttons and the exit prompt end the process outright.
 */
package com.gardetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.core.AppPreferences;
import app.core.CifraUtils;
import app.core.RemoteConfigManager;
import app.core.SettingsHolder;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ViewIds;

import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.DetailData;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.Timer;
import java.util.TimerTask;

import enums.AccessLevel;
import enums.PlanType;

import com.google.android.vending.licensing.LicenseCheckerCallback;

public class SplashScreen extends AppCompatActivity {
	/**
	 * Catch blocks in this class log through this logger and do not rethrow, so a failed step
	 * leaves the splash screen showing.
	 */
	protected final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(SplashScreen.class);
	private RelativeLayout rootLayout;
	protected com.google.android.vending.licensing.LicenseChecker licenseChecker;
	/**
	 * Filled from Settings.Secure.ANDROID_ID in checkPlanAndNavigate just before
	 * resetLicenseChecker runs, so it is set by the time that method is called.
	 */
	protected String androidId;
	/**
	 * Holds the most recently created dialog; button handlers dismiss through this field, so they
	 * close whichever dialog was created last, not necessarily their own.
	 */
	protected AlertDialog alertDialog;
	protected com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;
	/**
	 * Created in launchApp; postMessage depends on launchApp having run first, otherwise this is
	 * still null.
	 */
	private Handler handler;
	private Activity activity;
	private TextView versionText;
	private LicenseCheckerCallback licenseCallback;
	/**
	 * Shown while a PRO license check runs; the launchApp error path and each of the three license
	 * callbacks dismiss it and set it back to null.
	 */
	private androidx.appcompat.app.AlertDialog loadingDialog;
	private Toast toast;
	/**
	 * Set true when checkRemoteConfig begins; whichever of the fetch listeners or the five-second
	 * fallback first sees it true clears it and is the only one to continue to showUpdateDialog.
	 */
	private boolean started;
	private boolean isLoading;
	private ExitPromptTask exitTask;

	/**
	 * Starts the license query with licenseCallback; if checkAccess throws, the exception is only
	 * logged and none of the callback methods run.
	 */
	private void checkLicense() {
		try {
			licenseChecker.checkAccess(licenseCallback);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}


	/**
	 * Posts showToast to the looper of the thread that created handler in launchApp, so callers on
	 * any thread can show a toast.
	 */
	private void postMessage(String msg) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				showToast(msg);
			}
		});
	}

	/**
	 * Step after the update check: runs the prepareLaunch hook, checks the task, verifies the
	 * signature and hands off to checkPlanAndNavigate.
	 */
	private void launchApp() {
		try {
			prepareLaunch();
			// When this activity is not the task root but was started by a launcher MAIN intent,
			// the whole process is killed and nothing further runs.
			if (!isTaskRoot()) {
				Intent intent = getIntent();
				String action = intent.getAction();
				if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
					android.os.Process.killProcess(android.os.Process.myPid());
					return;
				}
			}
			// handler and activity must be set before checkPlanAndNavigate, since postMessage and
			// the license dialogs use them.
			handler = new Handler();
			activity = this;
			// Passes getStartTag's value, which is null in this class.
			CifraUtils.verifySignature(this, getStartTag());
			checkPlanAndNavigate();
		} catch (Exception e) {
			// On any failure the loading dialog is closed; no navigation follows, so the splash
			// screen stays.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
			log.error(e.getMessage(), e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Replaces the process-wide default handler: uncaught exceptions are logged, then passed
			// on to the previous handler.
			final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					log.error("UncaughtExceptionHandler" + "\n" + ex.getMessage(), ex);
					if (previousHandler != null) {
						previousHandler.uncaughtException(thread, ex);
					}
				}
			});

			EdgeToEdge.enable(this);
			setContentView(LayoutIds.splashScreen);
			rootLayout = findViewById(ViewIds.splashRoot);
			// Applies the system bar insets as margins on the root layout and consumes them, so
			// child views receive no further insets.
			ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
				androidx.core.graphics.Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
				mlp.leftMargin = systemBars.left;
				mlp.bottomMargin = systemBars.bottom;
				mlp.topMargin = systemBars.top;
				mlp.rightMargin = systemBars.right;
				v.setLayoutParams(mlp);
				return WindowInsetsCompat.CONSUMED;
			});
			versionText = findViewById(ViewIds.versionText);
			isLoading = false;
			try {
				// Fills the version label from the installed package's versionName using the
				// versionFormat string resource.
				versionText.setText(String.format(getString(ResourceIds.versionFormat),
						getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
			} catch (PackageManager.NameNotFoundException eNameNotFound) {
				log.error(eNameNotFound.getMessage(), eNameNotFound);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		// Set here too so remote-config dialogs have an owner even if the layout setup above
		// failed.
		activity = this;
		try {
			// Launch count kept in preferences rises by one per onCreate; if reading or writing it
			// throws, the count is reset to 0.
			AppPreferences.setAppAccessCount(AppPreferences.getAppAccessCount() + 1, this);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			AppPreferences.setAppAccessCount(0, this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// A new task and dialog are created on each back press, and the key event ends here.
			exitTask = new ExitPromptTask(this, 0);
			// Only onPreExecute does work, showing the dialog; doInBackground ignores the three
			// null arguments.
			exitTask.execute((Void) null, (Void) null, (Void) null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Runs on every onStart, so coming back to this screen restarts the whole
			// remote-config, update and license flow.
			checkRemoteConfig();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Does nothing unless the edition level is FULL; within that, PRO starts a license check,
	 * GRATUITA opens the main activity after 2000 ms, and any other plan does nothing.
	 */
	protected void checkPlanAndNavigate() {

		if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
			if (AppEdition.getInstance2().getPlan() == PlanType.PRO) {
				loadingDialog = CifraUtils.showCustomDialog(getString(ResourceIds.licenseCheckTitle),
						getString(ResourceIds.licenseCheckMessage), getLayoutInflater(), this);
				licenseCallback = new LicenseResultHandler();
				androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
				// resetLicenseChecker runs before checkLicense so licenseChecker is in its final
				// state when checkAccess is called; as written here it is left null.
				resetLicenseChecker();
				checkLicense();
			} else if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA) {
				runOnUiThread(new Runnable() {
					public void run() {
						// runOnUiThread only schedules the timer; the TimerTask itself runs on the
						// Timer's own thread after 2000 ms, starts the main activity class from
						// SettingsHolder and finishes this screen.
						Timer timer = new Timer();
						TimerTask task = new TimerTask() {

							@Override
							public void run() {
								Intent intent = new Intent(SplashScreen.this,
										SettingsHolder.getInstance().get().getMainActivityClass());
								SplashScreen.this.startActivity(intent);
								SplashScreen.this.finish();
							}
						};
						timer.schedule(task, 2000);

					}
				});
			}
		}
	}

	/**
	 * Overridable step called before each license check; in this class it only leaves
	 * licenseChecker null.
	 */
	protected void resetLicenseChecker() {
		licenseChecker = null;
	}

	/**
	 * Empty overridable hook, called first in launchApp before the task-root test.
	 */
	protected void prepareLaunch() {
	}

	/**
	 * All work happens in onPreExecute on the thread that calls execute: mode 0 builds and shows a
	 * non-cancelable exit confirmation, other modes show nothing; doInBackground returns null and
	 * onPostExecute only drops the builder.
	 */
	public class ExitPromptTask extends AsyncTask {

		private Activity activity;
		private Builder dialogBuilder;

		private int mode;

		public ExitPromptTask(Activity activity, int mode) {
			this.activity = activity;
			this.mode = mode;
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (dialogBuilder != null) {
				dialogBuilder = null;
			}
		}

		@Override
		protected void onPreExecute() {
			switch (mode) {
			case 0:
				dialogBuilder = new Builder(activity);
				// No has an empty handler, so the dialog just closes; Yes kills the process.
				dialogBuilder.setMessage(getString(ResourceIds.exitConfirmMessage)).setNegativeButton(getString(ResourceIds.no),
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				dialogBuilder.setPositiveButton(getString(ResourceIds.yes), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});

				dialogBuilder.setIcon(DrawableIds.icon);
				dialogBuilder.setCancelable(false);
				alertDialog = dialogBuilder.create();
				alertDialog.show();
			}
		}

	}

	/**
	 * Reuses one Toast instance, replacing its text and duration each call, so successive messages
	 * update the same toast.
	 */
	void showToast(String toastMessage) {
		if (toast == null) {
			toast = Toast.makeText(this, toastMessage, Toast.LENGTH_LONG);
		}
		toast.setText(toastMessage);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Receives the license outcome; each method first closes loadingDialog, then allow opens the
	 * main activity, while applicationError and dontAllow show dialogs or only log.
	 */
	private class LicenseResultHandler implements LicenseCheckerCallback {

		@Override
		public void allow(int response) {
			try {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				// Nothing more happens if the activity is finishing; otherwise the signature is
				// verified again, a toast is posted and the main activity opens after 2000 ms on
				// the Timer's thread.
				if (!isFinishing()) {
					CifraUtils.verifySignature(SplashScreen.this, getStartTag());
					postMessage(getString(ResourceIds.licenseValid));
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								Timer timer = new Timer();
								TimerTask task = new TimerTask() {
									@Override
									public void run() {
										Intent intent = new Intent(SplashScreen.this,
												SettingsHolder.getInstance().get().getMainActivityClass());
										SplashScreen.this.startActivity(intent);
										SplashScreen.this.finish();
									}
								};
								timer.schedule(task, 2000);
							} catch (Exception e) {
								log.error(e.getMessage(), e);
							}
						}
					});
				}
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}
		}

		@Override
		public void applicationError(int response) {
			try {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				// Non-cancelable dialog: Yes opens storeUrl, No kills the process, and the neutral
				// button runs checkLicense again with the same callback.
				Builder dialogAlerta = new Builder(activity);
				dialogAlerta.setMessage(getString(ResourceIds.licenseInvalidMessage)).setPositiveButton(getString(ResourceIds.yes),
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Dismisses through the shared field, which is this dialog unless
								// another dialog was created after it.
								alertDialog.dismiss();
								Intent marketIntent = new Intent(Intent.ACTION_VIEW);
								marketIntent.setData(Uri.parse(getString(ResourceIds.storeUrl)));
								activity.startActivity(marketIntent);
							}
						});
				dialogAlerta.setNegativeButton(getString(ResourceIds.no), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
				dialogAlerta.setNeutralButton(getString(ResourceIds.retry), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									alertDialog.dismiss();
									checkLicense();
									showToast(getString(ResourceIds.retrying));
								} catch (Exception e) {
									log.error(e.getMessage(), e);
								}
							}
						});
					}
				});
				dialogAlerta.setIcon(DrawableIds.icon);
				dialogAlerta.setCancelable(false);
				alertDialog = dialogAlerta.create();
				alertDialog.show();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}

		@Override
		public void dontAllow(int response) {
			try {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				// The loading dialog is already closed above, so a finishing activity is left with
				// no dialog.
				if (isFinishing()) {
					return;
				}

				// Retry: let the user run the license check again.
				if (response == 291) {
					postMessage(getString(ResourceIds.licenseNotVerified));

					Builder dialogAlerta = new Builder(activity);
					dialogAlerta.setMessage(getString(ResourceIds.licenseRetryMessage))
							.setPositiveButton(getString(ResourceIds.yes), new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												alertDialog.dismiss();
												checkLicense();
												showToast(getString(ResourceIds.retrying));
											} catch (Exception e) {
												// If the retry throws, a failure toast is shown as
												// well as the log entry.
												showToast(getString(ResourceIds.retryFailed));
												log.error(e.getMessage(), e);
											}
										}
									});
								}
							});
					dialogAlerta.setNegativeButton(getString(ResourceIds.no), new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					});
					dialogAlerta.setIcon(DrawableIds.icon);
					dialogAlerta.setCancelable(false);
					alertDialog = dialogAlerta.create();
					alertDialog.show();
				}

				// Not licensed: offer the store page, exit or a new check.
				else if (response == 561) {

					postMessage(getString(ResourceIds.licenseNotVerified));

					Builder dialogAlerta = new Builder(activity);
					dialogAlerta.setMessage(getString(ResourceIds.licenseInvalidMessage)).setPositiveButton(getString(ResourceIds.yes),
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// Tries storeUrl first; on ActivityNotFoundException it opens
									// a store details page built from this app's package name
									// instead.
									try {
										alertDialog.dismiss();
										Intent intentUpdate = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse(getString(ResourceIds.storeUrl)));
										startActivity(intentUpdate);
									} catch (android.content.ActivityNotFoundException anfe) {
										Intent intentUpdate = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName()));
										startActivity(intentUpdate);
									}
								}
							});
					dialogAlerta.setNegativeButton(getString(ResourceIds.no), new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					});
					dialogAlerta.setNeutralButton(getString(ResourceIds.retry), new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										alertDialog.dismiss();
										checkLicense();
										showToast(getString(ResourceIds.retrying));
									} catch (Exception e) {
										log.error(e.getMessage(), e);
									}
								}
							});
						}
					});
					dialogAlerta.setIcon(DrawableIds.icon);
					dialogAlerta.setCancelable(false);
					alertDialog = dialogAlerta.create();
					alertDialog.show();
				}

				// Licensed after all: continue as allowed.
				else if (response == 256) {
					log.error("dontAllow(Policy.LICENSED)");
					allow(response);
				} else {
					// Any other response is only logged: the loading dialog is gone and no dialog
					// or navigation follows.
					log.error("dontAllow(reason) -> reason = " + response);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns null here; the value is passed to CifraUtils.verifySignature in launchApp and in
	 * allow.
	 */
	protected String getStartTag() {
		return null;
	}

	/**
	 * Chooses between update prompts and launching: for example getLevel 3200013 gives the
	 * required-update dialog, getLevel 3200012 with getCount 3200013 gives the optional one, and
	 * both at or below 3200012 go straight to launchApp. A null message or any exception also ends
	 * in launchApp.
	 */
	public void showUpdateDialog() {
		try {
			DetailData mn = RemoteConfigManager.getInstance().fetchWelcomeMessage();
			if (mn == null) {
				launchApp();
			} else {
				if (mn.getLevel() > 3200012) {
					final Builder builder = new Builder(activity);
					builder.setCancelable(false);
					builder.setMessage(activity.getString(ResourceIds.updateRequiredMessage));
					builder.setPositiveButton(activity.getString(ResourceIds.update), new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Opens the store page as a new task, then kills the process at once,
							// so the app does not continue after choosing update.
							final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
							browserIntent.setData(Uri.parse(activity.getString(ResourceIds.storeUrl)));
							browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
							activity.startActivity(browserIntent);
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					});
					// The required-update dialog offers no way to continue: exit kills the
					// process.
					builder.setNegativeButton(activity.getString(ResourceIds.exit), new OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					});
					builder.setIcon(DrawableIds.icon);
					builder.setTitle(activity.getString(ResourceIds.updateTitle));
					alertDialog = builder.create();
					alertDialog.show();

				} else if (mn.getCount() > 3200012) {
					final Builder builder1 = new Builder(activity);
					builder1.setCancelable(false);
					builder1.setMessage(activity.getString(ResourceIds.updateAvailableMessage));
					builder1.setPositiveButton(activity.getString(ResourceIds.update), new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
							browserIntent.setData(Uri.parse(activity.getString(ResourceIds.storeUrl)));
							browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
							activity.startActivity(browserIntent);
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					});
					builder1.setNegativeButton(activity.getString(ResourceIds.later), new OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Later skips the optional update and continues the normal launch.
							launchApp();
						}
					});
					builder1.setIcon(DrawableIds.icon);
					builder1.setTitle(getString(ResourceIds.updateTitle));
					alertDialog = builder1.create();
					alertDialog.show();
				} else {
					launchApp();
				}
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			launchApp();
		}
	}

	/**
	 * Races the remote-config fetch against a five-second fallback; the first to find started true
	 * clears it and continues, so showUpdateDialog is reached once per start even if the fetch
	 * never answers.
	 */
	public void checkRemoteConfig() {

		try {
			started = true;
			// Fallback in case the remote config does not answer in time
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						if (started) {
							started = false;
							showUpdateDialog();
						}
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			}, 5000);
			// Fetch and activate run on the shared RemoteConfigManager instance.
			remoteConfig = RemoteConfigManager.getInstance().getRemoteConfig();

			// Listeners are tied to this activity through the Tasks API, so they are removed if
			// the activity stops first; the fallback uses a plain Handler and still fires.
			remoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener() {
				@Override
				public void onComplete(Task task) {
					try {
						// An unsuccessful completion does nothing here; the failure or cancel
						// listener handles that case, and a late result after the fallback is
						// ignored because started is already false.
						if (started && task.isSuccessful()) {
							started = false;
							DetailData mn = RemoteConfigManager.getInstance().fetchWelcomeMessage();
							// A featured message is shown first, using getUrl as the dialog text;
							// its OK button closes it and continues to showUpdateDialog.
							if (mn.isFeatured()) {
								final Builder builder = new Builder(activity);
								builder.setCancelable(false);
								builder.setMessage(mn.getUrl());
								builder.setPositiveButton(activity.getString(ResourceIds.ok), new OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										alertDialog.dismiss();
										showUpdateDialog();
									}
								});
								builder.setIcon(DrawableIds.icon);
								builder.setTitle(activity.getString(ResourceIds.noticeTitle));
								alertDialog = builder.create();
								alertDialog.show();
							} else {
								showUpdateDialog();
							}
						}
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						// An error while handling the result still continues to showUpdateDialog,
						// so the launch flow does not stop here.
						showUpdateDialog();
					}
				}
			}).addOnFailureListener(this, new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					log.error(e.getMessage(), e);
					if (started) {
						started = false;
						showUpdateDialog();
					}
				}
			}).addOnCanceledListener(this, new OnCanceledListener() {
				@Override
				public void onCanceled() {
					log.info("firebaseRemoteConfig.fetch | OnCanceledListener()");
					if (started) {
						started = false;
						showUpdateDialog();
					}
				}
			});

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// If setting up the fetch throws, the flow continues to showUpdateDialog immediately.
			showUpdateDialog();
		}
	}

}

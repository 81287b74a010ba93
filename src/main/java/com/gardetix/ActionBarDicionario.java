/*
 * Shows a chord dictionary screen. On creation it loads every chord name into a spinner through a
 * background SearchTask. Picking a name runs a second SearchTask that fetches that chord's
 * variations for the session instrument and shows them in a Gallery and a large preview.
 * SearchTask mode 0 ends in populateSpinner and mode 1 ends in showResults, which stores the
 * shared results list that ResultAdapter reads, so results must be set before the adapter is
 * attached. A single reused Toast carries status messages, and free-plan users without a recent
 * purchase also get a native ad.
 */
package com.gardetix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import shape.ChordSequence;
import app.core.InterstitialAdManager;
import app.core.AppPreferences;
import app.core.CifraUtils;
import app.core.SettingsHolder;
import app.dao.ChordDatabase;
import app.db.ChordDao;
import app.db.ChordVariationBassDao;
import app.db.ChordVariationGuitarDao;
import app.db.ChordVariationUkuleleDao;
import model.Instrument;
import enums.PlanType;
import app.res.AttrIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.ResourceIds;
import app.res.ViewIds;
import app.session.SubscriptionManager;
import chord.theory.ChordView;
import chord.theory.InstrumentFactory;

import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.IdLabelPair;
import com.gardetix.modelo.SessionHolder;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ActionBarDicionario extends AppCompatActivity {
	/**
	 * Row picked in the instrument dialog: 0 cavaco, 1 teclado, 2 ukulele, 3 violao. It stays -1
	 * when the session matches none of these, and then confirming changes no instrument but still
	 * restarts.
	 */
	private int instrumentIndex;
	/**
	 * Variations currently shown, read by ResultAdapter.getCount and getView; it stays null until
	 * showResults receives a non-null list, and the adapter is only attached after that.
	 */
	private List results;
	private Context context;
	private TemplateView adView;
	private TextView infoText;
	private EditText searchField;
	private RelativeLayout exampleContainer;
	private TextView wordView;
	private TextView typeView;
	/**
	 * Looked up only in landscape, so it stays null in portrait; showResults guards its use with
	 * the same orientation check.
	 */
	private TextView selectedText;
	private Spinner spinner;
	private Gallery gallery;
	private RelativeLayout marginContainer;

	/**
	 * Created on first use by showToast and reused afterwards, so a new message replaces the one
	 * on screen instead of queuing behind it.
	 */
	private Toast toast;
	private ImageButton searchButton;
	private final Logger logger = Logger.getLogger(ActionBarDicionario.class);

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			EdgeToEdge.enable(this);
			setContentView(LayoutIds.dictionaryScreen);
			adjustLayoutHeight();
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setTitle(getResources().getString(ResourceIds.dictionaryTitle));
			// Must be set before the first SearchTask, because execute runs onPreExecute at once
			// on this thread and that passes context to the progress dialog.
			context = this;
			searchField = findViewById(ViewIds.searchField);
			spinner = findViewById(ViewIds.chordSpinner);
			try {
				// An empty query in mode 0 makes doInBackground call findAll, so the spinner
				// starts with every chord name; the result arrives after onCreate returns, once
				// the later views are bound.
				new SearchTask(this, "", 0).execute(null, null, null);
			}catch(Exception e) {
				logger.error(e.getMessage(), e);
			}
			marginContainer = findViewById(ViewIds.rootContainer);
			// Turns system bar insets into margins on the root container and consumes them, so
			// child views do not pad for the bars a second time.
			ViewCompat.setOnApplyWindowInsetsListener(marginContainer, (v, insets) -> {
			    Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			    params.leftMargin = systemBarsInsets.left;
			    params.bottomMargin = systemBarsInsets.bottom;
			    params.topMargin = systemBarsInsets.top;
			    params.rightMargin = systemBarsInsets.right;
			    v.setLayoutParams(params);
			    return WindowInsetsCompat.CONSUMED;
			});
			exampleContainer = findViewById(ViewIds.chordContainer);
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/san_francisco.otf");
			wordView = findViewById(ViewIds.wordLabel);
			typeView = findViewById(ViewIds.typeLabel);
			adView = findViewById(ViewIds.nativeAdView);
			infoText = findViewById(ViewIds.instrumentLabel);
			infoText.setText(CifraUtils.getInstrumentLabel(this));
			wordView.setTypeface(tf, Typeface.BOLD);
			typeView.setTypeface(tf, Typeface.BOLD);
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				selectedText = findViewById(ViewIds.selectedChordLabel);
			}
			gallery = findViewById(ViewIds.chordGallery);
			searchButton = findViewById(ViewIds.searchButton);
			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						hideSoftKeyboard();
						showToast(getString(ResourceIds.searchingMessage));
						// Mode 0 with the typed text replaces the spinner contents with names that
						// match the prefix; an empty field loads the full list again.
						new SearchTask(ActionBarDicionario.this, searchField.getText().toString(), 0).execute(null, null, null);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			});

			// The ad view is made visible and filled only on the free plan with no recent
			// purchase; otherwise it keeps whatever visibility the layout gives it.
			if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
				InterstitialAdManager.getInstance();
				adView.setVisibility(View.VISIBLE);
				loadNativeAd();
			}
		} catch(Resources.NotFoundException re) {
			logger.error(re.getMessage(), re);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuRes.mainMenu, menu);
		// The dictionary entry is hidden because the user is already on this screen.
		menu.findItem(ViewIds.actionDictionary).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the shared toast keeps a long message from staying on screen after the
		// activity is gone.
		if(toast != null) {
			toast.cancel();
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		else if(item.getItemId() == ViewIds.actionInstrument) {
			showInstrumentDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fixes the top layout at 100 dp tall when the width from CifraUtils.getScreenSize is 320 or
	 * less, e.g. 320 gets the fixed height and 321 keeps the layout's own height. The new params
	 * replace the old ones, with match-parent width.
	 */
	public void adjustLayoutHeight() {
		try {
			LinearLayout relativeId = findViewById(ViewIds.topLayout);
			int largura = CifraUtils.getScreenSize(this).x;
			if (largura <= 320) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				params.height = CifraUtils.dpToPx(100);
				relativeId.setLayoutParams(params);
			}
		}catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	private void hideSoftKeyboard() {
	    InputMethodManager imm =  (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);    
	    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
	}

	/**
	 * Requests one native ad with the unit id from resources; when it loads, the default template
	 * style is applied and the ad is bound to adView. A failed load is ignored, so the view stays
	 * empty.
	 */
	protected void loadNativeAd() {
		try {
			AdLoader adLoader = new AdLoader.Builder(this, getString(ResourceIds.nativeAdUnitId))
					.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
						@Override
						public void onNativeAdLoaded(NativeAd nativeAd) {
							try {
								NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
								adView.setStyles(styles);
								adView.setNativeAd(nativeAd);
							}catch(Exception e) {
								logger.error(e.getMessage(), e);
							}
						}
					})
					.withAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(LoadAdError adError) {
						}
					})
					.withNativeAdOptions(new NativeAdOptions.Builder()
						   .build())
					.build();

			adLoader.loadAd(new AdRequest.Builder().build());
		}catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void populateSpinner(String errorMessage, List<String> words) {
		try {
			// A null list becomes an empty adapter, so the spinner is cleared rather than keeping
			// old names.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, LayoutIds.spinnerItem,
					words != null ? words : new ArrayList<String>());
			adapter
					.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
			spinner.setAdapter(adapter);
			// Each selection starts a mode 1 search for the exact chord name. A spinner normally
			// reports its first selection after layout, so a non-empty list loads the first
			// chord's variations without a tap.
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView parent, View view,
						int position, long id) {
					new SearchTask(ActionBarDicionario.this, parent.getItemAtPosition(position)
							.toString(), 1).execute(null, null, null);
				}

				@Override
				public void onNothingSelected(AdapterView arg0) {
				}
			});

			// With a null list no toast is shown; otherwise the count picks the message, e.g. 5
			// names gives the formatted message with 5.
			if (words != null) {
				if (words.size() == 1) {
					showToast(getString(ResourceIds.oneChordFound));
				} else if (words.size() == 0) {
					showToast(getString(ResourceIds.noChordFound));
				} else {
					showToast(String.format(getString(ResourceIds.chordsFoundFormat), words.size()));
				}
			}
		}catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * A null list is ignored and the previous variations stay on screen. A non-empty list becomes
	 * results, its first item fills the preview, and the gallery is rebuilt over it.
	 */
	public void showResults(List chordItems) {
		try {
			if (chordItems != null) {
				results = chordItems;
				if (chordItems.size() > 0) {
					ChordView inst = InstrumentFactory.createInstrumentWithFlag(SessionHolder.getSession(), (ChordSequence) chordItems.get(0),
							this, CifraUtils.getScreenSize(this), false);
					// A null view from the factory leaves the old preview in place, but the
					// gallery is still refreshed below.
					if (inst != null) {
						exampleContainer.removeAllViews();
						exampleContainer.addView(CifraUtils
								.renderChordImage(inst, this));
					}
					gallery.setAdapter(new ResultAdapter(context));
					// Tapping and scrolling both redraw the preview from the chordItems captured
					// here, which is the same list stored in results, with the non-thumbnail flag
					// false.
					gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView parent, View v,
								int position, long id) {
							try {
								ChordView inst = InstrumentFactory.createInstrumentWithFlag(SessionHolder.getSession(), (ChordSequence) chordItems.get(position),
												context, CifraUtils.getScreenSize(ActionBarDicionario.this), false);
								exampleContainer.removeAllViews();
								exampleContainer.addView(CifraUtils
										.renderChordImage(inst,
												ActionBarDicionario.this));
							}catch(Exception e) {
								logger.error(e.getMessage(), e);
							}
						}
					});
					gallery
							.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView parent,
										View v, int position, long id) {
									try {
										ChordView inst = InstrumentFactory.createInstrumentWithFlag(SessionHolder.getSession(), (ChordSequence) chordItems.get(position),
														context,
														CifraUtils.getScreenSize(ActionBarDicionario.this), false);
										exampleContainer.removeAllViews();
										exampleContainer.addView(CifraUtils
												.renderChordImage(inst,
														ActionBarDicionario.this));
									}catch(Exception e) {
										logger.error(e.getMessage(), e);
									}
								}

								@Override
								public void onNothingSelected(AdapterView arg0) {
								}
							});
					// In landscape the label repeats the chord name chosen in the spinner.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						selectedText.setText(spinner.getSelectedItem()
								.toString());
					}
				}
				if (chordItems.size() == 1) {
					showToast(getString(ResourceIds.oneVariationFound));
				} else if (chordItems.size() == 0) {
					exampleContainer.removeAllViews();
					results = new ArrayList();
					gallery.setAdapter(new ResultAdapter(context));
					showToast(getString(ResourceIds.noVariationFound));
				} else {
					showToast(String.format(getString(ResourceIds.variationsFoundFormat), chordItems.size()));
				}
			}
		}catch(Exception e) {
			// Any rendering failure also tells the user through a load-error toast, not only the
			// log.
			logger.error(e.getMessage(), e);
			CifraUtils.showToast(getString(ResourceIds.loadErrorMessage), context);
		}
	}

	/**
	 * Offers four instruments in a fixed order that must match the index mapping in
	 * proceedListener, with the session's current instrument preselected. Cancel only closes the
	 * dialog.
	 */
	public void showInstrumentDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(DrawableIds.instrumentIcon);
			builder.setCancelable(false);
			builder.setTitle(getString(ResourceIds.chooseInstrumentTitle));
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					LayoutIds.singleChoiceItem);
			adapter.add(getString(ResourceIds.instrumentCavaco));
			adapter.add(getString(ResourceIds.instrumentTeclado));
			adapter.add(getString(ResourceIds.instrumentUkulele));
			adapter.add(getString(ResourceIds.instrumentViolao));
			int option = -1;
			if (SessionHolder.getSession() == Instrument.cavaco) {
				option = 0;
			} else if (SessionHolder.getSession() == Instrument.teclado) {
				option = 1;
			} else if (SessionHolder.getSession() == Instrument.ukulele) {
				option = 2;
			} else if (SessionHolder.getSession() == Instrument.violao) {
				option = 3;
			}
			instrumentIndex = option;
			DialogInterface.OnClickListener goBackListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					dialog.dismiss();
				}
			};
			DialogInterface.OnClickListener instrumentChangeListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// instrumentIndex starts at the preselected row and follows each tap.
					instrumentIndex = item;
				}
			};
			// Confirming stores the instrument in the session and in preferences, updates the
			// label, calls removeDatabaseFile on ChordDatabase, then finishes this screen and
			// starts a new one.
			DialogInterface.OnClickListener proceedListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface v, int id) {
					try {
						if (instrumentIndex == 0) {
							SessionHolder.setSession(Instrument.cavaco);
							AppPreferences.setInstrument(Instrument.cavaco, context);
						} else if (instrumentIndex == 1) {
							SessionHolder.setSession(Instrument.teclado);
							AppPreferences.setInstrument(Instrument.teclado, context);
						} else if (instrumentIndex == 2) {
							SessionHolder.setSession(Instrument.ukulele);
							AppPreferences.setInstrument(Instrument.ukulele, context);
						} else if (instrumentIndex == 3) {
							SessionHolder.setSession(Instrument.violao);
							AppPreferences.setInstrument(Instrument.violao, context);
						}
						infoText.setText(CifraUtils.getInstrumentLabel(context));
						ChordDatabase.getInstance(context).removeDatabaseFile();
						finish();
						Intent intent;
						// Teclado goes back to the main activity class from SettingsHolder,
						// clearing activities above it; the other instruments reopen this screen
						// with its original intent.
						if (SessionHolder.getSession() == Instrument.teclado) {
							intent = new Intent(ActionBarDicionario.this, SettingsHolder.getInstance().get().getMainActivityClass());
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							intent = getIntent();
							startActivity(intent);
						}
					}catch(Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			};
			builder.setNegativeButton(getString(ResourceIds.cancelButton), goBackListener);
			builder.setSingleChoiceItems(adapter, option,
					instrumentChangeListener);
			builder.setPositiveButton(getString(ResourceIds.confirmButton), proceedListener);
			builder.show();
		}catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Runs a chord lookup off the main thread. Mode 0 collects chord names for the spinner and
	 * mode 1 collects variations of one named chord; any other mode does nothing. The boolean
	 * result is never read: onPostExecute chooses what to show from mode and from the words and
	 * chordItems fields.
	 */
	public class SearchTask extends AsyncTask {
		private androidx.appcompat.app.AlertDialog progressDialog;
		private ActionBarDicionario activity;
		private String query;
		private int mode;
		private String errorMessage;
		private List words;
		private List chordItems;

		public SearchTask(ActionBarDicionario activity, String query, int mode) {
			this.activity = activity;
			this.query = query;
			this.mode = mode;
		}

		@Override
		protected Object doInBackground(Object... args) {
			try {
				List chordHeaders;
				IdLabelPair defaultChordHeader;
				if (mode == 0) {
					ChordDao wordAdapter = new ChordDao(activity);
					if (query.equals("")) {
						chordHeaders = wordAdapter.findAll();
					} else {
						// Only a non-empty query is normalized for the degree sign before the
						// prefix lookup; the empty query keeps the findAll path.
						query = CifraUtils.normalizeDegreeSign(query);
						chordHeaders = wordAdapter.findByPrefix(query);
					}
					words = new ArrayList();
					for (IdLabelPair defaultChordHeader2 : (List<IdLabelPair>) chordHeaders)
						words.add(defaultChordHeader2.getLabel());
					// The empty words list is still handed to populateSpinner, which shows the
					// no-chord toast, so returning false here does not skip the UI update.
					if (words.size() == 0) {
						errorMessage = getString(ResourceIds.noChordFound);
						return false;
					}
				} else if (mode == 1) {
					ChordDao wordAdapter = new ChordDao(activity);
					defaultChordHeader = wordAdapter.findByName(query);
					// An unknown name leaves chordItems null, so showResults ignores the result
					// and the previous variations stay shown.
					if (defaultChordHeader == null) {
						return false;
					}
					chordItems = new ArrayList();
					// Teclado has no variation lookup here, so it yields an empty list, which
					// showResults reports as no variation found.
					if (SessionHolder.getSession() == Instrument.cavaco) {
						ChordVariationBassDao cadapter = new ChordVariationBassDao(
								activity);
						chordItems.addAll(cadapter.findVariations(defaultChordHeader));
					} else if (SessionHolder.getSession() == Instrument.violao) {
						ChordVariationGuitarDao cadapter = new ChordVariationGuitarDao(
								activity);
						chordItems.addAll(cadapter.findVariations(defaultChordHeader));
					} else if (SessionHolder.getSession() == Instrument.ukulele) {
						ChordVariationUkuleleDao cadapter = new ChordVariationUkuleleDao(
								activity);
						chordItems.addAll(cadapter.findVariations(defaultChordHeader));
					}
				} else {
					return false;
				}
			} catch(Exception e) {
				// After an exception words or chordItems may be null or partly filled, and
				// onPostExecute passes them on as they are.
				logger.error(e.getMessage(), e);
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				// The dialog is cleared after dismissing so it is never dismissed twice.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (mode == 0) {
					activity.populateSpinner(errorMessage, words);
				} else if (mode == 1) {
					activity.showResults(chordItems);
				}
			} catch(Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		@Override
		protected void onPreExecute() {
			// Any mode other than 0 or 1 leaves the message null, and the progress dialog is still
			// shown with only its title.
			String message = null;
			if (mode == 0) {
				if (query.equals("")) {
					message = getString(ResourceIds.loadingChordsMessage);
				} else {
					message = getString(ResourceIds.searchingChordsMessage);
				}
			} else if (mode == 1) {
				message = getString(ResourceIds.loadingVariationsMessage);
			}
			progressDialog = CifraUtils.showCustomDialog(getString(ResourceIds.progressTitle), message,
					getLayoutInflater(), context);
		}
	}

	/**
	 * Creates the toast once, then sets text and duration on every call, so rapid calls overwrite
	 * the visible message.
	 */
	void showToast(String message) {
		try {
			if (toast == null)
				toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.setText(message);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Builds gallery thumbnails from the outer results list, reading it at call time, so the
	 * adapter always reflects the latest list stored by showResults.
	 */
	public class ResultAdapter extends BaseAdapter {
		private Context context;
		int styleResId;
		public ResultAdapter(Context context) {
			this.context = context;
			TypedArray a = obtainStyledAttributes(AttrIds.tabTextAttrs);
			styleResId = a.getResourceId(AttrIds.tabScrollMode, 1);
			a.recycle();
		}

		@Override
		public int getCount() {
			// Relies on results being non-null; showResults only attaches this adapter after
			// assigning it.
			return results.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the chord; the gallery listeners read the
			// chord from their captured list instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ChordView inst = InstrumentFactory.createInstrumentWithFlag(SessionHolder.getSession(), (ChordSequence) results.get(position),
						ActionBarDicionario.this.context, CifraUtils.getScreenSize(ActionBarDicionario.this), true);
				View view = CifraUtils.renderChordImage(inst, ActionBarDicionario.this);
				return view;
			}catch(Exception e) {
				logger.error(e.getMessage(), e);
			}
			return null;
		}
	}
}

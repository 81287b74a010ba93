/*
 * A chord-dictionary screen that builds one chord from a root spinner, a major/minor quality
 * spinner, a bass spinner and a multi-select list of extensions, then shows its notes and an
 * instrument diagram. onCreate binds the views, attaches a listener to each spinner and calls
 * resetSelection to fill them; every listener ends in updateChordDisplay. updateChordDisplay reads
 * the current state of all four inputs, asks ChordUtils.buildChord for a ChordSheet and replaces
 * the diagram. The action-bar menu resets the inputs or opens an instrument dialog; confirming
 * that dialog saves the instrument, deletes the chord database file and restarts a screen. On the
 * GRATUITA plan without a recent purchase, an interstitial and a native ad are also shown.
 */
package com.gardetix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.session.SubscriptionManager;

import app.core.InterstitialAdManager;
import app.core.AppPreferences;
import app.core.CifraUtils;
import app.core.SettingsHolder;

import app.dao.ChordDatabase;

import model.Instrument;
import music.Mode;
import music.Note;
import enums.PlanType;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.ResourceIds;
import app.res.ViewIds;

import chord.theory.ChordSheet;
import chord.theory.ChordUtils;
import chord.theory.ChordView;
import chord.theory.InstrumentFactory;

import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.MultiSpinner;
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

/**
 * Implements the MultiSpinner listener so that loadChordOptions can register this activity and
 * receive extension check changes through onSelectionChanged.
 */
public class ActionBarDicionarioDinamico extends AppCompatActivity implements MultiSpinner.OnSelectionChangedListener {
    private final Logger logger;
    private Spinner rootSpinner;
    private Spinner qualitySpinner;
    private Spinner bassSpinner;
    private TextView resultText;
    private TextView rootLabel;
    private TextView bassLabel;
    private TextView instrumentLabel;
    private TextView qualityLabel;
    private RelativeLayout diagramContainer;
    private RelativeLayout contentLayout;
    private MultiSpinner multiSpinner;
    /**
     * Raw list of parsed chord qualities handed to ChordUtils.buildChord; updateChordDisplay
     * rebuilds it from the checked extensions and may add one bass entry.
     */
    private List selectedItems;
    /**
     * Dialog row index of the instrument: 0 cavaco, 1 teclado, 2 ukulele, 3 violao, or -1 when the
     * session instrument is none of these four.
     */
    private int instrumentChoice;
    private TemplateView adView;

    public ActionBarDicionarioDinamico() {
        this.logger = Logger.getLogger(ActionBarDicionarioDinamico.class);
    }

    private void setupOptions() {
    }

    /**
     * Walks every item index of the multi spinner, keeps only the checked ones and converts each
     * label with parseChordQuality, so the result follows list order; with nothing checked it
     * returns an empty list, never null.
     */
    private List getSelectedChords() {
        List selectedChords = new ArrayList();

        for(int i = 0; i < this.multiSpinner.getItems().size(); ++i) {
            if (this.multiSpinner.isChecked(i)) {
                selectedChords.add(CifraUtils.parseChordQuality(this.multiSpinner.getItemAtPosition(i).toString()));
            }
        }

        return selectedChords;
    }

    @Override
    public void onSelectionChanged(boolean[] selected) {
        // The flags array is ignored; updateChordDisplay reads the checks again from the multi
        // spinner through getSelectedChords.
        this.updateChordDisplay();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Edge-to-edge drawing lets the window extend under the system bars; the insets
            // listener below then moves the content back out of them.
            EdgeToEdge.enable(this);
            this.setContentView(LayoutIds.activityDicionarioDinamico);
            // 1. Inicializando a ActionBar
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            this.getSupportActionBar().setTitle(this.getResources().getString(ResourceIds.activityTitle));
            this.contentLayout = (RelativeLayout)this.findViewById(ViewIds.mainLayout);
            // Sets each margin of contentLayout to the matching system-bar inset, so a 24 px
            // status bar gives a 24 px top margin; returning CONSUMED stops the same insets
            // reaching child views and being applied twice.
            ViewCompat.setOnApplyWindowInsetsListener(contentLayout, (view, windowInsets) -> {
                Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                mlp.leftMargin = systemBars.left;
                mlp.bottomMargin = systemBars.bottom;
                mlp.topMargin = systemBars.top;
                mlp.rightMargin = systemBars.right;
                view.setLayoutParams(mlp);
                return WindowInsetsCompat.CONSUMED;
            });
            // 2. Inicializando os componentes
            this.rootSpinner = (Spinner)this.findViewById(ViewIds.spinnerRoot);
            this.qualitySpinner = (Spinner)this.findViewById(ViewIds.spinnerQuality);
            this.bassSpinner = (Spinner)this.findViewById(ViewIds.spinnerBass);
            this.resultText = (TextView)this.findViewById(ViewIds.textResult);
            this.rootLabel = (TextView)this.findViewById(ViewIds.labelRoot);
            this.bassLabel = (TextView)this.findViewById(ViewIds.labelBass);
            this.qualityLabel = (TextView)this.findViewById(ViewIds.labelQuality);
            this.instrumentLabel = (TextView)this.findViewById(ViewIds.labelInstrument);
            this.adView = (TemplateView)this.findViewById(ViewIds.nativeAdTemplate);
            // One typeface from the app assets is shared by the result text and the four labels;
            // the spinner adapters load their own copy.
            Typeface font = Typeface.createFromAsset(this.getAssets(), "fonts/san_francisco.otf");
            this.resultText.setTypeface(font, Typeface.BOLD);
            // The note text starts hidden; updateChordDisplay still sets it, but nothing in this
            // class makes it visible again.
            this.resultText.setVisibility(View.GONE);
            this.rootLabel.setTypeface(font, Typeface.BOLD);
            this.bassLabel.setTypeface(font, Typeface.BOLD);
            this.qualityLabel.setTypeface(font, Typeface.BOLD);
            this.instrumentLabel.setTypeface(font, Typeface.BOLD);
            this.diagramContainer = (RelativeLayout)this.findViewById(ViewIds.diagramLayout);
            this.multiSpinner = (MultiSpinner)this.findViewById(ViewIds.multiSpinnerExtensions);
            // 3. Configurando os spinners
            this.rootSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView parent, View view, int position, long id) {
                    try {
                        // A new root also moves the bass to the same position, so the chord has no
                        // separate bass note until the user chooses a different one.
                        ActionBarDicionarioDinamico.this.bassSpinner.setSelection(ActionBarDicionarioDinamico.this.rootSpinner.getSelectedItemPosition());
                        ActionBarDicionarioDinamico.this.updateChordDisplay();
                    } catch (Exception ex) {
                        ActionBarDicionarioDinamico.this.logger.error(ex.getMessage(), ex);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView parent) {
                }
            });
            this.qualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView parent, View view, int position, long id) {
                    try {
                        // Atualizar opções quando o tipo de acorde mudar
                        if (ActionBarDicionarioDinamico.this.qualitySpinner.getSelectedItemPosition() == 0) {
                            // Reloading the options replaces the multi spinner's items, so
                            // extensions checked under the previous quality are discarded; the
                            // major list adds the sus2 and sus4 groups.
                            ActionBarDicionarioDinamico.this.loadChordOptions(Mode.maior);
                        } else if (ActionBarDicionarioDinamico.this.qualitySpinner.getSelectedItemPosition() == 1) {
                            ActionBarDicionarioDinamico.this.loadChordOptions(Mode.menor);
                        }

                        // Reset selection when quality changes
                        ActionBarDicionarioDinamico.this.selectedItems = new ArrayList();
                        ActionBarDicionarioDinamico.this.updateChordDisplay();
                    } catch (Exception ex) {
                        ActionBarDicionarioDinamico.this.logger.error(ex.getMessage(), ex);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView parent) {
                }
            });
            this.bassSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView parent, View view, int position, long id) {
                    try {
                        ActionBarDicionarioDinamico.this.updateChordDisplay();
                    } catch (Exception ex) {
                        ActionBarDicionarioDinamico.this.logger.error(ex.getMessage(), ex);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView parent) {
                }
            });
            // 4. Inicialização do estado
            this.resetSelection();
            this.setupOptions();
            // 5. Inicialização dos anúncios
            if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
                InterstitialAdManager.getInstance().show(this);
                this.adView.setVisibility(View.VISIBLE);
                this.loadNativeAd();
            }
        } catch (Resources.NotFoundException ex) {
            this.logger.error(ex.getMessage(), ex);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(MenuRes.menuDicionario, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home id is the up arrow enabled in onCreate, and it simply closes this screen.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        } else if (id == ViewIds.actionReset) {
            // Rebuilds all spinner adapters and reloads the major extension list, clearing every
            // check.
            this.resetSelection();
            return true;
        } else if (id == ViewIds.actionInstrument) {
            this.showInstrumentDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts exactly two entries in the quality spinner, major at index 0 and minor at index 1; the
     * quality listener and updateChordDisplay map those indices to Mode.
     */
    public void setupQualitySpinner() {
        // Lista de opções de qualidade
        List qualityOptions = new ArrayList();
        qualityOptions.add(this.getResources().getString(ResourceIds.qualityMajor));
        qualityOptions.add(this.getResources().getString(ResourceIds.qualityMinor));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, qualityOptions) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                // The typeface is created from the asset again every time a dropdown row or the
                // closed spinner view is rendered.
                Typeface font = Typeface.createFromAsset(getAssets(), "fonts/san_francisco.otf");
                tv.setTypeface(font);
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                Typeface font = Typeface.createFromAsset(getAssets(), "fonts/san_francisco.otf");
                tv.setTypeface(font);
                return view;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.qualitySpinner.setAdapter(adapter);
    }

    /**
     * Builds the extension labels in display order; Mode.maior adds the three sus2 and three sus4
     * labels, giving 39 entries against 33 for any other mode. Each label is later turned into a
     * chord quality by parseChordQuality.
     */
    public void loadChordOptions(Mode mode) {
        List options = new ArrayList();
        if(mode == Mode.maior) {
            options.add("sus2");
            options.add("sus2-");
            options.add("sus2+");
        }
        options.add("add2");
        options.add("add2-");
        options.add("add2+");
        if(mode == Mode.maior) {
            options.add("sus4");
            options.add("sus4-");
            options.add("sus4+");
        }
        options.add("add4");
        options.add("add4-");
        options.add("add4+");
        options.add("5");
        options.add("5-");
        options.add("5+");
        options.add("add6");
        options.add("add6-");
        options.add("add6+");
        options.add("7");
        options.add("7M");
        options.add("9");
        options.add("9-");
        options.add("9+");
        options.add("add9");
        options.add("add9-");
        options.add("add9+");
        options.add("11");
        options.add("11-");
        options.add("11+");
        options.add("add11");
        options.add("add11-");
        options.add("add11+");
        options.add("13");
        options.add("13-");
        options.add("13+");
        options.add("add13");
        options.add("add13-");
        options.add("add13+");
        options.add("°");
        // Registers this activity as the listener, so each change to the checks calls
        // onSelectionChanged.
        this.multiSpinner.setItems(options, "Selecione", this);
    }

    /**
     * Requests one native ad with the unit id from resources; when it loads, the template gets a
     * default style and the ad. A load failure is ignored, so the template stays visible with no
     * ad.
     */
    protected void loadNativeAd() {
        try {
            (new AdLoader.Builder(this, this.getString(ResourceIds.nativeAdUnitId))).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                @Override
                public void onNativeAdLoaded(NativeAd nativeAd) {
                    try {
                        NativeTemplateStyle styles = (new NativeTemplateStyle.Builder()).build();
                        ActionBarDicionarioDinamico.this.adView.setStyles(styles);
                        ActionBarDicionarioDinamico.this.adView.setNativeAd(nativeAd);
                    } catch (Exception ex) {
                        ActionBarDicionarioDinamico.this.logger.error(ex.getMessage(), ex);
                    }

                }
            }).withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                }
            }).withNativeAdOptions((new NativeAdOptions.Builder()).build()).build().loadAd((new AdRequest.Builder()).build());
        } catch (Exception ex) {
            this.logger.error(ex.getMessage(), ex);
        }

    }

    /**
     * Opens a non-cancelable single-choice dialog whose rows follow the index order of
     * instrumentChoice; the choice applies only when OK is pressed.
     */
    public void showInstrumentDialog() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setIcon(DrawableIds.instrumentDialogIcon);
            dialog.setTitle(this.getString(ResourceIds.instrumentDialogTitle));
            dialog.setCancelable(false);
            ArrayAdapter aInstrument = new ArrayAdapter(this, LayoutIds.selectDialogItem);
            aInstrument.add(this.getString(ResourceIds.instrumentCavaco));
            aInstrument.add(this.getString(ResourceIds.instrumentTeclado));
            aInstrument.add(this.getString(ResourceIds.instrumentUkulele));
            aInstrument.add(this.getString(ResourceIds.instrumentViolao));
            // The value -1 preselects no row, which happens when the session instrument is none of
            // the four listed.
            int posicao = -1;
            if (SessionHolder.getSession() == Instrument.cavaco) {
                posicao = 0;
            } else if (SessionHolder.getSession() == Instrument.teclado) {
                posicao = 1;
            } else if (SessionHolder.getSession() == Instrument.ukulele) {
                posicao = 2;
            } else if (SessionHolder.getSession() == Instrument.violao) {
                posicao = 3;
            }
            this.instrumentChoice = posicao;

            dialog.setNegativeButton(this.getString(ResourceIds.buttonCancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Tapping a row only records its index; nothing is saved until OK is pressed.
            dialog.setSingleChoiceItems(aInstrument, posicao, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActionBarDicionarioDinamico.this.instrumentChoice = which;
                }
            });
            dialog.setPositiveButton(this.getString(ResourceIds.buttonOk), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // OK uses the last tapped row, or the preselected one.
                        if (ActionBarDicionarioDinamico.this.instrumentChoice == 0) {
                            Instrument cavaco = Instrument.cavaco;
                            SessionHolder.setSession(cavaco);
                            AppPreferences.setInstrument(cavaco, ActionBarDicionarioDinamico.this);
                        } else if (ActionBarDicionarioDinamico.this.instrumentChoice == 1) {
                            Instrument teclado = Instrument.teclado;
                            SessionHolder.setSession(teclado);
                            AppPreferences.setInstrument(teclado, ActionBarDicionarioDinamico.this);
                        } else if (ActionBarDicionarioDinamico.this.instrumentChoice == 2) {
                            Instrument ukulele = Instrument.ukulele;
                            SessionHolder.setSession(ukulele);
                            AppPreferences.setInstrument(ukulele, ActionBarDicionarioDinamico.this);
                        } else if (ActionBarDicionarioDinamico.this.instrumentChoice == 3) {
                            Instrument violao = Instrument.violao;
                            SessionHolder.setSession(violao);
                            AppPreferences.setInstrument(violao, ActionBarDicionarioDinamico.this);
                        }

                        // The chord database file is deleted on every OK, even when the selected
                        // instrument did not change.
                        ChordDatabase.getInstance(ActionBarDicionarioDinamico.this).removeDatabaseFile();
                        ActionBarDicionarioDinamico.this.finish();
                        // Teclado reopens this same screen with its original intent; every other
                        // instrument goes to the main activity class from SettingsHolder with
                        // CLEAR_TOP, which removes the activities stacked above it.
                        if (SessionHolder.getSession() == Instrument.teclado) {
                            ActionBarDicionarioDinamico.this.startActivity(ActionBarDicionarioDinamico.this.getIntent());
                        } else {
                            Intent intent = new Intent(ActionBarDicionarioDinamico.this, SettingsHolder.getInstance().get().getMainActivityClass());
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            ActionBarDicionarioDinamico.this.startActivity(intent);
                        }
                    } catch (Exception ex) {
                        ActionBarDicionarioDinamico.this.logger.error(ex.getMessage(), ex);
                    }

                }
            });
            dialog.show();
        } catch (Exception ex) {
            this.logger.error(ex.getMessage(), ex);
        }

    }

    // Atualiza a visualização do acorde
    public void updateChordDisplay() {
        // Reads the root, bass, extension checks and quality from the widgets, builds the chord,
        // writes its notes as text and replaces the diagram. For example, root C, bass E, major
        // and 7 checked pass [7, E] with Mode.maior to buildChord.
        try {
            String rootNote = this.rootSpinner.getSelectedItem().toString();
            String bassNote = this.bassSpinner.getSelectedItem().toString();
            Note root = CifraUtils.stringToNote(rootNote);
            Note bass = CifraUtils.stringToNote(bassNote);
            this.selectedItems = this.getSelectedChords();
            if (this.selectedItems == null) {
                this.selectedItems = new ArrayList();
            }

            // The bass is added as one more quality only when its Note differs from the root's,
            // which produces a slash chord; an equal bass adds nothing.
            if(bass != root)
                this.selectedItems.add(CifraUtils.parseChordQuality(bassNote));
            // Determinar o modo baseado no spinner de qualidade
            Mode mode = null;
            if (this.qualitySpinner.getSelectedItemPosition() == 0) {
                mode = Mode.maior;
            } else if (this.qualitySpinner.getSelectedItemPosition() == 1) {
                mode = Mode.menor;
            }
            
            // Construir o acorde
            ChordSheet chord = ChordUtils.buildChord(root, mode, this.selectedItems);
            
            // Exibir texto do acorde
            if (chord != null) {
                String noteText = "";
                // Joins all notes except the last with " - " and then appends the last one, so C,
                // E and G become "C - E - G".
                for (int i = 0; i < chord.getNotes().size() - 1; i++) {
                    noteText += (CifraUtils.noteToString((Note) chord.getNotes().get(i)) + " - ");
                }
                // An empty note list gives index -1 here, which throws; the catch below logs it
                // and the old diagram stays on screen.
                int extra = chord.getNotes().size() - 1;
                noteText += CifraUtils.noteToString((Note) chord.getNotes().get(extra));

                this.resultText.setText(noteText);
            }

            ChordView instrumentView;
            // Only teclado gets a keyboard diagram; violao and every other instrument, including
            // cavaco and ukulele, are drawn with the violao diagram.
            if (SessionHolder.getSession() == Instrument.teclado) {
                instrumentView = InstrumentFactory.createInstrument(Instrument.teclado, chord, this, CifraUtils.getScreenSize(this));
            } else if (SessionHolder.getSession() == Instrument.violao) {
                instrumentView = InstrumentFactory.createInstrument(Instrument.violao, chord, this, CifraUtils.getScreenSize(this));
            } else {
                instrumentView = InstrumentFactory.createInstrument(Instrument.violao, chord, this, CifraUtils.getScreenSize(this));
            }

            // The previous diagram is removed first, so the container holds only one rendered
            // chord at a time.
            this.diagramContainer.removeAllViews();
            View image = CifraUtils.renderChordImage(instrumentView, this);
            this.diagramContainer.addView(image);
        } catch (Exception ex) {
            this.logger.error(ex.getMessage(), ex);
        }

    }

    /**
     * Clears the selected qualities, replaces the root and bass adapters through setupKeySpinner,
     * recreates the quality adapter and loads the major extension list, which clears every check
     * in the multi spinner.
     */
    public void resetSelection() { // Resetar seleções
        this.selectedItems = new ArrayList();

        CifraUtils.setupKeySpinner(this.rootSpinner, this);

        CifraUtils.setupKeySpinner(this.bassSpinner, this);

        this.setupQualitySpinner();

        this.loadChordOptions(Mode.maior);
    }
}

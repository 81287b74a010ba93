/*
 * Hosts a screen for editing a song's chord sheet text together with its key, capo and tuning, and
 * for saving the result to the local database. On creation it reads the song data from the
 * launching intent and strips formatting markers from the text. When the intent carries a song id
 * it reloads that song from the database; otherwise it shows the passed-in text directly. Saving
 * either updates the chord of the current song or creates the artist, song and chord as needed,
 * while "save as" stores the text as a new song under a name the user types. Both save paths pass
 * a plan and quota check first and end in a confirmation dialog that returns the song id and an
 * altered flag to the caller.
 */
package com.obnotia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.core.CifraUtils;
import app.dao.ArtistDao;
import app.dao.ChordDao;
import app.dao.ChordDatabase;
import app.dao.GenreDao;
import app.dao.SongDao;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.ResourceIds;
import app.res.SubscriptionDialog;
import app.res.ViewIds;
import app.session.CifraSaveTask;
import app.session.SpinnerBinder;
import app.session.SubscriptionManager;

import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.CifraEventBroadcaster;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import enums.EventType;
import enums.LimitMessages;
import enums.PlanType;
import enums.SongKind;

import model.Artist;
import entity.Chord;
import entity.Genre;
import model.Song;

/**
 * Widgets and the song values shown in them are kept in fields, so the load, display and save
 * methods all read and write the same state.
 */
public class ActionBarEditarCifraLight extends AppCompatActivity {
	
	private final Logger logger = Logger.getLogger(ActionBarEditarCifraLight.class);
	
	private Toast toast;
	
	private RelativeLayout view;
	
	
	/**
	 * Set true after each successful save; it chooses the exit confirmation message and is
	 * returned to the caller as the "alterouCifra" extra.
	 */
	private boolean cifraAltered;
	
	/**
	 * Working chord sheet text. It comes from the intent, or else from the stored chord, and on
	 * save it is rebuilt from the editor with bold markup reapplied.
	 */
	private String cifra;
	
	private String artistName;
	
	private String musicName;
	
	private String keyName;
	
	/**
	 * The capo count doubles as the capo spinner position: capo 3 selects item 3, and saving reads
	 * the selected position back as the capo.
	 */
	private Integer capoValue;
	
	private String tuningName;
	
	private String genreName;
	
	private String lyricsArtist;
	
	
	private Spinner tomSpinner;
	
	private Spinner capoSpinner;
	
	private Spinner generoSpinner;
	
	/**
	 * Indexes of the lines that carried bold tags, filled by formatCifra each time text is shown.
	 */
	private List boldLineIndexes;
	
	/**
	 * Terms that were bold in the loaded text, kept so that saves can wrap them in bold again
	 * after the editor has shown the text without tags.
	 */
	private List chordLines;
	
	private EditText cifraEditText;
	
	private EditText tuningEditText;
	
	/**
	 * Stored song being edited. It is null until a song is loaded or first saved, and its presence
	 * decides update versus insert on save and whether save as is visible.
	 */
	private Song currentMusic;
	
	private TextView artistTextView;
	
	private TextView musicTextView;
	
	private TextView tomLabel;
	
	private TextView capoLabel;
	
	private TextView generoLabel;
	
	private TextView afinacaoLabel;
	
	private TextView tuningHintLabel;
	
	private TextView artistHeaderLabel;
	
	private MenuItem saveMenuItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{

			// Drawing edge to edge puts content under the system bars, so the listener below
			// pushes the root layout in by the bar insets.
			androidx.activity.EdgeToEdge.enable(this);
			this.setContentView((LayoutIds.activity_edit_chord));
			ActionBar actionBar = this.getSupportActionBar();
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getResources().getString(ResourceIds.edit_chord_title));
			actionBar.setDisplayShowTitleEnabled(true);
			view = (RelativeLayout)findViewById((ViewIds.root_layout));
			// Copies the system bar insets onto the root layout's margins and consumes them, so
			// child views do not apply them a second time.
			ViewCompat.setOnApplyWindowInsetsListener(view, (v, w) -> {
				Insets ot = w.getInsets (WindowInsetsCompat.Type.systemBars ());
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
				mlp.leftMargin = ot.left;
				mlp.bottomMargin = ot.bottom;
				mlp.topMargin = ot.top;
				mlp.rightMargin = ot.right;
				v.setLayoutParams(mlp);
				return WindowInsetsCompat.CONSUMED;
			});
			// Nothing has been saved yet; both the exit dialog and the returned flag read this
			// value.
			cifraAltered = false;
			cifraEditText = (EditText)findViewById(ViewIds.cifra_edit_text);
			// Horizontal scrolling stops long lines of the sheet from wrapping in the editor.
			cifraEditText.setHorizontallyScrolling(true);
			
			tomSpinner = (Spinner)findViewById(ViewIds.tom_spinner);
			CifraUtils.setupKeySpinner(tomSpinner, this);
			
			tuningEditText = (EditText)findViewById(ViewIds.tuning_edit_text);
			
			capoSpinner = (Spinner)findViewById(ViewIds.capo_spinner);
			SpinnerBinder.fillCapoSpinner(capoSpinner, this);
			
			generoSpinner = (Spinner)findViewById(ViewIds.genero_spinner);
			// The genre spinner is filled and then selected from the loaded data, and save as
			// reads it for new artists, but the user cannot change it.
			generoSpinner.setEnabled(false);
			
			SpinnerBinder.fillGenreSpinner(generoSpinner, this);
			
			
			artistTextView = (TextView)findViewById(ViewIds.artist_text);
			musicTextView = (TextView)findViewById(ViewIds.music_text);
			
			tomLabel= (TextView)findViewById((ViewIds.tom_label));
			capoLabel = (TextView)findViewById((ViewIds.capo_label));
			generoLabel= (TextView)findViewById((ViewIds.genero_label));
			afinacaoLabel=(TextView)findViewById((ViewIds.afinacao_label));
			tuningHintLabel=(TextView)findViewById((ViewIds.tuning_hint_label));
			artistHeaderLabel=(TextView)findViewById((ViewIds.artist_header_label));
			
			Typeface fontSanFrancisco = Typeface.createFromAsset(getAssets(), "fonts/san_francisco.otf");
			// Style 1 is Typeface.BOLD and is used for the labels; the artist and song names keep
			// the normal style.
			tomLabel.setTypeface(fontSanFrancisco,1);
			capoLabel.setTypeface(fontSanFrancisco,1);
			artistTextView.setTypeface(fontSanFrancisco);
			musicTextView.setTypeface(fontSanFrancisco);						
			artistHeaderLabel.setTypeface(fontSanFrancisco,1);
			generoLabel.setTypeface(fontSanFrancisco,1);
			afinacaoLabel.setTypeface(fontSanFrancisco,1);
			tuningHintLabel.setTypeface(fontSanFrancisco,1);

			Intent intent = this.getIntent();							
			// A song id of 0, which is also the default when the extra is missing, means there is
			// no stored song to load.
			Integer musicId=intent.getIntExtra("codigoMusica", 0);
			artistName=intent.getStringExtra("nomeArtista");
			lyricsArtist=intent.getStringExtra("letraArtista");
			musicName=intent.getStringExtra("nomeMusica");
			genreName = intent.getStringExtra("nomeGenero");
			tuningName=intent.getStringExtra("afinacao");
			keyName=intent.getStringExtra("tom");
			capoValue=intent.getIntExtra("capo", 0);
			cifra = intent.getStringExtra("cifra");
			// removeStrings runs both before and after the carriage return and #t1#/#t2# marker
			// removals, so its second pass covers the text that remains once the markers are gone.
			if (cifra != null) {
			cifra = CifraUtils.removeStrings(cifra);
			cifra = cifra.replace("\r", ""); // remover carriage return
			cifra = cifra.replace("#t1#", "");
			cifra = cifra.replace("#t2#", "");
			cifra = cifra.replace("#/t1#", "");
			cifra = cifra.replace("#/t2#", "");
			cifra = CifraUtils.removeStrings(cifra);
			}
			// With a stored song, values from the database fill the gaps; otherwise the editor
			// shows only what the intent carried.
			if (musicId!=0){
				loadMusicById(musicId);
			}else{
				showCifra(cifra);
			}
		}catch(Exception e){
			this.logger.error(e.getMessage(), e);
			this.showToast(this.getString(ResourceIds.error_opening_editor));
		}
	}
	
	/**
	 * Loads the song and its chord by id and fills every field and widget from them. Values
	 * already set from the intent win for the key and the text: keyName and cifra are replaced by
	 * the stored values only when they are null. Tuning, capo, names and genre always come from
	 * the database. Save as calls this method after inserting a new song, so the newly edited text
	 * survives the reload.
	 */
	private void loadMusicById(Integer musicId) {
		try{
			generoSpinner.setEnabled(false);
			this.currentMusic = null;
			this.currentMusic = new SongDao(this).getSong(musicId);			
			this.artistName = currentMusic.getArtist().getName();
			this.lyricsArtist = this.currentMusic.getArtist().getLetter();
			this.musicName = currentMusic.getName();
			Chord chord = new ChordDao(this).loadChord(currentMusic);
			this.tuningName = chord.getTuning();
			if (keyName==null){
				this.keyName = chord.getKey();
			}
			this.capoValue = chord.getCapo();
			// An artist may have no genre, which leaves genreName null.
			this.genreName = (this.currentMusic.getArtist().getGenre() != null ? this.currentMusic.getArtist().getGenre().getName()	: null);
			if (this.cifra == null)
				this.cifra = chord.getText();

			// If neither the intent nor the stored chord had text, the widgets are left unfilled.
			if (cifra == null) {
				this.showToast(getString(ResourceIds.error_loading_chord));
				return;
			}

			// The same cleanup as in onCreate runs here, so text coming from the database also
			// loses its carriage returns and markers.
			this.cifra = this.cifra.replace("\r", ""); // remover carriage return
			this.cifra = this.cifra.replace("#t1#", "");
			this.cifra = this.cifra.replace("#t2#", "");
			this.cifra = this.cifra.replace("#/t1#", "");
			this.cifra = this.cifra.replace("#/t2#", "");
			this.cifra = CifraUtils.removeStrings(this.cifra);
			// A new list is made on each load, so indexes from a previous text do not accumulate.
			this.boldLineIndexes = new ArrayList();
			
			// Bold terms are captured before formatCifra strips the tags, because saving needs
			// them to restore the bold markup.
			this.chordLines = CifraUtils.extractBoldTerms(this.cifra);
			this.cifraEditText.setText(this.formatCifra(this.cifra, this.boldLineIndexes));
			this.artistTextView.setText(this.artistName);
			this.musicTextView.setText(this.musicName);
			
			this.tuningEditText.setText(chord.getTuning());
			this.tomSpinner.setSelection(((ArrayAdapter) tomSpinner.getAdapter()).getPosition(this.keyName));
			// Capo is applied as a spinner position, matching how the save methods read it back.
			this.capoSpinner.setSelection(this.capoValue);
			// Artists without a genre show the default genre entry.
			if (this.currentMusic.getArtist().getGenre() != null)
				this.generoSpinner.setSelection(((ArrayAdapter) generoSpinner.getAdapter()).getPosition(this.currentMusic.getArtist().getGenre().getName()));
			else
				this.generoSpinner.setSelection(((ArrayAdapter) generoSpinner.getAdapter()).getPosition(getString(ResourceIds.default_genre)));
		}catch(Exception e){
			this.logger.error(e.getMessage(), e);
			this.showToast(this.getString(ResourceIds.error_loading_chord));
		}
	}
	
	/**
	 * Fills the widgets from the intent values alone and is used when no song id was given. The
	 * steps mirror the display part of loadMusicById but take tuning and genre from tuningName and
	 * genreName.
	 */
	private void showCifra(String cifra){
		try{
			if (cifra == null) {
				this.showToast(this.getString(ResourceIds.error_loading_chord));
				return;
			}

			this.boldLineIndexes = new ArrayList();

			this.chordLines = CifraUtils.extractBoldTerms(cifra);
			this.cifraEditText.setText(this.formatCifra(cifra, this.boldLineIndexes));
			this.artistTextView.setText(this.artistName);
			this.musicTextView.setText(this.musicName);
			this.tuningEditText.setText(this.tuningName);
			this.tomSpinner.setSelection(((ArrayAdapter) tomSpinner.getAdapter()).getPosition(this.keyName));
			this.capoSpinner.setSelection(this.capoValue);
			if (this.genreName != null)
				this.generoSpinner.setSelection(((ArrayAdapter) generoSpinner.getAdapter()).getPosition(this.genreName));
			else
				this.generoSpinner.setSelection(((ArrayAdapter) generoSpinner.getAdapter()).getPosition(getString(ResourceIds.default_genre)));
		}catch(Exception e){
			this.logger.error(e.getMessage(), e);
			this.showToast(this.getString(ResourceIds.error_loading_chord));
		}
	}
	
	
	// guarda os índices das linhas com <b> e devolve o texto sem as marcações
	private String formatCifra(String currentSongContent, List boldLinesIndex) {
		try {

			// Splitting on newline gives one entry per line, so i is the zero-based line number;
			// for example, "Am\nla <b>C</b>" records index 1.
			String[] linesArray = currentSongContent.split("\n");
			for (int i = 0; i < linesArray.length; i++) {
				if (linesArray[i].indexOf("<b>") > 0)
					boldLinesIndex.add(i);
			}
			// Tags are removed from the whole text, so the editor shows plain text. If anything
			// throws, the method logs the error and returns null.
			String songContent = currentSongContent.replace("<b>", "");
			songContent = songContent.replace("</b>", "");
			return songContent;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Save as is shown only when a stored song is set at the time the menu is built; a sheet
	 * opened without a song id offers just the plain save.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try{
			MenuInflater inflater = this.getMenuInflater();
			inflater.inflate((MenuRes.menu_edit_chord), menu);
			this.saveMenuItem = menu.findItem((ViewIds.action_save_as));
			if (this.currentMusic != null)
				this.saveMenuItem.setVisible(true);
			else
				this.saveMenuItem.setVisible(false);
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels the shared toast so its message does not remain on screen after the screen closes.
	 */
	@Override
	protected void onDestroy() {
		if (this.toast != null)
			this.toast.cancel();
		super.onDestroy();
	}

	/**
	 * Back does not close the screen directly. It opens the exit confirmation (mode 0), which
	 * finishes the activity only if the user agrees.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new ConfirmDialogTask(this, 0).execute(null, null, null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The up arrow behaves like back. Every item is reported as handled, including items that
	 * match neither branch.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			new ConfirmDialogTask(this, 0).execute(null, null, null);
			return true;
		}
		if (item.getItemId() == (ViewIds.action_save))
			saveCifra();
		else if (item.getItemId() == (ViewIds.action_save_as))
			showSaveAsDialog(this.musicName);
		return true;
	}
	
	/**
	 * Saves the editor contents. Bold markup is reapplied twice: first for the terms that were
	 * bold when the text was loaded, then for every known chord name. A loaded song gets its chord
	 * updated in place. Otherwise the artist is found or inserted, and then an existing song with
	 * that name is updated, or a new song is inserted with its chord and a list refresh event is
	 * broadcast.
	 */
	protected void saveCifra() {
		try {
			// Free-plan users without a recent purchase are stopped here once the edition quota is
			// used up; save as applies the same check.
			if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase() && !CifraUtils.isEditionQuotaAvailable(this)) {
				SubscriptionDialog.showMessage(getString(ResourceIds.feature_limit_message), false,
						LimitMessages.mensagem_limite_funcionalidade, getSupportFragmentManager());
				return;
			}
			ChordDao dao = new ChordDao(ActionBarEditarCifraLight.this);
			SongDao musicDao = new SongDao(this);
			// The editor text replaces the working text, and carriage returns are stripped again
			// to match the loaded form.
			this.cifra = this.cifraEditText.getText().toString();
			this.cifra = this.cifra.replace("\r", ""); 
			this.cifra = CifraUtils.highlightBoldWords(cifra, chordLines);
			this.cifra = CifraUtils.highlightBoldWords(cifra, ChordDatabase.getInstance(this).getChordNames());
			if (this.currentMusic != null) {
				// Current spinner and field values are copied into the fields before writing, so
				// the saved chord and the screen state match.
				this.capoValue = this.capoSpinner.getSelectedItemPosition();
				this.keyName = this.tomSpinner.getSelectedItem().toString();
				this.tuningName = this.tuningEditText.getText().toString();
				
				dao.updateChord(new Chord(null, currentMusic, this.tuningName,
						this.capoValue, this.keyName, this.cifra));
				this.cifraAltered = true;
			} else {
			
				final ArtistDao artistDao = new ArtistDao(this.getApplicationContext());
				// The artist is matched by name only. A new artist takes its genre from genreName
				// when that is set, and has no genre otherwise.
				Artist artist = artistDao.findArtistByName(this.artistName);
				if (artist == null) {
					final GenreDao generoDao = new GenreDao(getApplicationContext());
					Genre genre = null;
					if (genreName != null)
						genre = generoDao.findByName(this.genreName);
					artist = new Artist(null, genre, this.artistName, this.lyricsArtist, 0);
					artistDao.insertArtist(artist);
				}
				// A song with the same name under this artist is reused rather than duplicated.
				// Its chord is updated, and the method returns after opening the dialog, which
				// skips the list broadcast below.
				Song music = musicDao.findSong(this.musicName, artist.getId());
				if (music != null) {
					this.currentMusic = music;
					this.capoValue = this.capoSpinner.getSelectedItemPosition();
					this.keyName = this.tomSpinner.getSelectedItem().toString();
					this.tuningName = this.tuningEditText.getText().toString();
					dao.updateChord(new Chord(null, currentMusic, this.tuningName,
									this.capoValue, this.keyName, this.cifra));

					this.cifraAltered = true;
					new ConfirmDialogTask(this, 1).execute(null, null, null);
					return;
				}
				// New songs are stored with kind edicao, and the broadcast asks listeners to
				// refresh their song lists.
				this.currentMusic = new Song(null, artist, this.musicName, SongKind.edicao,(Integer)0);
				musicDao.insertSong(this.currentMusic);			
				final ChordDao chordDao = new ChordDao(getApplicationContext());
				this.capoValue = this.capoSpinner.getSelectedItemPosition();
				this.keyName = this.tomSpinner.getSelectedItem().toString();
				this.tuningName = this.tuningEditText.getText().toString();
				chordDao.insertChord(new Chord(null, this.currentMusic, this.tuningName, this.capoValue, this.keyName, this.cifra));
				
				CifraEventBroadcaster.getInstance().broadcast(EventType.atualizar_lista);		
				this.cifraAltered = true;				
			}			
			new ConfirmDialogTask(this, 1).execute(null, null, null);
		} catch (Exception e) {
			this.logger.error(e.getMessage(), e);
			this.showToast(this.getString(ResourceIds.error_saving_chord));
		}
	}
	
	/**
	 * Asks for a new song name and stores the current text as a separate song of kind salva_como
	 * under the same artist. The dialog reopens itself for an empty or already used name,
	 * prefilled with the default name or the typed one.
	 */
	protected void showSaveAsDialog(final String defaultFileName) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		try {

			if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase() && !CifraUtils.isEditionQuotaAvailable(this)) {
				SubscriptionDialog.showMessage(getString(ResourceIds.feature_limit_message), false,
						LimitMessages.mensagem_limite_funcionalidade, getSupportFragmentManager());
				return;
			}
			
			dialog.setTitle(getString(ResourceIds.save_as_title));
			dialog.setCancelable(false);

			dialog.setIcon(DrawableIds.dialog_icon);
			dialog.setCancelable(false);
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			input.setText(defaultFileName);
			dialog.setView(input);

			dialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface finaldialog,
								int which) {
							try {

								String fileName = input.getText().toString();
								// A blank or spaces-only name closes this dialog and opens a fresh
								// one with the original default name.
								if (fileName.trim().equals("")) {
									showToast(getString(ResourceIds.empty_name_message));
									finaldialog.cancel();
									showSaveAsDialog(defaultFileName);
									return;
								}
								// Id of the song that was in the editor, or null, captured before
								// currentMusic is switched to the new song.
								Integer oldCifraId = currentMusic != null ? currentMusic.getId() : null;
								final ChordDao dao = new ChordDao(ActionBarEditarCifraLight.this.getApplicationContext());
								final ArtistDao artistDao = new ArtistDao(ActionBarEditarCifraLight.this);
								Artist artist = artistDao.findArtistByName(artistName);
								// A missing artist is created with the genre selected in the genre
								// spinner, unlike saveCifra, which uses genreName.
								if (artist == null) {
									final GenreDao generoDao = new GenreDao(ActionBarEditarCifraLight.this);
									Genre genero = null;
									genero = generoDao.findByName(generoSpinner.getSelectedItem().toString());
									artist = new Artist(null, genero, artistName, lyricsArtist,0);
									artistDao.insertArtist(artist);
								}
								
								final SongDao musicDao = new SongDao(ActionBarEditarCifraLight.this.getApplicationContext());
								// Names must be unique per artist. A clash shows a message and
								// reopens the dialog with the typed name so it can be changed.
								Song music = musicDao.findSong(fileName, artist.getId());
								if (music != null) {
									showToast(getString(ResourceIds.song_exists_message));
									finaldialog.cancel();
									showSaveAsDialog(fileName);
									return;
								}
								
								cifra = cifraEditText.getText().toString();
								cifra = cifra.replace("\r", "");
								cifra = CifraUtils.highlightBoldWords(cifra,
										chordLines);
								cifra = CifraUtils.highlightBoldWords(cifra,
										ChordDatabase.getInstance(ActionBarEditarCifraLight.this).getChordNames());
								
								Song song = new Song(null, artist, fileName,SongKind.salva_como, 0);
								musicDao.insertSong(song);		

								// This local capoValue shadows the field, so the field changes
								// only when loadMusicById below reads it from the stored chord.
								final Integer capoValue = capoSpinner.getSelectedItemPosition();
								keyName = tomSpinner.getSelectedItem().toString();
								String tuning = tuningEditText.getText().toString();	
								Chord chord = new Chord(null, song, tuning, capoValue, keyName, cifra);
								dao.insertChord(chord);

								// Reloading switches the editor to the new song. Because cifra and
								// keyName are already set, they are kept, while the other fields
								// come from the stored rows.
								loadMusicById(song.getId());
								cifraAltered = true;						
								// CifraSaveTask receives the previous and the new song ids; the
								// confirmation dialog then lets the user leave.
								new CifraSaveTask(ActionBarEditarCifraLight.this, oldCifraId, song.getId(),
										false).execute(null, null, null);
								new ConfirmDialogTask(ActionBarEditarCifraLight.this, 1).execute(null, null, null);
								
								// Listeners receive the artist id so that views showing that
								// artist can refresh.
								List<Integer> artistIds = new ArrayList<>();
								artistIds.add(artist.getId());
								CifraEventBroadcaster.getInstance().broadcastList(EventType.refresh_artista_atual,artistIds);									
								
							} catch (Exception e) {
								logger.error(e.getMessage(), e);
								showToast(getString(ResourceIds.error_saving_chord_as));
							}
						}
					});
			dialog.setNegativeButton(getString(ResourceIds.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface finaldialog, int which) {
					finaldialog.cancel();
				}
			});
			dialog.show();
		} catch (Exception e) {
			this.logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * A single Toast instance is reused, so a new message replaces the text of any toast still
	 * showing instead of queuing behind it.
	 */
	void showToast(String message) {
		if (toast == null) {
			toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		}

		toast.setText(message);
				toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Shows a confirmation dialog through AsyncTask. All the work happens in onPreExecute on the
	 * UI thread, while doInBackground does nothing. Mode 0 asks whether to leave, with a message
	 * chosen by cifraAltered; mode 1 reports a successful save. In both modes the positive button
	 * sets RESULT_OK with the extras and finishes the activity, while the negative button only
	 * closes the dialog.
	 */
	public class ConfirmDialogTask extends AsyncTask {

		private int mode;

		private Activity activity;

		private AlertDialog.Builder dialog;

		public ConfirmDialogTask(Activity activity, int mode) {
			this.activity = activity;
			this.mode = mode;
		}

		@Override
		protected void onPostExecute(Object result) {		
			// The builder is released after the dialog has been shown.
			if (dialog != null)
				dialog = null;
		}

		@Override
		protected void onPreExecute() {

			this.dialog = new AlertDialog.Builder(this.activity);
			this.dialog.setTitle(getString((ResourceIds.edit_chord_title)));
			this.dialog.setIcon((DrawableIds.dialog_icon));
			this.dialog.setCancelable(false);

			// The listener is empty, so pressing the negative button just dismisses the dialog and
			// leaves the user on the screen.
			dialog.setNegativeButton(getString(ResourceIds.negative_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			if (mode == 0) {
				if (cifraAltered)
					this.dialog.setMessage(getString((ResourceIds.exit_altered_message)));
				else
					this.dialog.setMessage(getString((ResourceIds.exit_unaltered_message)));
				this.dialog.setPositiveButton("Sim",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								// The caller receives codigoMusicaEditada only when a stored song
								// exists, and alterouCifra in every case.
								Intent intent = new Intent();
								if (currentMusic != null)
									intent.putExtra("codigoMusicaEditada", currentMusic.getId());
								intent.putExtra("alterouCifra", cifraAltered);
								setResult(RESULT_OK, intent);
								activity.finish();
							}
						});

			} else if (mode == 1) {

				this.dialog.setMessage(getString(ResourceIds.chord_saved_message))
						.setPositiveButton(
								getString(ResourceIds.confirm_button),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										Intent intent = new Intent();
										if (currentMusic != null)
											intent.putExtra("codigoMusicaEditada", currentMusic.getId());
										intent.putExtra("alterouCifra", cifraAltered);
										setResult(RESULT_OK, intent);
										activity.finish();
									}
								});
			}
			this.dialog.show();

		}

		/**
		 * Nothing runs in the background; the method returns null at once, so onPostExecute
		 * follows.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			return null;
		}
	}		

	}

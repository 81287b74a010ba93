/*
 * Imports the artists, songs and repertorio entries listed in an XML file, whose path comes from
 * the "pathBackup" intent extra, into the app's stores while showing step and per-item progress.
 * onCreate reads the path and the import kind, binds the views and hides the detail and summary
 * panels. It then starts FullImportTask when AppEdition's level is FULL or LightImportTask when it
 * is LIGHT. Each task parses the whole file in onPreExecute into name lists, then doInBackground
 * runs up to three steps chosen by importType and publishes progress through task fields that
 * publishUpdate copies into the views. The shared importing flag is set when a task is built and
 * cleared in finishImport, and it blocks back and home navigation until the result dialog appears.
 */
package com.gardetix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.core.CifraUtils;
import app.dao.ArtistDao;
import app.dao.LightCifraStorage;
import app.dao.NativaRegistro;
import app.dao.RepertorioDao;
import app.dao.RepertorioMusicaDao;
import app.dao.SongDao;
import app.dao2.FavoriteArtistDao;
import app.dao2.FavoriteMusicDao;
import app.dao2.SetlistReorderDao;
import app.dao2.SetlistDao;
import enums.AccessLevel;
import enums.EventKind;
import enums.EventType;
import enums.FavoritesAction;
import enums.ItemKind;
import enums.PlanType;
import enums.SourceType;
import model.Artist;
import app.model.ArtistaItem;
import app.model.LightRepertorioItem;
import app.model.MusicaItem;
import app.model.Repertoire;
import model.Song;
import favorite.FavoriteArtist;
import favorite.FavoriteMusic;
import app.dto.FullRepertorioItem;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ViewIds;
import app.session.SubscriptionManager;

import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.AppEventBus;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.LabelPair;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds the view references and the import state shared with both inner tasks. Each onCreate call
 * starts at most one task. The tasks write importing, repertorioStage and repertorioName, and
 * publishUpdate reads them when it refreshes the screen.
 */
public class ActionBarImportarSetList extends AppCompatActivity {

	
	private RelativeLayout rootLayout;
	
	/**
	 * overallProgressBar counts finished steps against a maximum of 3 or 1. stepProgressBar counts
	 * items within the current step.
	 */
	private ProgressBar stepProgressBar, overallProgressBar;
	private TextView stepLabel, counterText, percentText, repertorioNameText, 
	detailCountText, noticeText, summaryText;
	/**
	 * The detail views show the repertorio being imported and how far its song list has got. The
	 * summary views are hidden in onCreate and again on every progress update.
	 */
	private LinearLayout detailLayout, summaryLayout;
	private ProgressBar detailProgressBar, summaryProgressBar;
	
	private final Logger log = Logger.getLogger(ActionBarImportarSetList.class);
	
	/**
	 * Set to this in onCreate. showErrorDialog builds its dialog and strings from it, so that
	 * method needs onCreate to have run first.
	 */
	private Context context;
	/**
	 * True from the moment a task is constructed until finishImport's finally block. While it is
	 * true, back and home only show a toast.
	 */
	private boolean importing;
	/**
	 * Chooses which steps doInBackground runs: artistas_favoritos, musicas_favoritas or
	 * repertorios runs one step, and completo runs all three in that order.
	 */
	private FavoritesAction importType;
	/**
	 * Turned on when the setlist step starts and never turned off. From then on publishUpdate
	 * keeps the detail panel visible.
	 */
	private boolean repertorioStage;
	/**
	 * Name of the repertorio being processed. The task writes it and publishUpdate shows it.
	 */
	private String repertorioName;
	
	private boolean loadingDone;
	/**
	 * Path of the XML file to import. It is read from the intent and trimmed before it is opened
	 * in onPreExecute.
	 */
	protected String backupPath;
	
	/**
	 * Shows message text in a dialog that cannot be cancelled. Its only button closes the
	 * activity, so the dialog is the last screen of an import. A null message is replaced by the
	 * generic error string.
	 */
	public void showErrorDialog(String errorMsg) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);			
			builder.
				setMessage((errorMsg==null) ? context.getString(ResourceIds.genericError) : errorMsg).
				setPositiveButton("OK", new DialogInterface.OnClickListener() {
					// Pressing OK finishes the activity. That is the only way out once the import
					// has ended, because the dialog cannot be cancelled.
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			
			builder.setIcon(DrawableIds.alertIcon);	
			builder.setTitle(context.getString(ResourceIds.resultDialogTitle));
			// Not cancellable, so a back press or an outside tap cannot dismiss the result without
			// closing the screen through OK.
			builder.setCancelable(false);
			builder.show();
		}
		catch(Exception e) {
			// If the dialog cannot be built or shown, the generic error appears as a toast instead
			// and the exception is logged. In that case the activity stays open.
			CifraUtils.showToast(context.getString(ResourceIds.genericError), context);
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Blocks the back key while importing is true, because leaving mid-import would abandon the
	 * running task.
	 */
	@Override
	public void onBackPressed() {
		if(importing) {
			CifraUtils.showToast(this.getString(ResourceIds.importInProgress), this);
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Sets up the action bar and the views, then starts exactly one import task based on the
	 * edition level. The task is started last, after every view field is bound, because its
	 * onPreExecute and publishUpdate use those fields right away.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EdgeToEdge.enable(this);
		setContentView(LayoutIds.importSetlistLayout);
		 
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setDisplayShowHomeEnabled(true);
	    
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setTitle(getResources().getString(ResourceIds.importScreenTitle));
	    getSupportActionBar().setDisplayShowTitleEnabled(true);
		
	    try {
	    	// The extra can be missing. A null path then makes onPreExecute fail when it trims the
	    	// path, which shows the file-open toast.
	    	backupPath = (String) getIntent().getStringExtra("pathBackup");
	    	// When the extra is absent, the default is the ordinal of completo, which
	    	// CifraUtils.toBackupType turns back into a FavoritesAction, so a full three-step
	    	// import runs.
	    	importType = CifraUtils.toBackupType(getIntent().getIntExtra("tipoImportacaoExportacao", FavoritesAction.completo.ordinal()));
	    	
	    	// Must be set before any task runs, because showErrorDialog reads context when the
	    	// import ends.
	    	context = this;
	    	importing = false;
	    
	    	rootLayout = (RelativeLayout) findViewById(ViewIds.rootLayoutId);

	    	// Edge-to-edge drawing is on, so the system bar insets become margins of the root
	    	// layout. The content then stays clear of the status and navigation bars.
	    	ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, windowInsets) -> {
	    	    Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
	    	    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
	    	    mlp.leftMargin = insets.left;
	    	    mlp.topMargin = insets.top;
	    	    mlp.rightMargin = insets.right;
	    	    mlp.bottomMargin = insets.bottom;
	
	    	    v.setLayoutParams(mlp);
	    	    
	    	    // Returning CONSUMED stops the insets from reaching child views, so they are not
	    	    // applied a second time inside the margins.
	    	    return WindowInsetsCompat.CONSUMED;
	    	});
	    	
		    stepProgressBar = (ProgressBar) findViewById(ViewIds.stepProgressBarId);
		    stepLabel = (TextView) findViewById(ViewIds.stepLabelId);
		    overallProgressBar = (ProgressBar) findViewById(ViewIds.overallProgressBarId);
		    percentText = (TextView) findViewById(ViewIds.percentTextId);
		    counterText = (TextView) findViewById(ViewIds.counterTextId);
		    percentText = (TextView) findViewById(ViewIds.percentTextId);
		    detailLayout = (LinearLayout) findViewById(ViewIds.detailLayoutId);
			repertorioNameText = (TextView) findViewById(ViewIds.repertorioNameTextId);
			detailCountText = (TextView) findViewById(ViewIds.detailCountTextId);
			detailProgressBar = (ProgressBar) findViewById(ViewIds.detailProgressBarId);
			
			// The detail panel stays hidden until the setlist step sets repertorioStage and
			// publishUpdate shows it.
			detailLayout.setVisibility(View.GONE);
			detailCountText.setVisibility(View.GONE);
			detailProgressBar.setVisibility(View.GONE);
			repertorioStage = false;
			
			summaryLayout = (LinearLayout) findViewById(ViewIds.summaryLayoutId);
			noticeText = (TextView) findViewById(ViewIds.noticeTextId);
			summaryText = (TextView) findViewById(ViewIds.summaryTextId);
			summaryProgressBar = (ProgressBar) findViewById(ViewIds.summaryProgressBarId);

			// The summary panel starts hidden, and publishUpdate hides it again on every update.
			summaryLayout.setVisibility(View.GONE);
			summaryText.setVisibility(View.GONE);
			summaryProgressBar.setVisibility(View.GONE);
						
			loadingDone = false;
							
	    	// Only FULL and LIGHT start a task. Any other access level leaves the screen idle with
	    	// importing false, so the user can leave normally.
	    	if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL)
	    		new FullImportTask(ActionBarImportarSetList.this).execute(null, null, null);
	    	else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
	    		new LightImportTask(ActionBarImportarSetList.this).execute(null, null, null);
	    }
		catch(Exception e) {
			// Any failure during setup is only logged. No task is started in that case, and the
			// screen stays without a result dialog.
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Handles the action bar's up button the same way as the back key: it is refused with a toast
	 * while importing is true, and otherwise the activity finishes.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
				if(importing) {
					CifraUtils.showToast(this.getString(ResourceIds.importInProgress), this);
					return true;
				}
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Full-edition import. Found artists and songs are stored as favorites with SourceType.nativa
	 * or SourceType.extra, depending on which of the two lookups found them. Setlist songs are
	 * written through SetlistDao with the same source type.
	 */
	private class FullImportTask extends AsyncTask<String, Integer, String> {	
		private ActionBarImportarSetList activity;
		
		/**
		 * The constructor runs on the UI thread in onCreate, so importing is already true before
		 * onPreExecute and before any chance to press back.
		 */
		public FullImportTask(ActionBarImportarSetList activity) {
			this.activity = activity;
			importing = true;
		}
		
		/**
		 * artistCache holds ArtistDao hits by name. artistRecords holds dao.ArtistDao hits and
		 * records created during this import. Only hits are cached, so a missing name is queried
		 * again each time it appears.
		 */
		protected HashMap<String, Artist> artistCache;
		protected HashMap<String, Artist> artistRecords;
		/**
		 * Songs from musica elements, in file order. Each LabelPair has the song name as key and
		 * the artist name as value, which is how doInBackground reads them.
		 */
		protected List<LabelPair> songs; 
		/**
		 * Artist names from artista elements, in file order. Duplicates are kept; a repeated name
		 * is skipped later only because its favorite already exists.
		 */
		protected List<String> artistNames;
		/**
		 * Holds one Repertoire for each repertorio element, in file order, even when two share a
		 * name.
		 */
		protected List<Repertoire> repertorios;
		/**
		 * Song lists keyed by repertorio name. If two repertorio elements share a name, the later
		 * list replaces the earlier one, and both entries in repertorios then read that later
		 * list.
		 */
		protected HashMap<String, List<LabelPair>> songsByRepertorio;
		/**
		 * Set when a plan limit check fails. The only effect is the extra limit notice added at
		 * the end of the result message.
		 */
		protected boolean limitReached;
		protected boolean started;
		
		/**
		 * These strings shadow the activity's views of the same names. doInBackground writes them,
		 * and publishUpdate copies them into the views.
		 */
		private String stepLabel;
		private String counterText;
		/**
		 * Percentage of the current repertorio's song list already processed, from 0 to 100, shown
		 * by the detail bar and text.
		 */
		private Integer currentCount;
		/**
		 * Percentage of the current step, from 0.0 to 100.0, formatted into percentText on each
		 * update.
		 */
		private Double progress;
		/**
		 * Built up across the steps, one line per step plus any not-found and limit notices, and
		 * shown in the final dialog.
		 */
		private String resultMessage;
		
		/**
		 * Walks the pull parser from its current event to END_DOCUMENT and fills the task's lists.
		 * Values are read from attributes on start tags, and entries are committed on the matching
		 * end tags. Tag names are compared without regard to case. Any parse error is wrapped and
		 * rethrown, which ends parsing early and leaves the lists holding only what was read so
		 * far.
		 */
		private void parseXml(XmlPullParser parser) throws Exception {
			String currentArtist = null, currentSong = null;
			List<LabelPair> currentList = null;
			Repertoire currentRepertorio = null;			
			boolean captureSongs = false;
			
			int event = parser.getEventType();
	        while (event != XmlPullParser.END_DOCUMENT) {
	        	try {	                
		            if (event == XmlPullParser.START_TAG) {
		            	String tag = parser.getName();
		                // Only the nomeArtista attribute is read. The name is added to artistNames
		                // when the artista element ends.
		                if (tag.equalsIgnoreCase("artista"))
		                	currentArtist = parser.getAttributeValue(null, "nomeArtista");
		                else if (tag.equalsIgnoreCase("musica")) {
		                	// The song and artist names are kept in the shared current variables
		                	// until the musica end tag commits them as one pair.
		                	currentSong = parser.getAttributeValue(null, "nomeMusica");
		                	currentArtist = parser.getAttributeValue(null, "nomeArtista");
		                }
		                else if (tag.equalsIgnoreCase("repertorio")) {
		                	// The Repertoire is added to repertorios at its start tag, so it is
		                	// imported even if its end tag is never reached. Its song list,
		                	// however, is stored only at the end tag.
		                	currentRepertorio = new Repertoire();
		                	currentRepertorio.setName(parser.getAttributeValue(null, "nomeRepertorio"));		                	
		                	repertorios.add(currentRepertorio);
		                	currentList = new ArrayList<LabelPair>();
		                	captureSongs = true;
		                }
		                else if (tag.equalsIgnoreCase("musicaRepertorio")) {
		                	currentSong = parser.getAttributeValue(null, "nomeMusica");
		                	currentArtist = parser.getAttributeValue(null, "nomeArtista");
		                	// musicaRepertorio elements count only after a repertorio start tag
		                	// has set captureSongs. Without it, currentList would still be null.
		                	if (captureSongs)
		                		currentList.add(new LabelPair(currentSong, currentArtist));
		                }
		            } 
		            else if (event == XmlPullParser.END_TAG) {
		            	String tag = parser.getName();
		                if (tag.equalsIgnoreCase("artista")) {
		                	// An artista element without nomeArtista leaves currentArtist null and
		                	// adds nothing. It could also keep a value left by an earlier element,
		                	// which would then be added again.
		                	if (currentArtist!=null)
		                		artistNames.add(currentArtist);
		                }
		                else if (tag.equalsIgnoreCase("musica")) {
		                	// currentSong is never cleared after use, so a musica element without
		                	// nomeMusica adds the previous element's song name again.
		                	if (currentSong!=null)
		                		songs.add(new LabelPair(currentSong, currentArtist));
		                }
		                else if (tag.equalsIgnoreCase("repertorio")) {
		                	if (currentRepertorio != null) {
		                    	// captureSongs is turned off so that musicaRepertorio elements
		                    	// after this repertorio are ignored until the next repertorio
		                    	// starts.
		                    	songsByRepertorio.put(currentRepertorio.getName(), currentList);
		                    	captureSongs = false;   
		                	}
		                }
		            }
		            event = parser.next();
	        	}
	        	catch(Exception e) {
	        		// The cause is kept in the new exception. onPreExecute's catch logs it and
	        		// shows the file-open toast.
	        		throw new Exception(e);
	        	}
	        }
		}
		
		/**
		 * Runs the selected steps in order: artists, then songs, then setlists. Each step sets
		 * counterText, stepLabel and progress, publishes them, walks its list, and appends a count
		 * line and a not-found line to resultMessage. Any exception that escapes replaces the
		 * whole message with the generic error string.
		 */
		@Override
		protected String doInBackground(String... arg0) {
			try {
				// completo uses three steps, so finishing each step moves the overall bar by a
				// third. Every other kind uses one step.
				overallProgressBar.setMax((importType == FavoritesAction.completo) ? 3 : 1);
				int step=0;
				
				resultMessage = "";
				
				// Artist step. Each name is looked up natively first, then in dao.ArtistDao. The
				// source type of the favorite records which lookup matched.
				if(importType==FavoritesAction.artistas_favoritos || importType==FavoritesAction.completo) {
					//artistas
					
					step++;
					
					// For example, the second step of a completo import shows "2 / 3", and a
					// single-step import shows "1 / 1".
					counterText = (step) + " / " + ((importType == FavoritesAction.completo) ? "3" : "1");
					stepLabel = getString(ResourceIds.stepArtists);
					progress = 0.0;
					
					// With no arguments, publishProgress still triggers onProgressUpdate, which
					// reads the task fields set just above.
					publishProgress();
					overallProgressBar.setProgress(step);
					stepProgressBar.setProgress(0);
					
					ArtistDao artistDao = new ArtistDao(activity); 
					FavoriteArtistDao daoArt = new FavoriteArtistDao(activity);
					dao.ArtistDao artistDao2 = new dao.ArtistDao(activity);
					
					int count=0, i=0;
					List<String> notFound = new ArrayList<>();
					
					for(String artistName : artistNames) {
						stepProgressBar.setMax(artistNames.size());
						i++;
						
						// Only successful lookups are cached, so an unknown artist name is queried
						// again every time it appears.
						Artist artist = artistCache.get (artistName);
						if(artist == null) {
							artist = artistDao.findArtistByName(artistName);
							if(artist != null)
								artistCache.put(artistName, artist);
						}
						
						if(artist != null) {
								// A natively found artist also needs a dao.ArtistDao record,
								// because the favorite stores that record rather than the native
								// one.
								Artist artist2 = artistRecords.get(artistName);
								if(artist2 == null) {
									artist2 = artistDao2.findByName(artistName);
									if(artist2 != null)
										artistRecords.put(artistName, artist2);
								}
								
								if(artist2 == null) {
									// A native artist with no dao2 record gets one, copied from
									// the native name, genre and letter with an access count
									// of 0. It is inserted before the favorite that refers to it.
									artist2 = new Artist();
									artist2.setName(artist.getName());
									artist2.setGenre(artist.getGenre());
									artist2.setLetter(artist.getLetter());
									artist2.setAccessCount(0);
									
									artistDao2.insertArtist(artist2);
									
									artistRecords.put(artistName, artist2);
								}
																
								FavoriteArtist favorite = new FavoriteArtist();
								favorite.setArtist(artist2);
								
								// The existence check uses the native artist's id with
								// SourceType.nativa, while the favorite being inserted holds
								// artist2. An existing favorite leaves count unchanged.
								if(!daoArt.exists (artist.getId(), SourceType.nativa)) {
									// The limit is checked only when the plan is GRATUITA and
									// hasRecentPurchase() is false, and only for artists not yet
									// stored as favorites.
									if( (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA) && 
										(!SubscriptionManager.getInstance().hasRecentPurchase()) 
										) {
										if(!CifraUtils.canAddToList (ItemKind.artista, activity)) {
											limitReached = true;
											// Leaves the whole artist loop, so the remaining names
											// are neither imported nor listed as not found. The
											// count and not-found lines are still built from what
											// was done.
											break;
										}
									}
										
									favorite.setSourceType(SourceType.nativa);
									daoArt.insert(favorite);
									
									count++;
								}
						} else {
							   // No native match. The artist is imported only if a dao.ArtistDao
							   // record with that name already exists, because this branch never
							   // creates one.
							   Artist artist2 = artistRecords.get(artistName);
							   
							   if(artist2 == null) {
								   artist2 = artistDao2.findByName(artistName);
									if(artist2 != null)
										artistRecords.put(artistName, artist2);
								}
							   
							   if(artist2 == null) {
								   // A name found in neither store is listed in the step's
								   // not-found sentence.
								   notFound.add(artistName);
							   } 
							   else {
								   if(!daoArt.exists (artist2.getId(), SourceType.extra)) {
									   if( (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA) && 
												(!SubscriptionManager.getInstance().hasRecentPurchase())  ) {
												if(!CifraUtils.canAddToList (ItemKind.artista, activity)) {
													limitReached = true;
													break;
												}
										}
									   
									   FavoriteArtist favorite = new FavoriteArtist();
									   favorite.setArtist(artist2);
									   favorite.setSourceType(SourceType.extra);
									   daoArt.insert(favorite);
								
									   count++;
								   }
							   }
						}
						
						stepProgressBar.setProgress(i);
						// The percentage uses the items done so far. For example, 3 of 4 names
						// gives 3*100/4.0 = 75.0.
						progress = ((i*100)/(double)artistNames.size());
						publishProgress();
					}
					
					// One missing name uses the singular format and two or more use the plural
					// format. With none, the text stays empty.
					String strNotFound = "";
					if(notFound.size() == 1)
						strNotFound = String.format(activity.getString(ResourceIds.artistNotFoundFormat), joinedString(notFound));
					else if (notFound.size() > 1)
						strNotFound = String.format(activity.getString(ResourceIds.artistsNotFoundFormat), joinedString(notFound));
					
					// Because count is never negative, exactly one of these three branches runs.
					if (count==1) {				
						resultMessage = activity.getString(ResourceIds.oneArtistImported);
					} else if (count>1) {
						resultMessage = String.format(activity.getString(ResourceIds.artistsImportedFormat), count);
					}
					else if (count == 0) {
						resultMessage = activity.getString(ResourceIds.noArtistImported);
					}
					
					// The refresh event is posted only when at least one favorite was inserted.
					if (count > 0) {
						AppEventBus.getInstance().postEvent (EventKind.forcar_refresh_artista);
					}
					
					// The space is appended even when strNotFound is empty.
					resultMessage += (" " + strNotFound);
				}
				
				// Song step. Each pair is matched against the native SongDao first and then
				// against app.dao2.SongDao. A favorite is stored at most once per song id and
				// source type.
				if(importType==FavoritesAction.musicas_favoritas || importType==FavoritesAction.completo) {
				    //musicas
					
					step++;
					
					counterText = (step) + " / " + ((importType == FavoritesAction.completo) ? "3" : "1");
					stepLabel = getString(ResourceIds.stepSongs);
					progress = 0.0;
					
					publishProgress();
					
					overallProgressBar.setProgress(step);
					stepProgressBar.setProgress(0);
					
					SongDao daoSong = new SongDao(activity);
					app.dao2.SongDao songDao2 = new app.dao2.SongDao(activity);
					
					ArtistDao  artistDao = new ArtistDao(activity);	
					dao.ArtistDao artistDao2 = new dao.ArtistDao(activity);
	            	FavoriteMusicDao daoFav =  new FavoriteMusicDao(activity);
		            int i=0, count=0;
		    		List<String> notFound = new ArrayList<String>();
		            // Each LabelPair carries the song name as key and the artist name as value.
		            for(LabelPair lp : songs) {
		            	
		            	i++;
		            	
		            	stepProgressBar.setMax(songs.size());

						// Marks the pair as resolved by the native lookup, so the fallback lookup
						// and the not-found entry are both skipped.
						boolean done = false;
	            					            	
	            		Artist artist =  artistCache.get(lp.getValue());
	    	            
	            		if(artist == null) {
	            			artist =  artistDao.findArtistByName(lp.getValue());
	            			
	            			if(artist != null) {
	            				artistCache.put(lp.getValue(), artist);
	            				
	            			}
	            		}
	    	            if (artist!=null) {		    	    
		    				Song song = daoSong.findSong(lp.getKey(), artist.getId());
		    			    		
		    	            if(song!=null) {
		    	            	
		    	            	// When the favorite already exists, done is still set, so the song
		    	            	// counts neither as imported nor as not found.
		    	            	if (!daoFav.exists(song.getId(), SourceType.nativa)) {
			    					FavoriteMusic favoritemusic = new FavoriteMusic();
			    					favoritemusic.setSong(song);
			    					favoritemusic.setArtist(song.getArtist());
			    					favoritemusic.setSourceType(SourceType.nativa);
			    					
			    	            	 if( (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA) && 
			       						(!SubscriptionManager.getInstance().hasRecentPurchase()) 
			       					 ) 
			       					{
			       						 if(!CifraUtils.canAddToList (ItemKind.musica, activity)) {
			       							limitReached = true;
			       							// Leaves the whole song loop. Songs after this one are
			       							// neither imported nor reported.
			       							break;
			       						}
			       					 }
			    	            	 
			    					daoFav.insert(favoritemusic);
			    					count++;
		    	            	}
		    					
		    					done = true;
		    	            }
	            		}
	            		
	            		// Reached when the artist or the song is missing natively. The dao2 artist
	            		// record is cached in artistRecords like in the artist step.
	            		if(!done) {
	            			
	            			 Artist artist2 = artistRecords.get(lp.getValue());
	            			 
	            			 if(artist2 == null) {
	            				 artist2 = artistDao2.findByName(lp.getValue());
	            				 
	            				 if(artist2 != null)
	            					    artistRecords.put(lp.getValue(), artist2);
	            			 }
							 
	    	            	if(artist2 != null) {
	    	            		Song song = songDao2.findByNameAndArtist(lp.getKey(), artist2.getId());
	    	            		
	    	            		if(song != null) {
	    	            			if (!daoFav.exists(song.getId(), SourceType.extra)) {
		    	            			FavoriteMusic favoritemusic = new FavoriteMusic();
		    	            			favoritemusic.setSong(song);
		    	            			favoritemusic.setArtist(song.getArtist());
		    	            			favoritemusic.setSourceType(SourceType.extra);
		    	            					
		    	            			if( (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA) && 
		    	            							(!SubscriptionManager.getInstance().hasRecentPurchase()) 
		    	            						) 
		    	            			{
		    	            				if(!CifraUtils.canAddToList (ItemKind.musica, activity)) {
		        	            					limitReached = true;
		        	            					break;
		        	            			}
		    	            			 }
		    	    	            	 	
		    	            			 daoFav.insert(favoritemusic);
		    	            			 count++;
	    	            			}
	    	            						
	    	            			 done = true;
	    	            		}
	    	            	} 
	            		}
	            		
	            		// A song found in neither store is listed in the step's not-found
	            		// sentence.
	            		if(!done) {
	            			notFound.add(lp.getKey());
	            		}
	            		
	            		stepProgressBar.setProgress(i);
	    				progress = ((i*100)/(double)songs.size());
	    				publishProgress();
	    				
		            }
		            
		            String strNotFound = "";
		    		if(notFound.size() == 1)
		    			strNotFound = String.format(activity.getString(ResourceIds.songNotFoundFormat), joinedString(notFound));
		    		else if (notFound.size() > 1)
		    			strNotFound = String.format(activity.getString(ResourceIds.songsNotFoundFormat), joinedString(notFound));

		            // A newline is added only when an earlier step wrote a line, so a songs-only
		            // import starts without a blank line.
		            if (!resultMessage.equals("")) 
		            	resultMessage += "\n";
		            
		            if (count==1) {				
    					resultMessage += activity.getString(ResourceIds.oneSongImported);
    				} else if (count>1) {
    					resultMessage += String.format(activity.getString(ResourceIds.songsImportedFormat), count);
    				}
    				else if (count == 0) {
    					resultMessage += activity.getString(ResourceIds.noSongImported);
    				}
		            
		            if (count > 0) {
    					//mudou
    					AppEventBus.getInstance().postEvent (EventKind.forcar_refresh_musicas);
    				}
                      
		            resultMessage += (" " + strNotFound);
				}
		        
		        // Setlist step. Every repertorio is found by name or created, then its songs are
		        // resolved as in the song step and appended after the songs it already holds.
		        // count counts new repertorios, and addedCount counts new song entries across all
		        // of them.
		        if(importType==FavoritesAction.repertorios || importType==FavoritesAction.completo) {
		        	step++;
		        	counterText = (step) + " / " + ((importType == FavoritesAction.completo) ? "3" : "1");
		        	stepLabel = getString(ResourceIds.stepSetlists);
		        	progress = 0.0;
		        	
		        	publishProgress();
		        	
		        	overallProgressBar.setProgress(step);
		        	stepProgressBar.setProgress(0);
		        	
					ArtistDao artistDao = new ArtistDao(activity);
					// SetlistReorderDao is used through the RepertorioDao type, so it must be a
					// subtype of RepertorioDao.
					RepertorioDao repDao = new SetlistReorderDao (activity);
					SetlistDao repMusicaDao = new SetlistDao (activity);
					SongDao songDao = new SongDao(activity);
					
					app.dao2.SongDao songDao2 = new app.dao2.SongDao(activity);
					dao.ArtistDao artistDao2 = new dao.ArtistDao(activity);
					
					List<String> notFound = new ArrayList<String>();
					
					// The step bar counts repertorios, and the detail bar counts songs within the
					// current repertorio.
					stepProgressBar.setMax(repertorios.size());
					// From here on, every update shows the detail panel with repertorioName and
					// currentCount.
					repertorioStage = true;
		        	
		        	int i = 0;
		        	int count = 0;
		        	int addedCount = 0;
		        	// The bar advances and the name is published before the repertorio is looked
		        	// up, so the screen shows which one is in progress.
		        	for(Repertoire rep : repertorios) {
		        		i++;
		        		//inserir musica repertorio
		        		repertorioName = rep.getName();
		        		stepProgressBar.setProgress(i);
		        		detailProgressBar.setProgress(0);
		        		detailProgressBar.setMax(100);
		        		currentCount = 0;
		        		
		        		
		        		publishProgress();
		        			
		        		// A repertorio that already exists is reused and its songs are added to
		        		// it, but it does not add to count.
		        		Repertoire repertorio = repDao.findByName(rep.getName());
	            		if (repertorio==null) {
	            			//inserir
	            			
	            			if( (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA) && 
									(!SubscriptionManager.getInstance().hasRecentPurchase()) 
								) 
							{
								// The limit is checked only for repertorios that must be created.
								// Adding songs to an existing repertorio goes through the per-song
								// check further down.
								if(!CifraUtils.canAddRepertorio(activity)) {
									limitReached = true;
									// Leaves the outer loop, so this repertorio and all later ones
									// are skipped.
									break;
								}
							}
	            			
	            			repertorio = new Repertoire ();
	            			repertorio.setName(rep.getName());
	            			repDao.insert (repertorio);
	            			
	            			count++;
	            		}
	            		
	            		// A repertorio with no stored list, for example one whose end tag was
	            		// never read, is still created but gets no songs.
	            		List<LabelPair> songsList = songsByRepertorio.get(rep.getName());
	    				if(songsList != null) {
	            			int j=0;
	            			for(LabelPair lp : songsList) {
	            				j++;
	            				// Integer percentage of the list. For example, song 2 of 3 gives
	            				// 200/3 = 66.
	            				currentCount = (j*100) / songsList.size();
	    	            		publishProgress();
	            				try {
	            					Artist artist = artistCache.get(lp.getValue());
	
	            					if (artist==null) {
	            						//ir na base de dados
	            						artist = artistDao.findArtistByName(lp.getValue());
	            						if (artist!=null) {	            							
	            							artistCache.put(lp.getValue(), artist);
	            						}
	            					}
	
	            					// sourceType records which store the song came from: nativa
	            					// for SongDao and extra for app.dao2.SongDao. The repertorio
	            					// item is saved with it.
	            					Song song = null;
	            					SourceType sourceType = null;
	            					if (artist!=null) {
	            						
	            						song = songDao.findSong(lp.getKey(), artist.getId());
	            						
	            						if (song!=null) {
	            							sourceType = SourceType.nativa;
	            						}
	            					}
	            					
	            					// The fallback runs when the native artist or the native song
	            					// is missing, the same way as in the song step.
	            					if(song == null) {
	            						Artist artist2 = artistRecords.get(lp.getValue());
	            						
	            						if(artist2 == null) {
	            							artist2 = artistDao2.findByName(lp.getValue());
	            							
	            							if(artist2 != null) {
	            								artistRecords.put(lp.getValue(), artist2);
	            							}
	            						}
	            						
	            						if(artist2 != null) {
	            							Song song2 = songDao2.findByNameAndArtist(lp.getKey(), artist2.getId());
	            							
	            							if(song2 != null) {
	            								song = song2;
	            								sourceType = SourceType.extra;
	            							}
	            						}
	            					}
	            					
	            					
	            					if (song!=null) {
	            						FullRepertorioItem ri = new FullRepertorioItem ();
	            						ri.setRepertoire(repertorio);
	            						ri.setSong(song);
	            						ri.setSourceType(sourceType);
	            						
	            						// A song already in this repertorio is skipped without
	            						// being counted or reported.
	            						if (!repMusicaDao.exists(ri)) {
		            						 if( (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA) && 
		            								 (!SubscriptionManager.getInstance().hasRecentPurchase()) ) 
		        	            					{
		        	            						if(!CifraUtils.canAddRepertorioMusic (repertorio, activity)) {
		        	            							limitReached = true;
		        	            							// This break leaves only the inner song loop. The
		        	            							// outer loop goes on with the next repertorio, where
		        	            							// the check may fail again.
		        	            							break;
		        	            						}
		        	            					 }
		            						
		            						//inserir
		            						int maxOrdem = repMusicaDao.countByRepertoire (repertorio);
		            						// The new item's order equals the number of items
		            						// stored before it. For example, a repertorio holding
		            						// 5 songs gives the new song order 5.
		            						ri.setOrder(maxOrdem);
		            						repMusicaDao.insert(ri);
		            						
		            						addedCount++;
	            						}
	            					} else {
	            						// continue skips the progress update below, so the step
	            						// percentage does not change for a song that was not
	            						// found.
	            						notFound.add(lp.getKey());
	            						continue;
	            					}
	            				} catch(Exception e) {
	            					// A failure on one song is logged and the loop moves on, so
	            					// the song is neither added nor listed as not found.
	            					log.error(e.getMessage(), e);	            				
	            				}
	            				
	            				// Shows the repertorio index against the total. For example, the
	            				// 2nd of 4 gives 50.0, which is already reached while its songs
	            				// are processed.
	            				progress = ((i*100)/(double)repertorios.size());
	            				currentCount = (j*100) / songsList.size();
	    	            		publishProgress();
	    	            		
	            			}//for interno
	                    }//if           					
		        	}//for        	
		        	
					String strNotFound = "";
		    		if(notFound.size() == 1)
		    			strNotFound = String.format(activity.getString(ResourceIds.songNotFoundFormat), joinedString(notFound));
		    		else if (notFound.size() > 1)
		    			strNotFound = String.format(activity.getString(ResourceIds.songsNotFoundFormat), joinedString(notFound));
		    		
		    		if (!resultMessage.equals("")) 
		    			resultMessage += "\n";
		    		 		            
		    		if (count==1) {
	    				resultMessage += activity.getString(ResourceIds.oneSetlistImported);
	    			} else if (count>1) {
	    				resultMessage += String.format(activity.getString(ResourceIds.setlistsImportedFormat), count);
	    			}
	    			else if (count == 0) {
	    				resultMessage += activity.getString(ResourceIds.noSetlistImported);
	    			}

	    			if (count > 0) {
	    				AppEventBus.getInstance().postEvent (EventKind.forcar_refresh_repertorio);
	    			}

	    			// The song-entry line is always added, even when no repertorio was created.
	    			if (addedCount==0) {
	    				resultMessage += ("\n" + activity.getString(ResourceIds.noSetlistSongImported));
	    			} else if (addedCount==1) {
	    				resultMessage += ("\n" + activity.getString(ResourceIds.oneSetlistSongImported));
	    			} else {
	    				resultMessage += ("\n" + String.format(activity.getString(ResourceIds.setlistSongsImportedFormat), addedCount));
	    			}
	    			
	    			resultMessage += (" " + strNotFound);
		        }
		        
		        // The notice is added once, after all selected steps, whichever step hit the
		        // limit.
		        if(limitReached)
		        	resultMessage += ("\n" + this.activity.getString(ResourceIds.limitReachedNotice));		        
			}
			catch(Exception e) {
				// Any exception that escapes a step drops the lines already written and returns
				// only the generic error.
				log.error(e.getMessage(), e);
				resultMessage  = activity.getString(ResourceIds.genericError);
			}
			return resultMessage ;
		}
		
		/**
		 * Joins names for the not-found sentences. Null or empty gives "", and one name is
		 * returned alone. Otherwise the names are separated by ", " and the last one is joined
		 * with " e ". For example, [A, B, C] gives "A, B e C" and [A, B] gives "A e B".
		 */
		protected String joinedString(List<String> names) {
			if(names == null)
				return "";
			if(names.size() == 0)
				return "";
			if(names.size() == 1)
				return names.get(0);
			
			StringBuilder sb = new StringBuilder();
			
			sb.append (names.get(0));
			
			// Covers only the middle names, from index 1 to size-2. The first and last names are
			// appended outside the loop.
			for(int i=1; i<names.size()-1; i++) {
				sb.append(", ");
				sb.append(names.get(i));
			}
			
			sb.append(" e ");
			
			sb.append(names.get(names.size()-1));
			
			return sb.toString();
		}
		
		/**
		 * Runs on the UI thread once the task is done. It broadcasts atualizar_lista with this
		 * task's class and shows the result dialog. importing is cleared in finally, so navigation
		 * is unblocked even if the broadcast throws.
		 */
		protected void finishImport(final String returnMessage) {
			try {											
				CifraEventBroadcaster.getInstance().broadcastWithType (EventType.atualizar_lista, this.getClass());
				// The field holds the same value that doInBackground returned, so the dialog shows
				// the full result message.
				showErrorDialog(this.resultMessage);
			} catch(Exception e) {
				log.error(e.getMessage(), e);	
			}
			finally {
				importing = false;
			}
		}
		
		/**
		 * AsyncTask calls this on the UI thread with doInBackground's return value.
		 */
		@Override
		protected void onPostExecute(String result) {			
			finishImport(result);
		}
		
		/**
		 * Copies the task's step label, counter and percentage into the views. It also shows or
		 * hides the detail panel according to repertorioStage. Exceptions are logged and skipped,
		 * so one failed update does not stop the import.
		 */
		protected void publishUpdate(Integer ...progress) {
			try {
				// The qualified reference is needed because this task's stepLabel and counterText
				// fields are Strings that hide the activity's views.
				ActionBarImportarSetList.this.stepLabel.setText(stepLabel);
				ActionBarImportarSetList.this.counterText.setText(counterText);
				// Uses this.progress, the task's Double field, and not the varargs parameter,
				// which is always empty because publishProgress is called with no arguments.
				percentText.setText(String.format(ActionBarImportarSetList.this.getString(ResourceIds.stepPercentFormat), this.progress));
								
				// repertorioStage is never reset, so the detail panel stays visible through every
				// update after the setlist step has begun.
				if(repertorioStage) {
					detailLayout.setVisibility(View.VISIBLE);
					detailCountText.setVisibility(View.VISIBLE);
					detailProgressBar.setVisibility(View.VISIBLE);
					
					repertorioNameText.setText(repertorioName);
					detailProgressBar.setProgress(currentCount);
					detailCountText.setText(String.format(ActionBarImportarSetList.this.getString(ResourceIds.detailPercentFormat), currentCount));
				} else {
					detailLayout.setVisibility(View.GONE);
					detailCountText.setVisibility(View.GONE);
					detailProgressBar.setVisibility(View.GONE);
				}
				
				// The summary panel is hidden on every update, so nothing in these tasks ever
				// shows it.
				summaryLayout.setVisibility(View.GONE);
				summaryText.setVisibility(View.GONE);
				summaryProgressBar.setVisibility(View.GONE);			
			} catch(Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		
		/**
		 * Runs on the UI thread before doInBackground. It resets every bar and flag, then opens
		 * and parses the whole XML file, so the parse blocks the screen until it is done.
		 */
		@Override		
		protected void onPreExecute() {
			try {
				overallProgressBar.setProgress(0);
				// A placeholder maximum. doInBackground sets the real value, 3 or 1, from
				// importType.
				overallProgressBar.setMax(3);
				stepProgressBar.setProgress(0);
				stepProgressBar.setMax (100);
				detailProgressBar.setProgress(0);
				detailProgressBar.setMax(100);
				progress = 0.0;
				currentCount = 0;
				
				started = true;
				limitReached = false;
				
				// The factory's default parser is not namespace-aware, so the null namespace
				// passed to getAttributeValue matches attributes without a prefix.
				XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = pullParserFactory.newPullParser();
				// A null or unreadable path throws here, before the lists below are created. They
				// then stay null, and the first step to read them fails inside doInBackground's
				// catch, which returns the generic error.
				FileInputStream is = new FileInputStream(backupPath.trim());
				parser.setInput(new InputStreamReader(is));
				
				// The lists and caches are new for each task, so nothing carries over from an
				// earlier import.
				artistNames = new ArrayList<String> ();  
				songs = new ArrayList<LabelPair>(); 
				repertorios = new ArrayList<Repertoire>();
				songsByRepertorio = new HashMap<String, List<LabelPair>>();
				artistCache = new HashMap<String, Artist>();
				artistRecords = new HashMap<String, Artist>();
				
				// Parsing fills the lists in place. An error partway leaves the entries read so
				// far, and the import still runs on them.
				parseXml (parser);
				
			} catch(Exception e) {
				// The toast names the path. The import still goes ahead on whatever was created or
				// parsed.
				log.error(e.getMessage(), e);				
				CifraUtils.showToast(String.format(ActionBarImportarSetList.this.getString(ResourceIds.fileOpenErrorFormat), backupPath), activity);				
			}
		}
		
		/**
		 * Called on the UI thread for each publishProgress call and passes the call straight to
		 * publishUpdate.
		 */
		@Override
		protected void onProgressUpdate(Integer ...progress) {			
			publishUpdate (progress);
		}
	};
	
	/**
	 * Light-edition import. It has the same parsing, steps, messages and progress as
	 * FullImportTask, but uses one native store per step: artists go to NativaRegistro, songs to
	 * LightCifraStorage, and repertorio songs through RepertorioMusicaDao. Names with no native
	 * match are reported as not found.
	 */
	private class LightImportTask extends AsyncTask<String, Integer, String> {	
		
		private ActionBarImportarSetList activity;
		
		/**
		 * Sets importing on the UI thread before execute, the same as FullImportTask.
		 */
		public LightImportTask(ActionBarImportarSetList activity) {
			this.activity = activity;
			importing = true;
		}
		
		/**
		 * artistCache holds native ArtistDao hits by name. artistRecords is created in
		 * onPreExecute but never read by this task.
		 */
		protected HashMap<String, Artist> artistCache;
		protected HashMap<String, Artist> artistRecords;
		protected List<LabelPair> songs; 
		protected List<String> artistNames;
		protected List<Repertoire> repertorios;
		protected HashMap<String, List<LabelPair>> songsByRepertorio;
		protected boolean limitReached;
		protected boolean started;
		
		private String stepLabel;
		private String counterText;
		private Integer currentCount;
		private Double progress;
		private String resultMessage;
		
		/**
		 * Identical to FullImportTask.parseXml. It fills artistNames, songs, repertorios and
		 * songsByRepertorio from artista, musica, repertorio and musicaRepertorio elements.
		 */
		private void parseXml(XmlPullParser parser) throws Exception {		
							
			String currentArtist = null, currentSong = null;
			List<LabelPair> currentList = null;
			Repertoire currentRepertorio = null;			
			boolean captureSongs = false;
			
			int event = parser.getEventType();
	        while (event != XmlPullParser.END_DOCUMENT) {
	        	try {	                
		            if (event == XmlPullParser.START_TAG) {
		            	String tag = parser.getName();
		                if (tag.equalsIgnoreCase("artista"))
		                	currentArtist = parser.getAttributeValue(null, "nomeArtista");
		                else if (tag.equalsIgnoreCase("musica")) {
		                	currentSong = parser.getAttributeValue(null, "nomeMusica");
		                	currentArtist = parser.getAttributeValue(null, "nomeArtista");
		                }
		                else if (tag.equalsIgnoreCase("repertorio")) {
		                	currentRepertorio = new Repertoire();
		                	currentRepertorio.setName(parser.getAttributeValue(null, "nomeRepertorio"));		                	
		                	repertorios.add(currentRepertorio);
		                	currentList = new ArrayList<LabelPair>();
		                	captureSongs = true;
		                }
		                else if (tag.equalsIgnoreCase("musicaRepertorio")) {
		                	currentSong = parser.getAttributeValue(null, "nomeMusica");
		                	currentArtist = parser.getAttributeValue(null, "nomeArtista");
		                	if (captureSongs)
		                		currentList.add(new LabelPair(currentSong, currentArtist));
		                }
		            } 
		            else if (event == XmlPullParser.END_TAG) {
		            	String tag = parser.getName();
		                if (tag.equalsIgnoreCase("artista")) {
		                	if (currentArtist!=null) {
		                		artistNames.add(currentArtist);
		                	}
		                }
		                else if (tag.equalsIgnoreCase("musica")) {
		                	if (currentSong!=null) {
		                		songs.add(new LabelPair(currentSong, currentArtist));
		                	}
		                }
		                else if (tag.equalsIgnoreCase("repertorio")) {
		                	if (currentRepertorio != null) {
		                    	songsByRepertorio.put(currentRepertorio.getName(), currentList);
		                    	captureSongs = false;                    		                 	
		                	}
		                }
		            }
		            event = parser.next();
	        	}
	        	catch(Exception e) {
	        		throw new Exception(e);
	        	}
	        }
		}
		
		/**
		 * Runs the selected steps using only the native stores. Compared with FullImportTask, the
		 * plan checks sit earlier in the artist and setlist loops, and the song and setlist lines
		 * always start with a newline.
		 */
		@Override
		protected String doInBackground(String... arg0) {
			try {
				overallProgressBar.setMax((importType == FavoritesAction.completo) ? 3 : 1);
				int step=0;
				
				resultMessage = "";
				
				if(importType==FavoritesAction.artistas_favoritos || importType==FavoritesAction.completo) {
					//artistas
					
					step++;
					
					counterText = (step) + " / " + ((importType == FavoritesAction.completo) ? "3" : "1");
					stepLabel = getString(ResourceIds.stepArtists);
					progress = 0.0;
					
					publishProgress();
					overallProgressBar.setProgress(step);
					stepProgressBar.setProgress(0);
					
					ArtistDao artistDao = new ArtistDao(activity); 
					// Registration here is keyed by the native artist id alone, with no source
					// type.
					NativaRegistro daoRegNativa = new NativaRegistro(activity);
					
					int count=0, i=0;
					List<String> notFound = new ArrayList<>();
					
					for(String artistName : artistNames) {
						stepProgressBar.setMax(artistNames.size());
						i++;
																		
						// The limit check runs before the lookup, so it applies to every name,
						// including names that turn out to be missing or already registered.
						// Failing it stops the rest of the artist step.
						if( (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA) && 
								(!SubscriptionManager.getInstance().hasRecentPurchase()) 
							) 
						{
							if(!CifraUtils.canAddToList (ItemKind.artista, activity)) {
								limitReached = true;
								break;
							}
						}
						
						Artist artist = artistCache.get (artistName);
						if(artist == null) {
							artist = artistDao.findArtistByName(artistName);
							if(artist != null)
								artistCache.put(artistName, artist);
						}
						
						if(artist != null) {
							// An artist that is already registered is skipped without being
							// counted.
							if(!daoRegNativa.exists(artist.getId())) {
								ArtistaItem ric = new ArtistaItem ();
								ric.setArtist(artist);
								
								daoRegNativa.insert(ric);								
								count++;
							}
						}
						else
							notFound.add(artistName);
						
						stepProgressBar.setProgress(i);
						progress = ((i*100)/(double)artistNames.size());
						publishProgress();
					}
					
					// resultMessage was already "" when this step started, so this reset changes
					// nothing.
					resultMessage = "";
					String strNotFound = "";
					if(notFound.size() == 1)
						strNotFound = String.format(activity.getString(ResourceIds.artistNotFoundFormat), joinedString(notFound));
					else if (notFound.size() > 1)
						strNotFound = String.format(activity.getString(ResourceIds.artistsNotFoundFormat), joinedString(notFound));
					
					if (count==1) {				
						resultMessage = activity.getString(ResourceIds.oneArtistImported);
					} else if (count>1) {
						resultMessage = String.format(activity.getString(ResourceIds.artistsImportedFormat), count);
					}
					else if (count == 0) {
						resultMessage = activity.getString(ResourceIds.noArtistImported);
					}
					
					if (count > 0) {
						AppEventBus.getInstance().postEvent (EventKind.forcar_refresh_artista);
					}
					
					resultMessage += (" " + strNotFound);
				}
				
				if(importType==FavoritesAction.musicas_favoritas || importType==FavoritesAction.completo) {
				    //musicas
					
					step++;
					
					counterText = (step) + " / " + ((importType == FavoritesAction.completo) ? "3" : "1");
					stepLabel = getString(ResourceIds.stepSongs);
					progress = 0.0;
					
					publishProgress();
					overallProgressBar.setProgress(step);
					stepProgressBar.setProgress(0);
					
					// Only the native SongDao is searched, so a song whose artist or title is not
					// found natively goes straight to notFound.
					SongDao songDao = new SongDao(activity);
					ArtistDao  artistDao = new ArtistDao(activity);	
	            	LightCifraStorage daoLightCifra =  new LightCifraStorage(activity);
	            	
	            	List<String> notFound = new ArrayList<String>();
	            	
		            int i=0, count=0;
		            for(LabelPair lp : songs) {
		            	
		            	i++;
		            	stepProgressBar.setMax(songs.size());
		            	
	            		Artist artist =  artistCache.get(lp.getValue());
	    	            
	            		if(artist == null) {
	            			artist =  artistDao.findArtistByName(lp.getValue());
	            			
	            			if(artist != null)
	            				artistCache.put(lp.getValue(), artist);
	            		}
	    	            if (artist!=null) {		    	    
		    				Song song = songDao.findSong(lp.getKey(), artist.getId());
		    			    		
		    	            if(song!=null) {
		    	            	
		    	            	// Songs already stored are skipped without being counted. The
		    	            	// limit is checked only for songs that would be inserted.
		    	            	if (!daoLightCifra.exists(song.getId())) {
		    	            		if( (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA) && 
					            			(!SubscriptionManager.getInstance().hasRecentPurchase()) 
					            	) 
					            	{
					            		if(!CifraUtils.canAddToList (ItemKind.musica, activity)) {
					            			limitReached = true;
					            			break;
					            		}
					            	}
		    	            		
			    					MusicaItem mc = new MusicaItem ();
			    					mc.setSong(song);
			    					mc.setArtist(song.getArtist());
			    					daoLightCifra.insert(mc);
			    					count++;
		    	            	}
		    	            }
		    	            else
		    	            	notFound.add(lp.getKey());
	    	            }
	    	            else
	    	            	notFound.add(lp.getKey());
	            		
	            		
	            		stepProgressBar.setProgress(i);
	    				progress = ((i*100)/(double)songs.size());
	    				publishProgress();
		            }
		            
		            String strNotFound = "";
		    		if(notFound.size() == 1)
		    			strNotFound = String.format(activity.getString(ResourceIds.songNotFoundFormat), joinedString(notFound));
		    		else if (notFound.size() > 1)
		    			strNotFound = String.format(activity.getString(ResourceIds.songsNotFoundFormat), joinedString(notFound));
		            
		            if (count==1) {				
    					// The newline is always added, even when the artist step did not run, so a
    					// songs-only result starts with an empty line.
    					resultMessage += ("\n" + activity.getString(ResourceIds.oneSongImported));
    				} else if (count>1) {
    					resultMessage += ("\n" + String.format(activity.getString(ResourceIds.songsImportedFormat), count));
    				}
    				else if (count == 0) {
    					resultMessage += ("\n" + activity.getString(ResourceIds.noSongImported));
    				}
		            
					if (count > 0) {
						//mudou
						AppEventBus.getInstance().postEvent (EventKind.forcar_refresh_musicas);
					}
                      
		            resultMessage += (" " + strNotFound);
				}
		        
		        // Setlist step using RepertorioDao and RepertorioMusicaDao. Songs are resolved
		        // only through the native artist and song lookups.
		        if(importType==FavoritesAction.repertorios || importType==FavoritesAction.completo) {
		        	step++;
		        	counterText = (step) + " / " + ((importType == FavoritesAction.completo) ? "3" : "1");
		        	stepLabel = getString(ResourceIds.stepSetlists);
		        	progress = 0.0;
		        	
		        	publishProgress();
		        	overallProgressBar.setProgress(step);
		        	stepProgressBar.setProgress(0);
		        	
					ArtistDao artistDao = new ArtistDao(activity);
					// Here the plain RepertorioDao is used, while FullImportTask uses
					// SetlistReorderDao.
					RepertorioDao repDao = new RepertorioDao (activity);
					RepertorioMusicaDao repMusicaDao = new RepertorioMusicaDao (activity);
					SongDao songDao = new SongDao(activity);					
					
					List<String> notFound = new ArrayList<String>();
					
					stepProgressBar.setMax(repertorios.size());
					repertorioStage = true;
		        	
		        	int i = 0;
		        	int count = 0;
		        	int addedCount = 0;
		        	for(Repertoire rep : repertorios) {
		        		i++;
		        		//inserir musica repertorio
		        		repertorioName = rep.getName();
		        		stepProgressBar.setProgress(i);
		        		detailProgressBar.setProgress(0);
		        		detailProgressBar.setMax(100);
		        		currentCount = 0;
		        		
		        		
		        		publishProgress();
		        		
		        		// The limit check runs for every repertorio before findByName, so even an
		        		// existing one can stop the step. Failing it leaves the outer loop, and no
		        		// later repertorio is processed.
		        		if( (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA) && 
		        				(!SubscriptionManager.getInstance().hasRecentPurchase()) 
		        		) 
		        		{
		        			if(!CifraUtils.canAddRepertorio (activity)) {
		        				limitReached = true;
		        				break;
		        			}
		        		}
		        		
		        		// An existing repertorio is reused and gets the new songs, but does not
		        		// add to count.
		        		Repertoire repertorio = repDao.findByName(rep.getName());
	            		if (repertorio==null) {
	            			//inserir
			        				            			
	            			repertorio = new Repertoire ();
	            			repertorio.setName(rep.getName());
	            			repDao.insert (repertorio);
	            			
	            			count++;
	            		}
	            		
	            		List<LabelPair> songsList = songsByRepertorio.get(rep.getName());
	    				if(songsList != null) {
	            			int j=0;
	            			for(LabelPair lp : songsList) {
	            				j++;
	            				currentCount = (j*100) / songsList.size();
	    	            		publishProgress();
	    	            		
	    	            		// Declared outside the try so that the code after it sees the
	    	            		// lookup's result. songId stays null when the artist or song is
	    	            		// missing or the lookup throws.
	    	            		Song song = null;
	    	            		Integer songId = null;
	    	            		
	            				try {
	            					Artist artist = artistCache.get(lp.getValue());
	
	            					if (artist==null) {
	            						//ir na base de dados
	            						artist = artistDao.findArtistByName(lp.getValue());
	            						if (artist!=null) {	            							
	            							artistCache.put(lp.getValue(), artist);
	            						}
	            					}
	            					
	            					if (artist!=null) {
	            						
	            						song = songDao.findSong(lp.getKey(), artist.getId());
	            						
	            						if (song!=null)
	            							songId = song.getId();
	            					}
	            				} catch(Exception e) {
	            					log.error(e.getMessage(), e);
	            					// A failed lookup counts as not found, unlike FullImportTask,
	            					// which leaves such a song unreported.
	            					songId = null;
	            				}
	
            					if (songId!=null) {
            						LightRepertorioItem ri = new LightRepertorioItem ();
            						ri.setRepertoire(repertorio);
            						ri.setSong(song);

            						// Songs already linked to this repertorio are skipped without
            						// being counted, but the progress update below still runs for
            						// them.
            						if (!repMusicaDao.existsPair(ri)) {
            							if( (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA) && 
            									(!SubscriptionManager.getInstance().hasRecentPurchase()) ) 
            							{
            								if(!CifraUtils.canAddRepertorioMusic (repertorio, activity)) {
            									limitReached = true;
            									// Leaves only the inner song loop. The outer loop
            									// goes on to the next repertorio, where its own
            									// limit check runs first.
            									break;
            								}
            							}
            							
	            						//inserir
	            						int maxOrdem = repMusicaDao.countSongs(repertorio);
	            						// The new song's order equals the number of songs stored
	            						// before it. For example, a repertorio holding 3 songs
	            						// gives the new song order 3.
	            						ri.setOrder(maxOrdem);
	            						repMusicaDao.insert(ri);
	            						
	            						addedCount++;
            						}
            						
            						// Progress is published here only for resolved songs. A
            						// not-found song leaves the percentage as it was, apart from
            						// the update at the top of the loop.
            						progress = ((i*100)/(double)repertorios.size());
            						currentCount = (j*100) / songsList.size();
            						publishProgress();
            					} else {
            						// Unresolved songs from every repertorio go into one list,
            						// which is reported in a single sentence after the loop.
            						notFound.add(lp.getKey());
            					}
	    	            		
	            			}//for interno
	                    }//if               						
		        	}//for
		        		        	
		        	String strNotFound = "";
		    		if(notFound.size() == 1)
		    			strNotFound = String.format(activity.getString(ResourceIds.songNotFoundFormat), joinedString(notFound));
		    		else if (notFound.size() > 1)
		    			strNotFound = String.format(activity.getString(ResourceIds.songsNotFoundFormat), joinedString(notFound));
		    		 		            
		    		if (count==1) {
	    				resultMessage += ("\n" + activity.getString(ResourceIds.oneSetlistImported));
	    			} else if (count>1) {
	    				resultMessage += ("\n" + String.format(activity.getString(ResourceIds.setlistsImportedFormat), count));
	    			}
	    			else if (count == 0) {
	    				resultMessage += ("\n" + activity.getString(ResourceIds.noSetlistImported));
	    			}

	    			if (count > 0) {
	    				AppEventBus.getInstance().postEvent (EventKind.forcar_refresh_repertorio);
	    			}

	    			if (addedCount==0) {
	    				resultMessage += ("\n" + activity.getString(ResourceIds.noSetlistSongImported));
	    			} else if (addedCount==1) {
	    				resultMessage += ("\n" + activity.getString(ResourceIds.oneSetlistSongImported));
	    			} else {
	    				resultMessage += ("\n" + String.format(activity.getString(ResourceIds.setlistSongsImportedFormat), addedCount));
	    			}
	    			
	    			resultMessage += (" " + strNotFound);
		        }
		        
		        // The notice is appended once, whichever step hit the limit first.
		        if(limitReached)
		        	resultMessage += ("\n" + activity.getString(ResourceIds.limitReachedNotice));
		        		        
			}
			catch(Exception e) {
				// An exception that escapes a step replaces everything written so far with the
				// generic error text.
				log.error(e.getMessage(), e);
				resultMessage  = activity.getString(ResourceIds.genericError);
			}
			return resultMessage ;
		}
		
		/**
		 * Same joining as FullImportTask.joinedString. For example, [A, B, C] gives "A, B e C",
		 * and null or empty gives "".
		 */
		protected String joinedString(List<String> names) {
			if(names == null)
				return "";
			if(names.size() == 0)
				return "";
			if(names.size() == 1)
				return names.get(0);
			
			StringBuilder sb = new StringBuilder();
			
			sb.append (names.get(0));
			
			for(int i=1; i<names.size()-1; i++) {
				sb.append(", ");
				sb.append(names.get(i));
			}
			
			sb.append(" e ");
			
			sb.append(names.get(names.size()-1));
			
			return sb.toString();
		}
		
		/**
		 * Broadcasts atualizar_lista with this task's class, shows the result dialog, and clears
		 * importing in finally, so navigation is unblocked even if something here throws.
		 */
		protected void finishImport(final String returnMessage) {
			try {											
				CifraEventBroadcaster.getInstance().broadcastWithType (EventType.atualizar_lista, this.getClass());
				showErrorDialog(this.resultMessage);
			} catch(Exception e) {
				log.error(e.getMessage(), e);
			}
			finally {
				importing = false;                           
			}
		}
			
		@Override
		protected void onPostExecute(String result) {			
			finishImport(result);
		}
		
		/**
		 * Same display logic as FullImportTask.publishUpdate. It reads this task's own stepLabel,
		 * counterText, progress and currentCount fields.
		 */
		protected void publishUpdate(Integer ...progress) {
			try {
				ActionBarImportarSetList.this.stepLabel.setText(stepLabel);
				ActionBarImportarSetList.this.counterText.setText(counterText);
				percentText.setText(String.format(ActionBarImportarSetList.this.getString(ResourceIds.stepPercentFormat), this.progress));
								
				if(repertorioStage) {
					detailLayout.setVisibility(View.VISIBLE);
					detailCountText.setVisibility(View.VISIBLE);
					detailProgressBar.setVisibility(View.VISIBLE);
					
					repertorioNameText.setText(repertorioName);
					detailProgressBar.setProgress(currentCount);
					detailCountText.setText(String.format(ActionBarImportarSetList.this.getString(ResourceIds.detailPercentFormat), currentCount));
				} else {
					detailLayout.setVisibility(View.GONE);
					detailCountText.setVisibility(View.GONE);
					detailProgressBar.setVisibility(View.GONE);
				}
				
				summaryLayout.setVisibility(View.GONE);
				summaryText.setVisibility(View.GONE);
				summaryProgressBar.setVisibility(View.GONE);			
			} catch(Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		
		/**
		 * Resets the bars and flags, then parses the whole file on the UI thread before
		 * doInBackground runs. If the file cannot be opened, the lists stay null and the first
		 * step that reads them fails into the generic error.
		 */
		@Override		
		protected void onPreExecute() {
			try {
				overallProgressBar.setProgress(0);
				overallProgressBar.setMax(3);
				stepProgressBar.setProgress(0);
				stepProgressBar.setMax (100);
				detailProgressBar.setProgress(0);
				detailProgressBar.setMax(100);
				progress = 0.0;
				currentCount = 0;
				
				started = true;
				limitReached = false;
				
				XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = pullParserFactory.newPullParser();
				FileInputStream is = new FileInputStream(backupPath.trim());
				parser.setInput(new InputStreamReader(is));
				
				artistNames = new ArrayList<String> ();  
				songs = new ArrayList<LabelPair>(); 
				repertorios = new ArrayList<Repertoire>();
				songsByRepertorio = new HashMap<String, List<LabelPair>>();
				artistCache = new HashMap<String, Artist>();
				artistRecords = new HashMap<String, Artist>();
				
				parseXml (parser);

			} catch(Exception e) {
				log.error(e.getMessage(), e);				
				CifraUtils.showToast(String.format(ActionBarImportarSetList.this.getString(ResourceIds.fileOpenErrorFormat), backupPath), activity);				
			}
		}
		
		/**
		 * Passes each publishProgress signal to publishUpdate on the UI thread. The empty varargs
		 * are not used.
		 */
		@Override
		protected void onProgressUpdate(Integer ...progress) {			
			publishUpdate (progress);
		}
	};
}

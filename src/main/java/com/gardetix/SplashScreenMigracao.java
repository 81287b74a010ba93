/*
 * A one-time data migration screen that copies artists, songs, favourites, repertoires and notes
 * from older stores into the current database while showing progress. onCreate lays out the
 * screen, hides the two sub-progress panels, deletes user.obb, reopens the database and starts
 * MigrationTask. The task's background method runs five stages in order and records progress in
 * fields that updateProgressView reads on the UI thread. Artists not yet present in the target
 * store are pulled in on demand by migrateSong. When the task ends, a dialog either closes the app
 * on failure or asks which old files to delete, marks the data as migrated and opens the main
 * activity.
 */
package com.gardetix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.gardetix.modelo.AppEventBus;
import com.gardetix.modelo.ChordEntry;
import com.gardetix.modelo.SongWrapper;
import com.gardetix.modelo.StateHolder;
import com.gardetix.modelo.UiState;

import java.io.File;
import java.util.List;

import app.core.AppPreferences;
import app.core.CifraUtils;
import app.core.SettingsHolder;

import app.dao.RepertorioDao;

import app.dao2.ChordDao;
import app.dao2.DatabaseFactory;
import app.dao2.ViewerDao;
import app.dao2.FavoriteArtistDao;
import app.dao2.FavoriteMusicDao;
import app.dao2.SetlistDao;
import app.dao2.SetlistReorderDao;

import app.db.ChordSheetLoader;

import favorite.FavoriteArtist;
import favorite.FavoriteMusic;
import app.model.FullFile;
import app.dto.FullRepertorioItem;

import enums.EventKind;
import enums.SongKind;
import enums.SourceType;

import app.repository.ChordEntryRepository;
import app.repository.ChordLoader;
import app.repository.FavoriteArtistRepository;
import app.repository.FavoriteMusicRepository;
import app.repository.RepertoireRepository;
import app.repository.RepertoireSongRepository;
import model.ChordSheet;
import model.RepertoireSong;

import model.Artist;
import entity.Chord;
import app.model.Repertoire;
import model.Song;

import org.apache.log4j.Logger;

/**
 * The activity owns every view and the shared progress fields; the inner task writes those fields
 * from its background method and redraws from them in onProgressUpdate.
 */
public class SplashScreenMigracao extends AppCompatActivity
{
  /**
   * Root layout that receives the system-bar insets as margins.
   */
  private RelativeLayout rl_root_splashscreen;
  /**
   * Optional panels: ll_secundario shows the repertoire being migrated, and ll_extra shows the
   * artist being pulled in by migrateSong.
   */
  private LinearLayout ll_secundario, ll_extra;
  /**
   * pb_etapas counts stages out of 5, pb_item counts records within a stage, pb_secundario counts
   * songs within a repertoire, and pb_extra counts songs within migrateSong.
   */
  private ProgressBar pb_etapas, pb_item, pb_secundario, pb_extra;
  private TextView tv_name_version, tv_title, tv_etapa, tv_nome, tv_porcento, tv_porcento_item, tv_porcento_secundario, tv_nome_musica, tv_porcento_extra;

  /**
   * When true, updateProgressView shows the extra panel; migrateSong sets it on entry and clears
   * it in its finally block.
   */
  private boolean show_extra = false;
  /**
   * When true, updateProgressView shows the repertoire panel; it is set only during stage 4 and
   * only if there is at least one repertoire.
   */
  private boolean show_secundario = false;

  /**
   * Name of the repertoire being migrated, shown in tv_nome.
   */
  private String nome_item;
  /**
   * Label for the extra panel; migrateSong writes the artist name here and adds " [extra]" for its
   * second pass.
   */
  private String nome_musica;
  /**
   * Index of the chosen option in the completion dialog; it starts at 1 and the radio list's
   * listener updates it.
   */
  private int selected_option;

  private final Logger logger = Logger.getLogger(SplashScreenMigracao.class);

  //============================================================================================
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Edge-to-edge drawing puts content behind the system bars, so the insets listener below is
    // needed to keep the root layout clear of them.
    EdgeToEdge.enable(this);

    // The layout must be set before any findViewById call, or every lookup returns null.
    setContentView(R.layout.splash_screen_migracao);

    try
    {
      rl_root_splashscreen = findViewById(R.id.rl_root_splashscreen);

      // Copies the system-bar insets onto the root's margins; returning CONSUMED stops child views
      // from applying the same insets a second time.
      ViewCompat.setOnApplyWindowInsetsListener(rl_root_splashscreen, (v, insets) ->
                                          {
                                            // apply the insets as a margin to the view
                                            Insets insn = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                                            ViewGroup.MarginLayoutParams mlp =
                                                    (ViewGroup.MarginLayoutParams) v.getLayoutParams();

                                            mlp.leftMargin = insn.left;
                                            mlp.bottomMargin = insn.bottom;
                                            mlp.topMargin = insn.top;
                                            mlp.rightMargin = insn.right;

                                            // Setting the layout params again requests a new
                                            // layout pass, so the changed margins take effect.
                                            v.setLayoutParams(mlp);

                                            // consume the insets
                                            return WindowInsetsCompat.CONSUMED;
                                          });

      tv_name_version = findViewById(R.id.tv_name_version);
      pb_item = findViewById(R.id.pb_item);
      tv_title = findViewById(R.id.tv_title);
      pb_etapas = findViewById(R.id.pb_etapas);
      tv_porcento = findViewById(R.id.tv_porcento);
      tv_etapa = findViewById(R.id.tv_etapa);

      // tv_porcento is looked up a second time here, which returns the same view.
      tv_porcento = findViewById(R.id.tv_porcento);

      ll_secundario = findViewById(R.id.ll_secundario);
      tv_nome = findViewById(R.id.tv_nome);
      tv_porcento_item = findViewById(R.id.tv_porcento_item);
      pb_secundario = findViewById(R.id.pb_secundario);

      // Both sub-panels start hidden; updateProgressView shows them again only while
      // show_secundario or show_extra is true.
      ll_secundario.setVisibility(View.GONE);
      tv_porcento_item.setVisibility(View.GONE);
      pb_secundario.setVisibility(View.GONE);

      show_secundario = false;

      ll_extra = findViewById(R.id.ll_extra);
      tv_nome_musica = findViewById(R.id.tv_nome_musica);
      tv_porcento_extra = findViewById(R.id.tv_porcento_extra);
      pb_extra = findViewById(R.id.pb_extra);

      ll_extra.setVisibility(View.GONE);
      tv_porcento_extra.setVisibility(View.GONE);
      pb_extra.setVisibility(View.GONE);

      show_extra = false;

      // If the package lookup throws, the outer catch logs it and the migration task below is
      // never started.
      tv_name_version.setText(String.format(getString(R.string.versao_formato), getPackageManager().getPackageInfo(getPackageName(), 0).versionName));

      // Errors here are logged on their own, so a failed delete or reopen still lets the migration
      // start.
      try
      {
        // Removes user.obb from the app data directory before the database is reopened.
        File file = new File(AppPreferences.getDataDirectory(SplashScreenMigracao.this) + "user.obb");
        file.delete();

        // The database is reopened so the daos created by the task work against the current files.
        DatabaseFactory.getInstance(this).reopen();
      }
      catch(Exception e)
      {
        logger.error(e.getMessage(), e);
      }

      MigrationTask migrationtask = new MigrationTask(SplashScreenMigracao.this);
      // The three-element String array becomes doInBackground's values and reaches runMigration,
      // which does not read its arguments.
      migrationtask.execute(new String[]{null, null, null});
    }
    catch(Exception e)
    {
      logger.error(e.getMessage(), e);
    }
  }
  //============================================================================================

  private class MigrationTask extends AsyncTask
  {
    /**
     * Reference to the enclosing activity, used as the Context for every repository, dao and
     * dialog the task builds.
     */
    private SplashScreenMigracao activity;

    /**
     * Stage label such as "2 / 5" and the stage title; updateProgressView reads both.
     */
    private String etapa, titulo;
    /**
     * porcento_item is the integer percent of songs done in the current repertoire;
     * porcento_etapas is the integer percent of songs done inside migrateSong.
     */
    private Integer porcento_item, porcento_etapas;
    /**
     * Percent of records done in the current stage; shown with a decimal format, for example 2 of
     * 3 gives 66.66.
     */
    private Double porcento;

    //----------------------------------------------------------------------------------------------
    public MigrationTask(SplashScreenMigracao activity)
    {
      // Each repository and dao in the task is built from this activity.
      this.activity = activity;
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    protected Boolean runMigration(String... args)
    {
      // Any exception that escapes a stage ends all later stages and makes the method return
      // FALSE; only per-song errors in stage 1 are caught and skipped.
      try
      {
        // The names group the sources by prefix: a3 objects are read as the legacy source, a0
        // objects are looked up as the original catalogue, and dao2 objects receive the migrated
        // rows.
        app.repository.ArtistRepository a3ArtistRepository;
        app.repository.SongRepository a3SongRepository;
        ChordLoader a3ChordLoader;

        app.dao.ArtistDao a0ArtistDao;
        app.dao.SongDao a0SongDao;

        dao.ArtistDao dao2ArtistDao;
        app.dao2.SongDao dao2SongDao;
        ChordDao dao2ChordDao;

        a3ArtistRepository = new app.repository.ArtistRepository(activity);
        a3SongRepository = new app.repository.SongRepository(activity);
        a3ChordLoader = new ChordLoader(activity);

        a0ArtistDao = new app.dao.ArtistDao(activity);
        a0SongDao = new app.dao.SongDao(activity);

        dao2ArtistDao = new dao.ArtistDao(activity);
        dao2SongDao = new app.dao2.SongDao(activity);
        dao2ChordDao = new ChordDao(activity);

        // ----------------------------------   GERAL
        List<Artist> lista_artistas_geral = a3ArtistRepository.listIds();

        // Stage 1 copies every legacy artist and its songs that have a chord sheet into the target
        // store.
        etapa = "1 / 5";
        titulo = getString(R.string.migracao_artistas);

        porcento = 0.0;
        // The values array is empty because updateProgressView reads only the task's fields; each
        // publishProgress call simply asks for a redraw on the UI thread.
        publishProgress(new Integer[0]);

        // Moves the stage bar to 1 of the maximum of 5 set in onPreExecute.
        pb_etapas.setProgress(1);

        pb_item.setMax(lista_artistas_geral.size());

        for(Artist a3Artist : lista_artistas_geral)
        {
          // gera com base no existente se houver ou em branco
          Artist a4Artist = a0ArtistDao.findArtistByName(a3Artist.getName());

          // Uses the matching original-catalogue artist's genre and letter when one exists;
          // otherwise the letter is the first character of the name, so an empty name throws here
          // and ends the migration with FALSE.
          if(a4Artist == null)
            a4Artist = new Artist(null, null, a3Artist.getName(), a3Artist.getName().substring(0, 1), 0);
          else
            a4Artist = new Artist(null, a4Artist.getGenre(), a4Artist.getName(), a4Artist.getLetter(), 0);

          // The artist is inserted even if none of its songs end up with a chord sheet.
          dao2ArtistDao.insertArtist(a4Artist);

          List<Song> lista_musicas_geral = a3SongRepository.listByArtist(a3Artist);

          for(Song a3Song : lista_musicas_geral)
          {
            // A failure on one song is logged and the loop moves on to the next song of the same
            // artist.
            try
            {
              // gera com base no legado
              Song a4Song = new Song(null, a4Artist, a3Song.getName(), a3Song.getKind(), 0);

              // ----------------
              ChordSheet a3Chord = a3ChordLoader.loadChords(a3Song);

              // músicas sem cifra não são migradas
              if(a3Chord != null)
              {
                // The song row is written only after a chord sheet is found, so the song and its
                // chord are created together.
                dao2SongDao.insert(a4Song);

                // The chord is stored with a fixed tuning string and the legacy sheet's content as
                // its text.
                Chord a4Chord = new Chord(null, a4Song, "E A D G B E", 0, null, a3Chord.getContent());

                dao2ChordDao.saveChord(a4Chord);
              }
              // ----------------
            }
            catch(Exception e)
            {
              logger.error(e.getMessage(), e);
            }
          }

          // The position comes from indexOf, which returns the first element equal to this one,
          // rather than from a counter.
          pb_item.setProgress(lista_artistas_geral.indexOf(a3Artist) + 1);

          // Per-artist percentage: with 4 artists, finishing the third gives 100*3/4 = 75.0.
          porcento = (double) (100 * (lista_artistas_geral.indexOf(a3Artist) + 1)) / (double) lista_artistas_geral.size();

          publishProgress(new Integer[]{0});
        }
        // ----------------------------------   GERAL

        // ----------------------------------   FAVORITOS ARTISTA
        etapa = "2 / 5";
        // Stage 2 turns each legacy favourite artist into a name, then links it to the matching
        // artist in the original catalogue or migrates that artist.
        titulo = getString(R.string.migracao_favoritos_artistas);

        porcento = 0.0;
        publishProgress(new Integer[0]);

        pb_etapas.setProgress(2);
        // The item bar is reset before its new maximum is set for this stage.
        pb_item.setProgress(0);

        FavoriteArtistRepository a3FavoriteArtistRepository;
        FavoriteArtistDao dao2FavoriteArtistDao;

        a3FavoriteArtistRepository = new FavoriteArtistRepository(activity);
        dao2FavoriteArtistDao = new FavoriteArtistDao(activity);

        List<FavoriteArtist> lista_id_favorito_artista = a3FavoriteArtistRepository.listIds();

        pb_item.setMax(lista_id_favorito_artista.size());

        for(FavoriteArtist a3FavoriteArtist : lista_id_favorito_artista)
        {
          String nome_artista = null;

          // Only nativa and extra sources yield a name; any other source type leaves the name null
          // and the entry counts toward progress without being migrated.
          if(a3FavoriteArtist.getSourceType() == SourceType.nativa)
          {
            // se nativa guarda o nome
            app.db.ArtistDao db = new app.db.ArtistDao(activity);

            // For native favourites, the artist name is read from getMessage on the record found
            // by id.
            if(db.findById(a3FavoriteArtist.getArtistId()) != null)
              nome_artista = db.findById(a3FavoriteArtist.getArtistId()).getMessage();
          }
          else if(a3FavoriteArtist.getSourceType() == SourceType.extra)
          {
            // se extra busca o nome no legado
            Artist a3FavoriteArtistItem = a3ArtistRepository.findById(a3FavoriteArtist.getArtistId());

            if(a3FavoriteArtistItem != null)
              nome_artista = a3FavoriteArtistItem.getName();
          }

          if(nome_artista != null)
          {
            Artist a4Artist = a0ArtistDao.findArtistByName(nome_artista);

            if(a4Artist != null)
            {
              // salva o favorito
              dao2FavoriteArtistDao.insert(new FavoriteArtist(null, a4Artist, SourceType.nativa));
            }
            else
            {
              // gera artista e salva daqui pra baixo
              migrateSong(nome_artista);

              // Redraws the stage line after migrateSong has hidden its panel.
              publishProgress(new Integer[0]);

              // Looks the artist up again after migrateSong, because that method creates the
              // artist only when at least one song needed it.
              a4Artist = dao2ArtistDao.findByName(nome_artista);

              if(a4Artist != null)
                dao2FavoriteArtistDao.insert(new FavoriteArtist(null, a4Artist, SourceType.extra));
            }
          }

          pb_item.setProgress(lista_id_favorito_artista.indexOf(a3FavoriteArtist) + 1);

          // Same percent formula as stage 1, based on the number of favourite artists.
          porcento = (double) (100 * (lista_id_favorito_artista.indexOf(a3FavoriteArtist) + 1)) / (double) lista_id_favorito_artista.size();

          publishProgress(new Integer[0]);
        }
        // ----------------------------------   FAVORITOS ARTISTA

        // ----------------------------------   FAVORITOS MUSICA
        etapa = "3 / 5";
        // Stage 3 resolves each favourite song by artist and song name, trying the migrated store,
        // then the original catalogue, then a fresh migrateSong.
        titulo = getString(R.string.migracao_favoritos_musicas);

        porcento = 0.0;
        publishProgress(new Integer[0]);

        pb_etapas.setProgress(3);
        pb_item.setProgress(0);

        app.db.SongRepository dbSongRepository;
        FavoriteMusicRepository a3FavoriteMusicRepository;
        FavoriteMusicDao dao2FavoriteMusicDao;

        dbSongRepository = new app.db.SongRepository(activity);
        a3FavoriteMusicRepository = new FavoriteMusicRepository(activity);
        dao2FavoriteMusicDao = new FavoriteMusicDao(activity);

        List<FavoriteMusic> lista_id_favorito_musica = a3FavoriteMusicRepository.listIds();

        pb_item.setMax(lista_id_favorito_musica.size());

        for(FavoriteMusic a3FavoriteMusic : lista_id_favorito_musica)
        {
          String nome_artista = null;
          String nome_musica = null;

          // The same two-source name lookup as stage 2, now reading both the artist name and the
          // song name.
          if(a3FavoriteMusic.getSourceType() == SourceType.nativa)
          {
            // se nativa guarda o nome
            UiState a3FavoriteMusicItem = dbSongRepository.loadSong(a3FavoriteMusic.getSongId());

            if(a3FavoriteMusicItem != null)
            {
              nome_artista = a3FavoriteMusicItem.getSource().getMessage();
              nome_musica = a3FavoriteMusicItem.getText();
            }
          }
          else if(a3FavoriteMusic.getSourceType() == SourceType.extra)
          {
            // se extra busca o nome no legado
            Song a3FavoriteMusicItem = a3SongRepository.findById(a3FavoriteMusic.getSongId());

            if(a3FavoriteMusicItem != null)
            {
              nome_artista = a3FavoriteMusicItem.getArtist().getName();
              nome_musica = a3FavoriteMusicItem.getName();
            }
          }

          // Favourites with no resolved artist name are skipped apart from the progress update.
          if(nome_artista != null)
          {
            boolean encontrou = false;

            // procura pelo nome do artista
            Artist a4Artist = dao2ArtistDao.findByName(nome_artista);

            // First choice: the song is already in the migrated store, so it is linked as an extra
            // favourite.
            if(a4Artist != null)
            {
              // procura pelo nome da música
              Song a4FavoriteMusic = dao2SongDao.findByNameAndArtist(nome_musica, a4Artist.getId());

              if(a4FavoriteMusic != null)
              {
                // músicas já migradas
                dao2FavoriteMusicDao.insert(new FavoriteMusic(null, a4FavoriteMusic.getArtist(), a4FavoriteMusic, SourceType.extra));

                encontrou = true;
              }
            }

            // Second choice: the song exists in the original catalogue and is linked as a nativa
            // favourite.
            if(!encontrou)
            {
              // músicas originais
              Artist aArtist = a0ArtistDao.findArtistByName(nome_artista);

              Song a0FavoriteMusic = null;

              if(aArtist != null)
              {
                // procura pelo nome da música
                a0FavoriteMusic = a0SongDao.findSong(nome_musica, aArtist.getId());
              }

              if(a0FavoriteMusic != null)
              {
                dao2FavoriteMusicDao.insert(new FavoriteMusic(null, a0FavoriteMusic.getArtist(), a0FavoriteMusic, SourceType.nativa));
              }
              else
              {
                // extras originais
                // gera artista e salva daqui pra baixo
                migrateSong(nome_artista);

                publishProgress(new Integer[0]);

                a4Artist = dao2ArtistDao.findByName(nome_artista);

                if(a4Artist != null)
                {
                  // procura pelo nome da música
                  Song a4FavoriteMusic = dao2SongDao.findByNameAndArtist(nome_musica, a4Artist.getId());

                  if(a4FavoriteMusic != null)
                  {
                    // músicas já migradas
                    dao2FavoriteMusicDao.insert(new FavoriteMusic(null, a4FavoriteMusic.getArtist(), a4FavoriteMusic, SourceType.extra));
                  }
                }
              }
            }
          }

          pb_item.setProgress(lista_id_favorito_musica.indexOf(a3FavoriteMusic) + 1);

          porcento = (double) (100 * (lista_id_favorito_musica.indexOf(a3FavoriteMusic) + 1)) / (double) lista_id_favorito_musica.size();

          publishProgress(new Integer[0]);
        }
        // ----------------------------------   FAVORITOS MUSICA

        // ----------------------------------   REPERTORIO
        etapa = "4 / 5";
        // Stage 4 recreates each legacy repertoire by name and refills it with its resolved songs
        // in order.
        titulo = getString(R.string.migracao_repertorios);

        porcento = 0.0;
        publishProgress(new Integer[0]);

        pb_etapas.setProgress(4);
        pb_item.setProgress(0);

        RepertoireRepository a3RepertoireRepository_ = new RepertoireRepository(activity);
        RepertoireSongRepository a3RepertoireSongRepository_ = new RepertoireSongRepository(activity);

        // The reorder dao is held through the RepertorioDao type; it finds and creates
        // repertoires, while SetlistDao stores their items.
        RepertorioDao a0RepertorioDao_ = new SetlistReorderDao(activity);
        SetlistDao a0SetlistDao = new SetlistDao(activity);

        List<Repertoire> lista_id_repertorio = a3RepertoireRepository_.listAll();

        pb_item.setMax(lista_id_repertorio.size());

        // The repertoire panel is shown only when there is something to migrate; the {0} publish
        // makes it appear at once.
        if(lista_id_repertorio.size() > 0)
        {
          show_secundario = true;

          publishProgress(new Integer[]{0});
        }

        for(Repertoire a3Repertorio : lista_id_repertorio)
        {
          nome_item = a3Repertorio.getName();

          // The per-repertoire bar is reset for each repertoire.
          pb_secundario.setProgress(0);
          pb_secundario.setMax(100);

          // gera com base no existente se houver ou em branco
          Repertoire a0Repertorio_ = a0RepertorioDao_.findByName(a3Repertorio.getName());

          if(a0Repertorio_ == null)
          {
            a0Repertorio_ = new Repertoire(null, a3Repertorio.getName());

            a0RepertorioDao_.insert(a0Repertorio_);

            // Posting this event after creating a repertoire tells listeners to reload their
            // repertoire lists.
            AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_repertorio);
          }

          // ----------------------------------   REPERTORIO DETALHES
          List<RepertoireSong> lista_repertorio_musica = a3RepertoireSongRepository_.listByRepertoire(a3Repertorio);

          // ordem is the position given to the next stored item; it grows only when an item is
          // written, so skipped songs leave no gaps, for example 3 songs with the middle one
          // unresolved get orders 0 and 1.
          Integer ordem = 0;

          for(RepertoireSong a3RepertorioMusica : lista_repertorio_musica)
          {
            // Integer percent for the panel: with 3 songs this gives 33, 66 and 100; an empty list
            // skips the loop, so there is no division by zero.
            porcento_item = (lista_repertorio_musica.indexOf(a3RepertorioMusica) + 1) * 100 / lista_repertorio_musica.size();

            publishProgress(new Integer[]{porcento_item});

            String nome_artista = null;
            String nome_musica = null;

            if(a3RepertorioMusica.getSourceType() == SourceType.nativa)
            {
              // se nativa guarda o nome
              UiState a3FavoriteMusicItem = dbSongRepository.loadSong(a3RepertorioMusica.getSongId());

              if(a3FavoriteMusicItem != null)
              {
                nome_artista = a3FavoriteMusicItem.getSource().getMessage();
                nome_musica = a3FavoriteMusicItem.getText();
              }
            }
            else if(a3RepertorioMusica.getSourceType() == SourceType.extra)
            {
              // se extra busca o nome no legado
              Song a3FavoriteMusicItem = a3SongRepository.findById(a3RepertorioMusica.getSongId());

              if(a3FavoriteMusicItem != null)
              {
                nome_artista = a3FavoriteMusicItem.getArtist().getName();
                nome_musica = a3FavoriteMusicItem.getName();
              }
            }

            // The migrated-store lookup runs even when no name was resolved; the null-name check
            // guards only the fallbacks below.
            boolean encontrou = false;

            // procura pelo nome do artista
            Artist a4Artist = dao2ArtistDao.findByName(nome_artista);

            if(a4Artist != null)
            {
              // procura pelo nome da música
              Song a4FavoriteMusic = dao2SongDao.findByNameAndArtist(nome_musica, a4Artist.getId());

              if(a4FavoriteMusic != null)
              {
                // músicas já migradas
                a0SetlistDao.insert(new FullRepertorioItem(null, a0Repertorio_, a4FavoriteMusic, SourceType.extra, ordem));
                // The order advances only after a successful insert.
                ordem += 1;

                encontrou = true;
              }
            }

            if(!encontrou)
            {
              if(nome_artista != null)
              {
                // procura pelo nome do artista
                Artist aArtist = a0ArtistDao.findArtistByName(nome_artista);

                Song aFavoriteMusic = null;

                if(aArtist != null)
                {
                  // procura pelo nome da música
                  aFavoriteMusic = a0SongDao.findSong(nome_musica, aArtist.getId());
                }

                if(aFavoriteMusic != null)
                {
                  // músicas originais
                  a0SetlistDao.insert(new FullRepertorioItem(null, a0Repertorio_, aFavoriteMusic, SourceType.nativa, ordem));
                  // Same order rule for items taken from the original catalogue.
                  ordem += 1;
                }
                else
                {
                  // extras originais
                  // gera artista e salva daqui pra baixo
                  migrateSong(nome_artista);

                  // Redraws after migrateSong's panel has been hidden, before the retry lookup.
                  publishProgress(new Integer[0]);

                  a4Artist = dao2ArtistDao.findByName(nome_artista);

                  if(a4Artist != null)
                  {
                    // procura pelo nome da música
                    Song a4FavoriteMusic = dao2SongDao.findByNameAndArtist(nome_musica, a4Artist.getId());

                    if(a4FavoriteMusic != null)
                    {
                      // músicas já migradas
                      a0SetlistDao.insert(new FullRepertorioItem(null, a0Repertorio_, a4FavoriteMusic, SourceType.extra, ordem));
                      // Same order rule for songs that were just migrated.
                      ordem += 1;
                    }
                  }
                }
              }
            }
          }
          // ----------------------------------   REPERTORIO DETALHES

          pb_item.setProgress(lista_id_repertorio.indexOf(a3Repertorio) + 1);

          // Percent of repertoires done, updated once all of a repertoire's songs have been
          // handled.
          porcento = (double) (100 * (lista_id_repertorio.indexOf(a3Repertorio) + 1)) / (double) lista_id_repertorio.size();

          publishProgress(new Integer[0]);
        }
        // ----------------------------------   REPERTORIO

        show_secundario = false;

        publishProgress(new Integer[]{0});

        // ----------------------------------   NOTAS
        etapa = "5 / 5";
        // Stage 5 copies each legacy note onto a FullFile record for the song it resolves to.
        titulo = getString(R.string.migracao_notas);

        porcento = 0.0;
        publishProgress(new Integer[0]);

        pb_etapas.setProgress(5);
        pb_item.setProgress(0);

        ChordEntryRepository a3ChordEntryRepository = new ChordEntryRepository(activity);

        List<ChordEntry> lista_id_notas = a3ChordEntryRepository.listAll();

        pb_item.setMax(lista_id_notas.size());

        // FullFile records are written through ViewerDao.
        ViewerDao a0DatabaseHelper = new ViewerDao(activity);

        for(ChordEntry a3ChordEntry : lista_id_notas)
        {
          String nome_artista = null;
          String nome_musica = null;

          // For notes, the type chooses the source, and the number is the song id used for the
          // lookup.
          if(a3ChordEntry.getType() == SourceType.nativa)
          {
            // se nativa guarda o nome
            UiState a3RepertorioNotaItem = dbSongRepository.loadSong(a3ChordEntry.getNumber());

            if(a3RepertorioNotaItem != null)
            {
              nome_artista = a3RepertorioNotaItem.getSource().getMessage();
              nome_musica = a3RepertorioNotaItem.getText();
            }
          }
          else if(a3ChordEntry.getType() == SourceType.extra)
          {
            // se extra busca o nome no legado
            Song a3FavoriteMusicItem = a3SongRepository.findById(a3ChordEntry.getNumber());

            if(a3FavoriteMusicItem != null)
            {
              nome_artista = a3FavoriteMusicItem.getArtist().getName();
              nome_musica = a3FavoriteMusicItem.getName();
            }
          }

          // Notes copy their text and scroll onto a FullFile tied to the matched song. They
          // follow the same lookup order as the favourite songs.
          boolean encontrou = false;

          // procura pelo nome do artista
          Artist a4Artist = dao2ArtistDao.findByName(nome_artista);

          if(a4Artist != null)
          {
            // procura pelo nome da música
            Song a4FavoriteMusic = dao2SongDao.findByNameAndArtist(nome_musica, a4Artist.getId());

            if(a4FavoriteMusic != null)
            {
              FullFile a0FullFile = new FullFile();

              // músicas já migradas
              a0FullFile.setSongId(a4FavoriteMusic.getId());
              // Each FullFile records the source type of the matched song, here extra for an
              // already-migrated song.
              a0FullFile.setSourceType(SourceType.extra);
              a0FullFile.setAnnotation(a3ChordEntry.getName());
              // The note's count becomes the stored scroll value.
              a0FullFile.setScroll(a3ChordEntry.getCount());

              a0DatabaseHelper.insert(a0FullFile);

              encontrou = true;
            }
          }

          if(!encontrou)
          {
            if(nome_artista != null)
            {
              // procura pelo nome do artista
              Artist aArtist = a0ArtistDao.findArtistByName(nome_artista);

              Song aFavoriteMusic = null;

              if(aArtist != null)
              {
                // procura pelo nome da música
                aFavoriteMusic = a0SongDao.findSong(nome_musica, aArtist.getId());
              }

              if(aFavoriteMusic != null)
              {
                FullFile newFullFile = new FullFile();

                // músicas originais
                newFullFile.setSongId(aFavoriteMusic.getId());
                // Songs from the original catalogue are stored as nativa.
                newFullFile.setSourceType(SourceType.nativa);
                newFullFile.setAnnotation(a3ChordEntry.getName());
                newFullFile.setScroll(a3ChordEntry.getCount());

                a0DatabaseHelper.insert(newFullFile);
              }
              else
              {
                // extras originais
                // gera artista e salva daqui pra baixo
                migrateSong(nome_artista);

                // Redraws after migrateSong, which hides the extra panel in its finally block.
                publishProgress(new Integer[0]);

                a4Artist = dao2ArtistDao.findByName(nome_artista);

                if(a4Artist != null)
                {
                  // procura pelo nome da música
                  Song a4FavoriteMusic = dao2SongDao.findByNameAndArtist(nome_musica, a4Artist.getId());

                  if(a4FavoriteMusic != null)
                  {
                    FullFile newFullFile = new FullFile();

                    // músicas recém migradas
                    newFullFile.setSongId(a4FavoriteMusic.getId());
                    newFullFile.setSourceType(SourceType.extra);
                    newFullFile.setAnnotation(a3ChordEntry.getName());
                    newFullFile.setScroll(a3ChordEntry.getCount());

                    a0DatabaseHelper.insert(newFullFile);
                  }
                }
              }
            }
          }

          pb_item.setProgress(lista_id_notas.indexOf(a3ChordEntry) + 1);

          // Percent of notes done, using the same formula as the earlier stages.
          porcento = (double) (100 * (lista_id_notas.indexOf(a3ChordEntry) + 1)) / (double) lista_id_notas.size();

          publishProgress(new Integer[0]);
        }
        // ----------------------------------   NOTAS
      }
      catch(Exception e)
      {
        logger.error(e.getMessage(), e);

        // FALSE makes showResultDialog show the error dialog that closes the app.
        return (Boolean.FALSE);
      }

      // TRUE is returned only when all five stages ran through without an exception escaping.
      return (Boolean.TRUE);
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    private void migrateSong(String nome_musica)
    {
      try
      {
        // Resets the extra bar; the extra panel itself appears on the first publishProgress after
        // show_extra becomes true.
        pb_extra.setProgress(0);
        pb_extra.setMax(100);

        show_extra = true;
        // The parameter holds an artist name, since every caller passes the resolved artist name;
        // it is written to the activity field the extra panel shows.
        SplashScreenMigracao.this.nome_musica = nome_musica;

        // The method makes two passes for the same artist name: first over the native catalogue's
        // songs, then over the legacy repository's songs.
        Artist a0Artist;
        Song a0Song;

        app.dao.ArtistDao a4ArtistDao;
        app.dao.SongDao a4SongDao;

        app.db.ArtistDao dbArtistDao;
        app.db.SongRepository dbSongRepository;
        ChordSheetLoader chordLoader;

        app.repository.ArtistRepository a3ArtistRepository;
        app.repository.SongRepository a3SongRepository;
        ChordLoader a3ChordLoader;

        dao.ArtistDao dao2ArtistDao;
        app.dao2.SongDao dao2SongDao;
        ChordDao dao2ChordDao;

        // db_artist holds the target-store artist; it is created the first time any song of either
        // pass needs it.
        Artist db_artist;
        Song db_song;
        Chord db_chord;

        a4ArtistDao = new app.dao.ArtistDao(activity);
        a4SongDao = new app.dao.SongDao(activity);

        dbArtistDao = new app.db.ArtistDao(activity);
        dbSongRepository = new app.db.SongRepository(activity);
        chordLoader = new ChordSheetLoader(activity);

        a3ArtistRepository = new app.repository.ArtistRepository(activity);
        a3SongRepository = new app.repository.SongRepository(activity);
        a3ChordLoader = new ChordLoader(activity);

        dao2ArtistDao = new dao.ArtistDao(activity);
        dao2SongDao = new app.dao2.SongDao(activity);
        dao2ChordDao = new ChordDao(activity);

        //----------------------------------------------------------------------------------------
        StateHolder state_artist = dbArtistDao.findByName(nome_musica);

        if(state_artist != null)
        {
          a0Artist = a4ArtistDao.findArtistByName(nome_musica);
          db_artist = dao2ArtistDao.findByName(nome_musica);

          // Each native song not already in the original catalogue is copied into the target
          // store.
          List<UiState> all_songs = dbSongRepository.loadSongsByArtist(state_artist);

          for(UiState state_song : all_songs)
          {
            // Percent within this pass: with 4 songs this gives 25, 50, 75 and 100.
            porcento_etapas = (100 * (all_songs.indexOf(state_song) + 1)) / all_songs.size();

            publishProgress(new Integer[0]);

            // With no original-catalogue artist, every song counts as missing and is copied.
            if(a0Artist != null)
            {
              a0Song = a4SongDao.findSong(state_song.getText(), a0Artist.getId());
            }
            else
            {
              a0Song = null;
            }

            // Songs present in the original catalogue are skipped, because the callers link them
            // there directly.
            if(a0Song == null)
            {
              // The artist is created only when a song needs it, so an artist whose songs all
              // exist in the original catalogue gets no target-store row.
              if(db_artist == null)
              {
                // The letter is the first character of the name; an empty name throws, and the
                // catch below logs it and returns.
                db_artist = new Artist(null, null, nome_musica, nome_musica.substring(0, 1), 0);

                dao2ArtistDao.insertArtist(db_artist);
              }

              // Checking by name and artist keeps repeated calls for the same artist from
              // inserting the same song twice.
              db_song = dao2SongDao.findByNameAndArtist(state_song.getText(), db_artist.getId());

              if(db_song == null)
              {
                db_song = new Song(null, db_artist, state_song.getText(), SongKind.salva, 0);

                dao2SongDao.insert(db_song);

                // The chord text comes from the loaded sheet's getName.
                SongWrapper songWrapper = chordLoader.loadSheet(state_song);

                db_chord = new Chord(null, db_song, "E A D G B E", 0, null, songWrapper.getName());

                dao2ChordDao.saveChord(db_chord);
              }
            }
          }
        }
        else
        {
          // No native artist means no original-catalogue match is checked in the second pass, so
          // every legacy song with a sheet is considered for copying.
          a0Artist = null;
          db_artist = null;
        }
        //----------------------------------------------------------------------------------------

        //----------------------------------------------------------------------------------------
        Artist a3Artist = a3ArtistRepository.findByName(nome_musica);

        if(a3Artist != null)
        {
          List<Song> all_songs = a3SongRepository.listByArtist(a3Artist);

          SplashScreenMigracao.this.nome_musica = nome_musica + " [extra]";

          publishProgress(new Integer[0]);

          for(Song a3Song : all_songs)
          {
            porcento_etapas = (100 * (all_songs.indexOf(a3Song) + 1)) / all_songs.size();

            publishProgress(new Integer[0]);

            if(a0Artist != null)
            {
              a0Song = a4SongDao.findSong(a3Song.getName(), a0Artist.getId());
            }
            else
            {
              a0Song = null;
            }

            // Same skip rule as the first pass: only songs missing from the original catalogue are
            // copied.
            if(a0Song == null)
            {
              if(db_artist == null)
              {
                db_artist = new Artist(null, null, nome_musica, nome_musica.substring(0, 1), 0);

                dao2ArtistDao.insertArtist(db_artist);
              }

              // A song already created by the first pass or by an earlier call is found here and
              // not copied again.
              db_song = dao2SongDao.findByNameAndArtist(a3Song.getName(), db_artist.getId());

              if(db_song == null)
              {
                ChordSheet songWrapper = a3ChordLoader.loadChords(a3Song);

                // Legacy songs without a chord sheet are not migrated, matching stage 1.
                if(songWrapper != null)
                {
                  db_song = new Song(null, db_artist, a3Song.getName(), SongKind.salva, 0);

                  dao2SongDao.insert(db_song);

                  db_chord = new Chord(null, db_song, "E A D G B E", 0, null, songWrapper.getContent());

                  dao2ChordDao.saveChord(db_chord);
                }
              }
            }
          }
        }
        //----------------------------------------------------------------------------------------
      }
      catch(Exception e)
      {
        // Errors are logged and not passed on, so the calling stage goes on to its lookup and
        // finds whatever was created before the failure.
        logger.error(e.getMessage(), e);
      }
      finally
      {
        // Runs on both success and failure, so the extra panel is always hidden when the method
        // returns.
        show_extra = false;

        publishProgress(new Integer[0]);
      }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    protected void showResultDialog(Boolean result)
    {
      try
      {
        // On failure the dialog cannot be dismissed; its only button kills the app's own process.
        if(!result)
        {
          AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

          alertDialog.setCancelable(false);
          alertDialog.setMessage(activity.getString(R.string.erro_migracao_mensagem));
          alertDialog.setPositiveButton(activity.getString(R.string.fechar_app), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              int pid = android.os.Process.myPid();
              android.os.Process.killProcess(pid);
            }
          });
          alertDialog.setIcon(R.drawable.alerta);
          alertDialog.setTitle(activity.getString(R.string.erro_migracao_titulo));
          alertDialog.setCancelable(false);
          alertDialog.show();
        }
        else
        {
          AlertDialog.Builder alertOpcoesImportar = new AlertDialog.Builder(activity);

          alertOpcoesImportar.setIcon(R.drawable.alerta);
          alertOpcoesImportar.setTitle(getString(R.string.opcoes_importacao_titulo));
          alertOpcoesImportar.setCancelable(false);

          // Two radio choices: index 0 deletes all three data files and index 1 deletes only the
          // base file.
          final ArrayAdapter<String> relacionamentos = new ArrayAdapter<String>(activity, R.layout.radio_button_layout);
          relacionamentos.add(getString(R.string.opcao_apagar_tudo));
          relacionamentos.add(getString(R.string.opcao_apagar_base));

          // Option 1, delete only the base, is preselected; the field keeps that value unless the
          // user picks another choice.
          selected_option = 1;

          alertOpcoesImportar.setSingleChoiceItems(relacionamentos, selected_option, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              selected_option = which;
            }
          });

          alertOpcoesImportar.setPositiveButton(getString(R.string.continuar), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
              try
              {
                // The base file name is built from a format string and the package name; the other
                // two names come straight from resources.
                String obb_base = AppPreferences.getDataDirectory(activity) + String.format(getString(R.string.arquivo_obb_base_formato), getPackageName());
                String obb_base1 = AppPreferences.getDataDirectory(activity) + getString(R.string.arquivo_obb_secundario);
                String obb_base2 = AppPreferences.getDataDirectory(activity) + getString(R.string.arquivo_obb_terciario);

                // Case 0 breaks from inside its try, so after a successful delete case 1 is
                // skipped; if any delete throws, control falls through to case 1 to retry the base
                // file.
                switch(selected_option)
                {
                  case 0:
                  {
                    try
                    {
                      CifraUtils.deleteRecursive(new File(obb_base));
                      CifraUtils.deleteRecursive(new File(obb_base1));
                      CifraUtils.deleteRecursive(new File(obb_base2));

                      break;
                    }
                    catch(Exception e)
                    {
                      logger.error(e.getMessage(), e);
                    }
                    // em caso de falha tenta ao menos remover a base
                  }
                  case 1:
                  {
                    try
                    {
                      CifraUtils.deleteRecursive(new File(obb_base));
                    }
                    catch(Exception e)
                    {
                      logger.error(e.getMessage(), e);
                    }
                  }
                }

                // The migrated flag is set after the chosen deletions, whether or not they
                // succeeded, because each delete error is only logged.
                AppPreferences.setDataMigrated(true, activity);

                Intent i;

                // The main activity class comes from the shared settings holder.
                i = new Intent(activity, SettingsHolder.getInstance().get().getMainActivityClass());

                startActivity(i);

                // Finishing takes the migration screen off the back stack, so Back from the main
                // activity does not return to it.
                finish();
              }
              catch(Exception e)
              {
                logger.error(e.getMessage(), e);
              }
            }
          });

          alertOpcoesImportar.show();
        }
      }
      catch(Exception e)
      {
        logger.error(e.getMessage(), e);
      }
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPreExecute()
    {
      // Stage bar maximum of 5 matches the five stages of runMigration.
      pb_etapas.setProgress(0);
      pb_etapas.setMax(5);

      pb_item.setProgress(0);
      pb_item.setMax(100);

      pb_secundario.setProgress(0);
      pb_secundario.setMax(100);

      // porcento and porcento_item start at 0 so the first redraw can format and unbox them.
      porcento = 0.0;
      porcento_item = 0;
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onProgressUpdate(Object[] values)
    {
      // publishProgress is always called with Integer arrays; with the raw AsyncTask type they
      // arrive here as Object[], and the cast restores Integer[].
      updateProgressView((Integer[]) values);
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    @Override
    protected Object doInBackground(Object[] values)
    {
      // The raw task passes execute's String array through as Object[], and the cast restores it;
      // the Boolean result becomes onPostExecute's argument.
      return (runMigration((String[]) values));
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPostExecute(Object result)
    {
      // Runs on the UI thread after runMigration, which is why the dialogs can be built here.
      showResultDialog((Boolean) result);
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    protected void updateProgressView(Integer... values)
    {
      // The values argument is not read; every view is refreshed from the task's and activity's
      // fields.
      try
      {
        tv_title.setText(titulo);
        tv_etapa.setText(etapa);
        // Shows porcento with the decimal percent format, for example 66.66 after two of three
        // records.
        tv_porcento.setText(String.format(getString(R.string.porcentagem_decimal_formato), porcento));

        if(show_secundario)
        {
          ll_secundario.setVisibility(View.VISIBLE);
          tv_porcento_item.setVisibility(View.VISIBLE);
          pb_secundario.setVisibility(View.VISIBLE);

          tv_nome.setText(nome_item);

          // porcento_item is set in onPreExecute and again for each repertoire song before this
          // panel is shown.
          pb_secundario.setProgress(porcento_item.intValue());
          tv_porcento_item.setText(String.format(getString(R.string.porcentagem_formato), porcento_item));
        }
        else
        {
          ll_secundario.setVisibility(View.GONE);
          tv_porcento_item.setVisibility(View.GONE);
          pb_secundario.setVisibility(View.GONE);
        }

        if(show_extra)
        {
          ll_extra.setVisibility(View.VISIBLE);
          tv_porcento_extra.setVisibility(View.VISIBLE);
          pb_extra.setVisibility(View.VISIBLE);

          // Shows the artist name that migrateSong stored, with " [extra]" during its second pass.
          tv_nome_musica.setText(nome_musica);

          // Reads porcento_etapas, the per-song percent that migrateSong sets.
          pb_extra.setProgress(porcento_etapas.intValue());
          tv_porcento_extra.setText(String.format(getString(R.string.porcentagem_formato), porcento_etapas));
        }
        else
        {
          ll_extra.setVisibility(View.GONE);
          tv_porcento_extra.setVisibility(View.GONE);
          pb_extra.setVisibility(View.GONE);
        }
      }
      catch(Exception e)
      {
        // A failed redraw is only logged; the task keeps running.
        logger.error(e.getMessage(), e);
      }
    }
    //----------------------------------------------------------------------------------------------
  }
}

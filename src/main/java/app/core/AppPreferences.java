/*
 * Stores the app's settings and one-time flags in two private SharedPreferences files:
 * "userconfig" for most of them and "systemconfig" for the data directory and database names. Each
 * getter opens its file on every call and returns the stored value, or a default written in the
 * code. Each setter writes one key and commits at once. Enum settings are stored as ordinals and
 * mapped back by comparison; an unknown int gives null or a fixed fallback, depending on the
 * getter. A few methods use the application's static context instead of a caller's Context, and
 * the data-directory logic branches on API level 30.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import com.gardetix.ApplicationCymeTra;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

import enums.AccessLevel;
import enums.ArtistDisplayMode;
import q3.ColorScheme;
import app.types.FavoriteSortOrder;
import model.Instrument;
import enums.PlanType;
import app.types.RecentSort;
import enums.SearchType;

/**
 * The type is abstract and has only static members, so it is never instantiated. Mode 0 in every
 * getSharedPreferences call is Context.MODE_PRIVATE. Nothing is cached between calls except
 * tablaturaDefault.
 */
@SuppressWarnings( "unused" )
public abstract class AppPreferences {
   /**
    * Only the methods wrapped in try/catch use it (storage paths, data directory, encoded
    * subscription date). They log the exception and then return null or skip the write instead of
    * propagating it.
    */
   private static final Logger logger = Logger.getLogger( AppPreferences.class );
   /**
    * This flag is held in memory only. It is the fallback for isShowTablature while
    * "exibirTablatura" has never been written, and it goes back to false on every process restart.
    * setTablaturaDefault must therefore run before the first read for its value to count.
    */
   private static boolean tablaturaDefault = false;

   public static boolean isShowChords( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Defaults to true, so chords are shown on a fresh install until false is stored.
      boolean value = prefs.getBoolean( "isExibirAcorde", true );
      return value;
   }

   public static void setShowChords( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "isExibirAcorde", value );
      // commit() writes synchronously and blocks the calling thread until the file is saved. Every
      // setter in this class commits this way, so calling any of them on the main thread does disk
      // I/O there.
      editor.commit();
   }

   public static boolean isShowTablature( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // The fallback is read from the static tablaturaDefault. Two reads of an unset key can
      // differ if setTablaturaDefault runs between them. Once a value is stored, the static no
      // longer affects the result.
      boolean value = prefs.getBoolean( "exibirTablatura", tablaturaDefault );
      return value;
   }

   public static void setShowTablature( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "exibirTablatura", value );
      editor.commit();
   }

   /**
    * Changes only the fallback used by isShowTablature. The stored preference is never touched, so
    * a value already saved under "exibirTablatura" still wins.
    */
   public static void setTablaturaDefault( boolean value ) {
      tablaturaDefault = value;
   }

   public static String getDownloadPath() {
      String value = null;
      try {
         // Plain string concatenation onto the external storage root, so the result always ends
         // with "/Download/". Any exception is logged and null is returned.
         value = Environment.getExternalStorageDirectory() + "/Download/";
      }
      catch ( Exception e ) {
         logger.error( e.getMessage(), e );
      }
      return value;
   }

   public static boolean isDataOnSdCard( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Defaults to false when the key has never been stored.
      boolean value = prefs.getBoolean( "diretorioDadosCartaoSD", false );
      return value;
   }

   public static void setDataOnSdCard( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "diretorioDadosCartaoSD", value );
      editor.commit();
   }

   /**
    * The context parameter is not used; the path comes from the application's static context.
    * getExternalCacheDir() returns null when shared storage is unavailable. The dereference then
    * throws, the error is logged, and the method returns null. The trailing slash lets callers
    * append file names directly.
    */
   public static String getExternalCachePath( Context context ) {
      String value = null;
      try {
         value = ApplicationCymeTra.getAppContext().getExternalCacheDir().getAbsolutePath() + "/";
      }
      catch ( Exception e ) {
         logger.error( e.getMessage(), e );
      }
      return value;
   }

   public static String getDataDirectory( Context context ) {
      String value = null;
      try {
         // Reads key "diretorioDados" from "systemconfig", not "userconfig", using the caller's
         // context. The API 30+ fallback below uses the application context instead. Any exception
         // is logged and null is returned.
         SharedPreferences prefs = context.getSharedPreferences( "systemconfig", 0 );
         if ( Build.VERSION.SDK_INT < 30 ) {
            // Below API 30, the default is a folder under the external storage root that ends with
            // the package name and a slash. The default string is built on every call, but
            // getString returns it only when the key is absent.
            value = prefs.getString( "diretorioDados", Environment.getExternalStorageDirectory() + "/CymeTra/" + context.getApplicationContext().getPackageName() + "/" );
         }
         else {
            // From API 30 on, a stored value is returned as is. Only an absent key (null here)
            // triggers the fallback to the first entry of getExternalMediaDirs(). If that array
            // were empty, the index would throw and the catch would return null.
            value = prefs.getString( "diretorioDados", null );
            if ( value == null ) value = ApplicationCymeTra.getAppContext().getExternalMediaDirs()[ 0 ].getAbsolutePath() + "/";
         }
      }
      catch ( Exception e ) {
         logger.error( e.getMessage(), e );
      }
      return value;
   }

   public static void setDataDirectory( String value ) {
      // Always uses the application context, so callers need no Context. Per
      // SharedPreferences.Editor, putString with null removes the key. After that,
      // getDataDirectory falls back to its API-level default.
      SharedPreferences.Editor editor = ApplicationCymeTra.getAppContext().getSharedPreferences( "systemconfig", 0 ).edit();
      editor.putString( "diretorioDados", value );
      editor.commit();
   }

   /**
    * Overwrites "diretorioDados" every time, so any directory stored earlier, including one chosen
    * through setDataDirectory, is replaced.
    */
   public static void initDataDirectory() {
      try {
         SharedPreferences prefs = ApplicationCymeTra.getAppContext().getSharedPreferences( "systemconfig", 0 );
         // With an access count of 0, the first media dir is chosen on every API level. Otherwise
         // it is the legacy external-storage folder below API 30, and the first media dir from API
         // 30 on. Example: count 0 on API 28 gives the media dir; count 3 on API 28 gives the
         // legacy folder. Calling setAppAccessCount before or after this therefore decides which
         // branch runs.
         String value = getAppAccessCount() == 0 ? ApplicationCymeTra.getAppContext().getExternalMediaDirs()[ 0 ].getAbsolutePath() + "/" : ( Build.VERSION.SDK_INT < 30 ) ? Environment.getExternalStorageDirectory() + "/CymeTra/" + ApplicationCymeTra.getAppContext().getApplicationContext().getPackageName() + "/" : ApplicationCymeTra.getAppContext().getExternalMediaDirs()[ 0 ].getAbsolutePath() + "/";
         AppPreferences.setDataDirectory( value );
      }
      catch ( Exception e ) {
         logger.error( e.getMessage(), e );
      }
   }

   public static String getDatabaseName( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "systemconfig", 0 );
      // Returns an empty string, not null, when nothing is stored. Writing null through
      // setDatabaseName removes the key, so it also reads back as "".
      String value = prefs.getString( "nomeDatabase", "" );
      return value;
   }

   public static void setDatabaseName( String value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "systemconfig", 0 ).edit();
      editor.putString( "nomeDatabase", value );
      editor.commit();
   }

   public static String getUserDatabaseName( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "systemconfig", 0 );
      // Uses the same empty-string default as getDatabaseName but a separate key, so the two names
      // are stored and read independently.
      String value = prefs.getString( "nomeDatabaseUser", "" );
      return value;
   }

   public static void setUserDatabaseName( String value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "systemconfig", 0 ).edit();
      editor.putString( "nomeDatabaseUser", value );
      editor.commit();
   }

   public static boolean isSongSkipEnabled( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Defaults to true until false is stored.
      boolean value = prefs.getBoolean( "isHabilitarPassarMusica", true );
      return value;
   }

   public static void setSongSkipEnabled( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "isHabilitarPassarMusica", value );
      editor.commit();
   }

   public static Integer getSongSkipMinutes( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Forms a minutes/seconds pair with getSongSkipSeconds, defaulting to 0 minutes and 30
      // seconds. The two keys are never combined or range-checked here, so a stored 90 seconds
      // comes back unchanged.
      Integer value = prefs.getInt( "minutosPassarMusica", 0 );
      return value;
   }

   public static void setSongSkipMinutes( Integer value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      // putInt takes a primitive int, so a null Integer is unboxed and throws NullPointerException
      // before anything is written. The same holds for every Integer setter in this class.
      editor.putInt( "minutosPassarMusica", value );
      editor.commit();
   }

   public static Integer getSongSkipSeconds( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      Integer value = prefs.getInt( "segundosPassarMusica", 30 );
      return value;
   }

   public static void setSongSkipSeconds( Integer value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putInt( "segundosPassarMusica", value );
      editor.commit();
   }

   public static Integer getDrawerCloseMinutes( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // The same minutes/seconds split as the song-skip pair, with defaults of 0 minutes and 30
      // seconds.
      Integer value = prefs.getInt( "minutosFecharSlidingDrawer", 0 );
      return value;
   }

   public static void setDrawerCloseMinutes( Integer value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putInt( "minutosFecharSlidingDrawer", value );
      editor.commit();
   }

   public static Integer getDrawerCloseSeconds( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      Integer value = prefs.getInt( "segundosFecharSlidingDrawer", 30 );
      return value;
   }

   public static void setDrawerCloseSeconds( Integer value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putInt( "segundosFecharSlidingDrawer", value );
      editor.commit();
   }

   public static PlanType getAppVersion( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // The int read here is mapped by literals: 0 gives GRATUITA and 1 gives PRO. These must
      // match the first two constants of PlanType, because setAppVersion stores ordinal(). Any
      // other stored int returns null, so callers have to handle null.
      int planIndex = prefs.getInt( "tipoVersao", PlanType.GRATUITA.ordinal() );
      if ( planIndex == 0 ) {
         return PlanType.GRATUITA;
      }
      else if ( planIndex == 1 ) {
         return PlanType.PRO;
      }
      else {
         return null;
      }
   }

   public static void setAppVersion( PlanType plan, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      // plan.ordinal() throws NullPointerException for a null argument, before the editor writes
      // anything. The same holds for every enum setter in this class.
      editor.putInt( "tipoVersao", plan.ordinal() );
      editor.commit();
   }

   public static SearchType getSearchType( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Compares against each constant's ordinal instead of literals. An unrecognised int falls
      // back to local_servidor, the same as the unset default, so this getter never returns null.
      int planIndex = prefs.getInt( "tipoBusca", SearchType.local_servidor.ordinal() );
      if ( planIndex == SearchType.local.ordinal() ) {
         return SearchType.local;
      }
      else if ( planIndex == SearchType.servidor.ordinal() ) {
         return SearchType.servidor;
      }
      else if ( planIndex == SearchType.local_servidor.ordinal() ) {
         return SearchType.local_servidor;
      }
      else {
         return SearchType.local_servidor;
      }
   }

   public static void setSearchType( SearchType planType, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putInt( "tipoBusca", planType.ordinal() );
      editor.commit();
   }

   public static AccessLevel getTextSize( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // The stored int is mapped to AccessLevel: 0 gives LIGHT and 1 gives FULL. The unset default
      // is FULL's ordinal, and any other int returns null.
      int planIndex = prefs.getInt( "tipoTamanho", AccessLevel.FULL.ordinal() );
      if ( planIndex == 0 ) {
         return AccessLevel.LIGHT;
      }
      else if ( planIndex == 1 ) {
         return AccessLevel.FULL;
      }
      else {
         return null;
      }
   }

   public static void setTextSize( AccessLevel planType, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putInt( "tipoTamanho", planType.ordinal() );
      editor.commit();
   }

   public static boolean isDataMigrated( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Defaults to false, so a fresh install reports the step as not done until true is stored.
      boolean value = prefs.getBoolean( "isDadosMigrados", false );
      return value;
   }

   public static void setDataMigrated( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "isDadosMigrados", value );
      editor.commit();
   }

   public static boolean isIndexesCreated( String database, Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // The key is "isIndicesCriados" followed by the database argument, so each database name has
      // its own flag. For example, "user" reads "isIndicesCriadosuser". A null database is
      // concatenated as "null". Defaults to false.
      boolean value = prefs.getBoolean( "isIndicesCriados" + database, false );
      return value;
   }

   public static void setIndexesCreated( String database, boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "isIndicesCriados" + database, value );
      editor.commit();
   }

   public static boolean isRecentTableCreated( String database, Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Uses the same per-database key scheme with the prefix "isTabelaRecenteCriada". A flag set
      // for one database name says nothing about another.
      boolean value = prefs.getBoolean( "isTabelaRecenteCriada" + database, false );
      return value;
   }

   public static void setRecentTableCreated( String database, boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "isTabelaRecenteCriada" + database, value );
      editor.commit();
   }

   public static boolean isBaseUserImported( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Defaults to false until setBaseUserImported stores true.
      boolean value = prefs.getBoolean( "importouBaseUser", false );
      return value;
   }

   public static void setBaseUserImported( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "importouBaseUser", value );
      editor.commit();
   }

   public static FavoriteSortOrder getFavoriteSortOrder( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // An unrecognised int falls back to musica, the same as the unset default, so the result is
      // never null.
      int value = prefs.getInt( "ordenacaoMusicaFavorito", FavoriteSortOrder.musica.ordinal() );
      if ( value == FavoriteSortOrder.musica.ordinal() ) {
         return FavoriteSortOrder.musica;
      }
      else if ( value == FavoriteSortOrder.artista.ordinal() ) {
         return FavoriteSortOrder.artista;
      }
      else {
         return FavoriteSortOrder.musica;
      }
   }

   public static void setFavoriteSortOrder( FavoriteSortOrder sort, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putInt( "ordenacaoMusicaFavorito", sort.ordinal() );
      editor.commit();
   }

   public static RecentSort getRecentSortOrder( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // An unset key defaults to acesso, but an unrecognised stored int falls back to musica. The
      // two missing-value paths therefore return different orders.
      int value = prefs.getInt( "ordenacaoRecente", RecentSort.acesso.ordinal() );
      if ( value == RecentSort.acesso.ordinal() ) {
         return RecentSort.acesso;
      }
      else if ( value == RecentSort.artista.ordinal() ) {
         return RecentSort.artista;
      }
      else if ( value == RecentSort.musica.ordinal() ) {
         return RecentSort.musica;
      }
      else {
         return RecentSort.musica;
      }
   }

   public static void setRecentSortOrder( RecentSort sort, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putInt( "ordenacaoRecente", sort.ordinal() );
      editor.commit();
   }

   public static ColorScheme getColorScheme( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Literals 0 through 3 map to padrao, noturno1, noturno2 and noturno3, in that order. They
      // must agree with ColorScheme's declaration order, because setColorScheme stores ordinal().
      // Any other int returns null.
      int planIndex = prefs.getInt( "esquemaCor", ColorScheme.padrao.ordinal() );
      if ( planIndex == 0 ) {
         return ColorScheme.padrao;
      }
      else if ( planIndex == 1 ) {
         return ColorScheme.noturno1;
      }
      else if ( planIndex == 2 ) {
         return ColorScheme.noturno2;
      }
      else if ( planIndex == 3 ) {
         return ColorScheme.noturno3;
      }
      else {
         return null;
      }
   }

   public static void setColorScheme( ColorScheme item, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putInt( "esquemaCor", item.ordinal() );
      editor.commit();
   }

   public static ArtistDisplayMode getArtistDisplayMode( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Matches only the ordinals of letra and genero. Any other stored int returns null, and an
      // unset key gives letra.
      int itemIndex = prefs.getInt( "modoExibicaoArtista", ArtistDisplayMode.letra.ordinal() );
      if ( itemIndex == ArtistDisplayMode.letra.ordinal() ) {
         return ArtistDisplayMode.letra;
      }
      else if ( itemIndex == ArtistDisplayMode.genero.ordinal() ) {
         return ArtistDisplayMode.genero;
      }
      else {
         return null;
      }
   }

   public static void setArtistDisplayMode( ArtistDisplayMode item, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putInt( "modoExibicaoArtista", item.ordinal() );
      editor.commit();
   }

   public static boolean isChordBaseCopied( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Defaults to false until setChordBaseCopied stores true.
      boolean value = prefs.getBoolean( "isBaseAcordesCopiado", false );
      return value;
   }

   public static void setChordBaseCopied( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "isBaseAcordesCopiado", value );
      editor.commit();
   }

   public static Integer getLastReadMessageCode( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Defaults to 0 when nothing has been stored yet.
      Integer value = prefs.getInt( "ultimoCodigoMensagemAppLido", 0 );
      return value;
   }

   public static void setLastReadMessageCode( Integer value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putInt( "ultimoCodigoMensagemAppLido", value );
      editor.commit();
   }

   public static Integer getLastConfigVersion( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Defaults to 0 when nothing has been stored yet.
      Integer value = prefs.getInt( "ultimaVersaoConfiguracao", 0 );
      return value;
   }

   public static void setLastConfigVersion( Integer value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putInt( "ultimaVersaoConfiguracao", value );
      editor.commit();
   }

   public static Date getSubscriptionReleaseDate( Context context ) {
      try {
         SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
         // Unlike the other dates here, this one is stored as a string that
         // CifraUtils.encodeString built from the millisecond timestamp. The method returns null
         // when the key is absent, and also when decoding or parsing fails, because every
         // exception is caught and logged.
         String strDate = prefs.getString( "dataHoraLiberacaoAssinatura", null );
         Calendar cal = Calendar.getInstance();

         if ( strDate == null ) {
            return null;
         }
         else {
            // Undoes the write in setSubscriptionReleaseDate. decodeString must yield the decimal
            // millisecond text that was encoded there, or Long.parseLong throws and the catch
            // returns null.
            cal.setTimeInMillis( Long.parseLong( CifraUtils.decodeString( strDate ) ) );
            return cal.getTime();
         }
      }
      catch ( Exception e ) {
         logger.error( e.getMessage(), e );
         return null;
      }
   }

   public static void setSubscriptionReleaseDate( Date date, Context context ) {
      try {
         SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
         // A null date throws inside the try when getTime() is called. The error is logged,
         // nothing is committed, and the previous stored value stays.
         editor.putString( "dataHoraLiberacaoAssinatura", CifraUtils.encodeString( String.valueOf( date.getTime() ) ) );
         editor.commit();
      }
      catch ( Exception e ) {
         logger.error( e.getMessage(), e );
      }
   }

   public static Date getBackupCheckDate( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // The default is the current time, so with nothing stored each call returns the moment it
      // ran and never null. This differs from getLastBackupDate, which treats 0 as absent.
      long lastBackup = prefs.getLong( "dataCheckBackup", new Date().getTime() );
      return new Date( lastBackup );
   }

   public static void setBackupCheckDate( Date date, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      // A null date stores the current time instead of clearing the key, which matches the
      // getter's default.
      if ( date != null ) {
         editor.putLong( "dataCheckBackup", date.getTime() );
      }
      else {
         editor.putLong( "dataCheckBackup", new Date().getTime() );
      }
      editor.commit();
   }

   public static Date getLastBackupDate( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      long lastBackup = prefs.getLong( "dataUltimoBackup", 0 );
      // 0 marks the key as absent. A Date at epoch zero is therefore indistinguishable from never
      // set, and reads back as null.
      if ( lastBackup == 0 ) {
         return null;
      }
      else {
         return new Date( lastBackup );
      }
   }

   public static void setLastBackupDate( Date date, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      // Unlike setBackupCheckDate, a null date is not substituted here. date.getTime() throws
      // NullPointerException before anything is written.
      editor.putLong( "dataUltimoBackup", date.getTime() );
      editor.commit();
   }

   public static Date getUpdateReleaseDate( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      long releaseDate = prefs.getLong( "dataHoraLiberacaoAtualizacao", 0 );
      // Uses the same convention as getLastBackupDate: a stored or default 0 reads back as null.
      if ( releaseDate == 0 ) {
         return null;
      }
      else {
         return new Date( releaseDate );
      }
   }

   public static void setUpdateReleaseDate( Date date, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putLong( "dataHoraLiberacaoAtualizacao", date.getTime() );
      editor.commit();
   }

   public static Date getServerSearchReleaseDate( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      long releaseDate = prefs.getLong( "dataHoraLiberacaoPesquisaServidor", 0 );
      // Uses the same convention: 0 means not set, and it reads back as null.
      if ( releaseDate == 0 ) {
         return null;
      }
      else {
         return new Date( releaseDate );
      }
   }

   public static void setServerSearchReleaseDate( Date date, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putLong( "dataHoraLiberacaoPesquisaServidor", date.getTime() );
      editor.commit();
   }

   public static Instrument getInstrument( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // The default of -1 matches none of the literals, so an unset instrument reads as null.
      // Literals 0 through 3 map to cavaco, teclado, violao and ukulele. They must agree with
      // Instrument's declaration order, because setInstrument stores ordinal().
      int value = prefs.getInt( "instrumento", -1 );
      if ( value == 0 ) {
         return Instrument.cavaco;
      }
      else if ( value == 1 ) {
         return Instrument.teclado;
      }
      else if ( value == 2 ) {
         return Instrument.violao;
      }
      else if ( value == 3 ) {
         return Instrument.ukulele;
      }
      else {
         return null;
      }
   }

   public static void setInstrument( Instrument instrument, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putInt( "instrumento", instrument.ordinal() );
      editor.commit();
   }

   public static void setDefaultLanguage( String value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      // Stored as a plain string under "idiomaDefault". A null value removes the key, per
      // SharedPreferences.Editor.
      editor.putString( "idiomaDefault", value );
      editor.commit();
   }

   public static Integer getBaseSize( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Returns 310 when this key has never been written. The key text is used exactly as written.
      Integer value = prefs.getInt( "tamanhoBase3200000", 310 );
      return value;
   }

   public static Integer getChordFontSize( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Defaults to 0 when unset. This is a separate key from getDefaultFontSize, which defaults
      // to 16.
      Integer value = prefs.getInt( "fonteCifra", 0 );
      return value;
   }

   public static void setChordFontSize( Integer value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putInt( "fonteCifra", value );
      editor.commit();
   }

   public static boolean isForcePortrait( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Defaults to false, so orientation is not forced until true is stored.
      boolean value = prefs.getBoolean( "forcarOrientacaoRetrato", false );
      return value;
   }

   public static void setForcePortrait( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "forcarOrientacaoRetrato", value );
      editor.commit();
   }

   public static boolean isChordBold( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Defaults to false until setChordBold stores true.
      boolean value = prefs.getBoolean( "negritoCifra", false );
      return value;
   }

   public static void setChordBold( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "negritoCifra", value );
      editor.commit();
   }

   public static Integer getDefaultFontSize( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Defaults to 16 when unset. No range is enforced on read or write.
      Integer value = prefs.getInt( "tamanhoDefaultFonte", 16 );
      return value;
   }

   public static void setDefaultFontSize( Integer value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putInt( "tamanhoDefaultFonte", value );
      editor.commit();
   }

   //////////////////////////////////// DICA TELAS ///////////////////////////////
   public static void setShowAllTips( boolean value, Context context ) {
      // Writes the master "exibirDica" flag, then copies the same value into each per-screen tip
      // flag. Each setter commits on its own, so one call makes fourteen separate synchronous
      // writes. These writes are not atomic: if the process stops partway, later flags keep their
      // old values.
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "exibirDica", value );
      editor.commit();

      // Aplica nas telas específicas
      setShowNavigationTip( value, context );
      setShowArtistLyricsTip( value, context );
      setShowArtistTip( value, context );
      setShowSongTip( value, context );
      setShowMainDrawerTip( value, context );
      setShowViewerDrawerTip( value, context );
      setShowHandleTip( value, context );
      setShowSearchButtonTip( value, context );
      setShowSearchCharsTip( value, context );
      setShowDownloadTip( value, context );
      setShowRepertoireTip( value, context );
      setShowSetListTip( value, context );
      setShowViewerTip( value, context );
   }

   public static boolean isShowNavigationTip( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Each per-screen tip getter defaults to true. Tips show until they are turned off one by
      // one or all together through setShowAllTips.
      boolean value = prefs.getBoolean( "exibirDicaNavegacao", true );
      return value;
   }

   public static void setShowNavigationTip( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "exibirDicaNavegacao", value );
      editor.commit();
   }

   public static boolean isShowArtistLyricsTip( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      boolean value = prefs.getBoolean( "exibirDicaLetraArtista", true );
      return value;
   }

   public static void setShowArtistLyricsTip( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "exibirDicaLetraArtista", value );
      editor.commit();
   }

   public static boolean isShowArtistTip( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      boolean value = prefs.getBoolean( "exibirDicaArtista", true );
      return value;
   }

   public static void setShowArtistTip( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "exibirDicaArtista", value );
      editor.commit();
   }

   public static boolean isShowSongTip( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      boolean value = prefs.getBoolean( "exibirDicaMusica", true );
      return value;
   }

   public static void setShowSongTip( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "exibirDicaMusica", value );
      editor.commit();
   }

   public static boolean isShowMainDrawerTip( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      boolean value = prefs.getBoolean( "exibirDicaDrawerPrincipal", true );
      return value;
   }

   public static void setShowMainDrawerTip( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "exibirDicaDrawerPrincipal", value );
      editor.commit();
   }

   public static void setShowViewerDrawerTip( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "exibirDicaDrawerVisualizador", value );
      editor.commit();
   }

   public static void setShowHandleTip( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "exibirDicaHandle", value );
      editor.commit();
   }

   public static boolean isShowSearchButtonTip( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Defaults to true like the other tip getters; setShowAllTips also sets this key.
      boolean value = prefs.getBoolean( "exibirDicaBotaoPesquisa", true );
      return value;
   }

   public static void setShowSearchButtonTip( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "exibirDicaBotaoPesquisa", value );
      editor.commit();
   }

   public static void setShowRepertoireTip( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "exibirDicaRepertorio", value );
      editor.commit();
   }

   public static void setShowSetListTip( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "exibirDicaSetList", value );
      editor.commit();
   }

   public static boolean isShowViewerTip( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Defaults to true; setShowAllTips sets this key along with the rest.
      boolean value = prefs.getBoolean( "exibirDicaVisualizador", true );
      return value;
   }

   public static void setShowViewerTip( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "exibirDicaVisualizador", value );
      editor.commit();
   }

   public static void setShowDownloadTip( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "exibirDicaDownload", value );
      editor.commit();
   }

   public static void setShowSearchCharsTip( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "exibirDicaCaracteresPesquisa", value );
      editor.commit();
   }

   ////////////////////// AVISOS ///////////////////////////////////////
   public static boolean isShowStorageInfo( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Defaults to true, so the notice shows until setShowStorageInfo stores false.
      boolean value = prefs.getBoolean( "isExibirInformativoArmazenamento", true );
      return value;
   }

   public static void setShowStorageInfo( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "isExibirInformativoArmazenamento", value );
      editor.commit();
   }

   public static boolean isShowDisplayModeSelection( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Defaults to true, so the selection prompt is shown until false is stored.
      boolean value = prefs.getBoolean( "exibirSelecaoModoExibicao", true );
      return value;
   }

   public static void setShowDisplayModeSelection( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "exibirSelecaoModoExibicao", value );
      editor.commit();
   }

   public static boolean isShowLightVersionInfo( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      boolean value = prefs.getBoolean( "isExibirInformativoVersaoLight", true );
      return value;
   }

   public static void setShowLightVersionInfo( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "isExibirInformativoVersaoLight", value );
      editor.commit();
   }

   public static boolean isShowSubscriptionMessageV2( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // This key and "isExibirMensagemAssinaturaAntiga" are independent flags, and both default to
      // true.
      boolean value = prefs.getBoolean( "isExibirMensagemAssinaturaV2", true );
      return value;
   }

   public static void setShowSubscriptionMessageV2( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "isExibirMensagemAssinaturaV2", value );
      editor.commit();
   }

   public static boolean isShowOldSubscriptionMessage( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      boolean value = prefs.getBoolean( "isExibirMensagemAssinaturaAntiga", true );
      return value;
   }

   public static void setShowOldSubscriptionMessage( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "isExibirMensagemAssinaturaAntiga", value );
      editor.commit();
   }

   public static boolean isShowNextSong( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Defaults to true until false is stored.
      boolean value = prefs.getBoolean( "isExibirProximaMusica", true );
      return value;
   }

   public static void setShowNextSong( boolean value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putBoolean( "isExibirProximaMusica", value );
      editor.commit();
   }

   public static Integer getDefaultScrollSpeed( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Defaults to 3. The stored value is returned as is, with no bounds check.
      Integer value = prefs.getInt( "velocidadeRolagemDefault", 3 );
      return value;
   }

   public static void setDefaultScrollSpeed( Integer value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putInt( "velocidadeRolagemDefault", value );
      editor.commit();
   }

   public static Integer getRecentCount( Context context ) {
      SharedPreferences prefs = context.getSharedPreferences( "userconfig", 0 );
      // Defaults to 20. The stored value is returned as is, including 0 or a negative number.
      Integer value = prefs.getInt( "quantidadeRecentes", 20 );
      return value;
   }

   public static void setRecentCount( Integer value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putInt( "quantidadeRecentes", value );
      editor.commit();
   }

   /**
    * Reads through the application context, so it works without a caller-supplied Context. It
    * requires ApplicationCymeTra to have its context available, and initDataDirectory relies
    * on this.
    */
   public static Integer getAppAccessCount() {
      SharedPreferences prefs = ApplicationCymeTra.getAppContext().getSharedPreferences( "userconfig", 0 );
      // An unset key reads as 0, which is the value that sends initDataDirectory down its
      // first-run branch.
      Integer value = prefs.getInt( "acessoApp", 0 );
      return value;
   }

   public static void setAppAccessCount( Integer value, Context context ) {
      SharedPreferences.Editor editor = context.getSharedPreferences( "userconfig", 0 ).edit();
      editor.putInt( "acessoApp", value );
      editor.commit();
   }

   public static Integer getMaxOfflineTime() {
      // Like getAppAccessCount, this needs no Context because it reads through the application's
      // static context. It defaults to 120 when unset, while getOfflineTime defaults to 0.
      SharedPreferences prefs = ApplicationCymeTra.getAppContext().getSharedPreferences( "userconfig", 0 );
      Integer value = prefs.getInt( "tempoMaximoOffline", 120 );
      return value;
   }

   public static Integer getOfflineTime() {
      SharedPreferences prefs = ApplicationCymeTra.getAppContext().getSharedPreferences( "userconfig", 0 );
      Integer value = prefs.getInt( "tempoOffline", 0 );
      return value;
   }

   public static void setOfflineTime( Integer value ) {
      // Writes through the application context, so the value lands in the same "userconfig" file
      // that the Context-based methods use.
      SharedPreferences.Editor editor = ApplicationCymeTra.getAppContext().getSharedPreferences( "userconfig", 0 ).edit();
      editor.putInt( "tempoOffline", value );
      editor.commit();
   }

   public static Integer getRecentAdItemsCount() {
      // Defaults to 10. This and the next two getters read through the application context without
      // a caller Context.
      SharedPreferences prefs = ApplicationCymeTra.getAppContext().getSharedPreferences( "userconfig", 0 );
      Integer value = prefs.getInt( "quantidadeItensParaAD", 10 );
      return value;
   }

   public static Integer getRecentLargeAdItemsCount() {
      SharedPreferences prefs = ApplicationCymeTra.getAppContext().getSharedPreferences( "userconfig", 0 );
      // Defaults to 15 when unset.
      Integer value = prefs.getInt( "quantidadeItensParaADGrande", 15 );
      return value;
   }

   public static Integer getRecentLargeAdInitialitemsCount() {
      SharedPreferences prefs = ApplicationCymeTra.getAppContext().getSharedPreferences( "userconfig", 0 );
      // Defaults to 6 when unset.
      Integer value = prefs.getInt( "quantidadeItensIniciaisParaADGrande", 6 );
      return value;
   }

   //////////////////////////////// UTIL ////////////////////////////////////////////////
   public static Integer getFixedTwo() {
      // Returns a constant without touching storage. getFixedTwo and getFixedTwoAgain both return
      // 2 independently, so changing one leaves the other unchanged.
      return 2;
   }

   public static Integer getFixedThree() {
      return 3;
   }

   public static Integer getFixedFive() {
      return 5;
   }

   public static Integer getFixedTwoAgain() {
      return 2;
   }
}

/*
 * Robolectric round-trip tests of the DAOs over the user database. Setup points the data
 * preferences at the app's files folder and clears the DatabaseFactory singleton, so each test
 * builds a fresh database with one artist and one saved song. The tests check case-insensitive
 * lookups and chord-sheet save and update, plus deletes that cascade to the sheet. They also
 * insert, find and delete favourites, recents, setlist entries and per-song viewer settings, each
 * keyed by song id plus SourceType.
 */
package app.dao2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dto.FullRepertorioItem;
import app.model.FullFile;
import app.model.Repertoire;
import app.types.RecentSort;
import dao.ArtistDao;
import entity.Chord;
import enums.SongKind;
import enums.SourceType;
import favorite.FavoriteArtist;
import favorite.FavoriteMusic;
import model.Artist;
import model.Song;

/** The user database (DB2) created by DatabaseFactory's own DDL, through its DAOs. */
@RunWith(RobolectricTestRunner.class)
public class UserDaoTest {
	private Context context;
	private Artist artist;
	private Song song;

	@Before
	public void createDatabaseWithOneSong() throws Exception {
		context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("systemconfig", 0).edit().putString("diretorioDados", context.getFilesDir() + "/").putString("nomeDatabase", "nativa.obb").commit();
		// Clearing the factory singleton makes the first DAO open a new database with the
		// preferences just written.
		DatabaseFactory.instance = null;

		// The genre is looked up as lower-case forró and is later read back as Forró.
		artist = new Artist(null, new GenreDao(context).findByName("forró"), "Trio Forrozão", "T", 0);
		new ArtistDao(context).insertArtist(artist);
		song = new Song(null, artist, "Xote da Saudade", SongKind.salva, 0);
		// The insert fills in the song id that the chord, favourite, recent and viewer rows all
		// use.
		new SongDao(context).insert(song);
	}

	@Test
	public void artistSongAndChordSheetRoundTrip() throws Exception {
		ArtistDao artists = new ArtistDao(context);
		SongDao songs = new SongDao(context);
		ChordDao chords = new ChordDao(context);
		assertEquals("Forró", artists.findById(artist.getId()).getGenre().getName());
		// The lower-case name still finds the artist.
		assertEquals(artist.getId(), artists.findByName("trio forrozão").getId());
		// The kind stored in setup, salva, is read back unchanged.
		assertEquals(SongKind.salva, songs.findByNameAndArtist("Xote da Saudade", artist.getId()).getKind());

		chords.saveChord(new Chord(null, song, "E A D G B E", 0, "G", "<b>G</b>\nXote da saudade\n"));
		assertEquals("<b>G</b>\nXote da saudade\n", chords.loadChord(song).getText());
		// updateChord replaces the sheet of the same song even though this Chord has a null id, so
		// the update is matched by song. The text changes, and the key changes from G to D.
		chords.updateChord(new Chord(null, song, "D A D G B E", 1, "D", "<b>D</b>\nXote\n"));
		assertEquals("<b>D</b>\nXote\n", chords.loadChord(song).getText());
		assertEquals("D", chords.loadKey(song));

		songs.delete(song);
		assertNull(songs.findById(song.getId()));
		// Deleting the song also removes its chord sheet.
		assertFalse(chords.hasChord(song));
		artists.deleteArtist(artist);
		assertNull(artists.findById(artist.getId()));
	}

	@Test
	public void favouritesRecentsSetlistsAndViewerRoundTrip() throws Exception {
		FavoriteArtistDao favouriteArtists = new FavoriteArtistDao(context);
		// Favourites are keyed by id and SourceType, so exists and findByIdAndType must pass the
		// same extra type used here.
		favouriteArtists.insert(new FavoriteArtist(null, artist, SourceType.extra));
		assertTrue(favouriteArtists.exists(artist.getId(), SourceType.extra));
		favouriteArtists.delete(favouriteArtists.findByIdAndType(artist.getId(), SourceType.extra));
		assertFalse(favouriteArtists.exists(artist.getId(), SourceType.extra));

		FavoriteMusicDao favouriteSongs = new FavoriteMusicDao(context);
		favouriteSongs.insert(new FavoriteMusic(null, artist, song, SourceType.extra));
		assertEquals("Xote da Saudade", favouriteSongs.findByIdAndType(song.getId(), SourceType.extra).getSong().getName());
		favouriteSongs.delete(favouriteSongs.findByIdAndType(song.getId(), SourceType.extra));
		assertFalse(favouriteSongs.exists(song.getId(), SourceType.extra));

		RecentDao recents = new RecentDao(context);
		// Records the recent for the extra source; listSorted then returns it once, sorted by
		// song.
		recents.replace(artist, song, SourceType.extra);
		assertEquals(1, recents.listSorted(RecentSort.musica).size());
		recents.delete(recents.findByMusicAndType(song.getId(), SourceType.extra));
		assertNull(recents.findByMusicAndType(song.getId(), SourceType.extra));

		SetlistReorderDao setlists = new SetlistReorderDao(context);
		SetlistDao entries = new SetlistDao(context);
		Repertoire setlist = new Repertoire(null, "Arraial");
		// The setlist is used straight after insert, and the entry is loaded by its own id, so
		// both inserts fill in their ids.
		setlists.insert(setlist);
		FullRepertorioItem entry = new FullRepertorioItem(null, setlist, song, SourceType.extra, null);
		entries.insert(entry);
		assertEquals(song.getId(), entries.loadEntry(entry.getId()).getSong().getId());
		// After removing the entry, the setlist lists no entries.
		entries.remove(entry);
		assertEquals(0, entries.listByRepertoire(setlist).size());
		setlists.delete(setlist);
		assertNull(setlists.findById(setlist.getId()));

		ViewerDao viewers = new ViewerDao(context);
		FullFile viewer = new FullFile();
		viewer.setSongId(song.getId());
		viewer.setSourceType(SourceType.extra);
		// Scroll position 20 and an annotation are stored under the song id and the extra source.
		viewer.setScroll(20);
		viewer.setAnnotation("Capo na 2ª casa");
		viewers.insert(viewer);
		assertEquals("Capo na 2ª casa", viewers.getViewer(song.getId(), SourceType.extra).getAnnotation());
		// a catalogue song with the same id keeps its own row when the saved song's row changes
		FullFile catalogue = new FullFile();
		catalogue.setSongId(song.getId());
		catalogue.setSourceType(SourceType.nativa);
		catalogue.setVideo("v1d30");
		viewers.insert(catalogue);
		// Only the extra row is updated; the next two assertions read each row back by its own
		// source type.
		viewer.setScroll(25);
		viewers.update(viewer);
		assertEquals("v1d30", viewers.getViewer(song.getId(), SourceType.nativa).getVideo());
		assertEquals(Integer.valueOf(25), viewers.getViewer(song.getId(), SourceType.extra).getScroll());
	}
}

/*
 * Robolectric round-trip tests of the DAOs over the native database. Setup points the data
 * directory at the app's files folder, clears the DatabaseHelper2 singleton so each test builds a
 * fresh database, and inserts one artist and one song. The tests check lookups, chord-sheet
 * storage and deletes that cascade from song to sheet. They also insert, find and delete
 * favourites, recents and setlists.
 */
package app.dao;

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

import app.model.ArtistaItem;
import app.model.LightRepertorioItem;
import app.model.MusicaItem;
import app.model.Repertoire;
import app.types.RecentSort;
import entity.Chord;
import enums.SongKind;
import model.Artist;
import model.Song;

/** The native database (DB1) created by DatabaseHelper2's own DDL, through its DAOs. */
@RunWith(RobolectricTestRunner.class)
public class NativeDaoTest {
	private Context context;
	private Artist artist;
	private Song song;

	@Before
	public void createDatabaseWithOneSong() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Writes the data-directory and database-name preferences before any DAO is created, so
		// the database is opened in the files folder under that name.
		context.getSharedPreferences("systemconfig", 0).edit().putString("diretorioDados", context.getFilesDir() + "/").putString("nomeDatabase", "nativa.obb").commit();
		// Clearing the singleton makes the next DAO build a new helper with these settings instead
		// of reusing the previous test's instance.
		DatabaseHelper2.instance = null;

		// The genre is looked up as lower-case samba, and the test later expects Samba back.
		artist = new Artist(null, new GenreDao(context).findByName("samba"), "Cartola", "C", 0);
		// The insert assigns the artist's id, which the song and every later assertion depend on.
		new ArtistDao(context).insertArtist(artist);
		song = new Song(null, artist, "O Sol Nascerá", SongKind.download, 0);
		new SongDao(context).insertSong(song);
	}

	@Test
	public void artistSongAndChordSheetRoundTrip() throws Exception {
		ArtistDao artists = new ArtistDao(context);
		SongDao songs = new SongDao(context);
		ChordDao chords = new ChordDao(context);
		assertEquals("Samba", artists.findArtistById(artist.getId()).getGenre().getName());
		// Upper-case CARTOLA still finds the artist, so the name lookup ignores case.
		assertEquals(artist.getId(), artists.findArtistByName("CARTOLA").getId());
		assertEquals(song.getId(), songs.findSong("O Sol Nascerá", artist.getId()).getId());
		// Partial lower-case fragments of both the title and the artist name are enough to match
		// the one song.
		assertEquals(1, songs.searchByTitleAndArtist("sol nas", "cart").size());

		chords.insertChord(new Chord(null, song, "E A D G B E", 2, "A", "<b>A</b>\nA sorrir eu pretendo levar a vida\n"));
		Chord chord = chords.loadChord(song);
		assertEquals("<b>A</b>\nA sorrir eu pretendo levar a vida\n", chord.getText());
		assertEquals("A", chord.getKey());
		assertEquals(Integer.valueOf(2), chord.getCapo());

		// Deleting the song also removes its chord sheet, which is why hasChords then reports
		// false.
		songs.deleteSong(song);
		assertNull(songs.getSong(song.getId()));
		assertFalse(chords.hasChords(song));
		artists.deleteArtist(artist);
		assertNull(artists.findArtistById(artist.getId()));
	}

	@Test
	public void favouritesRecentsAndSetlistsRoundTrip() throws Exception {
		NativaRegistro favouriteArtists = new NativaRegistro(context);
		// NativaRegistro holds favourite artists; exists is queried by artist id.
		favouriteArtists.insert(new ArtistaItem(null, artist));
		assertTrue(favouriteArtists.exists(artist.getId()));
		// delete takes the stored record found by artist id, not the Artist itself.
		favouriteArtists.delete(favouriteArtists.findByArtist(artist.getId()));
		assertTrue(favouriteArtists.findAll().isEmpty());

		LightCifraStorage favouriteSongs = new LightCifraStorage(context);
		MusicaItem item = new MusicaItem();
		item.setSong(song);
		item.setArtist(artist);
		favouriteSongs.insert(item);
		assertEquals("O Sol Nascerá", favouriteSongs.findBySong(song.getId()).getSong().getName());
		favouriteSongs.delete(favouriteSongs.findBySong(song.getId()));
		assertFalse(favouriteSongs.exists(song.getId()));

		RecentDao recents = new RecentDao(context);
		// Records the artist and song as recent; getRecents then returns one entry, sorted by
		// artist.
		recents.replaceRecent(artist, song);
		assertEquals(1, recents.getRecents(RecentSort.artista).size());
		recents.deleteRecent(recents.getRecentBySong(song));
		assertNull(recents.getRecentBySong(song));

		RepertorioDao setlists = new RepertorioDao(context);
		RepertorioMusicaDao entries = new RepertorioMusicaDao(context);
		// The setlist is inserted with a null id and then looked up by name, so that the entry
		// below links to a setlist that carries its id.
		setlists.insert(new Repertoire(null, "Roda de samba"));
		Repertoire setlist = setlists.findByName("Roda de samba");
		entries.insert(new LightRepertorioItem(null, setlist, song, null));
		assertEquals(song.getId(), entries.findByRepertorio(setlist).get(0).getSong().getId());
		// Deleting the setlist also leaves no entries for it, so countSongs returns 0.
		setlists.delete(setlist);
		assertNull(setlists.findById(setlist.getId()));
		assertEquals(0, entries.countSongs(setlist).intValue());
	}
}

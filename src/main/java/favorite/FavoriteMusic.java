/*
 * Favourite-song record in one of two forms: with loaded Artist and Song objects, or with only
 * their ids. Both forms also carry the source type. Each constructor leaves the other form's
 * fields null. setArtist and setSong can fill in the objects later, and artistId has no getter
 * here.
 */
package favorite;

import enums.SourceType;
import model.Artist;
import model.Song;

public class FavoriteMusic {

	private Integer id;
	private Artist artist;
	private Song song;
	private Integer artistId;
	private Integer songId;
	private SourceType sourceType;

	public FavoriteMusic() {
	}

	public FavoriteMusic(Integer id, Artist artist, Song song, SourceType sourceType) {
		this.id = id;
		this.artist = artist;
		this.song = song;
		this.sourceType = sourceType;
	}

	public FavoriteMusic(Integer id, Integer artistId, Integer songId, SourceType sourceType) {
		this.id = id;
		this.artistId = artistId;
		this.songId = songId;
		this.sourceType = sourceType;
	}

	public Integer getId() {
		return id;
	}

	public Artist getArtist() {
		return artist;
	}

	public void setArtist(Artist artist) {
		this.artist = artist;
	}

	public Song getSong() {
		return song;
	}

	public void setSong(Song song) {
		this.song = song;
	}

	public Integer getSongId() {
		return songId;
	}

	public SourceType getSourceType() {
		return sourceType;
	}

	public void setSourceType(SourceType sourceType) {
		this.sourceType = sourceType;
	}
}

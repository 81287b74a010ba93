/*
 * A favourite-song row as LightCifraStorage builds it. id is the favourite row id, song is the
 * loaded Song, and artist is copied from that song.
 */
package app.model;

import model.Artist;
import model.Song;

public class MusicaItem {

	private Integer id;
	private Artist artist;
	private Song song;

	public MusicaItem() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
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
}

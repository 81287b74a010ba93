/*
 * One recently opened song, with its artist, row id and the source the song came from. The
 * three-argument constructor leaves sourceType null, so callers of getSourceType must allow for
 * null.
 */
package entity;

import enums.SourceType;
import model.Artist;
import model.Song;

public class RecentItem {

	private Integer id;
	private Artist artist;
	private Song song;
	private SourceType sourceType;

	public RecentItem(Integer id, Artist artist, Song song) {
		this.id = id;
		this.artist = artist;
		this.song = song;
	}

	public RecentItem(Integer id, Artist artist, Song song, SourceType sourceType) {
		this.id = id;
		this.artist = artist;
		this.song = song;
		this.sourceType = sourceType;
	}

	public Integer getId() {
		return id;
	}

	public Artist getArtist() {
		return artist;
	}

	public Song getSong() {
		return song;
	}

	public SourceType getSourceType() {
		return sourceType;
	}
}

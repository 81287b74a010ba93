/*
 * Song with id, artist, name, kind and access count. The DAO tests create a Song with a null id
 * and rely on the insert call to fill in the id used by later lookups and deletes.
 */
package model;

import enums.SongKind;

public class Song {

	private Integer id;
	private Artist artist;
	private String name;
	private SongKind kind;
	private Integer accessCount;

	public Song() {
	}

	public Song(Integer id, Artist artist, String name, SongKind kind, Integer accessCount) {
		this.id = id;
		this.artist = artist;
		this.name = name;
		this.kind = kind;
		this.accessCount = accessCount;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SongKind getKind() {
		return kind;
	}

	public void setKind(SongKind kind) {
		this.kind = kind;
	}

	public Integer getAccessCount() {
		return accessCount;
	}

	public void setAccessCount(Integer accessCount) {
		this.accessCount = accessCount;
	}
}

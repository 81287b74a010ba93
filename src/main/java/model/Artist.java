/*
 * Artist with id, genre, name, index letter and access count, plus a state that can be set but has
 * no getter here. The DAO tests create an Artist with a null id, insert it and then use getId for
 * lookups and deletes. The insert therefore stores the new id back into this object.
 */
package model;

import entity.Genre;
import types.ArtistState;

public class Artist {

	private Integer id;
	private Genre genre;
	private String name;
	private String letter;
	private Integer accessCount;
	private ArtistState state;

	public Artist() {
	}

	public Artist(Integer id, Genre genre, String name, String letter, Integer accessCount) {
		this.id = id;
		this.genre = genre;
		this.name = name;
		this.letter = letter;
		this.accessCount = accessCount;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Genre getGenre() {
		return genre;
	}

	public void setGenre(Genre genre) {
		this.genre = genre;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}

	public Integer getAccessCount() {
		return accessCount;
	}

	public void setAccessCount(Integer accessCount) {
		this.accessCount = accessCount;
	}

	/**
	 * State can be written but has no getter in this class.
	 */
	public void setState(ArtistState state) {
		this.state = state;
	}
}

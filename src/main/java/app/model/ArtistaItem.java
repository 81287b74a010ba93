/*
 * A favourite-artist row as NativaRegistro reads and writes it. id is the favourite row id, set
 * after insert, and artist is the Artist that was looked up.
 */
package app.model;

import model.Artist;

public class ArtistaItem {

	private Integer id;
	private Artist artist;

	public ArtistaItem() {
	}

	public ArtistaItem(Integer id, Artist artist) {
		this.id = id;
		this.artist = artist;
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
}

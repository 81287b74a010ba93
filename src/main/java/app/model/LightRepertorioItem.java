/*
 * A repertoire entry like FullRepertorioItem but without a SourceType: the row id, the repertoire,
 * the song and its order. The empty constructor leaves everything null to be filled through
 * setters.
 */
package app.model;

import model.Song;

public class LightRepertorioItem {

	private Integer id;
	private Repertoire repertoire;
	private Song song;
	private Integer order;

	public LightRepertorioItem() {
	}

	public LightRepertorioItem(Integer id, Repertoire repertoire, Song song, Integer order) {
		this.id = id;
		this.repertoire = repertoire;
		this.song = song;
		this.order = order;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Repertoire getRepertoire() {
		return repertoire;
	}

	public void setRepertoire(Repertoire repertoire) {
		this.repertoire = repertoire;
	}

	public Song getSong() {
		return song;
	}

	public void setSong(Song song) {
		this.song = song;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}
}

/*
 * One song entry of a repertoire: which repertoire, which song, the SourceType the song is tied
 * to, and its place given by order. Unlike LightRepertorioItem it carries that SourceType. The
 * empty constructor leaves every field null to be filled through setters.
 */
package app.dto;

import app.model.Repertoire;
import enums.SourceType;
import model.Song;

public class FullRepertorioItem {

	private Integer id;
	private Repertoire repertoire;
	private Song song;
	private SourceType sourceType;
	private Integer order;

	public FullRepertorioItem() {
	}

	public FullRepertorioItem(Integer id, Repertoire repertoire, Song song, SourceType sourceType, Integer order) {
		this.id = id;
		this.repertoire = repertoire;
		this.song = song;
		this.sourceType = sourceType;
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

	public SourceType getSourceType() {
		return sourceType;
	}

	public void setSourceType(SourceType sourceType) {
		this.sourceType = sourceType;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}
}

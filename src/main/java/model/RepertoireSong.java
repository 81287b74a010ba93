/*
 * One song entry in a repertoire, naming the song by id and source type, with its position in the
 * order. Only the song id and the source type can be read back.
 */
package model;

import app.model.Repertoire;
import enums.SourceType;

public class RepertoireSong {

	private Integer id;
	private Repertoire repertoire;
	private Integer songId;
	private SourceType sourceType;
	private Integer order;

	public RepertoireSong(Integer id, Repertoire repertoire, Integer songId, SourceType sourceType, Integer order) {
		this.id = id;
		this.repertoire = repertoire;
		this.songId = songId;
		this.sourceType = sourceType;
		this.order = order;
	}

	public Integer getSongId() {
		return songId;
	}

	public SourceType getSourceType() {
		return sourceType;
	}
}

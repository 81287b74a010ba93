/*
 * Chord sheet of one song: tuning, capo fret, key and sheet text. The DAO tests store markup such
 * as <b>A</b> followed by lyric lines as the text. The id can be set here but has no getter.
 */
package entity;

import model.Song;

public class Chord {

	private Integer id;
	private Song song;
	private String tuning;
	/**
	 * Capo fret as a number; the tests store 0, 1 and 2.
	 */
	private Integer capo;
	private String key;
	private String text;

	public Chord() {
	}

	public Chord(Integer id, Song song, String tuning, Integer capo, String key, String text) {
		this.id = id;
		this.song = song;
		this.tuning = tuning;
		this.capo = capo;
		this.key = key;
		this.text = text;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Song getSong() {
		return song;
	}

	public void setSong(Song song) {
		this.song = song;
	}

	public String getTuning() {
		return tuning;
	}

	public void setTuning(String tuning) {
		this.tuning = tuning;
	}

	public Integer getCapo() {
		return capo;
	}

	public void setCapo(Integer capo) {
		this.capo = capo;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}

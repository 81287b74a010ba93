/*
 * Pairs a song with its sheet content; only the content can be read back.
 */
package model;

public class ChordSheet {

	private Song song;
	private String content;

	public ChordSheet(Song song, String content) {
		this.song = song;
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}

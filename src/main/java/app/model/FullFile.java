/*
 * Viewer settings for one song in one source. CifraUpdateTask copies a row to another song by
 * changing only songId and sourceType and keeping everything else. All fields are boxed types or
 * strings, so each can be null.
 */
package app.model;

import enums.SourceType;

public class FullFile {

	private Integer songId;
	private SourceType sourceType;
	private Integer scroll;
	private Integer fontSize;
	private String mp3;
	private String video;
	private String annotation;

	public Integer getSongId() {
		return songId;
	}

	public void setSongId(Integer songId) {
		this.songId = songId;
	}

	public SourceType getSourceType() {
		return sourceType;
	}

	public void setSourceType(SourceType sourceType) {
		this.sourceType = sourceType;
	}

	public Integer getScroll() {
		return scroll;
	}

	public void setScroll(Integer scroll) {
		this.scroll = scroll;
	}

	public Integer getFontSize() {
		return fontSize;
	}

	public void setFontSize(Integer fontSize) {
		this.fontSize = fontSize;
	}

	public String getMp3() {
		return mp3;
	}

	public void setMp3(String mp3) {
		this.mp3 = mp3;
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}
}

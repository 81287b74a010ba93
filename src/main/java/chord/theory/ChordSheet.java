/*
 * Holds a title, a bar list, a note list and a tuning note, all null at construction. KeyboardView
 * reads getNotes to place its red dots.
 */
package chord.theory;

import java.util.List;

import music.Note;

public class ChordSheet {

	private String title;
	private List bars;
	private List notes;
	private Note tuning;
	public ChordSheet() {
		this.title = null;
		this.bars = null;
		this.notes = null;
		this.tuning = null;
	}
	public Note getTuning() {
		return tuning;
	}
	public List getNotes() {
		return notes;
	}
	public void setTuning(Note tuning) {
		this.tuning = tuning;
	}
	public void setBars(List bars) {
		this.bars = bars;
	}
	public void setNotes(List notes) {
		this.notes = notes;
	}
	
}

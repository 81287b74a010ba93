/*
 * Mutable holder for one four-string chord shape: a fret number and a StringState for each string,
 * plus a barre fret and a position. It also keeps the IdLabelPair passed to its constructor. Every
 * other field starts null until its setter runs. ChordDiagramView casts its ChordSequence to this
 * class and reads the getters when drawing, so barre and position must be set before that.
 */
package chord.theory;

import music.StringState;

import com.gardetix.modelo.IdLabelPair;

import shape.ChordSequence;

public class ChordShapeA implements ChordSequence {

	/**
	 * When above 0, ChordDiagramView draws a bar across all strings at this fret space.
	 */
	private Integer barre;
	private Integer position;
	/**
	 * Fret numbers: a null or non-positive value draws no dot in ChordDiagramView.
	 */
	private Integer string3Fret;
	private Integer string2Fret;
	private Integer string1Fret;
	private Integer string4Fret;
	/**
	 * Per-string marker below the diagram: tocar is a hollow circle, nao_tocar an x, baixo a
	 * filled circle.
	 */
	private StringState string3State;
	private StringState string2State;
	private StringState string1State;
	private StringState string4State;
	private IdLabelPair chord;//acorde
	public ChordShapeA(IdLabelPair chord) {
		this.chord = chord;
	}
	public Integer getString2Fret() {
		return string2Fret;
	}
	public Integer getString3Fret() {
		return string3Fret;
	}
	public Integer getString4Fret() {
		return string4Fret;
	}
	public Integer getString1Fret() {
		return string1Fret;
	}
	public Integer getPosition() {
		return position;
	}
	public Integer getBarre() {
		return barre;
	}
	public StringState getString2State() {
		return string2State;
	}
	public StringState getString3State() {
		return string3State;
	}
	public StringState getString4State() {
		return string4State;
	}
	public StringState getString1State() {
		return string1State;
	}
	public void setString2Fret(Integer string2Fret) {
		this.string2Fret = string2Fret;
	}
	public void setString3Fret(Integer string3Fret) {
		this.string3Fret = string3Fret;
	}
	public void setString4Fret(Integer string4Fret) {
		this.string4Fret = string4Fret;
	}
	public void setString1Fret(Integer string1Fret) {
		this.string1Fret = string1Fret;
	}
	public void setPosition(Integer position) {
		this.position = position;
	}
	public void setBarre(Integer barre) {
		this.barre = barre;
	}
	public void setString2State(StringState string2State) {
		this.string2State = string2State;
	}
	public void setString3State(StringState string3State) {
		this.string3State = string3State;
	}
	public void setString4State(StringState string4State) {
		this.string4State = string4State;
	}
	public void setString1State(StringState string1State) {
		this.string1State = string1State;
	}
}

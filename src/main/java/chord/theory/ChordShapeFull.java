/*
 * Mutable holder for a six-string chord shape. It stores a fret number and a StringState for
 * strings 1 to 6, plus a barre, a position, and the IdLabelPair passed to its constructor. Each
 * field other than that pair stays null until its setter runs, so callers must set every value
 * they later unbox or compare. It implements ChordSequence but is not a ChordShapeA, so
 * ChordDiagramView's cast rejects it with ClassCastException.
 */
package chord.theory;

import music.StringState;

import com.gardetix.modelo.IdLabelPair;

import shape.ChordSequence;

public class ChordShapeFull implements ChordSequence {
	/**
	 * Position label value and barre fret space, both Integer and null until set.
	 */
	private Integer position;
	private Integer barre;
	/**
	 * Fret per string, numbered 1 to 6; null means the value was never set.
	 */
	private Integer string1Fret;
	private Integer string2Fret;
	private Integer string3Fret;
	private Integer string4Fret;
	private Integer string5Fret;
	private Integer string6Fret;
	/**
	 * Playing state per string, matching the fret fields by number.
	 */
	private StringState string1State;
	private StringState string2State;
	private StringState string3State;
	private StringState string4State;
	private StringState string5State;
	private StringState string6State;
	private IdLabelPair chord;
	public ChordShapeFull(IdLabelPair chord) {
		this.chord = chord;
	}
	public void setString6State(StringState string6State) {
		this.string6State = string6State;
	}
	public void setString3State(StringState string3State) {
		this.string3State = string3State;
	}
	public Integer getString5Fret() {
		return string5Fret;
	}
	public Integer getString2Fret() {
		return string2Fret;
	}
	public Integer getString4Fret() {
		return string4Fret;
	}
	public Integer getString1Fret() {
		return string1Fret;
	}
	public Integer getString6Fret() {
		return string6Fret;
	}
	public Integer getString3Fret() {
		return string3Fret;
	}
	public Integer getBarre() {
		return barre;
	}
	public Integer getPosition() {
		return position;
	}
	public StringState getString5State() {
		return string5State;
	}
	public StringState getString2State() {
		return string2State;
	}
	public StringState getString4State() {
		return string4State;
	}
	public StringState getString1State() {
		return string1State;
	}
	public StringState getString6State() {
		return string6State;
	}
	public StringState getString3State() {
		return string3State;
	}
	
	public void setString5Fret(Integer string5Fret) {
		this.string5Fret = string5Fret;
	}
	public void setString2Fret(Integer string2Fret) {
		this.string2Fret = string2Fret;
	}
	public void setString4Fret(Integer string4Fret) {
		this.string4Fret = string4Fret;
	}
	public void setString1Fret(Integer string1Fret) {
		this.string1Fret = string1Fret;
	}
	public void setString6Fret(Integer string6Fret) {
		this.string6Fret = string6Fret;
	}
	public void setString3Fret(Integer string3Fret) {
		this.string3Fret = string3Fret;
	}
	public void setBarre(Integer barre) {
		this.barre = barre;
	}
	public void setPosition(Integer position) {
		this.position = position;
	}
	public void setString5State(StringState string5State) {
		this.string5State = string5State;
	}
	public void setString2State(StringState string2State) {
		this.string2State = string2State;
	}
	public void setString4State(StringState string4State) {
		this.string4State = string4State;
	}
	public void setString1State(StringState string1State) {
		this.string1State = string1State;
	}	
}

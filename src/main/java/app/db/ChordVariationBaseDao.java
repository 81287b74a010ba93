/*
 * Common base for the chord-variation lookups of each instrument; subclasses set database and
 * context in their constructors.
 */
package app.db;

import android.content.Context;

import app.dao.ChordDatabase;

import com.gardetix.modelo.IdLabelPair;

import java.util.List;

public abstract class ChordVariationBaseDao {
	protected ChordDatabase database;
	protected Context context;
	
	public abstract List findVariations(IdLabelPair chord) throws Exception;
}

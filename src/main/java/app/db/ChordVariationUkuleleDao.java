/*
 * Builds four-string ChordShapeB shapes for a chord from the "acorde_variacao" table, reading the
 * ukulele string columns. findVariations gathers the chord's variation ids in id order and loads
 * each one through findVariation. That call reads the row's start fret, barre, frets and play
 * states, then resolves the chord again with a new ChordDao, costing two more queries per
 * variation while the outer cursor stays open.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;

import app.dao.ChordDatabase;

import com.gardetix.modelo.IdLabelPair;

import java.util.ArrayList;
import java.util.List;

import chord.theory.ChordShapeB;
import crypto.Crypto;
import shape.ChordSequence;
import music.StringState;

public class ChordVariationUkuleleDao extends ChordVariationBaseDao {

	public ChordVariationUkuleleDao(Context context) throws Exception {
		super();

		this.database = ChordDatabase.getInstance(context);
		this.context = context;
	}
	
	@Override
	public List findVariations(IdLabelPair chord) throws Exception {
		Cursor c = null;
		
		// A null chord yields null instead of an empty list.
		if (chord == null)
			return null;
		
		List<ChordSequence> variations;
		
		try {
			variations = new ArrayList<ChordSequence>();
			
			// The chord key is encrypted with Crypto.encrypt before matching, so the column holds
			// the encrypted form of the key.
			c = this.database.query("acorde_variacao", new String[] {"acva_cd_variacao"}, "acor_cd_acorde = ?", new String[] { Crypto.encrypt(chord.getKey().toString()) }, null, null, "acva_cd_variacao", null);
			
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
			    
				while (!c.isAfterLast()) {
				    Integer id = c.getInt(0);
				    
				    // A missing variation row makes findVariation return null, and that null goes
				    // into the list unchanged.
				    variations.add(findVariation(id));
				    
				    c.moveToNext();
				}
			}
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		
		return variations;
	}
	
	public ChordSequence findVariation(Integer variationId) throws Exception {
		Cursor c = null;
		
		try {
			ChordShapeB cv = null;
			
			c = this.database.query("acorde_variacao", new String[] {"acva_cd_variacao", "acor_cd_acorde", "acva_casa_inicial",
																	  "acva_casa_pestana", "acva_casa_a1", "acva_casa_e2",
																	  "acva_casa_c3", "acva_casa_g4", "acva_tocar_a1",
																	  "acva_tocar_e2", "acva_tocar_c3", "acva_tocar_g4"}, "acva_cd_variacao = ?", 
							   new String[] { variationId.toString() }, null, null, null, null);
			
			if (c != null && c.moveToFirst()) {
				ChordDao chordDao = new ChordDao(context);		
				IdLabelPair chord = chordDao.findById(c.getInt(1));
				
				cv = new ChordShapeB(chord);
				cv.setPosition(c.getInt(2));
				cv.setBarre(c.getInt(3));
				// Each getInt index refers to the projection position above, while the setter
				// called decides which string a column feeds, so check both when changing either.
				cv.setString2Fret(c.getInt(4));
				cv.setString3Fret(c.getInt(5));
				cv.setString1Fret(c.getInt(6));
				cv.setString4Fret(c.getInt(7));
				
				// Stored integers index StringState.values() directly; a value outside the enum
				// range throws ArrayIndexOutOfBoundsException, wrapped by the catch below.
				cv.setString2State(StringState.values()[c.getInt(8)]);				
				cv.setString4State(StringState.values()[c.getInt(9)]);
				cv.setString3State(StringState.values()[c.getInt(10)]);
				cv.setString1State(StringState.values()[c.getInt(11)]);
				
				return cv;
			}
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		
		return null;
	}
}

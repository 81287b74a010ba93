/*
 * Builds four-string ChordShapeA shapes for a chord from the "acorde_variacao" table.
 * findVariations lists the chord's variation ids in id order and calls findVariation for each.
 * That call reloads the row's start fret, barre, frets and play states, then resolves the chord
 * again through a new ChordDao, so every variation costs two extra queries while the outer cursor
 * stays open.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;

import app.dao.ChordDatabase;

import com.gardetix.modelo.IdLabelPair;

import java.util.ArrayList;
import java.util.List;

import chord.theory.ChordShapeA;
import crypto.Crypto;
import shape.ChordSequence;
import music.StringState;

public class ChordVariationBassDao extends ChordVariationBaseDao {

	public ChordVariationBassDao(Context context) throws Exception {
		super();

		this.database = ChordDatabase.getInstance(context);
		this.context = context;
	}
	
	@Override
	public List findVariations(IdLabelPair chord) throws Exception {
		Cursor c = null;
		
		// A null chord yields null, not an empty list.
		if (chord == null)
			return null;
		
		List<ChordSequence> variations;
		
		try {
			variations = new ArrayList<ChordSequence>();
			
			// The chord key is passed through Crypto.encrypt, so acor_cd_acorde is compared with
			// the encrypted form of the key, not the plain id.
			c = this.database.query("acorde_variacao", new String[] {"acva_cd_variacao"}, "acor_cd_acorde = ?", new String[] { Crypto.encrypt(chord.getKey().toString()) }, null, null, "acva_cd_variacao", null);
			
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
			    
				while (!c.isAfterLast()) {
				    Integer id = c.getInt(0);
				    
				    // When findVariation finds no row it returns null, and that null is added to
				    // the list unchanged.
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
			ChordShapeA cv = null;
			
			c = this.database.query("acorde_variacao", new String[] {"acva_cd_variacao", "acor_cd_acorde", "acva_casa_inicial", "acva_casa_pestana",
																	  "acva_casa_d1", "acva_casa_b2", "acva_casa_g3", "acva_casa_d4",
																	  "acva_tocar_d1", "acva_tocar_b2", "acva_tocar_g3", "acva_tocar_d4"}, "acva_cd_variacao = ?", 
							   new String[] { variationId.toString() }, null, null, null, null);
			
			if (c != null && c.moveToFirst()) {
				ChordDao chordDao = new ChordDao(context);		
				IdLabelPair chord = chordDao.findById(c.getInt(1));
				
				cv = new ChordShapeA(chord);
				cv.setPosition(c.getInt(2));
				cv.setBarre(c.getInt(3));
				cv.setString3Fret(c.getInt(4));
				cv.setString2Fret(c.getInt(5));
				cv.setString1Fret(c.getInt(6));
				cv.setString4Fret(c.getInt(7));
				
				// The stored integer is used directly as a StringState ordinal; a value outside
				// the enum's range throws ArrayIndexOutOfBoundsException, which the catch below
				// wraps.
				cv.setString3State(StringState.values()[c.getInt(8)]);
				cv.setString2State(StringState.values()[c.getInt(9)]);
				cv.setString1State(StringState.values()[c.getInt(10)]);
				cv.setString4State(StringState.values()[c.getInt(11)]);
				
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

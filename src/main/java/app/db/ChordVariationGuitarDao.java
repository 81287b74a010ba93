/*
 * Builds six-string ChordShapeFull shapes for a chord from the "acorde_variacao" table.
 * findVariations collects the chord's variation ids in id order and calls findVariation for each
 * one. That call reloads the row's barre, position, six frets and six play states, and looks the
 * chord up again through a new ChordDao. Each variation therefore costs two more queries while the
 * outer cursor is still open.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;

import app.dao.ChordDatabase;

import com.gardetix.modelo.IdLabelPair;

import java.util.ArrayList;
import java.util.List;

import chord.theory.ChordShapeFull;
import crypto.Crypto;
import music.StringState;

public class ChordVariationGuitarDao extends ChordVariationBaseDao {

	public ChordVariationGuitarDao(Context context) throws Exception {
		super();

		this.database = ChordDatabase.getInstance(context);
		this.context = context;
	}
	
	@Override
	public List findVariations(IdLabelPair chord) throws Exception {
		Cursor c = null;
		
		// A null chord yields null rather than an empty list.
		if (chord == null)
			return null;
		
		List<ChordShapeFull> variations;
		
		try {
			variations = new ArrayList<ChordShapeFull>();
			
			// The key goes through Crypto.encrypt, so rows are matched on the encrypted form of
			// the chord key.
			c = this.database.query("acorde_variacao", new String[] {"acva_cd_variacao"}, "acor_cd_acorde = ?", new String[] { Crypto.encrypt(chord.getKey().toString()) }, null, null, "acva_cd_variacao", null);
			
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
			    
				while (!c.isAfterLast()) {
				    Integer id = c.getInt(0);
				    
				    // A variation id with no row makes findVariation return null, which is added
				    // to the list as is.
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
	
	public ChordShapeFull findVariation(Integer variationId) throws Exception {
		Cursor c = null;
		
		try {
			ChordShapeFull cv = null;
			
			c = this.database.query("acorde_variacao", new String[] {"acva_cd_variacao", "acor_cd_acorde", "acva_casa_inicial",
																	  "acva_casa_pestana", "acva_casa_e1", "acva_casa_b2",
																	  "acva_casa_g3", "acva_casa_d4", "acva_casa_a5",
																	  "acva_casa_e6", "acva_tocar_e1", "acva_tocar_b2",
																	  "acva_tocar_g3", "acva_tocar_d4", "acva_tocar_a5",
																	  "acva_tocar_e6"}, "acva_cd_variacao = ?", 
							   				  new String[] { variationId.toString() }, null, null, null, null);
			
			if (c != null && c.moveToFirst()) {
				ChordDao chordDao = new ChordDao(context);		
				IdLabelPair chord = chordDao.findById(c.getInt(1));
				
				cv = new ChordShapeFull(chord);
				// Columns are read by position in the projection order above, so adding or
				// reordering a column in that array shifts every getInt index that follows.
				cv.setBarre(c.getInt(2));
				cv.setPosition(c.getInt(3));
				cv.setString1Fret(c.getInt(4));
				cv.setString2Fret(c.getInt(5));
				cv.setString3Fret(c.getInt(6));
				cv.setString4Fret(c.getInt(7));
				cv.setString5Fret(c.getInt(8));
				cv.setString6Fret(c.getInt(9));
				
				// Each stored integer is taken as a StringState ordinal; an out-of-range value
				// throws ArrayIndexOutOfBoundsException, which the catch wraps in a new Exception.
				cv.setString1State(StringState.values()[c.getInt(10)]);				
				cv.setString2State(StringState.values()[c.getInt(11)]);
				cv.setString3State(StringState.values()[c.getInt(12)]);
				cv.setString4State(StringState.values()[c.getInt(13)]);
				cv.setString5State(StringState.values()[c.getInt(14)]);
				cv.setString6State(StringState.values()[c.getInt(15)]);
				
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

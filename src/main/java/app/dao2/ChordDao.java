/*
 * Stores chord sheets in the "cifra" table, one row per song keyed by musi_cd_musica, with the
 * text kept as a zip blob next to tuning, capo and key columns. saveChord, updateChord and
 * updateChordFile write the text to a temporary file and pass it to Crypto.encrypt with a key made
 * of CifraUtils.buildKeyString() plus an encoded string, then store the bytes of the returned
 * file. saveChordBlob stores caller bytes as given. loadChord reverses this: it writes the blob to
 * the external cache path, opens it as a zip, sets a password derived the same way when the
 * archive is encrypted, and reads the extracted "cifra.txt". Both fields are set once in the
 * constructor and shared by every method.
 */
package app.dao2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import app.core.AppPreferences;
import app.core.CifraUtils;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import crypto.Crypto;
import database.Database;
import entity.Chord;
import model.Song;

/**
 * Dao para manipular cifras.
 * 
 */
public class ChordDao {
	
	/**
	 * Database handle from DatabaseFactory.getInstance; every query and write in this DAO goes
	 * through it.
	 */
	protected Database db;
	/**
	 * Used only by loadChord, to find the external cache path for its temporary files.
	 */
	protected Context context;
	
    public ChordDao(Context context) throws Exception{	
    	db = DatabaseFactory.getInstance(context);
    	this.context = context;
	}
    
	/**
	 * Returns true when at least one cifra row has the song's id, and treats a null cursor as no
	 * row. Any failure is rewrapped in a plain Exception, and the cursor is closed in finally
	 * whatever the outcome.
	 */
	public boolean hasChord(Song song) throws Exception{	
		Cursor cursor = null;
		
		try{
			cursor = db.query("cifra", new String[] { 
				"musi_cd_musica" },
				"musi_cd_musica = ?", new String[]{ song.getId().toString() }, null, null, null, null);
			
			if (cursor != null){
				if (cursor.getCount() > 0){
					return true;
				}else
					return false;
			}	
			return false;
		}catch(Exception e){
			throw new Exception(e);
		}finally{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}
	
    /**
     * Carrega cifra.
     * 
     * @param song
     * @throws IOException
     * @throws ZipException
     */
    
    public Chord loadChord(Song song) throws IOException, ZipException{
		
    	
    	// The columns are read back by position below: 0 id, 1 blob, 2 tuning, 3 capo, 4 key.
    	// Reordering them here means changing those indexes too.
    	StringBuilder sql = new StringBuilder();
		sql.append("select cifr_cd_cifra, ");
		sql.append("cifr_bb_cifra, ");
		sql.append("cifr_tx_afinacao, ");
		sql.append("cifr_vl_capo, ");
		sql.append("cifr_tx_tom ");
		sql.append("from cifra ");
		sql.append( "where musi_cd_musica = ").append(song.getId());

		Cursor cursor = db.executeQuery(sql.toString());
		
		byte[] buffer = null;
		
		// A null cursor returns null, while a cursor with no row returns an empty Chord holding
		// only defaults, so callers get two different results for a song without a chord.
		if (cursor != null){
    		Chord chord = new Chord();
	    	if (cursor.moveToFirst()){
	    		chord.setId(cursor.getInt(0));
	    		buffer = cursor.getBlob(1);
	    		chord.setSong(song);
	    		chord.setTuning(cursor.getString(2));
	    		chord.setCapo(cursor.getInt(3));
	    		chord.setKey(cursor.getString(4));
	    	}else{
	    		return chord;
	    	}
	    	
	    	// The same fixed names, "cifra" and "cifra.txt", are used under the cache path on
	    	// every call, and both files are deleted at the end of a load that reaches that point.
	    	String internalPath = AppPreferences.getExternalCachePath(context);
	    	
	    	// Salva a cifra em um arquivo temporário
	    	FileOutputStream fos = new FileOutputStream(internalPath + "cifra");
	    	fos.write(buffer);
	    	fos.close();
	    	
	    	File cifraTemp = new File(internalPath + "cifra");
	        ZipFile zipArchive = new ZipFile(cifraTemp);
	        
	        // The password is set only for encrypted archives. It is Crypto.encrypt of the key
	        // prefix plus the encoded artist name, so it depends on the artist name of the song
	        // passed in.
	        if (zipArchive.isEncrypted()){
	        	zipArchive.setPassword(Crypto.encrypt(CifraUtils.buildKeyString() + CifraUtils.encodeString(song.getArtist().getName())));
	        }
	    	
	        // Only the entry named "cifra.txt" is extracted, so the stored archive is expected to
	        // contain a file with exactly that name.
	        zipArchive.extractFile("cifra.txt", internalPath);

	        File cifraTxt = new File(internalPath + "cifra.txt");
	        
	        FileInputStream fis = new FileInputStream(cifraTxt);
	        
        	try{
	    		chord.setText(CifraUtils.readStreamAsString(fis));
	    	}finally{
	    		fis.close();
	    	}
	        
    		cifraTemp.delete();
    		cifraTxt.delete();
	    	
			return chord;
    	}
		return null;
    }
    
    
    /**
     * Reads only the key column for the song, and returns null when the cursor is null or has no
     * row.
     */
    public String loadKey(Song song){

    	StringBuilder sql = new StringBuilder();
		
    	sql.append("select cifr_tx_tom ");
    	sql.append("from cifra ");
    	sql.append("where musi_cd_musica = ").append(song.getId());

    	Cursor cursor = db.executeQuery(sql.toString());
    	
    	if (cursor != null && cursor.moveToFirst()){
    		return cursor.getString(0);
    	}
    	return null;
    }
    
    /**
     * Salva cifra.
     * 
     * @param chord
     * @throws Exception
     */
    
    public void saveChord(Chord chord) throws Exception{
    	// The artist name goes into the encryption key, which lets loadChord derive its password
    	// from the same song's artist. The temp files are deleted only after the insert has run.
    	try{
	    	File tempOut = CifraUtils.writeCifraTempFile(chord.getText());
	    	File tempInp = Crypto.encrypt(tempOut, CifraUtils.buildKeyString() + CifraUtils.encodeString(chord.getSong().getArtist().getName()));
	    	
	    	ContentValues values = new ContentValues();
	    	
	        values.put("musi_cd_musica", chord.getSong().getId());
	        values.put("cifr_bb_cifra", CifraUtils.readFileBytes(tempInp));
	        values.put("cifr_tx_afinacao", chord.getTuning());
	        values.put("cifr_vl_capo", chord.getCapo());
	        values.put("cifr_tx_tom", chord.getKey());
	        
	        // Inserts a new row without checking hasChord, so saving twice for one song leaves two
	        // rows, and loadChord reads whichever row the cursor returns first.
	        db.insert("cifra", values);
	        
	        tempInp.delete();
	        tempOut.delete();
    	}catch (Exception e) {
    		throw new Exception(e);
    	}
    }
    
    /**
     * Stores buffer with no temp file or encryption step, so loadChord can only read it if it is
     * already a zip archive holding "cifra.txt".
     */
    public void saveChordBlob(Chord chord, byte[] buffer) throws Exception{
    	try{
	    	ContentValues values = new ContentValues();
	    	
	        values.put("musi_cd_musica", chord.getSong().getId());
	        values.put("cifr_bb_cifra", buffer);
	        values.put("cifr_tx_afinacao", chord.getTuning());
	        values.put("cifr_vl_capo", chord.getCapo());
	        values.put("cifr_tx_tom", chord.getKey());
	        
	        db.insert("cifra", values);
    	}catch (Exception e) {
    		throw new Exception(e);
    	}
    }
    
    
    /**
     * Substitui o blob da cifra, cifrado com a chave derivada do texto informado.
     * 
     * @param song
     * @param cifraNacional
     * @throws Exception
     */
    
    public void updateChordFile(Song song, String cifraNacional) throws Exception{
    	try{
	    	// The current text is read through loadChord first, so the existing blob must still
	    	// open with the password derived from the artist name.
	    	Chord chord = loadChord(song);

	    	// Arquivo temporário local com o texto da cifra
	    	File tempOutput = CifraUtils.writeCifraTempFile(chord.getText());
	    	
	    	// Arquivo da cifra criptografado
	    	File tempInp = Crypto.encrypt(
	    			tempOutput,
	    					CifraUtils.buildKeyString() + CifraUtils.encodeString(cifraNacional));
	    	
    		// altera o valor do campo de cifras
	    	ContentValues values = new ContentValues();
	    	values.put("cifr_bb_cifra", CifraUtils.readFileBytes(tempInp));
	    	
	    	// Only the blob column changes. Tuning, capo and key keep their stored values, and
	    	// every row with this song id is updated.
	    	db.update("cifra", values, "musi_cd_musica = ?", new String[]{ chord.getSong().getId().toString() });
	    	
	    	tempInp.delete();
	    	tempOutput.delete();
    	}catch(Exception e){
    		throw new Exception(e);
    	}
    }
    
    
    /**
     * Re-encrypts the text with the artist-name key and overwrites the blob, tuning, capo and key
     * of every row matching the song id. Unlike saveChord it creates no row, so a song without a
     * chord stays without one.
     */
    public void updateChord(Chord chord) throws Exception{
    	try{
	    	File tempOut = CifraUtils.writeCifraTempFile(chord.getText());
	    	File tempInp = Crypto.encrypt(tempOut, CifraUtils.buildKeyString() + CifraUtils.encodeString(chord.getSong().getArtist().getName()));
	    	
	    	ContentValues values = new ContentValues();
	        values.put("cifr_bb_cifra", CifraUtils.readFileBytes(tempInp));
	        values.put("cifr_tx_afinacao", chord.getTuning());
	        values.put("cifr_vl_capo", chord.getCapo());
	        values.put("cifr_tx_tom", chord.getKey());
	        
	        db.update("cifra", values, "musi_cd_musica = ?", new String[]{ chord.getSong().getId().toString() });
	        
	        tempInp.delete();
	        tempOut.delete();
    	}catch (Exception e) {
    		throw new Exception(e);
    	}
    }
}

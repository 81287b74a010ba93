/*
 * Stores chord sheets in the cifra table, keyed by song id, with the chord text held as an archive
 * blob. insertChord and updateChord write the text to a temporary file, pass it to Crypto.encrypt
 * with a key built from CifraUtils.buildKeyString and the encoded artist name, and save the bytes
 * of the file it returns. loadChord reverses this through the external cache directory by opening
 * the blob as a zip. insertChord and updateChord therefore need the song's artist, and loadChord
 * needs it whenever the archive is encrypted.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import database.Database;

import entity.Chord;
import model.Song;

import net.lingala.zip4j.core.ZipFile;

import crypto.Crypto;

import app.core.AppPreferences;
import app.core.CifraUtils;

public class ChordDao {
	protected Database database;
	protected Context context;
	
	public ChordDao(Context context) throws Exception {		
		this.database = DatabaseHelper2.getInstance(context);
		this.context = context;
	}
	
	/**
	 * Returns true as soon as any cifra row exists for the song's id, without reading the rows.
	 */
	public boolean hasChords(Song song) throws Exception {
		Cursor c = null;
		
		try {
			c = database.query(
				"cifra", 
				new String[]{"musi_cd_musica"},
				"musi_cd_musica = ?",
				new String[]{song.getId().toString()},
				null, 
				null, 
				null, 
				null
			);
			
			if (c != null && c.getCount() > 0) {				
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}
	
	/**
	 * Returns null when no row exists for the song. Otherwise it writes the blob to a file in the
	 * external cache path, opens it as a zip, extracts the cifra.txt entry beside it and reads
	 * that entry as the chord text; both files are deleted once the text has been read.
	 */
	public Chord loadChord(Song song) throws Exception {
		String sql;
		Cursor query;
		
		sql =
			"select cifr_cd_cifra, cifr_bb_cifra, cifr_tx_afinacao, cifr_vl_capo, cifr_tx_tom from cifra " +
			"where musi_cd_musica = " + song.getId();
					
		query = database.executeQuery(sql);
		
		if (query != null) {
			Chord chord = new Chord();
			byte[] data = null;
			
			if (!query.moveToFirst()) {
				return null;
			}
			
			if (query.moveToFirst()) {					
				chord.setId(query.getInt(0));
				data = query.getBlob(1);
				chord.setSong(song);
				chord.setTuning(query.getString(2));
				chord.setCapo(query.getInt(3));
				chord.setKey(query.getString(4));					
			}
			
			// The cache path is joined to the file name with no separator added, so it must
			// already end with one.
			String filePath = AppPreferences.getExternalCachePath(context);	
			String fileName = "cifra";
			
			// The file names cifra and cifra.txt are fixed, so every call reuses the same two
			// files in the cache directory.
			FileOutputStream os = new FileOutputStream(filePath + fileName);
			os.write(data);
			os.close();
			
			File fileZip = new File(filePath + fileName);
			File fileTxt = null;
		
			ZipFile zip = new ZipFile(fileZip);
			
			// The stored archive is protected with a password derived from the artist's name
			if (zip.isEncrypted()) {
				// Uses the same prefix and encoded name as insertChord and updateChord, passed
				// here through Crypto.encrypt before use.
				String key = CifraUtils.buildKeyString() + CifraUtils.encodeString(song.getArtist().getName());
				key = Crypto.encrypt(key);
				
				zip.setPassword(key);
			}
			
			fileName = "cifra.txt";
			zip.extractFile(fileName, filePath);
			
			fileTxt = new File(filePath + fileName);
			String content = null;
			
			FileInputStream is = new FileInputStream(fileTxt);
					
			try {
				content = CifraUtils.readStreamAsString(is);
			} catch (Exception e) {
				throw new Exception(e);			
			} finally {
				is.close();
			}
			
			fileZip.delete();
			fileTxt.delete();
			
			chord.setText(content);
			
			return chord;
		}
		
		return null;
	}
	
	/**
	 * Reads only the key column of the song's first cifra row without unpacking the blob, and
	 * returns null when there is no row.
	 */
	public String loadChordTone(Song song) {
		String sql2 = "select cifr_tx_tom from cifra where musi_cd_musica = " + song.getId();
		Cursor query = database.executeQuery(sql2);
		
		String tom = null;
		
		if (query != null && query.moveToFirst()) {
			tom = query.getString(0);
		}
		
		return tom;
	}
	
	/**
	 * Adds a new row for the song; the two temporary files are removed only after the insert
	 * returns.
	 */
	public void insertChord(Chord chord) throws Exception {
		try {			
			File input = CifraUtils.writeCifraTempFile(chord.getText());
			
			String key = CifraUtils.buildKeyString() + CifraUtils.encodeString(chord.getSong().getArtist().getName());
			File output = Crypto.encrypt(input, key);
			
			ContentValues content = new ContentValues();
			
			content.put("musi_cd_musica", chord.getSong().getId());
			content.put("cifr_bb_cifra", CifraUtils.readFileBytes(output));
			content.put("cifr_tx_afinacao", chord.getTuning());
			content.put("cifr_vl_capo", chord.getCapo());
			content.put("cifr_tx_tom", chord.getKey());
			
			database.insert("cifra", content);
			
			output.delete();
			input.delete();
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
	
	/**
	 * Stores the given bytes unchanged, so they must already be in the archive form that loadChord
	 * opens; the chord's text is not used.
	 */
	public void insertChordBlob(Chord chord, byte[] blob) throws Exception {
		try {			
			ContentValues content = new ContentValues();
			
			content.put("musi_cd_musica", chord.getSong().getId());
			content.put("cifr_bb_cifra", blob);
			content.put("cifr_tx_afinacao", chord.getTuning());
			content.put("cifr_vl_capo", chord.getCapo());	
			content.put("cifr_tx_tom", chord.getKey());
			
			database.insert("cifra", content);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
	
	/**
	 * Re-encrypts the text and rewrites blob, tuning, capo and key on every row with the song's
	 * id, leaving the song id column itself as it is.
	 */
	public void updateChord(Chord chord) throws Exception {
		try {
			File input = CifraUtils.writeCifraTempFile(chord.getText());
			
			String key = CifraUtils.buildKeyString() + CifraUtils.encodeString(chord.getSong().getArtist().getName());
			File output = Crypto.encrypt(input, key);
			
			ContentValues content = new ContentValues();
			
			content.put("cifr_bb_cifra", CifraUtils.readFileBytes(output));
			content.put("cifr_tx_afinacao", chord.getTuning());
			content.put("cifr_vl_capo", chord.getCapo());	
			content.put("cifr_tx_tom", chord.getKey());
			
			String where = "musi_cd_musica = ?";
			String[] whereParams = new String[] {chord.getSong().getId().toString()};
			
			database.update("cifra", content, where, whereParams);
			
			output.delete();
			input.delete();
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
}

/*
 * Loads a song's chord sheet by reading the zipped blob for the song id from musica_cifra_extra
 * and writing it to a file named cifra under the external cache path. It opens that file with
 * zip4j and extracts cifra.txt beside it. When the archive is encrypted, the password is
 * Crypto.encrypt applied to CifraUtils.buildKeyString followed by the encoded artist name, so the
 * song must carry its Artist. The extracted text becomes a ChordSheet, and both temporary files
 * are deleted afterwards.
 */
package app.repository;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import app.core.AppPreferences;
import app.core.CifraUtils;

import net.lingala.zip4j.core.ZipFile;

import crypto.Crypto;

import model.ChordSheet;
import model.Song;

public class ChordLoader {
	
	private DatabaseHelper database;
	private Context context;
	
	public ChordLoader(Context context) throws Exception {
		database = DatabaseHelper.getInstance(context);
		this.context = context;
	}
	
	public ChordSheet loadChords(Song song) throws Exception {
		
		String externalPath = AppPreferences.getExternalCachePath(context);
		
		// Only the first row is used; the song id is appended straight into the SQL text.
		Cursor cursor = DatabaseHelper.getInstance(context).rawQuery("select muci_bb_cifra from musica_cifra_extra where musi_cd_musica = " + (song.getId()));
		
		byte[] blob = null;
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				
				blob = cursor.getBlob(0);

			}
		}
		
		// A missing row or a null blob returns null instead of throwing.
		if (blob == null) {
			return null;
		}
		
		FileOutputStream fos = new FileOutputStream(externalPath + "cifra");
		
		fos.write(blob);
		fos.close();
		
		// Abrindo arquivo zipado...
		
		File fileZip = new File(externalPath + "cifra");
		
		ZipFile zipArchive = new ZipFile(fileZip);

		// The password is only needed for encrypted archives, and song.getArtist() must be
		// non-null on this path.
		if (zipArchive.isEncrypted()) {
			
			String password = Crypto.encrypt(CifraUtils.buildKeyString() + 
					                               CifraUtils.encodeString(song.getArtist().getName()));
			zipArchive.setPassword(password);
		}
		
		zipArchive.extractFile("cifra.txt", externalPath);
		
		File fileTXT = new File(externalPath + "cifra.txt");
		FileInputStream fisTXT = new FileInputStream(fileTXT);
		
		try {
			String fileStr = CifraUtils.readStreamAsString(fisTXT);
			fisTXT.close();
			
			// The temporary files are deleted only after the text has been read successfully; a
			// failure while reading leaves them in the cache directory.
			fileZip.delete();
			fileTXT.delete();
			
			return new ChordSheet(song, fileStr);
		} 
		finally {
			fisTXT.close();
		}

	}

}

/*
 * Turns a song's chord sheet, stored as a zip blob in "musica_cifra", into text. The blob is
 * written to a temporary file in the external cache directory. When the archive is encrypted, it
 * is opened with a password derived from the source message. Then "cifra.txt" is extracted, read
 * into a string, and both temporary files are deleted.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;

import com.gardetix.modelo.SongWrapper;
import com.gardetix.modelo.UiState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import app.core.AppPreferences;
import app.core.CifraUtils;
import net.lingala.zip4j.core.ZipFile;
import crypto.Crypto;

public class ChordSheetLoader {
	private Context context;
	private ObbDatabaseHelper database;
	
	public ChordSheetLoader(Context context) {
		this.context = context;
		database = ObbDatabaseHelper.getInstance(context);
	}
	
	public SongWrapper loadSheet(UiState sheet) throws Exception {
		String query = "select muci_bb_cifra from musica_cifra where musi_cd_musica = " + sheet.getIndex();
		
		Cursor c = database.rawQuery(query);

		if (c != null) {
			byte[] bytes = null;
			SongWrapper song = new SongWrapper();

			if (c.moveToFirst()) {
				bytes = c.getBlob(0);
				song.setSettings(sheet);
			}

			// With no matching row the song comes back empty and without settings; with a row but
			// a null blob it carries settings but no text.
			if (bytes == null)
				return song;
			
			// gravando arquivo zipado no armazenamento externo temporário
			String filePath = AppPreferences.getExternalCachePath(context); 
			
			// The cache path is joined to "cifra" with no separator, so it must already end with
			// one; the same fixed names are reused and overwritten on every call.
			FileOutputStream fos = new FileOutputStream(filePath + "cifra");
			fos.write(bytes);
			fos.close();
		
			File file = new File(filePath + "cifra");
			ZipFile zipArchive = new ZipFile(file); 

			// definindo a senha para descompactar o arquivo, se ele tiver senha
			if (zipArchive.isEncrypted()) 
				zipArchive.setPassword(Crypto.encrypt(CifraUtils.buildKeyString() + CifraUtils.encodeString(sheet.getSource().getMessage())));

			zipArchive.extractFile("cifra.txt", filePath);
			
			// o arquivo extraído .txt
			File txtFile = new File(filePath + "cifra.txt");
			
			String cifraText;
			
			FileInputStream fis = new FileInputStream(txtFile);
			
			try {
				cifraText = CifraUtils.readStreamAsString(fis);
			} finally {
				fis.close();
			}
		
			// deletando arquivos temporários
			file.delete();
			txtFile.delete();
		
			// The sheet text is stored through setName.
			song.setName(cifraText);			

			return song;
		}

		return null;
	}
}

/*
 * listAll runs one raw query over the visualizador rows whose note is not null and builds a
 * ChordEntry for each row, in database order. The first and last constructor arguments are left
 * null. The stored source is an index into SourceType.values(), so a value outside that range
 * throws and comes out wrapped in a plain Exception.
 */
package app.repository;

import android.content.Context;
import android.database.Cursor;

import com.gardetix.modelo.ChordEntry;

import java.util.ArrayList;
import java.util.List;

import enums.SourceType;

/**
 * Reads the notes kept in the legacy visualizador table: each row gives the source, the song id
 * (number), the scroll value (count) and the note text (name).
 */
public class ChordEntryRepository {

	private DatabaseHelper database;

	public ChordEntryRepository(Context context) throws Exception {
		database = DatabaseHelper.getInstance(context);
	}

	public List<ChordEntry> listAll() throws Exception {

		List<ChordEntry> entries = new ArrayList<ChordEntry>();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select musi_cd_musica, visu_vl_tipo_base, visu_vl_rolagem, visu_vl_anotacao from visualizador where visu_vl_anotacao is not null");

			while (cursor.moveToNext()) {
				// Columns are read by position in the select: 0 is the song id, 1 the source
				// index, 2 the scroll, 3 the note.
				entries.add(new ChordEntry(null, SourceType.values()[cursor.getInt(1)], cursor.getInt(0), cursor.getInt(2), cursor.getString(3), null));
			}
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}

		return entries;
	}
}

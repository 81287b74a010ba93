/*
 * Reads songs from the musica table through the shared ObbDatabaseHelper and maps each row to a
 * UiState. loadSong fetches one row by id, turns the download column into a flag, decodes the name
 * with CifraUtils when decodeNames is set, and fills the source through a separate ArtistDao
 * lookup. loadSongsByArtist first selects an artist's song ids in accent-normalized name order,
 * then calls loadSong for each id, so it runs one id query plus one loadSong per match.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;

import com.gardetix.modelo.StateHolder;
import com.gardetix.modelo.UiState;

import java.util.ArrayList;
import java.util.List;

import app.core.CifraUtils;

/**
 * This class is a data access object to song.
 */
public class SongRepository
{
    private ObbDatabaseHelper database;
    private Context context;
    private boolean decodeNames = true;

    public SongRepository(Context context)
    {
        this.context = context;
        database = ObbDatabaseHelper.getInstance(context);
    }

    /**
     * Find song by id
     * @param id song id
     * @return the song, or null if not found
     * @throws Exception
     */
    public UiState loadSong(Integer id) throws Exception
    {
        Cursor cur = null;
        UiState song = null;
        try
        {
            cur = database.queryTable("musica", new String[] { "musi_cd_musica", "musi_nm_musica", "arti_cd_artista",
                    "musi_bl_download" }, "musi_cd_musica = ?", new String[] { id.toString() }, null, null, null, null);

            if (cur != null && cur.getCount() > 0)
            {
                cur.moveToFirst();
                song = new UiState();
                song.setIndex(cur.getInt(0));
                // Only the value 1 sets the flag; any other value clears it.
                if (cur.getInt(3) == 1)
                    song.setFlag(true);
                else
                    song.setFlag(false);
                song.setText(decodeNames ? CifraUtils.decodeString(cur.getString(1)) : cur.getString(1));
                song.setSource(new ArtistDao(context).findById(cur.getInt(2)));
            }
        }
        catch (Exception e)
        {
            // Any failure, including a null id, is rethrown wrapped, so the original error is the
            // cause.
            throw new Exception(e);
        }
        finally
        {
            if (cur != null && !cur.isClosed())
                cur.close();
        }
        return song;
    }

    /**
     * Fetch all songs for a specified artist
     * 
     * @param state
     *            Artist
     * @return List
     * @throws Exception
     */
    public List loadSongsByArtist(StateHolder state) throws Exception
    {
        Cursor cur = null;
        List objects = null;
        try
        {
            // The artist id is concatenated into the SQL text; for example, position 7 gives
            // "where arti_cd_artista = 7".
            String sql = new StringBuilder().append("select musi_cd_musica from musica ").append("where arti_cd_artista = ")
                    .append(state.getPosition()).append(" order by ").append(CifraUtils.sqlNormalizeAccents("musi_nm_musica")).toString();
            cur = database.rawQuery(sql);
            objects = new ArrayList();
            // With no matching rows an empty list is returned, not null.
            if (cur != null && cur.getCount() > 0)
            {
                cur.moveToFirst();
                while (!cur.isAfterLast())
                {
                    // Each id opens and closes its own cursor in loadSong while this cursor stays
                    // open.
                    objects.add(loadSong(Integer.valueOf(cur.getInt(0))));
                    cur.moveToNext();
                }
            }
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
        finally
        {
            if (cur != null && !cur.isClosed())
                cur.close();
        }
        return objects;
    }

}

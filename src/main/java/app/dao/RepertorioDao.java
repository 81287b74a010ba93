package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import database.Database;
import app.model.LightRepertorioItem;
import app.model.Repertoire;

/**
 * Data access for the "repertorio" table. Each repertorio's songs live in "repertorio_musica",
 * linked by repe_cd_repertorio.
 */
public class RepertorioDao {

	protected Context context;

	protected Database database;

	public RepertorioDao(Context context) throws Exception {
		this.database = DatabaseHelper2.getInstance(context);
		this.context = context;
	}

	/**
	 * Remove o repertório informado
	 * 
	 * @param repertorio
	 * @throws Exception
	 */
	public void delete(Repertoire repertorio) throws Exception {
		try {
			// The song links are removed before the repertorio row so that no link is left
			// pointing at a deleted id. The two deletes run as separate statements, so if the
			// second one fails the songs are already unlinked.
			String sql = "delete from repertorio_musica where repe_cd_repertorio = " + repertorio.getId();

			database.executeUpdate(sql);

			sql = "delete from repertorio where repe_cd_repertorio = " + repertorio.getId();

			database.executeUpdate(sql);

		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Verifica se ja existe um repertório com o nome informado
	 * 
	 * @param nome
	 * @return boolean
	 * @throws Exception
	 */
	public boolean existsByName(String nome) throws Exception {
		boolean result = false;
		// This match is case-insensitive, because findByName compares UPPER on both sides. "Rock"
		// and "ROCK" count as the same name.
		Repertoire repertorio = this.findByName(nome);
		if (repertorio != null) {
			result = true;
		}

		return result;
	}

	/**
	 * @param pk
	 * @return Repertório encontrado, ou null se não encontrar.
	 * @throws Exception
	 */
	public Repertoire findById(Integer pk) throws Exception {
		Repertoire result;

		Cursor cursor = null;

		try {
			cursor = database.query("repertorio", new String[] { "repe_cd_repertorio", "repe_nm_repertorio" },
					"repe_cd_repertorio = ?", new String[] { pk.toString() }, null, null, null, null);

			if (cursor.moveToFirst()) {
				pk = cursor.getInt(0);
				String nome = cursor.getString(1);

				result = new Repertoire(pk, nome);

			} else {
				return null;
			}
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && cursor.isClosed() == false) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * @param nome
	 * @return Repertório recuperado através do nome
	 * @throws Exception
	 */
	public Repertoire findByName(String nome) throws Exception {
		Repertoire result;

		Cursor cursor = null;
		try {
			// When several names differ only in case, only the first row returned is used.
			cursor = database.query("repertorio", new String[] { "repe_cd_repertorio", "repe_nm_repertorio" },
					"UPPER(repe_nm_repertorio) = UPPER(?)", new String[] { nome }, null, null, null, null);

			if (cursor.moveToFirst()) {
				Integer pk = cursor.getInt(0);
				String nomeRepertorio = cursor.getString(1);

				result = new Repertoire(pk, nomeRepertorio);

			} else {
				return null;
			}
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && cursor.isClosed() == false) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * @return Retorna uma lista com todos os repertórios cadastrados
	 * @throws Exception
	 */
	public List<Repertoire> findAll() throws Exception {
		Cursor cursor = null;
		List<Repertoire> result;

		try {
			result = new ArrayList<Repertoire>();

			// Rows are sorted by name in the query. An empty table gives an empty list, never
			// null.
			cursor = database.query("repertorio", new String[] { "repe_cd_repertorio", "repe_nm_repertorio" }, null, null,
					null, null, "repe_nm_repertorio", null);


			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					Integer pk = cursor.getInt(0);
					String nome = cursor.getString(1);

					Repertoire repertorio = new Repertoire(pk, nome);
					result.add(repertorio);

					cursor.moveToNext();
				}
			}

		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && cursor.isClosed() == false) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Reseta a ordem das músicas do repertório informado
	 * 
	 * @param repertorio
	 * @throws Exception
	 */
	public void resetOrder(Repertoire repertorio) throws Exception {
		try {


			// Renumbers the songs to 0..n-1 in their current remu_vl_ordem order, which closes
			// gaps left by removals. For example, orders 0, 2, 5 become 0, 1, 2. Each item is
			// written with its own update.
			RepertorioMusicaDao dao = new RepertorioMusicaDao(context);

			List<LightRepertorioItem> repertorioMusicas = dao.findByRepertorio(repertorio);

			for (int i = 0; i < repertorioMusicas.size(); i++) {
				LightRepertorioItem remo=repertorioMusicas.get(i);
				remo.setOrder((i));

				dao.updateOrder(remo);
			}
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Insere novo repertório na base de dados
	 * 
	 * @param repertorio
	 * @throws Exception
	 */
	public void insert(Repertoire repertorio) throws Exception {
		try {
			// Inserir o novo registro
			ContentValues cv = new ContentValues();
			cv.put("repe_nm_repertorio", repertorio.getName());

			database.insert("repertorio", cv);

			// recuperar o id gerado e atualizar o objeto repertorio
			Integer id = database.getLastId("repertorio", "repe_cd_repertorio");

			repertorio.setId(id);

		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Atualiza o repertorio passado.
	 * 
	 * @param repertorio
	 * @throws Exception
	 */
	public void update(Repertoire repertorio) throws Exception {
		try {
			ContentValues cv = new ContentValues();
			cv.put("repe_nm_repertorio", repertorio.getName());

			database.update("repertorio", cv, "repe_cd_repertorio = ?",
					new String[] { String.valueOf(repertorio.getId()) });

		} catch (Exception e) {
			throw new Exception(e);
		}
	}

}

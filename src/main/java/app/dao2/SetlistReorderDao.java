/*
 * Subclass of RepertorioDao whose resetOrder renumbers a set list's entries through SetlistDao;
 * the constructor also sets the inherited database and context fields.
 */
package app.dao2;

import android.content.Context;

import app.dao.RepertorioDao;

import java.util.List;

import app.model.Repertoire;

import app.dto.FullRepertorioItem;

public class SetlistReorderDao extends RepertorioDao {

	public SetlistReorderDao(Context context) throws Exception {
		super(context);
		database = DatabaseFactory.getInstance(context);
		this.context = context;
	}

	// renumbers the entries of the set list from 0 following their current order
	@Override
	public void resetOrder(Repertoire repertorio) throws Exception {
			try {
				SetlistDao repertorioMusicaDao = new SetlistDao(context);
				List<FullRepertorioItem> list = repertorioMusicaDao.listByRepertoire(repertorio);
				// Every row is rewritten in play order, so gaps close: orders 0, 2, 5 become 0, 1,
				// 2.
				for (int i = 0; i < list.size(); i++) {
					FullRepertorioItem item = list.get(i);
					item.setOrder(i);
					repertorioMusicaDao.update(item);
				}

			} catch (Exception e) {
				throw new Exception(e);
			}
	}
}

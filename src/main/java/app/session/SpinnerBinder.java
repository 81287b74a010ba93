/*
 * Builds string lists for Android spinners and attaches them through one shared adapter setup: the
 * capo spinner gets fret numbers, the genre spinner a no-genre entry followed by the genres read
 * from GenreDao.
 */
package app.session;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

import app.dao.GenreDao;
import app.res.ResourceIds;
import entity.Genre;

/**
 * Fills the capo and genre spinners of the chord editors with ArrayAdapter<String>s.
 */
public class SpinnerBinder {

	private static final Logger logger = Logger.getLogger(SpinnerBinder.class);

	/**
	 * Positions 0 to 12: the position is the capo fret, 0 meaning no capo.
	 */
	public static void fillCapoSpinner(Spinner spinner, Context context) {
		List<String> capos = new ArrayList<String>();
		// Runs 13 times, so the list is "0" to "12" and getSelectedItemPosition equals the fret.
		for (int i = 0; i <= 12; i++) {
			capos.add(String.valueOf(i));
		}
		setItems(spinner, context, capos);
	}

	/**
	 * The no_genre entry first, then the genre names of the native database.
	 */
	public static void fillGenreSpinner(Spinner spinner, Context context) {
		List<String> genres = new ArrayList<String>();
		genres.add(context.getString(ResourceIds.no_genre));
		// A failed genre read is logged, and the spinner still gets the no_genre entry plus any
		// names added before the failure.
		try {
			for (Genre genre : new GenreDao(context).listAll()) {
				genres.add(genre.getName());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		setItems(spinner, context, genres);
	}

	private static void setItems(Spinner spinner, Context context, List<String> items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}
}

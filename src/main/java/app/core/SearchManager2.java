/*
 * Searches song names inside the stored repertoires on a background thread and publishes at most
 * five matches through CifraEventBroadcaster. search bumps a shared request counter and starts a
 * SearchTask that keeps a snapshot of it. The task waits 600 ms, gives up if a newer search has
 * started, then scans with DAOs chosen by the edition's access level. Each scan returns a
 * two-element list of matches and an optional message. onPostExecute broadcasts that list with the
 * shared target class only while its snapshot still equals the counter.
 */
package app.core;

import android.os.AsyncTask;

import com.gardetix.ApplicationCymeTra;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.BaseListItem;
import com.gardetix.modelo.CifraEventBroadcaster;

import app.dao.RepertorioDao;
import app.dao.RepertorioMusicaDao;
import app.dao2.SetlistDao;
import app.dao2.SetlistReorderDao;
import app.res.ResourceIds;

import enums.AccessLevel;
import enums.EventType;
import enums.SourceType;

import app.model.LightRepertorioItem;
import app.model.Repertoire;
import app.model.SearchCache;

import app.dto.FullRepertorioItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SearchManager2 {

    private static SearchManager2 instance;
    private final static Logger logger = Logger.getLogger(SearchManager2.class);

    /**
     * Sent along with the broadcast. Each search overwrites it, so a published result carries the
     * latest caller's target.
     */
    private Class targetClass;
    /**
     * Incremented once per search; its current value marks the only search whose results may be
     * published.
     */
    private Integer requestId = 0;
    private SearchCache fullCache = null;
    private SearchCache lightCache = null;

    private SearchManager2() {
    }

    public static SearchManager2 getInstance() {
        if (instance == null) {
            instance = new SearchManager2();
        }
        return instance;
    }

    /**
     * The shared thread pool lets several searches run at once, so the request counter, not
     * finishing order, decides which one publishes.
     */
    public void search(String q, Class target) {
        targetClass = target;
        requestId++;
        new SearchTask(requestId, q).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    private class SearchTask extends AsyncTask {

        /**
         * Outer counter value at creation, compared with the current counter to detect a newer
         * search.
         */
        private Integer requestId;
        private String query;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // An access level other than FULL or LIGHT yields a null result, which onPostExecute
            // still broadcasts if this search is the latest.
            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                return loadFullResults();
            } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                return loadLightResults();
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // only the latest search publishes its results
            if (requestId == SearchManager2.this.requestId) {
                // The payload is a loader's two-element list, or null when the loader threw or the
                // level matched neither case.
                CifraEventBroadcaster.getInstance().broadcastListWithType(EventType.pesquisa_repertorio_finalizada, (List) result, targetClass);
            }
        }

        private SearchTask(Integer id, String q) {
            super();
            requestId = id;
            query = q;

        }

        private List loadFullResults() {
            try {
                try {
                    // Acts as a debounce: a search started within these 600 ms advances the
                    // counter, and the check below then drops this one before any database read.
                    // An interrupted sleep is printed and the scan goes on.
                    Thread.sleep(600L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                List musicas = new ArrayList();
                int counter = 0;
                // A SetlistReorderDao is used through the RepertorioDao type, and only its findAll
                // is called.
                RepertorioDao repoDao = new SetlistReorderDao(ApplicationCymeTra.getAppContext());
                SetlistDao repertorioMusicaDao = new SetlistDao(ApplicationCymeTra.getAppContext());
                // a newer search has already been started
                if (requestId != SearchManager2.this.requestId) {
                    return null;
                }
                // The counter is checked only once, so a search superseded during the scan still
                // runs to the end and is then dropped in onPostExecute.
                List repos = repoDao.findAll();
                List pageResults = new Vector();
                for (Iterator<Repertoire> iterator = repos.iterator(); iterator.hasNext(); ) {
                    Repertoire repertorio = iterator.next();
                    // counter totals matches across all repertoires. This check stops before the
                    // next repertoire once five are found, and the inner break stops the current
                    // one.
                    if (counter == 5) {
                        break;
                    }
                    List<FullRepertorioItem> repertorioMusicas = repertorioMusicaDao.listByRepertoire(repertorio);
                    for (Iterator iterator2 = repertorioMusicas.iterator(); iterator2.hasNext(); ) {
                        FullRepertorioItem repertorioMusica = (FullRepertorioItem) iterator2.next();
                        // Case-insensitive substring match: a query "ave" matches a song named
                        // "Ave Maria", because "AVE MARIA" contains "AVE".
                        if (repertorioMusica.getSong().getName().toUpperCase().contains(query.toUpperCase())) {
                            // The last argument is the item's position in its repertoire's list,
                            // found with indexOf, which returns the first equal element. The
                            // source type is taken from the item itself.
                            BaseListItem musica = new BaseListItem(7, repertorioMusica.getSong().getName(), String.format(ApplicationCymeTra.getAppContext().getString(ResourceIds.artistSubtitleFormat), repertorioMusica.getSong().getArtist().getName()), repertorioMusica.getRepertoire().getName(), repertorioMusica.getSourceType(), repertorioMusica.getSong().getId(), repertorioMusica.getRepertoire().getId(), (Integer) repertorioMusicas.indexOf(repertorioMusica));
                            pageResults.add(musica);
                            counter++;
                            if (counter == 5) {
                                break;
                            }
                        }
                    }
                }
                if (pageResults.size() > 0) {
                    musicas.addAll(pageResults);
                }
                String message = null;
                // The cap keeps pageResults at five or fewer, so the limit message appears exactly
                // when the cap is reached. Seven matches give five items and the limit message,
                // three give three items and a null message, and none gives the no-results
                // message.
                if (musicas.size() == 0) {
                    message = ApplicationCymeTra.getAppContext().getString(ResourceIds.noResultsMessage);
                } else if (pageResults.size() >= 5) {
                    message = ApplicationCymeTra.getAppContext().getString(ResourceIds.resultLimitMessage);
                }
                // Callers read index 0 as the match list and index 1 as the message, which may be
                // null.
                List resultado = new ArrayList();
                resultado.add(musicas);
                resultado.add(message);

                return resultado;
            } catch (Exception ex) {
                // Any exception returns null, which onPostExecute still broadcasts if this search
                // is the latest.
                logger.error(ex.getMessage(), ex);
                return null;
            }
        }

        /**
         * Same debounce, five-match cap and result shape as loadFullResults, but it reads with the
         * light-edition DAOs and gives every item SourceType.nativa instead of the item's own
         * source type.
         */
        private List loadLightResults() {
            try {
                try {
                    Thread.sleep(600L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                List musicas = new ArrayList();
                int counter = 0;
                RepertorioDao repoDao = new RepertorioDao(ApplicationCymeTra.getAppContext());
                RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(ApplicationCymeTra.getAppContext());
                // a newer search has already been started
                if (requestId != SearchManager2.this.requestId) {
                    return null;
                }
                List repos = repoDao.findAll();
                List pageResults = new Vector();
                for (Iterator<Repertoire> iterator = repos.iterator(); iterator.hasNext(); ) {
                    Repertoire repertorio = iterator.next();
                    if (counter == 5) {
                        break;
                    }
                    List<LightRepertorioItem> repertorioMusicas = repertorioMusicaDao.findByRepertorio(repertorio);
                    for (Iterator iterator2 = repertorioMusicas.iterator(); iterator2.hasNext(); ) {
                        LightRepertorioItem repertorioMusica = (LightRepertorioItem) iterator2.next();
                        if (repertorioMusica.getSong().getName().toUpperCase().contains(query.toUpperCase())) {
                            BaseListItem musica = new BaseListItem(7, repertorioMusica.getSong().getName(), String.format(ApplicationCymeTra.getAppContext().getString(ResourceIds.artistSubtitleFormat), repertorioMusica.getSong().getArtist().getName()), repertorioMusica.getRepertoire().getName(), SourceType.nativa, repertorioMusica.getSong().getId(), repertorioMusica.getRepertoire().getId(), (Integer) repertorioMusicas.indexOf(repertorioMusica));
                            pageResults.add(musica);
                            counter++;
                            if (counter == 5) {
                                break;
                            }
                        }
                    }
                }
                if (pageResults.size() > 0) {
                    musicas.addAll(pageResults);
                }
                String message = null;
                if (musicas.size() == 0) {
                    message = ApplicationCymeTra.getAppContext().getString(ResourceIds.noResultsMessage);
                } else if (pageResults.size() >= 5) {
                    message = ApplicationCymeTra.getAppContext().getString(ResourceIds.resultLimitMessage);
                }
                List resultado = new ArrayList();
                resultado.add(musicas);
                resultado.add(message);

                return resultado;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                return null;
            }
        }

    }

}

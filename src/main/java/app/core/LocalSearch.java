/*
 * Runs a free-text search over songs and artists on a background thread and broadcasts the result,
 * tagged with a target class, to observers. search and clearSearch each raise a shared counter and
 * start a task holding the new number. Tasks compare against the counter before each query and
 * before broadcasting, so only the latest request is delivered. The full edition merges two song
 * sources and two artist sources, while the light edition uses one of each. An empty query and
 * clearSearch both deliver a null result.
 */
package app.core;

import android.os.AsyncTask;

import app.res.ResourceIds;
import enums.AccessLevel;
import enums.EventType;
import enums.ItemKind;
import com.gardetix.ApplicationCymeTra;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.CifraEventBroadcaster;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class LocalSearch {

    private static final Logger logger = Logger.getLogger(LocalSearch.class);

    /**
     * Created lazily by getInstance; the counter and target class below are shared by every task
     * it starts.
     */
    private static LocalSearch instance = null;

    /**
     * Class passed with the most recent search or clearSearch call. Tasks read it in onPostExecute
     * rather than keeping their own copy.
     */
    private Class targetClass;

    /**
     * Raised by both search and clearSearch, so a clear also makes any search still in flight
     * stale.
     */
    private Integer searchId = 0;
    private String query = null;

    private LocalSearch() {
    }

    public static LocalSearch getInstance() {
        if (instance == null) {
            instance = new LocalSearch();
        }

        return instance;
    }

    public void search(String query, Class targetClass) {
        this.targetClass = targetClass;

        // The pre-increment gives this task the new number; every earlier task now holds a smaller
        // one and will drop its result.
        LocalSearchTask searchTask = new LocalSearchTask(++searchId, query);

        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    public void clearSearch(String query, Class targetClass) {
        this.targetClass = targetClass;

        // Using the same counter means a running search is discarded and this task's null result
        // is delivered in its place.
        ClearSearchTask searchTask = new ClearSearchTask(++searchId, query);

        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    private class LocalSearchTask extends AsyncTask {

        private Integer searchId;
        private String query;

        private LocalSearchTask(Integer searchId, String query) {
            this.searchId = searchId;
            this.query = query;
        }

        private List searchFull() {
            try {
                try {
                    // The pause lets a newer call raise the counter first, so an overtaken task
                    // stops at its first id check without querying.
                    Thread.sleep(600);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                List items = new ArrayList();
                app.dao2.SongDao songDao2 = new app.dao2.SongDao(ApplicationCymeTra.getAppContext());
                dao.ArtistDao artistDao2 = new dao.ArtistDao(ApplicationCymeTra.getAppContext());
                app.dao.SongDao songDao = new app.dao.SongDao(ApplicationCymeTra.getAppContext());
                app.dao.ArtistDao artistDao = new app.dao.ArtistDao(ApplicationCymeTra.getAppContext());
                final List repertoire;
                final List artists;
                final List favoriteSuggestions;
                final List lightSuggestions;
                List itemsToDisplay = null;
                String limitMessage;
                List messages;

                // A newer search makes this one obsolete
                if (searchId == LocalSearch.this.searchId) {
                    repertoire = songDao.searchSongs(query);
                } else {
                    return null;
                }

                // The check is repeated before every DAO call, so a task overtaken partway through
                // skips the remaining queries.
                if (searchId == LocalSearch.this.searchId) {
                    artists = artistDao.searchArtistsByName(query, false);
                } else {
                    return null;
                }

                if (searchId == LocalSearch.this.searchId) {
                    favoriteSuggestions = songDao2.searchByName(query);
                } else {
                    return null;
                }

                if (searchId == LocalSearch.this.searchId) {
                    lightSuggestions = artistDao2.suggestNames(query, false);
                } else {
                    return null;
                }

                ItemKind artistItemKind = ItemKind.artista_pesquisa;
                ItemKind extraArtistItemKind = ItemKind.artista_extra_pesquisa;

                itemsToDisplay = CifraUtils.mergeFavoriteSuggestions(repertoire, favoriteSuggestions, ItemKind.musica_pesquisa,
                        ItemKind.musica_extra_pesquisa, ApplicationCymeTra.getAppContext());

                // Artist results from app.dao.ArtistDao and dao.ArtistDao are merged by
                // mergeLimitedSuggestions, with artista_pesquisa and artista_extra_pesquisa as the
                // two item kinds.
                List lightItemsToDisplay = CifraUtils.mergeLimitedSuggestions(artists, lightSuggestions, artistItemKind,
                        extraArtistItemKind, ApplicationCymeTra.getAppContext());

                // Artists are added before songs, so all artist items come first in the list.
                if (lightItemsToDisplay != null && lightItemsToDisplay.size() > 0) {
                    items.addAll(lightItemsToDisplay);
                }

                if (itemsToDisplay != null && itemsToDisplay.size() > 0) {
                    items.addAll(itemsToDisplay);
                }

                if (items.size() == 0) {
                    limitMessage = ApplicationCymeTra.getAppContext().getString(ResourceIds.noResultsMessage);
                } else {
                    // The message depends on both lists. For example, 6 artists and 5 songs give
                    // the combined text, 6 artists and 2 songs the artist text, 1 artist and 7
                    // songs the song text, and fewer than five of each give null.
                    if (lightItemsToDisplay.size() >= 5 && itemsToDisplay.size() >= 5) {
                        limitMessage = ApplicationCymeTra.getAppContext().getString(ResourceIds.artistAndSongLimitMessage);
                    } else if (lightItemsToDisplay.size() >= 5) {
                        limitMessage = ApplicationCymeTra.getAppContext().getString(ResourceIds.artistLimitMessage);
                    } else if (itemsToDisplay.size() >= 5) {
                        limitMessage = ApplicationCymeTra.getAppContext().getString(ResourceIds.songLimitMessage);
                    } else {
                        limitMessage = null;
                    }
                }

                // Two-element result: the items at index 0 and the message or null at index 1.
                messages = new ArrayList();
                messages.add(items);
                messages.add(limitMessage);

                return messages;
            } catch (Exception e) {
                // Failures are logged and give a null result, which is still broadcast if this
                // task is the latest.
                logger.error(e.getMessage(), e);
            }

            return null;
        }

        /**
         * Light-edition variant that uses only the app.dao song and artist DAOs. Songs are
         * converted with repertorioToItems and artists with toArtistEntryItems, and the id checks,
         * ordering and message thresholds are the same as in searchFull.
         */
        private List searchLight() {
            try {
                try {
                    Thread.sleep(600);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                List items = new ArrayList();
                app.dao.SongDao songDao = new app.dao.SongDao(ApplicationCymeTra.getAppContext());
                app.dao.ArtistDao artistDao = new app.dao.ArtistDao(ApplicationCymeTra.getAppContext());
                final List repertoire;
                final List artists;
                List itemsToDisplay;
                List lightItemsToDisplay;
                String limitMessage;
                List messages;

                if (searchId == LocalSearch.this.searchId) {
                    repertoire = songDao.searchSongs(query);
                } else {
                    return null;
                }

                if (searchId == LocalSearch.this.searchId) {
                    artists = artistDao.searchArtistsByName(query, false);
                } else {
                    return null;
                }

                ItemKind artistItemKind = ItemKind.artista_pesquisa;

                itemsToDisplay = CifraUtils.repertorioToItems(repertoire, ItemKind.musica_pesquisa,
                        ApplicationCymeTra.getAppContext());

                lightItemsToDisplay = CifraUtils.toArtistEntryItems(artists, artistItemKind,
                        ApplicationCymeTra.getAppContext());

                if (lightItemsToDisplay != null && lightItemsToDisplay.size() > 0) {
                    items.addAll(lightItemsToDisplay);
                }

                if (itemsToDisplay != null && itemsToDisplay.size() > 0) {
                    items.addAll(itemsToDisplay);
                }

                if (items.size() == 0) {
                    limitMessage = ApplicationCymeTra.getAppContext().getString(ResourceIds.noResultsMessage);
                } else {
                    if (lightItemsToDisplay.size() >= 5 && itemsToDisplay.size() >= 5) {
                        limitMessage = ApplicationCymeTra.getAppContext().getString(ResourceIds.artistAndSongLimitMessage);
                    } else if (lightItemsToDisplay.size() >= 5) {
                        limitMessage = ApplicationCymeTra.getAppContext().getString(ResourceIds.artistLimitMessage);
                    } else if (itemsToDisplay.size() >= 5) {
                        limitMessage = ApplicationCymeTra.getAppContext().getString(ResourceIds.songLimitMessage);
                    } else {
                        limitMessage = null;
                    }
                }

                messages = new ArrayList();
                messages.add(items);
                messages.add(limitMessage);

                return messages;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // An empty query skips the pause and all queries and returns null at once.
            // onPostExecute still broadcasts that null when the task is current.
            if (query.equals("")) {
                return null;
            } else {
                if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                    return searchFull();
                } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                    return searchLight();
                }
            }

            // Any access level other than FULL or LIGHT also ends here with null.
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Only the task matching the latest counter broadcasts; older tasks finish silently.
            if (searchId == LocalSearch.this.searchId) {
                CifraEventBroadcaster.getInstance().broadcastListWithType(EventType.pesquisa_local_finalizada, (List) result, targetClass);
            }
        }
    }

    /**
     * Does no search. Its only effect is to broadcast a null list under the search-finished event
     * type when it is still the latest task.
     */
    private class ClearSearchTask extends AsyncTask {

        private Integer searchId;
        private String query;

        private ClearSearchTask(Integer searchId, String query) {
            this.searchId = searchId;
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Both branches return null, so the outcome does not depend on the query text.
            if (query.equals("")) {
                return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (searchId == LocalSearch.this.searchId) {
                // Sends the same event type as a completed search, but with a null list and the
                // current target class.
                CifraEventBroadcaster.getInstance().broadcastListWithType(EventType.pesquisa_local_finalizada, (List) result, targetClass);
            }
        }
    }

}

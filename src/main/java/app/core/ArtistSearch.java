/*
 * Runs a song search limited to the artist currently selected in the navigation stack on a
 * background thread, then broadcasts the result list to observers. Each call to search gives a new
 * task a number. The task compares that number with the latest one before each DAO query and again
 * before broadcasting, so only the most recent search reaches listeners. The selected name is read
 * on the UI thread before the task starts. Artist lookups are cached in the singleton and reused
 * across tasks while that name still matches. The access level chooses between a two-source search
 * and a one-source search.
 */
package app.core;

import android.os.AsyncTask;

import model.Artist;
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

public class ArtistSearch {

    private static final Logger logger = Logger.getLogger(ArtistSearch.class);

    /**
     * Created lazily by getInstance; all callers share its search counter and its cached artists.
     */
    private static ArtistSearch instance = null;

    /**
     * Number of the latest search started. Each task keeps its own copy and becomes stale once
     * this value moves past it.
     */
    private Integer searchId = 0;
    /**
     * Artist found through app.dao.ArtistDao for the current preference. It is looked up again
     * only when null or when its name differs from the preference ignoring case, so a selection of
     * "Foo" reuses a cached "foo".
     */
    private Artist selectedArtist = null;
    /**
     * The same cache for the lookup done through dao.ArtistDao, used only by the full search.
     */
    private Artist selectedItem = null;

    private ArtistSearch() {
    }

    public static ArtistSearch getInstance() {
        if (instance == null) {
            instance = new ArtistSearch();
        }

        return instance;
    }

    public void search(String query) {
        // The pre-increment gives the new task the new number. For example, a task holding 3 that
        // is still running becomes stale once this call creates task 4.
        ArtistSearchTask searchTask = new ArtistSearchTask(++searchId, query);

        // Tasks run on the shared thread pool, so several can overlap. The id checks, not the
        // order they finish in, decide which result is kept.
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    private class ArtistSearchTask extends AsyncTask {

        private Integer searchId;
        private String query;
        /**
         * Name selected in NavigationStack, captured in onPreExecute on the UI thread and read
         * later by the background search methods.
         */
        private String preference;

        private ArtistSearchTask(Integer searchId, String query) {
            this.searchId = searchId;
            this.query = query;
        }

        private List searchFull() {
            try {
                try {
                    // The pause gives a newer search time to raise the counter, so a task
                    // overtaken while waiting returns null at its first id check without querying.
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
                List itemsToDisplay = null;
                String limitMessage;
                List messages;

                if (selectedArtist == null) {
                    selectedArtist = artistDao.findArtistByName(preference);
                } else if (!selectedArtist.getName().equalsIgnoreCase(preference)) {
                    selectedArtist = artistDao.findArtistByName(preference);
                }

                if (selectedItem == null) {
                    selectedItem = artistDao2.findByName(preference);
                } else if (!selectedItem.getName().equalsIgnoreCase(preference)) {
                    selectedItem = artistDao2.findByName(preference);
                }

                // A newer search makes this one obsolete
                if (searchId == ArtistSearch.this.searchId) {
                    // With no matching artist this source is null, and that null is passed on to
                    // mergeFavoriteSuggestions.
                    repertoire = selectedArtist != null ? songDao.searchSongsInArtist(query, selectedArtist) : null;
                } else {
                    return null;
                }

                // Checked again because the first query may take long enough for a newer search to
                // start.
                if (searchId == ArtistSearch.this.searchId) {
                    artists = selectedItem != null ? songDao2.searchByArtist(query, selectedItem) : null;
                } else {
                    return null;
                }

                itemsToDisplay = CifraUtils.mergeFavoriteSuggestions(repertoire, artists, ItemKind.musica_pesquisa,
                         ItemKind.musica_extra_pesquisa, ApplicationCymeTra.getAppContext());

                if (itemsToDisplay != null && itemsToDisplay.size() > 0) {
                    items.addAll(itemsToDisplay);
                }

                // No items gives the no-results text. Five or more, for example 5 or 12, gives the
                // song-limit text. One to four items give a null message.
                if (items.size() == 0) {
                    limitMessage = ApplicationCymeTra.getAppContext().getString(ResourceIds.noResultsMessage);
                } else {
                    if (itemsToDisplay.size() >= 5) {
                        limitMessage = ApplicationCymeTra.getAppContext().getString(ResourceIds.songLimitMessage);
                    } else {
                        limitMessage = null;
                    }
                }

                // The result is a two-element list: the item list at index 0 and the message,
                // possibly null, at index 1.
                messages = new ArrayList();
                messages.add(items);
                messages.add(limitMessage);

                return messages;
            } catch (Exception e) {
                // On any failure the method returns null after logging, and onPostExecute still
                // broadcasts that null if this search is current.
                logger.error(e.getMessage(), e);
            }

            return null;
        }

        /**
         * Light-edition variant that uses only the app.dao artist and its songs, converted by
         * repertorioToItems. It keeps the same pause, id check, result shape and message
         * thresholds.
         */
        private List searchLight() {
            try {
                try {
                    Thread.sleep(600);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                app.dao.SongDao songDao = new app.dao.SongDao(ApplicationCymeTra.getAppContext());
                app.dao.ArtistDao artistDao = new app.dao.ArtistDao(ApplicationCymeTra.getAppContext());
                final List repertoire;
                List itemsToDisplay;
                String limitMessage;
                List messages;

                if (selectedArtist == null) {
                    selectedArtist = artistDao.findArtistByName(preference);
                } else if (!selectedArtist.getName().equalsIgnoreCase(preference)) {
                    selectedArtist = artistDao.findArtistByName(preference);
                }

                if (searchId == ArtistSearch.this.searchId) {
                    repertoire = selectedArtist != null ? songDao.searchSongsInArtist(query, selectedArtist) : null;
                } else {
                    return null;
                }

                itemsToDisplay = CifraUtils.repertorioToItems(repertoire, ItemKind.artista_pesquisa,
                        ApplicationCymeTra.getAppContext());

                if (itemsToDisplay.size() == 0) {
                    limitMessage = ApplicationCymeTra.getAppContext().getString(ResourceIds.noResultsMessage);
                } else {
                    if (itemsToDisplay.size() >= 5) {
                        limitMessage = ApplicationCymeTra.getAppContext().getString(ResourceIds.songLimitMessage);
                    } else {
                        limitMessage = null;
                    }
                }

                messages = new ArrayList();
                messages.add(itemsToDisplay);
                messages.add(limitMessage);

                return messages;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the name stays fixed for the whole
            // task even if the selection changes meanwhile.
            preference = NavigationStack.getInstance().getSelectedName();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                return searchFull();
            } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                return searchLight();
            }

            // Any level other than FULL or LIGHT yields null, which is still broadcast when the
            // task is current.
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Skips the broadcast once a newer search has started, so an older task that finishes
            // late cannot replace newer results.
            if (searchId == ArtistSearch.this.searchId) {
                CifraEventBroadcaster.getInstance().broadcastList(EventType.pesquisa_artista_finalizada, (List) result);
            }
        }
    }

}

/*
 * Fetches user location data from a server on a background thread and announces it to the app.
 * updateLocation reads the whole response and parses it as JSON into SongDetails with Gson. It
 * then broadcasts the result, wrapped in a one-element list, as an atualizar_localizacao_usuario
 * event through CifraEventBroadcaster.
 */
package app.core;

import com.gardetix.ApplicationCymeTra;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.SongDetails;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import enums.EventType;
import app.res.ResourceIds;

public class LocationUpdater {

    private static LocationUpdater instance = null;
    protected static final Logger logger = Logger.getLogger(LocationUpdater.class);

    private LocationUpdater() {

    }

    public static LocationUpdater getInstance() {
        if (instance == null) {
            instance = new LocationUpdater();
        }
        return instance;
    }

    public void updateLocation() {
        // Each call creates a new single-thread executor, so the network read stays off the
        // calling thread.
        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The system property, when set, overrides the address taken from the string
                    // resource.
                    URL url = new URL(System.getProperty("servidor.localizacao", ApplicationCymeTra.getAppContext().getString(ResourceIds.resIdLowerQb)));
                    InputStream is = url.openStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    int r = 0;
                    StringBuilder sb = new StringBuilder();
                    // Reads one character at a time until read returns -1 at the end of the
                    // stream.
                    while ((r = reader.read()) != -1) {
                        sb.append((char) r);
                    }
                    Gson gson = new Gson();
                    SongDetails details = gson.fromJson(sb.toString(), SongDetails.class);
                    List<Object> object = new ArrayList<>();
                    object.add(details);
                    CifraEventBroadcaster.getInstance().broadcastList(EventType.atualizar_localizacao_usuario, object);
                } catch (Exception ex) {
                    // Any failure, whether network or parsing, is only logged, and no event is
                    // broadcast.
                    logger.error(ex.getMessage(), ex);
                }
            }
        });
    }
}

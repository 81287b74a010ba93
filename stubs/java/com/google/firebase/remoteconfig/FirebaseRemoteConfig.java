// Stand-in for Firebase Remote Config (firebase-config), which no registry here serves.
// There is no server: fetchAndActivate completes at once and the values are the app's defaults,
// read from the XML resource given to setDefaultsAsync. An id that is not an XML resource of this
// build falls back to the app's res/xml/remote_config_defaults.xml.
// A key without a default reads as 0, "" or false. A test's own call to publish sets a value as the
// console would; fetchAndActivate makes the published values active over the defaults.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;
    private final Map<String, String> values = new HashMap<>();
    private static final Map<String, String> published = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    public static void publish(String key, String value) {
        published.put(key, value);
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        try {
            // The app context comes from ActivityThread.currentApplication; if no Application
            // exists yet, that context is null and the task fails.
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            Resources resources = context.getResources();
            try {
                if (!"xml".equals(resources.getResourceTypeName(resourceId))) {
                    resourceId = 0;
                }
            } catch (Resources.NotFoundException e) {
                resourceId = 0;
            }
            if (resourceId == 0) {
                resourceId = resources.getIdentifier("remote_config_defaults", "xml", context.getPackageName());
            }
            try (XmlResourceParser parser = resources.getXml(resourceId)) {
                String tag = null;
                String key = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        tag = parser.getName();
                    } else if (event == XmlPullParser.END_TAG) {
                        tag = null;
                    } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                        values.put(key, parser.getText().trim());
                    }
                }
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Boolean> fetchAndActivate() {
        boolean activated = !active.equals(published);
        active.putAll(published);
        return Tasks.forResult(activated);
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getString(String key) {
        String value = active.containsKey(key) ? active.get(key) : values.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        // Only the text true, in any letter case, gives true; the SDK also takes 1, t, yes, y and
        // on.
        return Boolean.parseBoolean(getString(key));
    }
}

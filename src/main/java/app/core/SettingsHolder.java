/*
 * Holds one shared SettingsValue in a lazily created singleton; set replaces the whole object, so
 * callers still holding the old reference keep seeing the old values.
 */
package app.core;

public class SettingsHolder {

    private static SettingsHolder instance;
    private SettingsValue value;

    public SettingsHolder(){
        value = new SettingsValue();
    }

    public static SettingsHolder getInstance(){
        if(instance == null){
            instance = new SettingsHolder();
        }
        return instance;
    }

    public SettingsValue get(){
        return this.value;
    }
    public void set(SettingsValue v){
        this.value = v;
    }
}

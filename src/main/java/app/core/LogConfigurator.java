/*
 * Sets up log4j file logging and redoes that setup when the data directory changes. configure
 * sends logs to cymetra.log in the data directory, with DEBUG as the root level and only errors
 * from org.apache loggers, and then marks itself configured. As an Observer, update reacts to a
 * diretorio_modificado event coming from a CifraEventBroadcaster by configuring again, so the log
 * file moves to the new directory.
 */
package app.core;

import android.content.Context;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Level;

import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.CifraEventBroadcaster;

import enums.EventType;

public class LogConfigurator implements Observer {

        private static LogConfigurator instance;
        private Boolean configured;
        private Context context;

        public LogConfigurator(Context context){
                this.context = context;
                configured = false;
        }

        /**
         * Only the Context passed on the first call is kept; contexts passed on later calls are
         * ignored.
         */
        public static LogConfigurator getInstance(Context context){
                if (instance == null){
                        instance = new LogConfigurator(context);
                }
                return instance;
        }
        public void configure(){
                de.mindpipe.android.logging.log4j.LogConfigurator config = new de.mindpipe.android.logging.log4j.LogConfigurator();
                // The file name is appended directly to the directory string, so that string has
                // to end with a separator for the log to land inside the directory.
                config.setFileName(AppPreferences.getDataDirectory(this.context) + "cymetra.log");
                config.setRootLevel(Level.DEBUG);
                config.setLevel("org.apache", Level.ERROR);
                config.configure();
                configured = true;
        }
        public Boolean isConfigured(){
                return configured;
        }
        @Override
        public void update(Observable o, Object arg) {
                try{
                        // An argument that is not an ActionEvent makes this cast throw; the catch
                        // below only prints the stack trace.
                        ActionEvent event = (ActionEvent)arg;

                        if(o instanceof CifraEventBroadcaster){
                                if(event.getType() == EventType.diretorio_modificado){
                                        this.configure();
                                }
                        }
                }catch (Exception e){
                        e.printStackTrace();
                }
        }

}

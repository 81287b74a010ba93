/*
 * Publishes application events to every java.util.Observer registered on the shared instance. Each
 * broadcast method wraps the event type in an ActionEvent, optionally with a list and a class,
 * marks the bus changed and calls notifyObservers. Observers are called one after another on the
 * caller's thread. Any exception thrown while building or delivering the event, including one
 * thrown by an observer, is logged here and never reaches the caller.
 */
package com.gardetix.modelo;

import java.util.List;
import java.util.Observable;

import org.apache.log4j.Logger;

import enums.EventType;

/**
 * Event bus on java.util.Observable; observers get an ActionEvent as the argument.
 */
public class CifraEventBroadcaster extends Observable {
    /**
     * Shared bus; observers must register on this same instance to hear the broadcasts.
     */
    private static CifraEventBroadcaster instance;
    private static final Logger logger = Logger.getLogger(CifraEventBroadcaster.class);

    /**
     * Lazily creates the shared bus on first call.
     */
    public static CifraEventBroadcaster getInstance() {
        if (instance == null) {
            instance = new CifraEventBroadcaster();
        }

        return instance;
    }

    /**
     * Sends only the event type, with no list and no class.
     */
    public void broadcast(EventType eventType) {
        try {
            ActionEvent event = new ActionEvent(eventType);
            // notifyObservers does nothing unless setChanged ran first.
            setChanged();
            notifyObservers(event);
        } catch (Exception e) {
            // If an observer throws, Observable stops delivering at that observer, so observers
            // not yet notified miss this event.
            logger.error(e.getMessage(), e);
        }
    }

    public void broadcastWithType(EventType eventType, Class clazz) {
        try {
            // Sends no list, only type and class.
            ActionEvent event = new ActionEvent(eventType, null, clazz);
            setChanged();
            notifyObservers(event);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Sends a list but no class; ImportDatabaseTask uses this to send a one-element list holding
     * the imported file's path.
     */
    public void broadcastList(EventType eventType, List list) {
        try {
            ActionEvent event = new ActionEvent(eventType, list);
            setChanged();
            notifyObservers(event);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Sends both a list and a class in the same event.
     */
    public void broadcastListWithType(EventType eventType, List list, Class clazz) {
        try {
            ActionEvent event = new ActionEvent(eventType, list, clazz);
            setChanged();
            notifyObservers(event);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}

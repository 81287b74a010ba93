/*
 * Lazily created shared Observable. postEvent wraps an EventKind in a CachedItem and delivers it
 * as the update argument to the registered observers.
 */
package com.gardetix.modelo;

import java.util.Observable;

import org.apache.log4j.Logger;

import enums.EventKind;

/**
 * Classe responsável conter método para postar um evento.
 */
public class AppEventBus extends Observable {
    private static final Logger logger = Logger.getLogger(AppEventBus.class);

    private static AppEventBus instance;
    public static AppEventBus getInstance() {
        if (instance == null) {
            instance = new AppEventBus();
        }
        return instance;
    }

    public void postEvent(EventKind eventKind) {
        try {
            CachedItem trigger = new CachedItem(eventKind);
            // Observable.notifyObservers does nothing unless the changed flag is set, and it
            // clears the flag afterwards, so each post sets it again.
            this.setChanged();
            this.notifyObservers(trigger);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}

/*
 * Immutable carrier of an event type with an optional raw list of targets and an optional target
 * class. The shorter constructors leave the omitted fields null, so callers of getTargets and
 * getTargetClass must check for null.
 */
package com.gardetix.modelo;

import java.util.List;

import enums.EventType;

/**
 * Classe tipo TO que carrega um tipo de evento, uma lista e uma classe.
 */
public class ActionEvent {
    private EventType type;
    private List targets;
    private Class targetClass;

    public ActionEvent(EventType type, List targets, Class targetClass) {
        this.type = type;
        this.targets = targets;
        this.targetClass = targetClass;
    }

    public EventType getType() {
        return type;
    }

    public Class getTargetClass() {
        return targetClass;
    }

    public List getTargets() {
        return targets;
    }

    public ActionEvent(EventType type, List targets) {
        this.type = type;
        this.targets = targets;
        this.targetClass = null;
    }

    public ActionEvent(EventType type) {
        this.type = type;
        this.targets = null;
        this.targetClass = null;
    }
}

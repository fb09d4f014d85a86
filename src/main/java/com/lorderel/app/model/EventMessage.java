/*
 * Carries a single backPressed flag, fixed when the event is created.
 */
package com.lorderel.app.model;

public class EventMessage {
    public boolean backPressed;

    public EventMessage(boolean backPressed) {
        this.backPressed = backPressed;
    }
}

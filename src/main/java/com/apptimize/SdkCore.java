/*
 * Owns one SessionState and one EventReporter, both created in the constructor and handed out by
 * getters, so every caller shares the same instances.
 */
package com.apptimize;

public class SdkCore {

    public static boolean c;

    private final SessionState sessionState;
    private final EventReporter eventReporter;

    public SdkCore() {
        this.sessionState = new SessionState();
        this.eventReporter = new EventReporter();
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    public EventReporter getEventReporter() {
        return eventReporter;
    }
}

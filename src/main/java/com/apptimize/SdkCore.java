package com.apptimize;

public class SdkCore {

    public static boolean c;

    private final SessionState f;
    private final EventReporter d;

    public SdkCore() {
        this.f = new SessionState();
        this.d = new EventReporter();
    }

    public SessionState f() {
        return f;
    }

    public EventReporter d() {
        return d;
    }
}

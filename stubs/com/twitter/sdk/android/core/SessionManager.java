/*
 * Stand-in for the Twitter kit's com.twitter.sdk.android.core.SessionManager (the Twitter kit is not on Maven Central): holds
 * the active session.
 */
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    private volatile T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        this.activeSession = session;
    }

    public void clearActiveSession() {
        this.activeSession = null;
    }
}

// Stand-in for com.facebook.GraphRequest (Facebook SDK), not the real SDK: only the type of the callback that
// AppEventsLogger.updateUserProperties takes; no request is sent from this machine.
package com.facebook;

public class GraphRequest {

    public interface Callback {
    }
}

package com.ralvovia.fixpro.feed;

import quickfix.Log;

/**
 * An empty implementation that doesn't do any logging.
 */
public class NullLog implements Log {


    /**
     * Every callback discards its input, so a session using this log records nothing.
     */
    public void clear() {
    }

    public void onErrorEvent(String arg0) {
    }

    public void onEvent(String arg0) {
    }

    public void onIncoming(String arg0) {
    }

    public void onOutgoing(String arg0) {
    }

}

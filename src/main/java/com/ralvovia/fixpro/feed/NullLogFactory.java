package com.ralvovia.fixpro.feed;

import quickfix.Log;
import quickfix.LogFactory;
import quickfix.SessionID;

/**
 * Factory that returns a NullLog for every session; createLog() is not supported.
 */
public class NullLogFactory implements LogFactory {

    /**
     * Only create(SessionID) is supported; this method always throws.
     */
    public Log createLog() {
        throw new UnsupportedOperationException("This method is not implemented (see qfj docs)");
    }

    /**
     * Each call returns a separate NullLog instance.
     */
    public Log create(SessionID sessid) {
        return new NullLog();
    }
}

/*
 * Wraps a single mutable tradeID string, null until setTradeID assigns it.
 */
package com.ralvovia.fixpro.model;

public class TradeReference {
    private String tradeID;

    public String getTradeID() {
        return tradeID;
    }

    public void setTradeID(String tradeID) {
        this.tradeID = tradeID;
    }
}

/*
 * Holds the program's settings, which Spring fills in from property keys when it creates this
 * bean, and hands them out through read-only getters. Other beans receive this one by injection
 * and read limits, hours, symbol names and file names from it. Each value is placed into its field
 * after construction, so it cannot be read from this class's constructor.
 */
package com.ralvovia.fixpro.util;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Settings of the program, read from application.properties.
 */
@Component
public class Util {
    /**
     * A key that no property source supplies stops the application from starting, since no field
     * here has a default.
     */
    @Value("${fixpro.broker-name}")
    private String brokerName;
    @Value("${fixpro.comment-length-limit}")
    private int commentLengthLimit;
    @Value("${fixpro.order-trade-limit}")
    private int orderTradeLimit;
    @Value("${fixpro.closed-trades-limit}")
    private int closedTradesLimit;
    @Value("${fixpro.cancelled-orders-limit}")
    private int cancelledOrdersLimit;
    @Value("${fixpro.transactions-limit}")
    private int transactionsLimit;
    @Value("${fixpro.expiration-check-enabled}")
    private boolean expirationCheckEnabled;
    @Value("${fixpro.start-end-hour}")
    private int startEndHour;
    @Value("${fixpro.swap-calc-hour}")
    private int swapCalcHour;
    /**
     * Spring converts the property into a list, so a comma-separated value gives one entry per
     * name.
     */
    @Value("${fixpro.default-symbol-names}")
    private List<String> defaultSymbolNames;
    @Value("${fixpro.lots-per-order}")
    private double lotsPerOrder;
    /**
     * This key lives under fix rather than fixpro, and a command-line argument such as
     * --fix.order-config-file replaces it at start.
     */
    @Value("${fix.order-config-file}")
    private String configFileName;

    public String getBrokerName() {
        return brokerName;
    }
    public int getCommentLengthLimit() {
        return commentLengthLimit;
    }
    public int getOrderTradeLimit() {
        return orderTradeLimit;
    }
    public int getClosedTradesLimit() {
        return closedTradesLimit;
    }
    public int getCancelledOrdersLimit() {
        return cancelledOrdersLimit;
    }
    public int getTransactionsLimit() {
        return transactionsLimit;
    }
    public boolean isExpirationCheckEnabled() {
        return expirationCheckEnabled;
    }
    public int getStartEndHour() {
        return startEndHour;
    }
    public int getSwapCalcHour() {
        return swapCalcHour;
    }
    /**
     * Returns the list held in this bean itself, so callers share one instance.
     */
    public List<String> getDefaultSymbolNames() {
        return defaultSymbolNames;
    }
    public double getLotsPerOrder() {
        return lotsPerOrder;
    }
    /* the FIX order session's settings file name */
    public String getConfigFileName() {
        return configFileName;
    }
}

package com.ralvovia.fixpro.model;

import lombok.Getter;
import lombok.Setter;

/**
 * An execution or position report from the liquidity provider. The codes are FIX characters held
 * as strings: execType "F" trade, "8" rejected; side "1" buy, "2" sell.
 */
@Getter
@Setter
public class OrderUpdate {
    private String lpName;
    private long sendingTime;
    private String clOrdID;
    private String orderID;
    private String execID;
    private String execType;
    private String ordStatus;
    private String timeInForce;
    private String symbol;
    private String symbolName;
    private String side;
    private double avgPx;
    private double orderQty;
    private double leavesQty;
    private double cumQty;
    private String text;
    private long transactTime;
    private String ordType;
    private String posID;
    private double swap;
}

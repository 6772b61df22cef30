package com.ralvovia.fixpro.model;

import lombok.Getter;
import lombok.Setter;

/**
 * One price of a symbol from the liquidity provider; time is in epoch seconds.
 */
@Getter
@Setter
public class Tick {
    private int tickType;
    private String symbolName;
    private int timeZone;
    private long time;
    private double bid;
    private double ask;
    private double volume;
}

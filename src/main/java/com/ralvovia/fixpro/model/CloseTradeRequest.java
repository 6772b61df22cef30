package com.ralvovia.fixpro.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of a close-trade request. units is "ALL" to close the whole trade.
 */
@Getter
@Setter
public class CloseTradeRequest {
    private double price;
    private int slippage;
    private String units;
}

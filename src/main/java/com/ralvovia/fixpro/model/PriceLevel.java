/*
 * Pairs a price with a liquidity amount as two mutable doubles, both 0.0 until their setters run.
 */
package com.ralvovia.fixpro.model;

public class PriceLevel {
    private double price;
    private double liquidity;

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getLiquidity() {
        return liquidity;
    }

    public void setLiquidity(double liquidity) {
        this.liquidity = liquidity;
    }
}

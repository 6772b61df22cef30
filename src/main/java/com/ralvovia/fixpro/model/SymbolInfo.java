/*
 * Holds one symbol's settings as a mutable record: names, toFixed, four swap values, a special-day
 * flag and day number, leverage and lot limits, eight Cmmssn values, a display name, a price
 * distance, spread and lot unit. It mirrors most of Symbol's fields but has no id, no bid1 or
 * ask1, no lpSymbolName or lpLotsUnit and no symbolType, and its Cmmssn names lack Symbol's
 * trailing 1. It carries no Jackson annotation, and every accessor reads or writes one field
 * directly with no checks.
 */
package com.ralvovia.fixpro.model;

public class SymbolInfo {
    /**
     * symbolName and tradableSymbol are separate strings; nothing here requires them to match or
     * differ, and both are null until set.
     */
    private String symbolName;	  //快采集品种名
    private String basicCurrency;  //XAU(Gold)
    private String tradableSymbol;	 //交易报的品种名
    private double toFixed;
    /**
     * The four swap values are independent; choosing between cy and trd or Buy and Sell is left to
     * whatever reads them.
     */
    private double cyBuySwap;
    private double cySellSwap;
    private double trdBuySwap;
    private double trdSellSwap;
    /**
     * The flag and the int day number are stored apart, so specialDay keeps its value even when
     * bSpecialDay is false; the isbSpecialDay and setbSpecialDay pair gives bean tools the
     * property name bSpecialDay.
     */
    private boolean bSpecialDay;
    private int specialDay;
    /**
     * leverage and lotsLimit are plain doubles; a zero or negative value is stored as is, since
     * nothing here rejects it.
     */
    private double leverage;
    private double lotsLimit;
    /**
     * These eight values use the same cy/trd, Buy/Sell and Opn/Clsd layout as Symbol's Cmmssn1
     * fields, differing only in the trailing 1 of the names.
     */
    private double cyBuyOpnCmmssn;
    private double cyBuyClsdCmmssn;
    private double cySellOpnCmmssn;
    private double cySellClsdCmmssn;
    private double trdBuyOpnCmmssn;
    private double trdBuyClsdCmmssn;
    private double trdSellOpnCmmssn;
    private double trdSellClsdCmmssn;
    /**
     * displayName is its own string and is never filled from symbolName or tradableSymbol.
     */
    private String displayName;
    /**
     * lotsMinLimit, lotsStep and lotsLimit are not checked against each other, so a minimum above
     * the limit or a step of 0 is kept.
     */
    private double lotsMinLimit;
    private double lotsStep;
    /**
     * limitStopMin and spread are stored values with no link to any quote, since this class holds
     * no bid or ask.
     */
    private double limitStopMin;
    private double spread;
    /**
     * lotsUnit has no lpLotsUnit counterpart here, unlike Symbol.
     */
    private double lotsUnit;

    public String getSymbolName() {
        return symbolName;
    }

    public void setSymbolName(String symbolName) {
        this.symbolName = symbolName;
    }

    public String getBasicCurrency() {
        return basicCurrency;
    }

    public void setBasicCurrency(String basicCurrency) {
        this.basicCurrency = basicCurrency;
    }

    public String getTradableSymbol() {
        return tradableSymbol;
    }

    public void setTradableSymbol(String tradableSymbol) {
        this.tradableSymbol = tradableSymbol;
    }

    public double getToFixed() {
        return toFixed;
    }

    public void setToFixed(double toFixed) {
        this.toFixed = toFixed;
    }

    public double getCyBuySwap() {
        return cyBuySwap;
    }

    public void setCyBuySwap(double cyBuySwap) {
        this.cyBuySwap = cyBuySwap;
    }

    public double getCySellSwap() {
        return cySellSwap;
    }

    public void setCySellSwap(double cySellSwap) {
        this.cySellSwap = cySellSwap;
    }

    public double getTrdBuySwap() {
        return trdBuySwap;
    }

    public void setTrdBuySwap(double trdBuySwap) {
        this.trdBuySwap = trdBuySwap;
    }

    public double getTrdSellSwap() {
        return trdSellSwap;
    }

    public void setTrdSellSwap(double trdSellSwap) {
        this.trdSellSwap = trdSellSwap;
    }

    public boolean isbSpecialDay() {
        return bSpecialDay;
    }

    public void setbSpecialDay(boolean bSpecialDay) {
        this.bSpecialDay = bSpecialDay;
    }

    public int getSpecialDay() {
        return specialDay;
    }

    public void setSpecialDay(int specialDay) {
        this.specialDay = specialDay;
    }

    public double getLeverage() {
        return leverage;
    }

    public void setLeverage(double leverage) {
        this.leverage = leverage;
    }

    public double getLotsLimit() {
        return lotsLimit;
    }

    public void setLotsLimit(double lotsLimit) {
        this.lotsLimit = lotsLimit;
    }

    public double getCyBuyOpnCmmssn() {
        return cyBuyOpnCmmssn;
    }

    public void setCyBuyOpnCmmssn(double cyBuyOpnCmmssn) {
        this.cyBuyOpnCmmssn = cyBuyOpnCmmssn;
    }

    public double getCyBuyClsdCmmssn() {
        return cyBuyClsdCmmssn;
    }

    public void setCyBuyClsdCmmssn(double cyBuyClsdCmmssn) {
        this.cyBuyClsdCmmssn = cyBuyClsdCmmssn;
    }

    public double getCySellOpnCmmssn() {
        return cySellOpnCmmssn;
    }

    public void setCySellOpnCmmssn(double cySellOpnCmmssn) {
        this.cySellOpnCmmssn = cySellOpnCmmssn;
    }

    public double getCySellClsdCmmssn() {
        return cySellClsdCmmssn;
    }

    public void setCySellClsdCmmssn(double cySellClsdCmmssn) {
        this.cySellClsdCmmssn = cySellClsdCmmssn;
    }

    public double getTrdBuyOpnCmmssn() {
        return trdBuyOpnCmmssn;
    }

    public void setTrdBuyOpnCmmssn(double trdBuyOpnCmmssn) {
        this.trdBuyOpnCmmssn = trdBuyOpnCmmssn;
    }

    public double getTrdBuyClsdCmmssn() {
        return trdBuyClsdCmmssn;
    }

    public void setTrdBuyClsdCmmssn(double trdBuyClsdCmmssn) {
        this.trdBuyClsdCmmssn = trdBuyClsdCmmssn;
    }

    public double getTrdSellOpnCmmssn() {
        return trdSellOpnCmmssn;
    }

    public void setTrdSellOpnCmmssn(double trdSellOpnCmmssn) {
        this.trdSellOpnCmmssn = trdSellOpnCmmssn;
    }

    public double getTrdSellClsdCmmssn() {
        return trdSellClsdCmmssn;
    }

    public void setTrdSellClsdCmmssn(double trdSellClsdCmmssn) {
        this.trdSellClsdCmmssn = trdSellClsdCmmssn;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public double getLotsMinLimit() {
        return lotsMinLimit;
    }

    public void setLotsMinLimit(double lotsMinLimit) {
        this.lotsMinLimit = lotsMinLimit;
    }

    public double getLotsStep() {
        return lotsStep;
    }

    public void setLotsStep(double lotsStep) {
        this.lotsStep = lotsStep;
    }

    public double getLimitStopMin() {
        return limitStopMin;
    }

    public void setLimitStopMin(double limitStopMin) {
        this.limitStopMin = limitStopMin;
    }

    public double getSpread() {
        return spread;
    }

    public void setSpread(double spread) {
        this.spread = spread;
    }

    public double getLotsUnit() {
        return lotsUnit;
    }

    public void setLotsUnit(double lotsUnit) {
        this.lotsUnit = lotsUnit;
    }

}

/*
 * Carries one position's stored state as plain mutable fields: account id, symbol name, average
 * price, commission, lots, three profit and loss figures, two swap values, a currency, a toFixed
 * value and two int codes. Each getter returns its field as stored and each setter overwrites it
 * without checks, so a new instance holds null strings and zero numbers until filled.
 */
package com.ralvovia.fixpro.model;

public class Position {
    private String accountId;
    private String symbolName;	  //快采集品种名
    /**
     * averagePrice, commission and lots are doubles, so a value such as 0.1 is held only
     * approximately and sums of lots can drift by tiny amounts; compare them with a tolerance
     * rather than ==.
     */
    private double averagePrice;
    private double commission;
    private double lots;
    /**
     * pl, resettablePL and unrealizedPL are independent fields; nothing here derives one from
     * another, so code that updates one must set the others itself.
     */
    private double pl;
    private double resettablePL;
    private double unrealizedPL;
    /**
     * swap and basicSwap are likewise separate, with no link between them in this class.
     */
    private double swap;
    /**
     * positionType and level are bare ints whose setters accept any value, negatives included.
     */
    private int positionType;
    private double basicSwap;
    private String currency;
    private double toFixed;
    private int level;

    public String getAccountId() {
        return accountId;
    }
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
    public String getSymbolName() {
        return symbolName;
    }
    public void setSymbolName(String symbolName) {
        this.symbolName = symbolName;
    }
    public double getAveragePrice() {
        return averagePrice;
    }
    public void setAveragePrice(double averagePrice) {
        this.averagePrice = averagePrice;
    }
    public double getCommission() {
        return commission;
    }
    public void setCommission(double commission) {
        this.commission = commission;
    }
    public double getLots() {
        return lots;
    }
    public void setLots(double lots) {
        this.lots = lots;
    }
    public double getPl() {
        return pl;
    }
    public void setPl(double pl) {
        this.pl = pl;
    }
    public double getResettablePL() {
        return resettablePL;
    }
    public void setResettablePL(double resettablePL) {
        this.resettablePL = resettablePL;
    }
    public double getUnrealizedPL() {
        return unrealizedPL;
    }
    public void setUnrealizedPL(double unrealizedPL) {
        this.unrealizedPL = unrealizedPL;
    }
    public double getSwap() {
        return swap;
    }
    public void setSwap(double swap) {
        this.swap = swap;
    }
    public int getPositionType() {
        return positionType;
    }
    public void setPositionType(int positionType) {
        this.positionType = positionType;
    }
    public double getBasicSwap() {
        return basicSwap;
    }
    public void setBasicSwap(double basicSwap) {
        this.basicSwap = basicSwap;
    }
    public String getCurrency() {
        return currency;
    }
    public void setCurrency(String currency) {
        this.currency = currency;
    }
    public double getToFixed() {
        return toFixed;
    }
    public void setToFixed(double toFixed) {
        this.toFixed = toFixed;
    }
    public int getLevel() {
        return level;
    }
    public void setLevel(int level) {
        this.level = level;
    }

}

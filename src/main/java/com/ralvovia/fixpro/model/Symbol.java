/*
 * Describes one symbol as a mutable record that Jackson can fill from JSON through its setters:
 * names, two quote fields, eight Cmmssn1 values, four swap values, lot sizing limits, leverage,
 * spread and an int type code. Each getter and setter maps one field directly with no validation.
 * A freshly built instance holds null strings, false flags and zero numbers until populated.
 */
package com.ralvovia.fixpro.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * ignoreUnknown makes Jackson skip JSON keys that match no property here instead of raising an
 * unrecognized-property error, so extra keys in the source data do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Symbol {
    /**
     * FOREX, CRYPTO and USSTOCK are distinct int codes 0, 1 and 2; symbolType is a plain int and
     * setSymbolType accepts any value, so a stored code may match none of them.
     */
    public static final int FOREX = 0;
    public static final int CRYPTO = 1;
    public static final int USSTOCK = 2;

    /**
     * id is a long primitive, so an instance never assigned an id reads 0 rather than null, and
     * that cannot be told apart from a real zero id.
     */
    private long id;
    private String symbolName;
    private String basicCurrency;
    private String tradableSymbol;
    private double toFixed;
    /**
     * bid1 and ask1 are independent doubles; nothing here keeps bid1 at or below ask1.
     */
    private double bid1;	  //快采集行情
    private double ask1;	  //快采集行情
    /**
     * The eight Cmmssn1 fields split by cy/trd prefix, Buy/Sell and Opn/Clsd, each set on its own;
     * SymbolInfo has the same eight without the trailing 1, so a property copy that matches by
     * name will not pair them.
     */
    private double cyBuyOpnCmmssn1;
    private double cyBuyClsdCmmssn1;
    private double cySellOpnCmmssn1;
    private double cySellClsdCmmssn1;
    private double trdBuyOpnCmmssn1;
    private double trdBuyClsdCmmssn1;
    private double trdSellOpnCmmssn1;
    private double trdSellClsdCmmssn1;
    /**
     * The four swap fields follow the same cy/trd and Buy/Sell split, with no Opn/Clsd variants.
     */
    private double cyBuySwap;
    private double cySellSwap;
    private double trdBuySwap;
    private double trdSellSwap;
    /**
     * bSpecialDay and specialDay are stored separately, so setting one never changes the other;
     * the accessors isbSpecialDay and setbSpecialDay keep the lowercase b, so bean tools see the
     * property as bSpecialDay.
     */
    private boolean bSpecialDay;
    private int specialDay;
    /**
     * leverage, lotsLimit, lotsMinLimit and lotsStep are doubles with no range check, so a minimum
     * above the limit, a zero step or zero leverage is stored as given.
     */
    private double leverage;
    private double lotsLimit;
    private String displayName; //用户界面显示用
    private double lotsMinLimit;
    private double lotsStep;
    /**
     * lpSymbolName and lpLotsUnit exist only here and not in SymbolInfo, as do id, bid1, ask1 and
     * symbolType.
     */
    private String lpSymbolName;
    private double limitStopMin;	     //限价止损价距
    private double lpLotsUnit;     	  //liquidity provider lots unit
    /**
     * spread is a stored value, not computed from bid1 and ask1, so it does not follow changes to
     * the quote fields.
     */
    private double spread;
    private int  symbolType;
    /**
     * lotsUnit sits beside lpLotsUnit as a second, independent unit value; any conversion between
     * them is left to callers.
     */
    private double lotsUnit;

    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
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
    public double getBid1() {
        return bid1;
    }
    public void setBid1(double bid1) {
        this.bid1 = bid1;
    }
    public double getAsk1() {
        return ask1;
    }
    public void setAsk1(double ask1) {
        this.ask1 = ask1;
    }
    public double getCyBuyOpnCmmssn1() {
        return cyBuyOpnCmmssn1;
    }
    public void setCyBuyOpnCmmssn1(double cyBuyOpnCmmssn1) {
        this.cyBuyOpnCmmssn1 = cyBuyOpnCmmssn1;
    }
    public double getCyBuyClsdCmmssn1() {
        return cyBuyClsdCmmssn1;
    }
    public void setCyBuyClsdCmmssn1(double cyBuyClsdCmmssn1) {
        this.cyBuyClsdCmmssn1 = cyBuyClsdCmmssn1;
    }
    public double getCySellOpnCmmssn1() {
        return cySellOpnCmmssn1;
    }
    public void setCySellOpnCmmssn1(double cySellOpnCmmssn1) {
        this.cySellOpnCmmssn1 = cySellOpnCmmssn1;
    }
    public double getCySellClsdCmmssn1() {
        return cySellClsdCmmssn1;
    }
    public void setCySellClsdCmmssn1(double cySellClsdCmmssn1) {
        this.cySellClsdCmmssn1 = cySellClsdCmmssn1;
    }
    public double getTrdBuyOpnCmmssn1() {
        return trdBuyOpnCmmssn1;
    }
    public void setTrdBuyOpnCmmssn1(double trdBuyOpnCmmssn1) {
        this.trdBuyOpnCmmssn1 = trdBuyOpnCmmssn1;
    }
    public double getTrdBuyClsdCmmssn1() {
        return trdBuyClsdCmmssn1;
    }
    public void setTrdBuyClsdCmmssn1(double trdBuyClsdCmmssn1) {
        this.trdBuyClsdCmmssn1 = trdBuyClsdCmmssn1;
    }
    public double getTrdSellOpnCmmssn1() {
        return trdSellOpnCmmssn1;
    }
    public void setTrdSellOpnCmmssn1(double trdSellOpnCmmssn1) {
        this.trdSellOpnCmmssn1 = trdSellOpnCmmssn1;
    }
    public double getTrdSellClsdCmmssn1() {
        return trdSellClsdCmmssn1;
    }
    public void setTrdSellClsdCmmssn1(double trdSellClsdCmmssn1) {
        this.trdSellClsdCmmssn1 = trdSellClsdCmmssn1;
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
    public String getLpSymbolName() {
        return lpSymbolName;
    }
    public void setLpSymbolName(String lpSymbolName) {
        this.lpSymbolName = lpSymbolName;
    }
    public double getLimitStopMin() {
        return limitStopMin;
    }
    public void setLimitStopMin(double limitStopMin) {
        this.limitStopMin = limitStopMin;
    }
    public double getLpLotsUnit() {
        return lpLotsUnit;
    }
    public void setLpLotsUnit(double lpLotsUnit) {
        this.lpLotsUnit = lpLotsUnit;
    }
    public double getSpread() {
        return spread;
    }
    public void setSpread(double spread) {
        this.spread = spread;
    }
    public int getSymbolType() {
        return symbolType;
    }
    public void setSymbolType(int symbolType) {
        this.symbolType = symbolType;
    }
    public double getLotsUnit() {
        return lotsUnit;
    }
    public void setLotsUnit(double lotsUnit) {
        this.lotsUnit = lotsUnit;
    }

}

/*
 * Order record whose codes are text: state, type, time in force and reason are strings, and the
 * constants below give string names matching the int codes of the same names in Order. Account
 * keeps its pendingOrders and cancelledOrders as lists of it, and OrderList wraps a list of it.
 * Each field is read and written only through a plain getter and setter with no checks, so callers
 * decide which values are stored.
 */
package com.ralvovia.fixpro.model;

import java.util.List;

public class OrderInfo {
    /**
     * Names for state. setState takes any string, so nothing ties state to one of these constants.
     */
    public static final String PENDING = "PENDING";
    public static final String FILLED = "FILLED";
    public static final String TRIGGERED = "TRIGGERED";
    public static final String CANCELLED = "CANCELLED";

    public static final String REPLACED = "REPLACED";
    public static final String ALL = "ALL";

    public static final String MARGIN_NOT_ENOUGH_REJECTED = "MARGIN_NOT_ENOUGH_REJECTED";
    public static final String MARKET_REJECTED = "MARKET_REJECTED";

    public static final String BALANCE_NOT_ENOUGH_TO_WITHDRAW = "BALANCE_NOT_ENOUGH_TO_WITHDRAW";
    public static final String MARGIN_NOT_ENOUGH_TO_WITHDRAW = "MARGIN_NOT_ENOUGH_TO_WITHDRAW";

    /**
     * Match Order's MARKET_ORDER (-1) and ORDER_FILL (-2). No field here is tied to them, so
     * callers choose where they go.
     */
    public static final String MARKET_ORDER = "MARKET_ORDER";
    public static final String ORDER_FILL = "ORDER_FILL";

    /**
     * Matches Order's reason code 1, but the reason field here is a String.
     */
    public static final String TRANSFER_FUNDS = "TRANSFER_FUNDS";

    /**
     * Order kinds matching Order's codes 2 to 6 and OrderRequest's strings of the same names and
     * values.
     */
    public static final String MARKET = "MARKET";
    public static final String LIMIT = "LIMIT";
    public static final String STOP = "STOP";
    public static final String TAKE_PROFIT = "TAKE_PROFIT";
    public static final String STOP_LOSS = "STOP_LOSS";

    /**
     * Time-in-force names. GTC is also one, 3 in Order, even though it sits below NAN. NAN is
     * Order's no-direction code 0.
     */
    public static final String FOK = "FOK";
    public static final String IOC = "IOC";

    public static final String NAN = "NAN";
    public static final String GTC = "GTC";

    /**
     * A String here, while Order keeps its id as a long.
     */
    private String id;
    /**
     * createTime, filledTime and cancelledTime stay 0 until set. Nothing here fixes their unit.
     */
    private long createTime;
    private String fillingTransactionID;
    private String cancellingTransactionID;
    private long filledTime;
    private long cancelledTime;
    /**
     * Stays null until set. The setter stores the caller's list itself, so later changes to that
     * list show here.
     */
    private List<String> tradeClosedIDs;
    private String instrument;
    /**
     * Quantity as a double. Order counts size in lots, and nothing here converts one to the other.
     */
    private double units;
    private String state;
    private String type;
    private String positionFill;
    private String timeInForce;
    private String tradeOpenedID;
    private double price;
    private double donePrice;
    private String comment;
    private int magicNumber;
    private int slippage;
    private long expiration;
    // reason why order didn't do what it was created for
    private String reason;

    /**
     * Both stay null until set, so callers must check for null before reading a price.
     */
    private OnFillOrder takeProfitOnFill;
    private OnFillOrder stopLossOnFill;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public long getCreateTime() {
        return createTime;
    }
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
    public String getFillingTransactionID() {
        return fillingTransactionID;
    }
    public void setFillingTransactionID(String fillingTransactionID) {
        this.fillingTransactionID = fillingTransactionID;
    }
    public String getCancellingTransactionID() {
        return cancellingTransactionID;
    }
    public void setCancellingTransactionID(String cancellingTransactionID) {
        this.cancellingTransactionID = cancellingTransactionID;
    }
    public long getFilledTime() {
        return filledTime;
    }
    public void setFilledTime(long filledTime) {
        this.filledTime = filledTime;
    }
    public long getCancelledTime() {
        return cancelledTime;
    }
    public void setCancelledTime(long cancelledTime) {
        this.cancelledTime = cancelledTime;
    }
    public List<String> getTradeClosedIDs() {
        return tradeClosedIDs;
    }
    public void setTradeClosedIDs(List<String> tradeClosedIDs) {
        this.tradeClosedIDs = tradeClosedIDs;
    }
    public String getInstrument() {
        return instrument;
    }
    public void setInstrument(String instrument) {
        this.instrument = instrument;
    }
    public double getUnits() {
        return units;
    }
    public void setUnits(double units) {
        this.units = units;
    }
    public String getState() {
        return state;
    }
    public void setState(String state) {
        this.state = state;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getPositionFill() {
        return positionFill;
    }
    public void setPositionFill(String positionFill) {
        this.positionFill = positionFill;
    }
    public String getTimeInForce() {
        return timeInForce;
    }
    public void setTimeInForce(String timeInForce) {
        this.timeInForce = timeInForce;
    }
    public String getTradeOpenedID() {
        return tradeOpenedID;
    }
    public void setTradeOpenedID(String tradeOpenedID) {
        this.tradeOpenedID = tradeOpenedID;
    }
    public double getPrice() {
        return price;
    }
    public void setPrice(double price) {
        this.price = price;
    }
    public double getDonePrice() {
        return donePrice;
    }
    public void setDonePrice(double donePrice) {
        this.donePrice = donePrice;
    }
    public String getComment() {
        return comment;
    }
    public void setComment(String comment) {
        this.comment = comment;
    }
    public int getMagicNumber() {
        return magicNumber;
    }
    public void setMagicNumber(int magicNumber) {
        this.magicNumber = magicNumber;
    }
    public int getSlippage() {
        return slippage;
    }
    public void setSlippage(int slippage) {
        this.slippage = slippage;
    }
    public long getExpiration() {
        return expiration;
    }
    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }
    public String getReason() {
        return reason;
    }
    public void setReason(String reason) {
        this.reason = reason;
    }
    /**
     * Returns the held object itself, so setting its price changes this order's take-profit.
     */
    public OnFillOrder getTakeProfitOnFill() {
        return takeProfitOnFill;
    }
    public void setTakeProfitOnFill(OnFillOrder takeProfitOnFill) {
        this.takeProfitOnFill = takeProfitOnFill;
    }
    public OnFillOrder getStopLossOnFill() {
        return stopLossOnFill;
    }
    public void setStopLossOnFill(OnFillOrder stopLossOnFill) {
        this.stopLossOnFill = stopLossOnFill;
    }
}

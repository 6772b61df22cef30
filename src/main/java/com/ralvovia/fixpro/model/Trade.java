package com.ralvovia.fixpro.model;

/**
 * Trade record held in memory by TradeRepository, keyed by the decimal string of its id.
 */
public class Trade {
	/**
	 * State codes for setState. TradeRepository.findByState matches them exactly, so ALL returns
	 * only trades whose state is 0. That includes any trade never given a state.
	 */
	public static final int ALL = 0;
	public static final int OPEN = 1;
	public static final int CLOSED = 2;
	public static final int CLOSE_WHEN_TRADEABLE = 3;
	public static final int TRANSFERRED = 4;

	/**
	 * Zero means no id yet. TradeRepository.add assigns the next generated id only while this is 0.
	 */
	private long id;
	private String clOrderId;
	private String accountId;
	private String tradeId;
	private int state;
	private String symbolName;
	/**
	 * TradeRepository.findByStateOpenedBeforeClosedAfter keeps a trade only if this is strictly below its
	 * openBefore bound.
	 */
	private long openTime;
	private double price;
	private double currentLots;
	private double initialLots;
	private int orderType;
	private double swap;
	private double realizedPL;
	private double unrealizedPL;
	private double commission;
	private String tradeClosedIds;
	private String comment;
	private double tp;
	private double sl;
	private boolean bProcessable;

	private int magicNumber;
	/**
	 * Stays 0 until set. TradeRepository.findByStateOpenedBeforeClosedAfter keeps a trade only if
	 * this is at or above its closedAfter bound.
	 */
	private long closedTime;
	private boolean bOrderRejected;

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getClOrderId() {
		return this.clOrderId;
	}

	public void setClOrderId(String clOrderId) {
		this.clOrderId = clOrderId;
	}

	public String getAccountId() {
		return this.accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getTradeId() {
		return this.tradeId;
	}

	public void setTradeId(String tradeId) {
		this.tradeId = tradeId;
	}

	public int getState() {
		return this.state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getSymbolName() {
		return this.symbolName;
	}

	public void setSymbolName(String symbolName) {
		this.symbolName = symbolName;
	}

	public long getOpenTime() {
		return this.openTime;
	}

	public void setOpenTime(long openTime) {
		this.openTime = openTime;
	}

	public double getPrice() {
		return this.price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getCurrentLots() {
		return this.currentLots;
	}

	public void setCurrentLots(double currentLots) {
		this.currentLots = currentLots;
	}

	public double getInitialLots() {
		return this.initialLots;
	}

	public void setInitialLots(double initialLots) {
		this.initialLots = initialLots;
	}

	public int getOrderType() {
		return this.orderType;
	}

	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}

	public double getSwap() {
		return this.swap;
	}

	public void setSwap(double swap) {
		this.swap = swap;
	}

	public double getRealizedPL() {
		return this.realizedPL;
	}

	public void setRealizedPL(double realizedPL) {
		this.realizedPL = realizedPL;
	}

	public double getUnrealizedPL() {
		return this.unrealizedPL;
	}

	public void setUnrealizedPL(double unrealizedPL) {
		this.unrealizedPL = unrealizedPL;
	}

	public double getCommission() {
		return this.commission;
	}

	public void setCommission(double commission) {
		this.commission = commission;
	}

	public String getTradeClosedIds() {
		return this.tradeClosedIds;
	}

	public void setTradeClosedIds(String tradeClosedIds) {
		this.tradeClosedIds = tradeClosedIds;
	}

	public String getComment() {
		return this.comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public double getTp() {
		return this.tp;
	}

	public void setTp(double tp) {
		this.tp = tp;
	}

	public double getSl() {
		return this.sl;
	}

	public void setSl(double sl) {
		this.sl = sl;
	}

	public boolean isbProcessable() {
		return bProcessable;
	}

	public void setbProcessable(boolean bProcessable) {
		this.bProcessable = bProcessable;
	}

	public int getMagicNumber() {
		return magicNumber;
	}

	public void setMagicNumber(int magicNumber) {
		this.magicNumber = magicNumber;
	}

	public long getClosedTime() {
		return closedTime;
	}

	public void setClosedTime(long closedTime) {
		this.closedTime = closedTime;
	}

	public boolean isbOrderRejected() {
		return bOrderRejected;
	}

	public void setbOrderRejected(boolean bOrderRejected) {
		this.bOrderRejected = bOrderRejected;
	}

}

package com.ralvovia.fixpro.model;

import java.util.List;

/**
 * Account snapshot. List fields default to null, not empty, so readers must null-check
 * pendingOrders, openTrades and the other lists before iterating.
 */
public class Account {
	public static final String TRADE = "TRADE";
	public static final String INVESTOR = "INVESTOR";
	
	private String accountId;
	private String email;
	/**
	 * Money amounts here (balance, pl, NAV, marginUsed) are plain doubles, so repeated sums can
	 * drift by binary rounding. This class does no rounding.
	 */
	private double balance;
	private String currency;
	/* currency precision */
	private double toFixed;
	private boolean hedgingEnabled;
	/* P/L, floating profit/loss value */
	private double pl;
	/* Margin call level for this account. When the Margin Level of this account falls below this level it will be subject to a margin call.
	 *  */
	private double marginCallLevel;

	/*
	 * Margin closeout level for this account. When the Margin Level of this 
	 * account falls below this level it will be subject to a margin closeout.
	 */
	private double marginCloseoutLevel;
	/* Net Asset Value */
	private double NAV;
	/* Margin Used for this account in AccountCurrency. */
	private double marginUsed;
	private List<OrderInfo> pendingOrders;
	private List<TradeInfo> openTrades;
	private List<TradeInfo> closedTrades;
	private List<OrderInfo> cancelledOrders;
	/**
	 * Fund transfer records reuse the TradeInfo trade type, so they carry the same fields as open and
	 * closed trades.
	 */
	private List<TradeInfo> transferFundRecs;
	private String lastTransactionID;
	/**
	 * The b-prefixed accessors (isbWatchable, isbOneClickAccepted) set the bean property name.
	 * Bean-based mappers read that name, so renaming the accessors changes the external name.
	 */
	private boolean bWatchable;
	/* Unique identifier for account with the broker */
	private String identifier;
	private boolean bOneClickAccepted;

	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public double getBalance() {
		return balance;
	}
	public void setBalance(double balance) {
		this.balance = balance;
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
	public boolean isHedgingEnabled() {
		return hedgingEnabled;
	}
	public void setHedgingEnabled(boolean hedgingEnabled) {
		this.hedgingEnabled = hedgingEnabled;
	}
	public double getPl() {
		return pl;
	}
	public void setPl(double pl) {
		this.pl = pl;
	}
	public double getMarginCallLevel() {
		return marginCallLevel;
	}
	public void setMarginCallLevel(double marginCallLevel) {
		this.marginCallLevel = marginCallLevel;
	}
	public double getMarginCloseoutLevel() {
		return marginCloseoutLevel;
	}
	public void setMarginCloseoutLevel(double marginCloseoutLevel) {
		this.marginCloseoutLevel = marginCloseoutLevel;
	}
	public double getNAV() {
		return NAV;
	}
	/**
	 * The field is named NAV in upper case, so the parameter differs from it only by case and
	 * needs no this. prefix.
	 */
	public void setNAV(double nAV) {
		NAV = nAV;
	}
	public double getMarginUsed() {
		return marginUsed;
	}
	public void setMarginUsed(double marginUsed) {
		this.marginUsed = marginUsed;
	}
	public List<OrderInfo> getPendingOrders() {
		return pendingOrders;
	}
	public void setPendingOrders(List<OrderInfo> pendingOrders) {
		this.pendingOrders = pendingOrders;
	}
	public List<TradeInfo> getOpenTrades() {
		return openTrades;
	}
	public void setOpenTrades(List<TradeInfo> openTrades) {
		this.openTrades = openTrades;
	}
	public List<TradeInfo> getClosedTrades() {
		return closedTrades;
	}
	public void setClosedTrades(List<TradeInfo> closedTrades) {
		this.closedTrades = closedTrades;
	}
	public List<OrderInfo> getCancelledOrders() {
		return cancelledOrders;
	}
	public void setCancelledOrders(List<OrderInfo> cancelledOrders) {
		this.cancelledOrders = cancelledOrders;
	}
	public List<TradeInfo> getTransferFundRecs() {
		return transferFundRecs;
	}
	public void setTransferFundRecs(List<TradeInfo> transferFundRecs) {
		this.transferFundRecs = transferFundRecs;
	}
	public String getLastTransactionID() {
		return lastTransactionID;
	}
	public void setLastTransactionID(String lastTransactionID) {
		this.lastTransactionID = lastTransactionID;
	}
	public boolean isbWatchable() {
		return bWatchable;
	}
	public void setbWatchable(boolean bWatchable) {
		this.bWatchable = bWatchable;
	}
	public String getIdentifier() {
		return identifier;
	}
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	public boolean isbOneClickAccepted() {
		return bOneClickAccepted;
	}
	public void setbOneClickAccepted(boolean bOneClickAccepted) {
		this.bOneClickAccepted = bOneClickAccepted;
	}
	
}

package com.ralvovia.fixpro.model;

/**
 * Per-broker settings. Several fields share names with Account (currency, toFixed, hedgingEnabled and
 * the margin levels). Nothing here copies values between the two, so changing one leaves the other
 * as it is.
 */
public class Broker {
	private String brokerName;
	private String shownBrokerName;
	private String brokerDesc;
	private String currency;
	/* currency precision */
	private double toFixed;
	private boolean hedgingEnabled;
	/* Withdrawal limit */
	private double withdrawalLimit; 
	/* Margin call level. When the Margin Level of an Account falls below this level it will be subject to a margin call */
	private double marginCallLevel;
	/* Margin closeout level. When the Margin Level of an Account falls below this level it will be subject to a margin closeout. */
	private double marginCloseoutLevel;
	
	public String getBrokerName() {
		return brokerName;
	}
	/**
	 * brokerName and shownBrokerName are stored separately. The setters accept any value,
	 * including null.
	 */
	public void setBrokerName(String brokerName) {
		this.brokerName = brokerName;
	}
	public String getShownBrokerName() {
		return shownBrokerName;
	}
	public void setShownBrokerName(String shownBrokerName) {
		this.shownBrokerName = shownBrokerName;
	}
	public String getBrokerDesc() {
		return brokerDesc;
	}
	public void setBrokerDesc(String brokerDesc) {
		this.brokerDesc = brokerDesc;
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
	public double getWithdrawalLimit() {
		return withdrawalLimit;
	}
	/**
	 * No sign or range check; the limit is stored exactly as given.
	 */
	public void setWithdrawalLimit(double withdrawalLimit) {
		this.withdrawalLimit = withdrawalLimit;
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
	
}

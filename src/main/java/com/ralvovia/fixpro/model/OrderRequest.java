package com.ralvovia.fixpro.model;

import javax.validation.Valid;
import javax.validation.constraints.Size;

public class OrderRequest {
	/**
	 * String names matching Order's int constants. This class does no conversion between the two.
	 * The longest, TAKE_PROFIT, has 11 characters, within type's limit of 15.
	 */
	public static final String MARKET = "MARKET";
	public static final String LIMIT = "LIMIT";
	public static final String STOP = "STOP";
	public static final String TAKE_PROFIT = "TAKE_PROFIT";
	public static final String STOP_LOSS = "STOP_LOSS";
	/* The instrument to create the Order for. */
	@Size(max=20) private String instrument;
	/* The quantity requested to be filled by the Order. */
	private double units;
	/* The client extensions to add to the Order. */
	@Valid private ClientExtensions clientExtensions;
	/**
	 * Any string up to 15 characters passes validation; it is not limited to the constants above.
	 */
	@Size(max=15) private String type;
	/* The price that the order specified to be triggered off. */
	private double price;
	/* The ID of the Trade the Order refers to. */
	@Size(max=10) private String tradeId;
	/* The specification of the take profit order to be created on fill of the new Order. */
	@Valid private OnFillOrder takeProfitOnFill;
	/* The specification of the stop loss order to be created on fill of the new Order. */
	@Valid private OnFillOrder stopLossOnFill;
	/* The specification of the take profit order. */
	@Valid private OnFillOrder takeProfit;
	/* The specification of the stop loss order. */
	@Valid private OnFillOrder stopLoss;
	
	public String getInstrument() {
		return instrument;
	}
	public void setInstrument(String instrument) {
		this.instrument = instrument;
	}
	/**
	 * units and price have no range constraint, so zero or negative values pass validation.
	 */
	public double getUnits() {
		return units;
	}
	public void setUnits(double units) {
		this.units = units;
	}
	public ClientExtensions getClientExtensions() {
		return clientExtensions;
	}
	public void setClientExtensions(ClientExtensions clientExtensions) {
		this.clientExtensions = clientExtensions;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public String getTradeId() {
		return tradeId;
	}
	public void setTradeId(String tradeId) {
		this.tradeId = tradeId;
	}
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
	public OnFillOrder getTakeProfit() {
		return takeProfit;
	}
	public void setTakeProfit(OnFillOrder takeProfit) {
		this.takeProfit = takeProfit;
	}
	public OnFillOrder getStopLoss() {
		return stopLoss;
	}
	public void setStopLoss(OnFillOrder stopLoss) {
		this.stopLoss = stopLoss;
	}
}

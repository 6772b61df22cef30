package com.ralvovia.fixpro.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Trade view: to Trade what OrderInfo is to Order. States and amounts are the view's strings and rounded
 * numbers.
 */
@Getter
@Setter
public class TradeInfo {
	public static final String OPEN = "OPEN";
	public static final String CLOSED = "CLOSED";
	public static final String TRANSFERRED = "TRANSFERRED";

	private String id;
	private String instrument;
	private double price;
	private long openTime;
	private String state;
	private double initialUnits;
	private double currentUnits;
	private double realizedPL;
	private double unrealizedPL;
	private double financing;
	private double commission;
	private long closeTime;
	private String comment;
	private int magicNumber;
	private OrderInfo takeProfitOrder;
	private OrderInfo stopLossOrder;
}

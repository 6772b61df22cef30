/*
 * Outgoing form of one transaction: OrderGateway.toTransactionResponse fills it from a stored
 * Transaction, and the string constants are the values its type and reason fields take.
 */
package com.ralvovia.fixpro.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Transaction record. Lombok generates a getter and setter for every field. Numbers default to 0
 * and objects to null.
 */
@Getter
@Setter
public class TransactionResponse {

	/**
	 * These constants are plain strings, so comparisons against them must use equals rather than
	 * ==.
	 */
	public static final String CLIENT_ORDER = "CLIENT_ORDER";
	public static final String MARKET_ORDER_TRADE_CLOSE = "MARKET_ORDER_TRADE_CLOSE";
	public static final String CLOSEOUT = "CLOSEOUT";
	public static final String SHOP_ORDER = "SHOP_ORDER";
	public static final String DASHBOARD_ORDER = "DASHBOARD_ORDER";
	public static final String CLIENT_REQUEST = "CLIENT_REQUEST";
	public static final String EXPIRATION = "EXPIRATION";
	/**
	 * HEARTBEAT replaces the type of any response built from a transaction whose tick type is 0.
	 */
	public static final String HEARTBEAT = "HEARTBEAT";

	/**
	 * Transaction types for a sent market order and for placed pending and level orders;
	 * TAKE_PROFIT_ORDER and STOP_LOSS_ORDER also serve as the reason when a level triggers.
	 */
	public static final String MARKET_ORDER = "MARKET_ORDER";
	public static final String LIMIT_ORDER = "LIMIT_ORDER";
	public static final String STOP_ORDER = "STOP_ORDER";
	public static final String TAKE_PROFIT_ORDER = "TAKE_PROFIT_ORDER";
	public static final String STOP_LOSS_ORDER = "STOP_LOSS_ORDER";

	public static final String ORDER_TRIGGERED = "ORDER_TRIGGERED";
	public static final String ORDER_FILL = "ORDER_FILL";
	public static final String ORDER_CANCEL = "ORDER_CANCEL";

	public static final String DAILY_FINANCING = "DAILY_FINANCING";
	public static final String MARGIN_NOT_ENOUGH_REJECTED = "MARGIN_NOT_ENOUGH_REJECTED";

	/**
	 * SYNC_BALANCE is the reason both of TRANSFER_FUNDS records for a balance change and of fills
	 * for positions the provider reports.
	 */
	public static final String MARKET_REJECTED = "MARKET_REJECTED";
	public static final String BALANCE_NOT_ENOUGH_TO_WITHDRAW = "BALANCE_NOT_ENOUGH_TO_WITHDRAW";
	public static final String MARGIN_NOT_ENOUGH_TO_WITHDRAW = "MARGIN_NOT_ENOUGH_TO_WITHDRAW";
	public static final String TRANSFER_FUNDS = "TRANSFER_FUNDS";
	public static final String SYNC_BALANCE = "SYNC_BALANCE";

	public static final String ACCOUNT_CREATED = "ACCOUNT_CREATED";
	public static final String ACCOUNT_REMOVED = "ACCOUNT_REMOVED";
	public static final String PASSWORD_CHANGED = "PASSWORD_CHANGED";
	public static final String PASSWORD_RESET = "PASSWORD_RESET";
	public static final String SET_WATCHABLE = "SET_WATCHABLE";
	public static final String SET_NOT_WATCHABLE = "SET_NOT_WATCHABLE";
	public static final String ACCOUNT_BOUND = "ACCOUNT_BOUND";

	public static final String ORDERBOOK = "ORDERBOOK";

	private double accountBalance;
	/**
	 * Set by hand from Transaction.accountId, since the different capitalization keeps the
	 * property copy from pairing them; orderID and clOrderID are set the same way.
	 */
	private String accountID;
	private String batchID;
	private double commission;
	private double financing;
	/**
	 * Unlike Trade, the id here is a String.
	 */
	private String id;
	private String instrument;
	private String orderID;
	private double pl;
	private double price;
	private String reason;
	private String requestID;
	private long time;
	private String type;
	private double units;
	private int userID;
	/**
	 * Null until set, so check it before iterating.
	 */
	private List<TradeReference> tradesClosed;

	private String timeInForce;

	/**
	 * Null when the transaction's level price is 0 or less, otherwise an object holding just that
	 * price.
	 */
	private OnFillOrder takeProfitOnFill;
	private OnFillOrder stopLossOnFill;
	private String clOrderID;
	private int syncTransStep;

	private String comment;
	private int magicNumber;

	private int slippage;

	private long expiration;
	/**
	 * Filled from Util.getBrokerName for each response rather than copied from the Transaction.
	 */
	private String brokerName;

}

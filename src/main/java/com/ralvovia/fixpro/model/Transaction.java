package com.ralvovia.fixpro.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Transaction record held by TransactionRepository and sent over JMS. Fields named as in
 * TransactionResponse are copied into it as they are; type and reason take TransactionResponse's
 * names.
 */
@Getter
@Setter
public class Transaction implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private long transactionId;
	private String accountId;
	/* 0 goes to every account, 16 to none, any other only to its own account */
	private int tickType;
	private long time;
	private int syncTransStep;
	private String type;
	private String reason;
	private String orderId;
	private String clOrderId;
	private String tradeClosedId;
	private String instrument;
	private double units;
	private double price;
	private double pl;
	private double accountBalance;
	private double takeProfit;
	private double stopLoss;
	private String timeInForce;
	private String comment;
	private int magicNumber;
	private int slippage;
	private long expiration;
}

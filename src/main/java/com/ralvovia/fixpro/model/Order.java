package com.ralvovia.fixpro.model;

/**
 * Order and trade record with its code tables. The same int is reused across groups: 1 is PENDING
 * as a state, TRANSFER_FUNDS as a reason, FOK as time in force, BUY as a direction and
 * RECV_MARKET_ORDER_FROM_LIMIT_STOP as an index. A code therefore means something only together
 * with the field that holds it.
 */
public class Order {
	/* Order State */
	public static final int ALL = 0;
	public static final int PENDING = 1;
	public static final int FILLED = 2;
	public static final int TRIGGERED = 3;
	public static final int CANCELLED = 4;
	public static final int REPLACED = 5;
	public static final int MARGIN_NOT_ENOUGH_REJECTED = 6;
	/* Will be rejected when confirming market order */
	public static final int MARKET_REJECTED = 7; 
	public static final int BALANCE_NOT_ENOUGH_TO_WITHDRAW = 8;
	public static final int MARGIN_NOT_ENOUGH_TO_WITHDRAW = 9;
	
	/* OrderType (orderType) */
	public static final int MARKET_ORDER = -1;
	/**
	 * OrderType codes are negative, so they never equal the positive order-type codes MARKET to
	 * STOP_LOSS (2 to 6).
	 */
	public static final int ORDER_FILL = -2;
	
	/* Reason */
	public static final int TRANSFER_FUNDS = 1;
	
	/* Order type */
	public static final int MARKET = 2;
	/**
	 * 3 also stands for TRIGGERED, GTC and SHOP_ORDER in their own groups.
	 */
	public static final int LIMIT = 3;
	public static final int STOP = 4;
	public static final int TAKE_PROFIT = 5;
	public static final int STOP_LOSS = 6;
	/* End order type */
	
	/* Time in force (timeInForce) */
	public static final int FOK = 1;
	/**
	 * A new Order has timeInForce 0, which matches none of FOK, IOC or GTC until it is set.
	 */
	public static final int IOC = 2;
	public static final int GTC = 3;
	
	/* Order Direction 0-NAN|1-BUY|2-SELL */
	public static final int NAN = 0;
	/**
	 * A new Order has type 0, which is NAN, until a direction is set.
	 */
	public static final int BUY = 1;
	public static final int SELL = 2;

	/* OrderMode/FIXMessageMode: 3-SHOP_ORDER|4-DASHBOARD_ORDER */
	public static final int SHOP_ORDER = 3;
	
	public static final int DASHBOARD_ORDER = 4;
	
	/**
	 * Unlike the codes around it, this is a String, so it cannot be stored in an int field such as
	 * type or state.
	 */
	public static final String NON_ID = "N";
	/* End OrderMode */
	
	/* OrderIndex */
	public static final int RECV_MARKET_ORDER = 0;  
	public static final int RECV_MARKET_ORDER_FROM_LIMIT_STOP = 1;
	public static final int RECV_MARKET_ORDER_FROM_CLOSE_TRADE = 2;
	public static final int RECV_MARKET_ORDER_FROM_TP_SL = 3;
	
	/* Order/Trade ID */
	private long id;
	/* Client order id */ 
	private String clOrderId;
	/* Trader Account Id */
	private String accountId;
	/* Create order id string */
	private String createId;
	/* Create order time */
	private long createTime;
	/* The done order id string*/
	private String doneId;
	/* Done order time */
	private long doneTime;
	/* The closed positions id for this order */
	private String tradeClosedIds;
	/* Symbol name */
	private String symbolName;
	/* The order size in lots */
	private double lots;
	/* Order OrderType */
	private int orderType;
	/* Order state */
	private int state;
	/* Order direction type */
	private int type;
	/* Position fill mode */
	private String positionFill;
	/* Order time in force: 3-GTC|1-FOK|2-IOC */
	private int timeInForce;
	/* Order if cancelable */
	private boolean cancelable;
	/* The open position Id of this order */
	private String tradeOpenedId;
	/* Order comment */
	private String comment;
	/* Order price */
	private double price;
	/* Order done price */
	private double donePrice;
	/* Order take profit */
	private double tp;
	/* Order stop loss */
	private double sl;
	/* If skipable in market order rejection */
	private boolean bSkipable;
	/* The extended attributes, magic number */
	private int magicNumber;
	/* Order slippage */
	private int slippage;
	/* Expired time */
	private long expiration;
	/* Reason of the order */
	private int reason;
	/* The closed trade of this order, if any */
	private Trade closedTrade;
	/**
	 * Kept apart from state. Setting bRejected does not set state to MARKET_REJECTED or
	 * MARGIN_NOT_ENOUGH_REJECTED, and setting state does not set bRejected.
	 */
	private boolean bRejected;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getClOrderId() {
		return clOrderId;
	}
	public void setClOrderId(String clOrderId) {
		this.clOrderId = clOrderId;
	}
	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public String getCreateId() {
		return createId;
	}
	public void setCreateId(String createId) {
		this.createId = createId;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public String getDoneId() {
		return doneId;
	}
	public void setDoneId(String doneId) {
		this.doneId = doneId;
	}
	public long getDoneTime() {
		return doneTime;
	}
	public void setDoneTime(long doneTime) {
		this.doneTime = doneTime;
	}
	/**
	 * Several closed trade ids share this one String. This class fixes no separator for them.
	 */
	public String getTradeClosedIds() {
		return tradeClosedIds;
	}
	public void setTradeClosedIds(String tradeClosedIds) {
		this.tradeClosedIds = tradeClosedIds;
	}
	public String getSymbolName() {
		return symbolName;
	}
	public void setSymbolName(String symbolName) {
		this.symbolName = symbolName;
	}
	public double getLots() {
		return lots;
	}
	public void setLots(double lots) {
		this.lots = lots;
	}
	public int getOrderType() {
		return orderType;
	}
	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}
	/**
	 * A new Order has state 0, which equals ALL, not PENDING, so the state must be set explicitly.
	 */
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getPositionFill() {
		return positionFill;
	}
	public void setPositionFill(String positionFill) {
		this.positionFill = positionFill;
	}
	public int getTimeInForce() {
		return timeInForce;
	}
	public void setTimeInForce(int timeInForce) {
		this.timeInForce = timeInForce;
	}
	public boolean isCancelable() {
		return cancelable;
	}
	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}
	public String getTradeOpenedId() {
		return tradeOpenedId;
	}
	public void setTradeOpenedId(String tradeOpenedId) {
		this.tradeOpenedId = tradeOpenedId;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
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
	/**
	 * tp, sl, price and donePrice default to 0.0, so an unset value cannot be told apart from an
	 * explicit 0.0.
	 */
	public double getTp() {
		return tp;
	}
	public void setTp(double tp) {
		this.tp = tp;
	}
	public double getSl() {
		return sl;
	}
	public void setSl(double sl) {
		this.sl = sl;
	}
	public boolean isbSkipable() {
		return bSkipable;
	}
	public void setbSkipable(boolean bSkipable) {
		this.bSkipable = bSkipable;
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
	public int getReason() {
		return reason;
	}
	public void setReason(int reason) {
		this.reason = reason;
	}
	/**
	 * Null unless it is set.
	 */
	public Trade getClosedTrade() {
		return closedTrade;
	}
	public void setClosedTrade(Trade closedTrade) {
		this.closedTrade = closedTrade;
	}
	public boolean isbRejected() {
		return bRejected;
	}
	public void setbRejected(boolean bRejected) {
		this.bRejected = bRejected;
	}
}

/*
 * Runs the order flow of the one trading account held in AccountRepository. Client calls and
 * provider callbacks (onTick, onOrderUpdate, onPositionUpdate, updateBalance) each take the
 * account object's monitor, so orders, trades and the balance change one step at a time, and the
 * private helpers run under that lock. Market orders go through sendMarketOrder, which checks free
 * margin, stores the order as PENDING and hands it to the order FixBridge; the provider's
 * execution report in onOrderUpdate then opens or closes a trade. Ticks update symbol prices in
 * place, trigger pending LIMIT and STOP orders and close trades whose levels are reached, and each
 * change is stored and published through record.
 */
package com.ralvovia.fixpro.service;

import com.ralvovia.fixpro.configuration.JmsConfiguration;
import com.ralvovia.fixpro.feed.FixBridge;
import com.ralvovia.fixpro.model.Account;
import com.ralvovia.fixpro.model.Broker;
import com.ralvovia.fixpro.model.OnFillOrder;
import com.ralvovia.fixpro.model.Order;
import com.ralvovia.fixpro.model.OrderInfo;
import com.ralvovia.fixpro.model.OrderUpdate;
import com.ralvovia.fixpro.model.Symbol;
import com.ralvovia.fixpro.model.SymbolInfo;
import com.ralvovia.fixpro.model.Tick;
import com.ralvovia.fixpro.model.Trade;
import com.ralvovia.fixpro.model.TradeInfo;
import com.ralvovia.fixpro.model.TradeReference;
import com.ralvovia.fixpro.model.TradingAccount;
import com.ralvovia.fixpro.model.Transaction;
import com.ralvovia.fixpro.model.TransactionResponse;
import com.ralvovia.fixpro.repository.AccountRepository;
import com.ralvovia.fixpro.repository.BrokerRepository;
import com.ralvovia.fixpro.repository.OrderRepository;
import com.ralvovia.fixpro.repository.SymbolRepository;
import com.ralvovia.fixpro.repository.TradeRepository;
import com.ralvovia.fixpro.repository.TransactionRepository;
import com.ralvovia.fixpro.util.Util;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * The trading engine of the one account: orders (OrderRepository), trades (TradeRepository) and
 * transactions (TransactionRepository), priced by the data session's ticks and executed through
 * the order session's FixBridge. Side: 1 buy, 2 sell. Every change of state is recorded as a transaction and sent to the JMS topic; changes
 * happen under the account's lock.
 */
@Service
public class OrderGateway implements TickSink {

    /* tick type of a transaction: it goes only to its own account's stream */
    public static final int TRANSACTION_TICK = 1;

    /**
     * Indexed by an order's state code, so a code below 0 or above 7 throws; indexes 4, 6 and 7
     * all show as CANCELLED.
     */
    private static final String[] STATES = { OrderInfo.ALL, OrderInfo.PENDING, OrderInfo.FILLED, OrderInfo.TRIGGERED,
            OrderInfo.CANCELLED, OrderInfo.REPLACED, OrderInfo.CANCELLED, OrderInfo.CANCELLED };
    /**
     * Indexed by an order's command code; codes 0 and 1 give a null view type and a code above 6
     * throws.
     */
    private static final String[] TYPES = { null, null, OrderInfo.MARKET, OrderInfo.LIMIT, OrderInfo.STOP, OrderInfo.TAKE_PROFIT,
            OrderInfo.STOP_LOSS };
    /* the transaction reason of a market order, by its Order.RECV_MARKET_ORDER... index */
    private static final String[] REASONS = { TransactionResponse.CLIENT_ORDER, TransactionResponse.ORDER_TRIGGERED,
            TransactionResponse.MARKET_ORDER_TRADE_CLOSE, TransactionResponse.ORDER_TRIGGERED };

    @Autowired
    private OrderRepository orderRepository;
    @Autowired
    private TradeRepository tradeRepository;
    @Autowired
    private TransactionRepository transactionRepository;
    @Autowired
    private SymbolRepository symbolRepository;
    @Autowired
    private AccountRepository accountRepository;
    @Autowired
    private BrokerRepository brokerRepository;
    @Autowired
    private Util util;
    @Autowired
    private JmsTemplate jmsTemplate;

    /**
     * Null until setOrderBridge is called; while null, sendMarketOrder rejects each market order
     * through onOrderUpdate.
     */
    private FixBridge orderBridge;
    private String sessionKey;

    public void setOrderBridge(FixBridge orderBridge) {
        this.orderBridge = orderBridge;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    // ---- broker, account and symbols ----

    public Broker getBroker(String brokerName) {
        Broker broker = brokerRepository.getValue();
        // With no broker held, or one of another name, the result is null.
        return broker != null && broker.getBrokerName().equals(brokerName) ? broker : null;
    }

    public Broker getAccountSettings() {
        return brokerRepository.getValue();
    }

    public String getCurrency(String accountId) {
        // Throws NullPointerException when BrokerRepository holds no broker.
        return getAccountSettings().getCurrency();
    }

    public Object getAccountLock(String accountId) {
        // Hands out the very monitor the mutating methods here synchronize on, so a caller locking
        // it cannot interleave with ticks or order updates; another id gives null.
        TradingAccount account = accountRepository.getAccount();
        return account != null && account.getAccountId().equals(accountId) ? account : null;
    }

    private TradingAccount lock() {
        // Every state change synchronizes on this object; before an account is set it is null, and
        // synchronizing on null throws NullPointerException.
        return accountRepository.getAccount();
    }

    @Override
    public List<Symbol> getSymbols() {
        return symbolRepository.getSymbols();
    }

    public Symbol findSymbol(String symbolName) {
        // Returns the repository's own Symbol object, so the bid and ask onTick writes into it are
        // what later lookups read; an unknown name gives null, which several callers dereference
        // unchecked.
        for (Symbol symbol : getSymbols()) {
            if (symbol.getSymbolName().equals(symbolName)) {
                return symbol;
            }
        }
        return null;
    }

    public SymbolInfo convertSymbol(Symbol symbol) {
        SymbolInfo info = new SymbolInfo();
        // Copies properties whose names match; the eight commission setters below take the Symbol
        // values ending in 1, which the copy cannot pair by name.
        BeanUtils.copyProperties(symbol, info);
        info.setCyBuyOpnCmmssn(symbol.getCyBuyOpnCmmssn1());
        info.setCyBuyClsdCmmssn(symbol.getCyBuyClsdCmmssn1());
        info.setCySellOpnCmmssn(symbol.getCySellOpnCmmssn1());
        info.setCySellClsdCmmssn(symbol.getCySellClsdCmmssn1());
        info.setTrdBuyOpnCmmssn(symbol.getTrdBuyOpnCmmssn1());
        info.setTrdBuyClsdCmmssn(symbol.getTrdBuyClsdCmmssn1());
        info.setTrdSellOpnCmmssn(symbol.getTrdSellOpnCmmssn1());
        info.setTrdSellClsdCmmssn(symbol.getTrdSellClsdCmmssn1());
        return info;
    }

    public Account toAccount(Broker settings) {
        TradingAccount holder = accountRepository.getAccount();
        Account account = new Account();
        account.setAccountId(holder.getAccountId());
        account.setCurrency(settings.getCurrency());
        account.setToFixed(settings.getToFixed());
        account.setHedgingEnabled(settings.isHedgingEnabled());
        account.setMarginCallLevel(settings.getMarginCallLevel());
        account.setMarginCloseoutLevel(settings.getMarginCloseoutLevel());
        // Each open trade is valued at the price that would close it. For example, a 1-lot buy
        // with lotsUnit 100000 opened at 1.1000 while the bid is 1.1010 adds 100 to pl and, at
        // leverage 100, 1101 to marginUsed.
        double pl = 0, marginUsed = 0;
        for (Trade trade : getOpenTrades()) {
            Symbol symbol = findSymbol(trade.getSymbolName());
            double price = marketPrice(symbol, opposite(trade.getOrderType()));
            pl += profit(trade, symbol, price);
            marginUsed += margin(symbol, trade.getCurrentLots(), price);
        }
        // toFixed is the count of decimals; sums are rounded once here, not per trade.
        double toFixed = settings.getToFixed();
        account.setBalance(round(holder.getBalance(), toFixed));
        account.setPl(round(pl, toFixed));
        account.setNAV(round(holder.getBalance() + pl, toFixed));
        account.setMarginUsed(round(marginUsed, toFixed));
        return account;
    }

    // ---- lists and views ----

    public List<Order> getOrders() {
        // Includes take-profit and stop-loss orders attached to trades as well as entry orders.
        return orderRepository.findByState(Order.PENDING);
    }

    public List<Order> getOrdersByState(int state) {
        return orderRepository.findByState(state);
    }

    public List<Trade> getOpenTrades() {
        return tradeRepository.findByState(Trade.OPEN);
    }

    public List<Trade> getClosedTrades() {
        return tradeRepository.findByState(Trade.CLOSED);
    }

    public List<Trade> getTradesByState(int state) {
        return tradeRepository.findByState(state);
    }

    public Trade getTrade(String tradeId) {
        // Only open trades are searched, so a closed or transferred trade's id gives null here and
        // in every method that looks trades up through this one.
        for (Trade trade : getOpenTrades()) {
            if (trade.getTradeId().equals(tradeId)) {
                return trade;
            }
        }
        return null;
    }

    public Order getTakeProfitOrder(String tradeId) {
        return getTradeOrder(tradeId, Order.TAKE_PROFIT);
    }

    public Order getStopLossOrder(String tradeId) {
        return getTradeOrder(tradeId, Order.STOP_LOSS);
    }

    private Order getTradeOrder(String tradeId, int command) {
        for (Order order : getOrders()) {
            if (order.getOrderType() == command && tradeId.equals(order.getTradeClosedIds())) {
                return order;
            }
        }
        return null;
    }

    /* the pending LIMIT and STOP entry orders */
    private List<Order> getEntryOrders() {
        // findOpenByState drops orders with tradeClosedIds set, i.e. closing and
        // take-profit/stop-loss orders; the filter then drops pending market orders awaiting a
        // fill.
        List<Order> orders = orderRepository.findOpenByState(Order.PENDING);
        orders.removeIf(order -> order.getOrderType() != Order.LIMIT && order.getOrderType() != Order.STOP);
        return orders;
    }

    private Order getEntryOrder(String orderId) {
        for (Order order : getEntryOrders()) {
            // orderId is matched against the decimal string of the stored id, so 7 finds order 7
            // but 07 does not.
            if (Long.toString(order.getId()).equals(orderId)) {
                return order;
            }
        }
        return null;
    }

    public OrderInfo convertOrder(Order order) {
        OrderInfo view = new OrderInfo();
        view.setId(Long.toString(order.getId()));
        view.setCreateTime(order.getCreateTime());
        view.setInstrument(order.getSymbolName());
        // Sells show as negative units: a 0.5-lot sell reads -0.5.
        view.setUnits(order.getType() == Order.SELL ? -order.getLots() : order.getLots());
        view.setState(STATES[order.getState()]);
        if (order.getState() == Order.MARGIN_NOT_ENOUGH_REJECTED) {
            view.setReason(OrderInfo.MARGIN_NOT_ENOUGH_REJECTED);
        } else if (order.getState() == Order.MARKET_REJECTED) {
            view.setReason(OrderInfo.MARKET_REJECTED);
        }
        view.setType(TYPES[order.getOrderType()]);
        // Derived from the command, not read from the order's stored time in force.
        view.setTimeInForce(order.getOrderType() == Order.MARKET ? OrderInfo.FOK : OrderInfo.GTC);
        view.setTradeOpenedID(order.getTradeOpenedId());
        if (order.getTradeClosedIds() != null) {
            view.setTradeClosedIDs(Collections.singletonList(order.getTradeClosedIds()));
        }
        view.setPrice(order.getPrice());
        view.setDonePrice(order.getDonePrice());
        // Any non-pending state other than FILLED, including triggered, replaced and rejected,
        // reports its done time as a cancel time.
        if (order.getState() == Order.FILLED) {
            view.setFilledTime(order.getDoneTime());
        } else if (order.getState() != Order.PENDING) {
            view.setCancelledTime(order.getDoneTime());
        }
        view.setComment(order.getComment());
        view.setMagicNumber(order.getMagicNumber());
        view.setSlippage(order.getSlippage());
        view.setExpiration(order.getExpiration());
        view.setTakeProfitOnFill(onFill(order.getTp()));
        view.setStopLossOnFill(onFill(order.getSl()));
        return view;
    }

    public TradeInfo convertTrade(Trade trade, double toFixed, Order takeProfitOrder, Order stopLossOrder) {
        TradeInfo view = new TradeInfo();
        int sign = trade.getOrderType() == Order.SELL ? -1 : 1;
        view.setId(trade.getTradeId());
        view.setInstrument(trade.getSymbolName());
        view.setPrice(trade.getPrice());
        view.setOpenTime(trade.getOpenTime());
        // Any state other than OPEN or CLOSED is shown as TRANSFERRED.
        view.setState(trade.getState() == Trade.OPEN ? TradeInfo.OPEN : trade.getState() == Trade.CLOSED ? TradeInfo.CLOSED : TradeInfo.TRANSFERRED);
        view.setInitialUnits(sign * trade.getInitialLots());
        view.setCurrentUnits(sign * trade.getCurrentLots());
        view.setRealizedPL(round(trade.getRealizedPL(), toFixed));
        // Computed live at the current closing price and only for open trades; the trade's stored
        // unrealizedPL is not read, and other states leave 0.
        if (trade.getState() == Trade.OPEN) {
            Symbol symbol = findSymbol(trade.getSymbolName());
            view.setUnrealizedPL(round(profit(trade, symbol, marketPrice(symbol, opposite(trade.getOrderType()))), toFixed));
        }
        view.setFinancing(round(trade.getSwap(), toFixed));
        view.setCommission(round(trade.getCommission(), toFixed));
        view.setCloseTime(trade.getClosedTime());
        view.setComment(trade.getComment());
        view.setMagicNumber(trade.getMagicNumber());
        if (takeProfitOrder != null) {
            view.setTakeProfitOrder(convertOrder(takeProfitOrder));
        }
        if (stopLossOrder != null) {
            view.setStopLossOrder(convertOrder(stopLossOrder));
        }
        return view;
    }

    public List<Transaction> getTransactionsSince(long transactionId) {
        return transactionRepository.findSince(transactionId);
    }

    public TransactionResponse toTransactionResponse(Transaction transaction) {
        TransactionResponse response = new TransactionResponse();
        // copyProperties copies properties whose names and types match; the long id and the fields
        // spelled with ID are set by hand below.
        BeanUtils.copyProperties(transaction, response);
        // record makes transactionId equal the store id; an unrecorded heartbeat keeps 0 here.
        response.setId(Long.toString(transaction.getTransactionId()));
        response.setAccountID(transaction.getAccountId());
        response.setOrderID(transaction.getOrderId());
        response.setClOrderID(transaction.getClOrderId());
        if (transaction.getTradeClosedId() != null) {
            TradeReference reference = new TradeReference();
            reference.setTradeID(transaction.getTradeClosedId());
            response.setTradesClosed(Collections.singletonList(reference));
        }
        response.setTakeProfitOnFill(onFill(transaction.getTakeProfit()));
        response.setStopLossOnFill(onFill(transaction.getStopLoss()));
        response.setBrokerName(util.getBrokerName());
        // record gives each stored transaction tick type 1, so only the heartbeat has 0 and is
        // relabelled.
        if (transaction.getTickType() == 0) {
            response.setType(TransactionResponse.HEARTBEAT);
        }
        return response;
    }

    // ---- validations ----

    public boolean isSymbolAvailable(String accountId, String symbolName) {
        Symbol symbol = findSymbol(symbolName);
        // A symbol is refused until both its bid and ask are above 0.
        return symbol != null && symbol.getBid1() > 0 && symbol.getAsk1() > 0;
    }

    public double getMinLots(String symbolName) {
        // These three lookups throw NullPointerException for an unknown symbol name.
        return findSymbol(symbolName).getLotsMinLimit();
    }

    public double getMaxLots(String symbolName) {
        return findSymbol(symbolName).getLotsLimit();
    }

    public double getLotsStep(String symbolName) {
        return findSymbol(symbolName).getLotsStep();
    }

    public int countOrders(String accountId) {
        // Counts only pending LIMIT and STOP entries, not level orders or market orders awaiting a
        // fill.
        return getEntryOrders().size();
    }

    public int countTrades(String accountId) {
        return getOpenTrades().size();
    }

    /* closing a buy trade sells, closing a sell trade buys */
    public boolean isPriceInSlippageRange(String symbolName, int side, double price, int slippage, boolean closing) {
        Symbol symbol = findSymbol(symbolName);
        // The reference is the price the order would fill at: an opening buy uses the ask, closing
        // a buy the bid. With toFixed 5 and slippage 3 the tolerance is 0.00003, so 1.10002
        // against an ask of 1.10000 passes; the 1e-9 absorbs floating-point error at the edge.
        double current = marketPrice(symbol, closing ? opposite(side) : side);
        return Math.abs(price - current) <= slippage * point(symbol) + 1e-9;
    }

    public boolean isPendingPriceValid(String symbolName, int side, int command, double price) {
        Symbol symbol = findSymbol(symbolName);
        // With ask 1.10000, limitStopMin 10 and toFixed 5 the distance is 0.0001, so a buy limit
        // at 1.09990 passes, one at 1.09995 fails, and a buy stop needs 1.10010 or more.
        double distance = minDistance(symbol);
        if (side == Order.BUY) {
            return command == Order.LIMIT ? price <= symbol.getAsk1() - distance : price >= symbol.getAsk1() + distance;
        }
        return command == Order.LIMIT ? price >= symbol.getBid1() + distance : price <= symbol.getBid1() - distance;
    }

    /* closingSide is the side that closes the order's trade; mainPrice 0 is a market order's current price */
    public boolean isOnFillPriceValid(String symbolName, double mainPrice, int command, int closingSide, double price) {
        Symbol symbol = findSymbol(symbolName);
        // closingSide is flipped back to the opening side, whose current price stands in as the
        // entry when mainPrice is 0.
        int side = opposite(closingSide);
        double entry = mainPrice > 0 ? mainPrice : marketPrice(symbol, side);
        return isLevelValid(symbol, side, entry, command, price);
    }

    public boolean isTradeOrderPriceValid(String tradeId, int command, double price) {
        Trade trade = getTrade(tradeId);
        // Levels of an existing trade are measured from its open price, not the current market.
        return trade != null && isLevelValid(findSymbol(trade.getSymbolName()), trade.getOrderType(), trade.getPrice(), command, price);
    }

    /* for a buy, take-profit above and stop-loss below the entry by limitStopMin points; a sell the other way */
    private boolean isLevelValid(Symbol symbol, int side, double entry, int command, double price) {
        double distance = minDistance(symbol);
        // above is true for a buy's take-profit and a sell's stop-loss, false for the other two
        // pairings.
        boolean above = (side == Order.BUY) == (command == Order.TAKE_PROFIT);
        return above ? price >= entry + distance : price <= entry - distance;
    }

    public boolean isTradeProcessable(String tradeId) {
        Trade trade = getTrade(tradeId);
        // False while a close order is outstanding: close clears the flag and a rejection sets it
        // back.
        return trade != null && trade.isbProcessable();
    }

    public boolean isOrderProcessable(String orderId) {
        return getEntryOrder(orderId) != null;
    }

    // ---- orders and trades ----

    public Transaction placeMarketOrder(String accountId, String orderId, String symbolName, double lots, int side, String comment,
            double takeProfit, double stopLoss, double price, int magicNumber, int slippage) {
        synchronized (lock()) {
            // A pending entry order with orderId is first marked REPLACED with its own
            // ORDER_CANCEL transaction.
            replace(orderId);
            // Returns the MARKET_ORDER transaction or the margin rejection; an unknown symbol name
            // throws in newOrder.
            return placeMarketOrder(findSymbol(symbolName), lots, side, price, takeProfit, stopLoss, comment, magicNumber, slippage,
                    Order.RECV_MARKET_ORDER);
        }
    }

    /* reason is the Order.RECV_MARKET_ORDER... index of where the order comes from */
    private Transaction placeMarketOrder(Symbol symbol, double lots, int side, double price, double takeProfit, double stopLoss,
            String comment, int magicNumber, int slippage, int reason) {
        Order order = newOrder(symbol, lots, side, Order.MARKET, price, takeProfit, stopLoss);
        order.setComment(comment);
        order.setMagicNumber(magicNumber);
        order.setSlippage(slippage);
        order.setReason(reason);
        return sendMarketOrder(order, null);
    }

    public Transaction placePendingOrder(String accountId, String orderId, String symbolName, double lots, int side, int command,
            double price, String comment, double takeProfit, double stopLoss, int magicNumber, int slippage, long expiration) {
        synchronized (lock()) {
            replace(orderId);
            // No margin check here; margin is checked only when a tick triggers the order and
            // sends it as a market order.
            Order order = newOrder(findSymbol(symbolName), lots, side, command, price, takeProfit, stopLoss);
            order.setComment(comment);
            order.setMagicNumber(magicNumber);
            order.setSlippage(slippage);
            order.setExpiration(expiration);
            order.setState(Order.PENDING);
            orderRepository.add(order);
            // Any command other than LIMIT is recorded as STOP_ORDER.
            return record(orderTransaction(order, command == Order.LIMIT ? TransactionResponse.LIMIT_ORDER : TransactionResponse.STOP_ORDER,
                    TransactionResponse.CLIENT_ORDER));
        }
    }

    public Transaction cancelOrder(String accountId, String orderId) {
        synchronized (lock()) {
            // Level orders and unknown ids give null with nothing recorded.
            Order order = getEntryOrder(orderId);
            if (order == null) {
                return null;
            }
            return finish(order, Order.CANCELLED, TransactionResponse.ORDER_CANCEL, TransactionResponse.CLIENT_REQUEST);
        }
    }

    /* a 0 leaves that level as it is */
    public Transaction modifyTrade(String accountId, String tradeId, double takeProfit, double stopLoss) {
        synchronized (lock()) {
            Trade trade = getTrade(tradeId);
            Transaction transaction = null;
            if (trade == null) {
                return null;
            }
            // The trade's own tp and sl drive levelReached in onTick; the attached order mirrors
            // them for views and transactions.
            if (takeProfit > 0) {
                trade.setTp(takeProfit);
                transaction = setTradeOrder(trade, Order.TAKE_PROFIT, takeProfit);
            }
            // With both levels given both transactions are recorded but only the stop-loss one is
            // returned; with neither the result is null.
            if (stopLoss > 0) {
                trade.setSl(stopLoss);
                transaction = setTradeOrder(trade, Order.STOP_LOSS, stopLoss);
            }
            return transaction;
        }
    }

    public Transaction closeTrade(String accountId, String tradeId, double price, int slippage) {
        synchronized (lock()) {
            Trade trade = getTrade(tradeId);
            // Refusing an unprocessable trade keeps a second closing order from going out while
            // one is in flight.
            if (trade == null || !trade.isbProcessable()) {
                return null;
            }
            return close(trade, Order.RECV_MARKET_ORDER_FROM_CLOSE_TRADE, price, slippage);
        }
    }

    // ---- from the liquidity provider ----

    @Override
    public void onTick(Tick tick) {
        synchronized (lock()) {
            Symbol symbol = findSymbol(tick.getSymbolName());
            if (symbol == null) {
                return;
            }
            // A zero or negative side keeps the previous price, so a one-sided tick updates only
            // its own side.
            if (tick.getBid() > 0) {
                symbol.setBid1(tick.getBid());
            }
            if (tick.getAsk() > 0) {
                symbol.setAsk1(tick.getAsk());
            }
            // getEntryOrders returns a fresh list, so orders placed in the loop do not disturb it.
            // Each triggered entry leaves PENDING first, so it fires once, then is re-sent as a
            // market order at the current price with its own size, side and levels.
            for (Order order : getEntryOrders()) {
                if (order.getSymbolName().equals(symbol.getSymbolName()) && isTriggered(order, symbol)) {
                    finish(order, Order.TRIGGERED, TransactionResponse.ORDER_TRIGGERED, TransactionResponse.CLIENT_ORDER);
                    placeMarketOrder(symbol, order.getLots(), order.getType(), 0, order.getTp(), order.getSl(), order.getComment(),
                            order.getMagicNumber(), order.getSlippage(), Order.RECV_MARKET_ORDER_FROM_LIMIT_STOP);
                }
            }
            // Take-profit is tested before stop-loss; on a hit the pending level order, if any, is
            // marked TRIGGERED and the whole trade is closed, and close clears the processable
            // flag so later ticks skip it until the fill or a rejection.
            for (Trade trade : getOpenTrades()) {
                if (trade.getSymbolName().equals(symbol.getSymbolName()) && trade.isbProcessable()) {
                    int level = levelReached(trade, symbol);
                    if (level != 0) {
                        Order levelOrder = getTradeOrder(trade.getTradeId(), level);
                        if (levelOrder != null) {
                            finish(levelOrder, Order.TRIGGERED, TransactionResponse.ORDER_TRIGGERED,
                                    level == Order.TAKE_PROFIT ? TransactionResponse.TAKE_PROFIT_ORDER
                                            : TransactionResponse.STOP_LOSS_ORDER);
                        }
                        close(trade, Order.RECV_MARKET_ORDER_FROM_TP_SL, 0, 0);
                    }
                }
            }
        }
    }

    public void onOrderUpdate(OrderUpdate update) {
        synchronized (lock()) {
            // Only pending orders with a done id, which sendMarketOrder gives each market order it
            // sends, can match; a report for an unknown or finished order is ignored.
            List<Order> orders = orderRepository.findByClOrderIdAndState(update.getClOrdID(), Order.PENDING);
            if (orders.isEmpty()) {
                return;
            }
            Order order = orders.get(0);
            order.setDoneTime(now());
            // getReason holds the index set by placeMarketOrder or close.
            String reason = REASONS[order.getReason()];
            // In FIX, ExecType or OrdStatus 8 means Rejected; either one rejects the order.
            if ("8".equals(update.getExecType()) || "8".equals(update.getOrdStatus())) {
                order.setState(Order.MARKET_REJECTED);
                order.setbRejected(true);
                // A rejected closing order makes its trade processable again, so a later close or
                // level hit can retry.
                Trade trade = order.getTradeClosedIds() == null ? null : getTrade(order.getTradeClosedIds());
                if (trade != null) {
                    trade.setbProcessable(true);
                }
                record(orderTransaction(order, TransactionResponse.MARKET_REJECTED, reason));
                return;
            }
            Symbol symbol = findSymbol(order.getSymbolName());
            order.setState(Order.FILLED);
            order.setDonePrice(update.getAvgPx());
            // A cumQty of 50000 with lotsUnit 100000 gives 0.5 lots.
            order.setLots(update.getCumQty() / symbol.getLotsUnit());
            if (order.getTradeClosedIds() != null) {
                closeFilled(order, symbol, reason);
            } else {
                // The provider's posID, when present, becomes the trade id, so later closes and
                // position reports refer to the same trade.
                Trade trade = openTrade(symbol, order.getLots(), order.getType(), order.getDonePrice(), update.getPosID());
                trade.setClOrderId(order.getClOrderId());
                trade.setComment(order.getComment());
                trade.setMagicNumber(order.getMagicNumber());
                order.setTradeOpenedId(trade.getTradeId());
                Transaction fill = orderTransaction(order, TransactionResponse.ORDER_FILL, reason);
                // The fill reports the provider's average price instead of the order's requested
                // price.
                fill.setPrice(order.getDonePrice());
                record(fill);
                // the trade's take-profit and stop-loss orders follow its fill
                modifyTrade(trade.getAccountId(), trade.getTradeId(), order.getTp(), order.getSl());
            }
        }
    }

    /* the provider's balance replaces the account's; a change is kept as a fund transfer */
    public void updateBalance(double balance) {
        synchronized (lock()) {
            TradingAccount account = lock();
            // For example, a held 1000 and a reported 1200 give a change of 200, kept as a
            // TRANSFERRED trade with realized P/L 200 plus a TRANSFER_FUNDS transaction.
            double change = balance - account.getBalance();
            account.setBalance(balance);
            // Any nonzero difference, however small, makes a transfer.
            if (change != 0) {
                Trade transfer = new Trade();
                transfer.setAccountId(account.getAccountId());
                transfer.setState(Trade.TRANSFERRED);
                transfer.setRealizedPL(change);
                transfer.setOpenTime(now());
                transfer.setClosedTime(now());
                tradeRepository.add(transfer);
                transfer.setTradeId(Long.toString(transfer.getId()));
                Transaction transaction = new Transaction();
                transaction.setType(TransactionResponse.TRANSFER_FUNDS);
                transaction.setReason(TransactionResponse.SYNC_BALANCE);
                transaction.setPl(change);
                // The balance was set before this, so record stamps the new balance.
                record(transaction);
            }
        }
    }

    /* a position the provider reports is an open trade, unless that trade is open already */
    public void onPositionUpdate(OrderUpdate update) {
        synchronized (lock()) {
            Symbol symbol = findSymbol(update.getSymbolName());
            // A report without posID is not matched, so each one opens a new trade.
            if (symbol == null || (update.getPosID() != null && getTrade(update.getPosID()) != null)) {
                return;
            }
            // FIX side 2 is a sell; any other value is taken as a buy.
            int side = "2".equals(update.getSide()) ? Order.SELL : Order.BUY;
            Trade trade = openTrade(symbol, update.getOrderQty() / symbol.getLotsUnit(), side, update.getAvgPx(), update.getPosID());
            // The provider's transact time replaces the open time openTrade set.
            trade.setOpenTime(update.getTransactTime());
            trade.setSwap(update.getSwap());
            Transaction fill = new Transaction();
            fill.setType(TransactionResponse.ORDER_FILL);
            fill.setReason(TransactionResponse.SYNC_BALANCE);
            fill.setInstrument(symbol.getSymbolName());
            fill.setUnits(side == Order.SELL ? -trade.getCurrentLots() : trade.getCurrentLots());
            fill.setPrice(trade.getPrice());
            record(fill);
        }
    }

    /* a tick type 0 message goes to every account's stream as a heartbeat */
    @Scheduled(fixedRateString = "${fixpro.heartbeat-interval-ms}")
    public void heartbeat() {
        // Sent without the lock and without storing, so its tick type stays 0, reaching every
        // account's stream.
        Transaction heartbeat = new Transaction();
        heartbeat.setTime(now());
        jmsTemplate.convertAndSend(JmsConfiguration.TRANSACTIONS, heartbeat);
    }

    // ---- helpers ----

    private void replace(String orderId) {
        Order order = orderId == null ? null : getEntryOrder(orderId);
        if (order != null) {
            finish(order, Order.REPLACED, TransactionResponse.ORDER_CANCEL, TransactionResponse.CLIENT_REQUEST);
        }
    }

    private Order newOrder(Symbol symbol, double lots, int side, int command, double price, double takeProfit, double stopLoss) {
        // The order keeps id 0 until OrderRepository.add assigns one.
        Order order = new Order();
        order.setAccountId(lock().getAccountId());
        order.setSymbolName(symbol.getSymbolName());
        order.setLots(lots);
        order.setType(side);
        order.setOrderType(command);
        order.setPrice(price);
        order.setTp(takeProfit);
        order.setSl(stopLoss);
        order.setCreateTime(now());
        order.setTimeInForce(command == Order.MARKET ? Order.FOK : Order.GTC);
        return order;
    }

    /*
     * Checks the margin of an opening order, keeps the order and sends it to the provider.
     * positionId is the provider's position id of the trade a closing order closes.
     */
    private Transaction sendMarketOrder(Order order, String positionId) {
        Symbol symbol = findSymbol(order.getSymbolName());
        String reason = REASONS[order.getReason()];
        // The price at the order's own side, which for a closing order is the side that closes the
        // trade; this is what goes to the bridge, whatever price the client asked for.
        double price = marketPrice(symbol, order.getType());
        // Only opening orders are margin-checked.
        if (order.getTradeClosedIds() == null) {
            Account account = toAccount(getAccountSettings());
            // Free margin is NAV minus margin in use: a balance of 1000 with no trades leaves
            // 1000, and 1 lot at 1.1 with lotsUnit 100000 and leverage 100 needs 1100, so that
            // order is rejected.
            if (margin(symbol, order.getLots(), price) > account.getNAV() - account.getMarginUsed()) {
                // Stored first so the rejected order has an id and appears in order lists.
                orderRepository.add(order);
                return finish(order, Order.MARGIN_NOT_ENOUGH_REJECTED, TransactionResponse.MARGIN_NOT_ENOUGH_REJECTED, reason);
            }
        }
        order.setState(Order.PENDING);
        order.setClOrderId(UUID.randomUUID().toString().replace("-", ""));
        // doneId is set so onOrderUpdate's lookup, which needs a done id, can find the order.
        order.setDoneId(order.getClOrderId());
        orderRepository.add(order);
        // Recorded before the bridge call, so the MARKET_ORDER transaction precedes any fill or
        // rejection.
        Transaction transaction = record(orderTransaction(order, TransactionResponse.MARKET_ORDER, reason));
        // With no bridge or a refused send, a report with ExecType 8 rejects the order at once;
        // onOrderUpdate re-enters the account lock already held.
        if (orderBridge == null || !orderBridge.sendOrder(order.getClOrderId(), symbol, order.getLots(), order.getType(), price,
                order.getAccountId(), positionId)) {
            OrderUpdate reject = new OrderUpdate();
            reject.setClOrdID(order.getClOrderId());
            reject.setExecType("8");
            onOrderUpdate(reject);
        }
        // Returned even when the order was rejected just above.
        return transaction;
    }

    private Transaction close(Trade trade, int reason, double price, int slippage) {
        Order order = newOrder(findSymbol(trade.getSymbolName()), trade.getCurrentLots(), opposite(trade.getOrderType()),
                Order.MARKET, price, 0, 0);
        // Marks a closing order: it skips the margin check, stays out of entry order lists and
        // routes its fill to closeFilled.
        order.setTradeClosedIds(trade.getTradeId());
        order.setSlippage(slippage);
        order.setReason(reason);
        // Cleared before sending, so a synthetic rejection inside sendMarketOrder sets it back.
        trade.setbProcessable(false);
        return sendMarketOrder(order, trade.getTradeId());
    }

    private void closeFilled(Order order, Symbol symbol, String reason) {
        Trade trade = getTrade(order.getTradeClosedIds());
        // A fill for a trade no longer open is dropped without a transaction.
        if (trade == null) {
            return;
        }
        // For example, a 1-lot buy with lotsUnit 100000 opened at 1.1000 and filled at 1.0990
        // gives -100.00 with toFixed 2.
        double pl = round(profit(trade, symbol, order.getDonePrice()), getAccountSettings().getToFixed());
        trade.setState(Trade.CLOSED);
        trade.setClosedTime(now());
        trade.setRealizedPL(pl);
        trade.setUnrealizedPL(0);
        // Changed before the fill is recorded, so its transaction carries the balance after the
        // close.
        lock().setBalance(lock().getBalance() + pl);
        // A level order already triggered by onTick is no longer pending and is not found here.
        for (Order levelOrder : new Order[] { getTakeProfitOrder(trade.getTradeId()), getStopLossOrder(trade.getTradeId()) }) {
            if (levelOrder != null) {
                finish(levelOrder, Order.CANCELLED, TransactionResponse.ORDER_CANCEL, TransactionResponse.MARKET_ORDER_TRADE_CLOSE);
            }
        }
        Transaction fill = orderTransaction(order, TransactionResponse.ORDER_FILL, reason);
        fill.setPrice(order.getDonePrice());
        fill.setPl(pl);
        record(fill);
    }

    private Trade openTrade(Symbol symbol, double lots, int side, double price, String positionId) {
        Trade trade = new Trade();
        trade.setAccountId(lock().getAccountId());
        trade.setSymbolName(symbol.getSymbolName());
        trade.setState(Trade.OPEN);
        trade.setOpenTime(now());
        trade.setPrice(price);
        trade.setInitialLots(lots);
        trade.setCurrentLots(lots);
        trade.setOrderType(side);
        trade.setbProcessable(true);
        tradeRepository.add(trade);
        // The generated id is known only after add; a provider position id, when given, is used
        // instead.
        trade.setTradeId(positionId != null ? positionId : Long.toString(trade.getId()));
        return trade;
    }

    /* sets the price of the trade's take-profit or stop-loss order, made PENDING if there is none */
    private Transaction setTradeOrder(Trade trade, int command, double price) {
        // An existing pending level order only has its price moved; its lots stay as created.
        Order order = getTradeOrder(trade.getTradeId(), command);
        if (order == null) {
            // A new level order is for the trade's current lots on the closing side and waits
            // PENDING without going to the provider.
            order = newOrder(findSymbol(trade.getSymbolName()), trade.getCurrentLots(), opposite(trade.getOrderType()), command, price, 0, 0);
            order.setTradeClosedIds(trade.getTradeId());
            order.setState(Order.PENDING);
            orderRepository.add(order);
        }
        order.setPrice(price);
        // The reason is CLIENT_ORDER even when the levels come from an order's fill.
        return record(orderTransaction(order,
                command == Order.TAKE_PROFIT ? TransactionResponse.TAKE_PROFIT_ORDER : TransactionResponse.STOP_LOSS_ORDER,
                TransactionResponse.CLIENT_ORDER));
    }

    /* buy limit ask <= price, buy stop ask >= price, sell limit bid >= price, sell stop bid <= price */
    private boolean isTriggered(Order order, Symbol symbol) {
        double current = marketPrice(symbol, order.getType());
        // below is true for a buy limit and a sell stop. For example, a buy limit at 1.0990
        // triggers once the ask is 1.0990 or lower.
        boolean below = (order.getType() == Order.BUY) == (order.getOrderType() == Order.LIMIT);
        return below ? current <= order.getPrice() : current >= order.getPrice();
    }

    /* the TAKE_PROFIT or STOP_LOSS level the closing price has reached, or 0 */
    private int levelReached(Trade trade, Symbol symbol) {
        // A level of 0 is off; a buy with tp 1.1050 reaches it when the bid is 1.1050 or higher.
        double current = marketPrice(symbol, opposite(trade.getOrderType()));
        boolean buy = trade.getOrderType() == Order.BUY;
        if (trade.getTp() > 0 && (buy ? current >= trade.getTp() : current <= trade.getTp())) {
            return Order.TAKE_PROFIT;
        }
        if (trade.getSl() > 0 && (buy ? current <= trade.getSl() : current >= trade.getSl())) {
            return Order.STOP_LOSS;
        }
        return 0;
    }

    /* the order leaves PENDING for state; its transaction is recorded */
    private Transaction finish(Order order, int state, String type, String reason) {
        order.setState(state);
        order.setDoneTime(now());
        return record(orderTransaction(order, type, reason));
    }

    private Transaction orderTransaction(Order order, String type, String reason) {
        Transaction transaction = new Transaction();
        transaction.setType(type);
        transaction.setReason(reason);
        transaction.setOrderId(Long.toString(order.getId()));
        transaction.setClOrderId(order.getClOrderId());
        transaction.setTradeClosedId(order.getTradeClosedIds());
        transaction.setInstrument(order.getSymbolName());
        transaction.setUnits(order.getType() == Order.SELL ? -order.getLots() : order.getLots());
        // The requested price, 0 for a market order placed without one; fill callers overwrite it
        // with the done price.
        transaction.setPrice(order.getPrice());
        transaction.setTakeProfit(order.getTp());
        transaction.setStopLoss(order.getSl());
        transaction.setTimeInForce(order.getTimeInForce() == Order.FOK ? OrderInfo.FOK : OrderInfo.GTC);
        transaction.setComment(order.getComment());
        transaction.setMagicNumber(order.getMagicNumber());
        transaction.setSlippage(order.getSlippage());
        transaction.setExpiration(order.getExpiration());
        return transaction;
    }

    /* keeps the transaction in TransactionRepository and sends it to the transaction stream's JMS topic */
    private Transaction record(Transaction transaction) {
        transaction.setAccountId(lock().getAccountId());
        // Tick type 1 sends it only to its own account's stream.
        transaction.setTickType(TRANSACTION_TICK);
        transaction.setTime(now());
        transaction.setAccountBalance(lock().getBalance());
        transactionRepository.add(transaction);
        // findSince and the response id both rely on transactionId matching the generated id.
        transaction.setTransactionId(transaction.getId());
        jmsTemplate.convertAndSend(JmsConfiguration.TRANSACTIONS, transaction);
        return transaction;
    }

    private static OnFillOrder onFill(double price) {
        if (price <= 0) {
            return null;
        }
        OnFillOrder onFill = new OnFillOrder();
        onFill.setPrice(price);
        return onFill;
    }

    private static int opposite(int side) {
        return side == Order.BUY ? Order.SELL : Order.BUY;
    }

    /* buying takes the ask, selling the bid */
    private static double marketPrice(Symbol symbol, int side) {
        return side == Order.BUY ? symbol.getAsk1() : symbol.getBid1();
    }

    private static double point(Symbol symbol) {
        // toFixed 5 gives 0.00001.
        return Math.pow(10, -symbol.getToFixed());
    }

    /* limitStopMin points, less a rounding margin */
    private static double minDistance(Symbol symbol) {
        // With limitStopMin 10 and toFixed 5 this is 0.0001 less 1e-9, so a price exactly at the
        // distance still passes despite floating-point error.
        return symbol.getLimitStopMin() * point(symbol) - 1e-9;
    }

    /* (close - open) x lots x lotsUnit, negated for a sell */
    private static double profit(Trade trade, Symbol symbol, double closePrice) {
        // A sell of 2 lots with lotsUnit 1000 opened at 1.2000 and closed at 1.1900 gives -20
        // before negation, so +20.
        double pl = (closePrice - trade.getPrice()) * trade.getCurrentLots() * symbol.getLotsUnit();
        return trade.getOrderType() == Order.SELL ? -pl : pl;
    }

    private static double margin(Symbol symbol, double lots, double price) {
        // One lot with lotsUnit 100000 at 1.1 and leverage 100 needs 1100.
        return lots * symbol.getLotsUnit() * price / symbol.getLeverage();
    }

    private static double round(double value, double toFixed) {
        double scale = Math.pow(10, toFixed);
        // Half-up rounding: 12.3456 with toFixed 2 becomes 12.35.
        return Math.round(value * scale) / scale;
    }

    private static long now() {
        // Epoch seconds, matching tick times.
        return System.currentTimeMillis() / 1000;
    }
}

/*
 * Drives the started program's OrderGateway the way the FIX sessions would, by feeding it ticks
 * through onTick and provider execution reports through onOrderUpdate, and then checks the
 * gateway's answers. The helpers tick, report and open build those inputs. Every expected number
 * comes from the EURUSD quote of bid 1.10000 and ask 1.10020 set before each test. Because the
 * context is rebuilt after each method, every test starts with no trades, no orders and the same
 * starting balance.
 */
package com.ralvovia.fixpro.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import com.ralvovia.fixpro.model.Account;
import com.ralvovia.fixpro.model.Order;
import com.ralvovia.fixpro.model.OrderUpdate;
import com.ralvovia.fixpro.model.Tick;
import com.ralvovia.fixpro.model.Trade;
import com.ralvovia.fixpro.model.Transaction;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The trading rules of OrderGateway in the started program, with prices and the provider's
 * reports handed in as the FIX sessions would.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE)
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
class OrderGatewayRulesTest {
    /**
     * A new gateway is injected for each test, since DirtiesContext discards the context after
     * every method, so nothing carries over between tests.
     */
    @Autowired
    private OrderGateway gateway;

    @BeforeEach
    void prices() {
        // The 2-pip spread set here is the base for every expected price, for example ask plus 10
        // points giving 1.10030.
        tick("EURUSD", 1.10000, 1.10020);
    }

    void tick(String symbol, double bid, double ask) {
        Tick tick = new Tick();
        tick.setSymbolName(symbol);
        tick.setBid(bid);
        tick.setAsk(ask);
        gateway.onTick(tick);
    }

    /**
     * Builds the message the order session would produce. Lots are sent as units, so 1 lot gives a
     * CumQty of 100000. In FIX 4.4, ExecType "F" is a trade (fill) and "8" is a rejection.
     */
    void report(Transaction transaction, String execType, double lots, double price) {
        OrderUpdate update = new OrderUpdate();
        update.setClOrdID(transaction.getClOrderId());
        update.setExecType(execType);
        update.setCumQty(lots * 100000);
        update.setAvgPx(price);
        gateway.onOrderUpdate(update);
    }

    Trade open(int side, double lots, double price) {
        // Places a market order and reports it fully filled at the given price in one step.
        report(gateway.placeMarketOrder("1001", null, "EURUSD", lots, side, null, 0, 0, 0, 0, 0), "F", lots, price);
        // Takes element 0 of the open trades, so the trade returned is the new one only when it is
        // the first open trade listed.
        return gateway.getOpenTrades().get(0);
    }

    Order order(String id) {
        // Walks each numeric state from PENDING through MARKET_REJECTED, so it finds an order in
        // any of those states. It compares the numeric id as a decimal string because transactions
        // carry string ids, and it returns null when no order matches.
        for (int state = Order.PENDING; state <= Order.MARKET_REJECTED; state++) {
            for (Order order : gateway.getOrdersByState(state)) {
                if (Long.toString(order.getId()).equals(id)) {
                    return order;
                }
            }
        }
        return null;
    }

    @Test
    void pricesAreCheckedAgainstTheSideAndTheMinimumDistance() {
        // A buy with a slippage of 5 points may fill up to ask + 0.00005 = 1.10025, so 1.10026 is
        // refused.
        assertThat(gateway.isPriceInSlippageRange("EURUSD", Order.BUY, 1.10025, 5, false)).isTrue();
        assertThat(gateway.isPriceInSlippageRange("EURUSD", Order.BUY, 1.10026, 5, false)).isFalse();
        assertThat(gateway.isPriceInSlippageRange("EURUSD", Order.BUY, 1.10000, 0, true)).isTrue();
        assertThat(gateway.isPriceInSlippageRange("EURUSD", Order.SELL, 1.10000, 0, true)).isFalse();

        // Pending prices must keep 10 points from the market. A buy limit must be at or below ask
        // - 0.00010 = 1.10010, and a buy stop at or above 1.10030. A sell limit must be at or
        // above bid + 0.00010 = 1.10010, and a sell stop at or below 1.09990.
        assertThat(gateway.isPendingPriceValid("EURUSD", Order.BUY, Order.LIMIT, 1.10010)).isTrue();
        assertThat(gateway.isPendingPriceValid("EURUSD", Order.BUY, Order.LIMIT, 1.10011)).isFalse();
        assertThat(gateway.isPendingPriceValid("EURUSD", Order.BUY, Order.STOP, 1.10030)).isTrue();
        assertThat(gateway.isPendingPriceValid("EURUSD", Order.BUY, Order.STOP, 1.10029)).isFalse();
        assertThat(gateway.isPendingPriceValid("EURUSD", Order.SELL, Order.LIMIT, 1.10010)).isTrue();
        assertThat(gateway.isPendingPriceValid("EURUSD", Order.SELL, Order.LIMIT, 1.10009)).isFalse();
        assertThat(gateway.isPendingPriceValid("EURUSD", Order.SELL, Order.STOP, 1.09990)).isTrue();
        assertThat(gateway.isPendingPriceValid("EURUSD", Order.SELL, Order.STOP, 1.09991)).isFalse();

        // a market buy enters at the ask, its levels close by selling
        assertThat(gateway.isOnFillPriceValid("EURUSD", 0, Order.TAKE_PROFIT, Order.SELL, 1.10030)).isTrue();
        assertThat(gateway.isOnFillPriceValid("EURUSD", 0, Order.TAKE_PROFIT, Order.SELL, 1.10029)).isFalse();
        assertThat(gateway.isOnFillPriceValid("EURUSD", 0, Order.STOP_LOSS, Order.SELL, 1.10010)).isTrue();
        assertThat(gateway.isOnFillPriceValid("EURUSD", 0, Order.STOP_LOSS, Order.SELL, 1.10011)).isFalse();
        // A market sell enters at the bid of 1.10000, so its buy-side take profit must be at or
        // below 1.09990 and its stop loss at or above 1.10010.
        assertThat(gateway.isOnFillPriceValid("EURUSD", 0, Order.TAKE_PROFIT, Order.BUY, 1.09990)).isTrue();
        assertThat(gateway.isOnFillPriceValid("EURUSD", 0, Order.STOP_LOSS, Order.BUY, 1.10009)).isFalse();
        // A take profit equal to the nonzero second argument, at zero distance, is refused.
        assertThat(gateway.isOnFillPriceValid("EURUSD", 1.2, Order.TAKE_PROFIT, Order.SELL, 1.2)).isFalse();

        // The sell is filled at 1.10000, so a take profit 10 points lower is allowed, while a stop
        // loss there is on the wrong side. An unknown trade id gives false rather than an error.
        Trade sell = open(Order.SELL, 1, 1.10000);
        assertThat(gateway.isTradeOrderPriceValid(sell.getTradeId(), Order.TAKE_PROFIT, 1.09990)).isTrue();
        assertThat(gateway.isTradeOrderPriceValid(sell.getTradeId(), Order.STOP_LOSS, 1.09990)).isFalse();
        assertThat(gateway.isTradeOrderPriceValid("none", Order.TAKE_PROFIT, 1.0)).isFalse();
    }

    @Test
    void pendingOrdersTriggerWhenThePriceIsReached() {
        String buyLimit = gateway.placePendingOrder("1001", null, "EURUSD", 1, Order.BUY, Order.LIMIT, 1.09900, null, 0, 0, 0, 0, 0).getOrderId();
        String sellStop = gateway.placePendingOrder("1001", null, "EURUSD", 1, Order.SELL, Order.STOP, 1.09800, null, 0, 0, 0, 0, 0).getOrderId();
        // The buy limit fills against the ask. At an ask of 1.09910 it stays pending, and at
        // 1.09900 it triggers.
        tick("EURUSD", 1.09890, 1.09910);
        assertThat(order(buyLimit).getState()).isEqualTo(Order.PENDING);
        tick("EURUSD", 1.09880, 1.09900);
        assertThat(order(buyLimit).getState()).isEqualTo(Order.TRIGGERED);
        assertThat(order(sellStop).getState()).isEqualTo(Order.PENDING);
        // The sell stop fires on the bid reaching 1.09800, whatever the ask is.
        tick("EURUSD", 1.09800, 1.09820);
        assertThat(order(sellStop).getState()).isEqualTo(Order.TRIGGERED);
        // Once triggered, pending orders are listed as market orders.
        assertThat(gateway.getOrders()).extracting(Order::getOrderType).containsOnly(Order.MARKET);
    }

    @Test
    void takeProfitAndStopLossCloseTheTradeWhenReached() {
        Trade buy = open(Order.BUY, 1, 1.10020);
        gateway.modifyTrade("1001", buy.getTradeId(), 1.10100, 1.09900);
        // The buy's take profit is checked against the bid. At 1.10090 nothing happens, and at
        // 1.10100 the trade stops being processable while its close is in flight.
        tick("EURUSD", 1.10090, 1.10110);
        assertThat(buy.isbProcessable()).isTrue();
        tick("EURUSD", 1.10100, 1.10120);
        assertThat(buy.isbProcessable()).isFalse();
        assertThat(gateway.getTakeProfitOrder(buy.getTradeId())).isNull();
        // Only the take profit order is consumed. The stop loss order stays pending.
        assertThat(gateway.getStopLossOrder(buy.getTradeId()).getState()).isEqualTo(Order.PENDING);

        Trade sell = open(Order.SELL, 1, 1.10000);
        // A take profit of 0 means the trade has none, so no order is created for it. The stop
        // loss of this sell is then hit when the ask reaches 1.10200.
        gateway.modifyTrade("1001", sell.getTradeId(), 0, 1.10200);
        assertThat(gateway.getTakeProfitOrder(sell.getTradeId())).isNull();
        tick("EURUSD", 1.10180, 1.10200);
        assertThat(sell.isbProcessable()).isFalse();
    }

    @Test
    void profitMarginAndTheBalance() {
        Trade buy = open(Order.BUY, 1, 1.10020);
        tick("EURUSD", 1.10120, 1.10140);
        Account account = gateway.toAccount(gateway.getAccountSettings());
        // P/L is valued at the bid: (1.10120 - 1.10020) × 100000 = 100. The margin equals 100000 ×
        // 1.10120 ÷ 100 = 1101.2, and NAV equals the 100000 balance plus 100.
        assertThat(account.getPl()).isEqualTo(100.0);
        assertThat(account.getMarginUsed()).isEqualTo(1101.2);
        assertThat(account.getNAV()).isEqualTo(100100.0);

        Transaction close = gateway.closeTrade("1001", buy.getTradeId(), 0, 0);
        report(close, "F", 1, 1.10120);
        assertThat(buy.getState()).isEqualTo(Trade.CLOSED);
        // The close fills at the same bid, so the realized P/L of 100 moves into the balance.
        assertThat(buy.getRealizedPL()).isCloseTo(100.0, within(1e-6));
        assertThat(gateway.toAccount(gateway.getAccountSettings()).getBalance()).isEqualTo(100100.0);

        Trade sell = open(Order.SELL, 2, 1.10120);
        report(gateway.closeTrade("1001", sell.getTradeId(), 0, 0), "F", 2, 1.10170);
        // For 2 lots sold at 1.10120 and bought back at 1.10170, (1.10120 - 1.10170) × 200000 =
        // -100, which returns the balance to 100000.
        assertThat(sell.getRealizedPL()).isCloseTo(-100.0, within(1e-6));
        assertThat(gateway.toAccount(gateway.getAccountSettings()).getBalance()).isEqualTo(100000.0);

        // A 50-lot EURUSD order is still accepted. A margin refusal shows up only in the
        // transaction type, as with 26 lots of XAUUSD at an ask of 2000.40, and not as an
        // exception.
        Transaction rejected = gateway.placeMarketOrder("1001", null, "EURUSD", 50, Order.BUY, null, 0, 0, 0, 0, 0);
        assertThat(rejected.getType()).isEqualTo("MARKET_ORDER");
        tick("XAUUSD", 2000.00, 2000.40);
        assertThat(gateway.placeMarketOrder("1001", null, "XAUUSD", 26, Order.BUY, null, 0, 0, 0, 0, 0).getType())
                .isEqualTo("MARGIN_NOT_ENOUGH_REJECTED");
    }

    @Test
    void rejectsAndReplacements() {
        Transaction market = gateway.placeMarketOrder("1001", null, "EURUSD", 1, Order.BUY, null, 0, 0, 0, 0, 0);
        // A rejected market order moves to MARKET_REJECTED and opens no trade.
        report(market, "8", 0, 0);
        assertThat(order(market.getOrderId()).getState()).isEqualTo(Order.MARKET_REJECTED);
        assertThat(gateway.getOpenTrades()).isEmpty();

        Trade trade = open(Order.BUY, 1, 1.10020);
        // A rejected close leaves the trade OPEN and processable again, so it can be closed later.
        report(gateway.closeTrade("1001", trade.getTradeId(), 0, 0), "8", 0, 0);
        assertThat(trade.getState()).isEqualTo(Trade.OPEN);
        assertThat(gateway.isTradeProcessable(trade.getTradeId())).isTrue();

        String first = gateway.placePendingOrder("1001", null, "EURUSD", 1, Order.BUY, Order.LIMIT, 1.09, null, 0, 0, 0, 0, 0).getOrderId();
        // Passing the first order's id replaces it. The old order becomes REPLACED and
        // unprocessable, and the new one takes its place.
        String second = gateway.placePendingOrder("1001", first, "EURUSD", 2, Order.BUY, Order.STOP, 1.2, null, 0, 0, 0, 0, 0).getOrderId();
        assertThat(order(first).getState()).isEqualTo(Order.REPLACED);
        assertThat(gateway.isOrderProcessable(first)).isFalse();
        assertThat(gateway.isOrderProcessable(second)).isTrue();
        assertThat(gateway.cancelOrder("1001", second).getType()).isEqualTo("ORDER_CANCEL");
        // After the cancel the count is zero, so the replaced order is not counted either.
        assertThat(gateway.countOrders("1001")).isZero();
    }
}

/*
 * Tests FixBridge's provider-specific branches using mocked TickSink and OrderGateway objects. For
 * each case, bridge builds a fresh FixBridge for a provider config name and mode, then creates a
 * real QuickFIX/J session for it with an in-memory store. Everything the bridge sends is kept in
 * that store, and sent reads it back in order. Inbound messages built here are passed straight to
 * fromApp or onLogon, with no network involved. The mocks belong to the test instance, so Mockito
 * call counts add up across all the bridges built in one test; this is why the times(n) values
 * grow.
 */
package com.ralvovia.fixpro.feed;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.ralvovia.fixpro.model.OrderUpdate;
import com.ralvovia.fixpro.model.Symbol;
import com.ralvovia.fixpro.model.Tick;
import com.ralvovia.fixpro.service.OrderGateway;
import com.ralvovia.fixpro.service.TickSink;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import quickfix.DefaultSessionFactory;
import quickfix.Group;
import quickfix.MemoryStoreFactory;
import quickfix.Message;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionSettings;
import quickfix.field.*;
import quickfix.fix44.CollateralReport;
import quickfix.fix44.ExecutionReport;
import quickfix.fix44.MarketDataIncrementalRefresh;
import quickfix.fix44.MarketDataSnapshotFullRefresh;
import quickfix.fix44.MassQuote;
import quickfix.fix44.PositionReport;

/**
 * FixBridge's provider branches, fed through its own handlers with built FIX 4.4 messages. What it
 * sends is read back from its session's message store.
 */
class FixBridgeTest {
    /**
     * Static so that every session gets a distinct SenderCompID (T1, T2, and so on) across all
     * tests, because QuickFIX/J keeps sessions in a registry shared by the whole process, which
     * lookupSession searches.
     */
    private static int sessions;
    private final TickSink sink = mock(TickSink.class);
    private final OrderGateway gateway = mock(OrderGateway.class);
    /**
     * Holds the id of the most recently built bridge; each test passes it to that bridge's
     * handlers and to sent.
     */
    private SessionID sessionId;

    /**
     * The first symbol is always EURUSD with lotsUnit 100000 and the given provider symbol and
     * lpLotsUnit. Extra symbols are added after it for the sink only; the gateway knows just
     * EURUSD.
     */
    private FixBridge bridge(String configName, int mode, String lpSymbol, double lpLotsUnit, Symbol... others) throws Exception {
        Symbol symbol = new Symbol();
        symbol.setSymbolName("EURUSD");
        symbol.setLpSymbolName(lpSymbol);
        symbol.setLotsUnit(100000);
        symbol.setLpLotsUnit(lpLotsUnit);
        List<Symbol> symbols = new ArrayList<>(List.of(others));
        symbols.add(0, symbol);
        when(sink.getSymbols()).thenReturn(symbols);
        when(gateway.getSymbols()).thenReturn(List.of(symbol));
        when(gateway.findSymbol("EURUSD")).thenReturn(symbol);
        SessionSettings settings = new SessionSettings();
        // Data dictionary validation is turned off, so hand-built messages without every required
        // field are still accepted. AccountId A1 is the value that later appears in the Account
        // field of FXCM orders.
        for (String[] setting : new String[][] { { "ConnectionType", "initiator" }, { "StartTime", "00:00:00" },
                { "EndTime", "00:00:00" }, { "HeartBtInt", "30" }, { "UseDataDictionary", "N" }, { "DataEngineUsername", "u" },
                { "DataEnginePassword", "p" }, { "OrderEngineUsername", "u" }, { "OrderEnginePassword", "p" }, { "AccountId", "A1" } }) {
            settings.setString(setting[0], setting[1]);
        }
        // configName is what selects the provider branch; the same message gives different results
        // under, for example, fixdata.cfg and fxcmdata.cfg.
        FixBridge bridge = new FixBridge(sink, gateway, null, settings, configName, false, false, mode);
        sessionId = new SessionID("FIX.4.4", "T" + (++sessions), "LP");
        // Registers the session with the bridge as its application, so the bridge's own sends are
        // written to the memory store.
        new DefaultSessionFactory(bridge, new MemoryStoreFactory(), new NullLogFactory()).create(sessionId, settings);
        return bridge;
    }

    private List<Message> sent() throws Exception {
        List<String> raw = new ArrayList<>();
        // Reads stored outgoing messages with sequence numbers 1 to 100; index 0 is the first
        // message the bridge sent.
        Session.lookupSession(sessionId).getStore().get(1, 100, raw);
        List<Message> messages = new ArrayList<>();
        for (String text : raw) {
            messages.add(new Message(text, false));
        }
        return messages;
    }

    private static <T extends Message> T stamped(T msg) {
        msg.getHeader().setField(new SendingTime(LocalDateTime.now(ZoneOffset.UTC)));
        return msg;
    }

    private static Group entry(Group group, char type, double price) {
        group.setField(new MDEntryType(type));
        group.setField(new MDEntryPx(price));
        return group;
    }

    private Tick tick() {
        ArgumentCaptor<Tick> tick = ArgumentCaptor.forClass(Tick.class);
        // Plain verify means exactly one onTick call so far; both zero and two calls fail here.
        verify(sink).onTick(tick.capture());
        return tick.getValue();
    }

    private OrderUpdate update() {
        ArgumentCaptor<OrderUpdate> update = ArgumentCaptor.forClass(OrderUpdate.class);
        verify(gateway).onOrderUpdate(update.capture());
        return update.getValue();
    }

    private static MarketDataSnapshotFullRefresh snapshot(String lpSymbol, char... types) {
        MarketDataSnapshotFullRefresh msg = stamped(new MarketDataSnapshotFullRefresh());
        msg.set(new quickfix.field.Symbol(lpSymbol));
        // Each entry adds 0.0001 before it is used, so BID gets 1.1001, OFFER gets 1.1002, and the
        // high and low entries that follow get 1.1003 and 1.1004.
        double price = 1.1;
        for (char type : types) {
            msg.addGroup(entry(new MarketDataSnapshotFullRefresh.NoMDEntries(), type, price += 0.0001));
        }
        return msg;
    }

    @Test
    void snapshotsWithABidAndAnOfferBecomeTicks() throws Exception {
        FixBridge bridge = bridge("fixdata.cfg", FixBridge.MODE_DATA, "EUR/USD", 1);
        bridge.fromApp(snapshot("EUR/USD", MDEntryType.BID, MDEntryType.OFFER), sessionId);
        Tick tick = tick();
        assertThat(tick.getSymbolName()).isEqualTo("EURUSD");
        assertThat(tick.getBid()).isEqualTo(1.1001);
        assertThat(tick.getAsk()).isEqualTo(1.1002);

        bridge.fromApp(snapshot("EUR/USD", MDEntryType.BID, MDEntryType.OFFER, MDEntryType.TRADING_SESSION_HIGH_PRICE,
                MDEntryType.TRADING_SESSION_LOW_PRICE), sessionId);
        bridge.fromApp(snapshot("GBP/USD", MDEntryType.BID, MDEntryType.OFFER), sessionId);
        // Still one call: neither the generic snapshot that also carries high and low entries nor
        // the GBP/USD snapshot, for a symbol this bridge doesn't know, gave a tick.
        verify(sink).onTick(any());

        FixBridge fxcm = bridge("fxcmdata.cfg", FixBridge.MODE_DATA, "EUR/USD", 1);
        fxcm.fromApp(snapshot("EUR/USD", MDEntryType.BID, MDEntryType.OFFER, MDEntryType.TRADING_SESSION_HIGH_PRICE,
                MDEntryType.TRADING_SESSION_LOW_PRICE), sessionId);
        // The same snapshot with high and low entries does give a tick under the FXCM config.
        verify(sink, org.mockito.Mockito.times(2)).onTick(any());
    }

    @Test
    void incrementalRefreshesOnlyForGmoAndTradetech() throws Exception {
        Symbol gbp = new Symbol();
        gbp.setSymbolName("GBPUSD");
        gbp.setLpSymbolName("GBP/USD");
        // Each config receives new bid and offer entries for both symbols. Four ticks in total
        // means fixdata.cfg gives none and the other two configs give two each. Index 2 is then
        // the first tick from tradetechdata.cfg, which is EURUSD, and the last one is GBPUSD.
        for (String config : new String[] { "fixdata.cfg", "gmodata.cfg", "tradetechdata.cfg" }) {
            FixBridge bridge = bridge(config, FixBridge.MODE_DATA, "EUR/USD", 1, gbp);
            MarketDataIncrementalRefresh msg = stamped(new MarketDataIncrementalRefresh());
            for (String lpSymbol : new String[] { "EUR/USD", "GBP/USD" }) {
                for (char type : new char[] { MDEntryType.BID, MDEntryType.OFFER }) {
                    Group group = entry(new MarketDataIncrementalRefresh.NoMDEntries(), type, type == MDEntryType.BID ? 1.2 : 1.3);
                    group.setField(new MDUpdateAction(MDUpdateAction.NEW));
                    group.setField(new quickfix.field.Symbol(lpSymbol));
                    msg.addGroup(group);
                }
            }
            bridge.fromApp(msg, sessionId);
        }
        ArgumentCaptor<Tick> ticks = ArgumentCaptor.forClass(Tick.class);
        verify(sink, org.mockito.Mockito.times(4)).onTick(ticks.capture());
        assertThat(ticks.getAllValues().get(2).getSymbolName()).isEqualTo("EURUSD");
        assertThat(ticks.getValue().getSymbolName()).isEqualTo("GBPUSD");
        assertThat(ticks.getValue().getBid()).isEqualTo(1.2);
        assertThat(ticks.getValue().getAsk()).isEqualTo(1.3);
    }

    @Test
    void scopeMarketsMassQuotesAreAcknowledgedAndBecomeTicks() throws Exception {
        FixBridge bridge = bridge("scopemktdata.cfg", FixBridge.MODE_DATA, "EUR/USD", 1);
        bridge.onLogon(sessionId);
        // onLogon sends the market data request first. Its MDReqID is reused below as the
        // QuoteSetID of the quote.
        String requestId = sent().get(0).getString(MDReqID.FIELD);
        MassQuote quote = stamped(new MassQuote());
        quote.set(new QuoteID("Q7"));
        MassQuote.NoQuoteSets set = new MassQuote.NoQuoteSets();
        set.set(new QuoteSetID(requestId));
        MassQuote.NoQuoteSets.NoQuoteEntries entry = new MassQuote.NoQuoteSets.NoQuoteEntries();
        entry.set(new QuoteEntryID("0"));
        entry.set(new BidSpotRate(1.4));
        entry.set(new OfferSpotRate(1.5));
        set.addGroup(entry);
        quote.addGroup(set);
        bridge.fromApp(quote, sessionId);
        // The ask comes from OfferSpotRate.
        assertThat(tick().getAsk()).isEqualTo(1.5);
        // After the request, the bridge's next message must be a MassQuoteAcknowledgement that
        // echoes the quote's QuoteID.
        Message ack = sent().get(1);
        assertThat(ack.getHeader().getString(MsgType.FIELD)).isEqualTo(MsgType.MASS_QUOTE_ACKNOWLEDGEMENT);
        assertThat(ack.getString(QuoteID.FIELD)).isEqualTo("Q7");
    }

    private static ExecutionReport report(char execType, char status) {
        // Every report is a fill-or-kill sell with CumQty 20 and AvgPx 1.25; each case then
        // adjusts the fields it needs.
        ExecutionReport msg = stamped(new ExecutionReport(new OrderID("O1"), new ExecID("E1"), new ExecType(execType),
                new OrdStatus(status), new Side(Side.SELL), new LeavesQty(0), new CumQty(20), new AvgPx(1.25)));
        msg.set(new ClOrdID("C1"));
        msg.set(new OrderQty(20));
        msg.set(new TimeInForce(TimeInForce.FILL_OR_KILL));
        msg.set(new TransactTime(LocalDateTime.of(2026, 1, 2, 3, 4, 5)));
        return msg;
    }

    @Test
    void executionReportsBecomeOrderUpdates() throws Exception {
        FixBridge bridge = bridge("fixorder.cfg", FixBridge.MODE_ORDER, "EUR/USD", 1000);
        ExecutionReport trade = report(ExecType.TRADE, OrdStatus.FILLED);
        trade.set(new quickfix.field.Symbol("EUR/USD"));
        bridge.fromApp(trade, sessionId);
        OrderUpdate update = update();
        assertThat(update.getClOrdID()).isEqualTo("C1");
        assertThat(update.getExecType()).isEqualTo("F");
        assertThat(update.getSide()).isEqualTo("2");
        // With lpLotsUnit 1000, the provider's CumQty of 20 becomes 20000.0.
        assertThat(update.getCumQty()).isEqualTo(20000.0);
        assertThat(update.getAvgPx()).isEqualTo(1.25);
        assertThat(update.getTimeInForce()).isEqualTo("4");
        assertThat(update.getTransactTime()).isEqualTo(LocalDateTime.of(2026, 1, 2, 3, 4, 5).toEpochSecond(ZoneOffset.UTC));

        FixBridge rejecting = bridge("fixorder.cfg", FixBridge.MODE_ORDER, "EUR/USD", 1);
        ExecutionReport reject = report(ExecType.REJECTED, OrdStatus.REJECTED);
        // A reject without LeavesQty or Symbol must still reach the gateway as an update.
        reject.removeField(LeavesQty.FIELD);
        rejecting.fromApp(reject, sessionId);
        verify(gateway, org.mockito.Mockito.times(2)).onOrderUpdate(any());

        FixBridge lmax = bridge("lmaxorder.cfg", FixBridge.MODE_ORDER, "4001", 1);
        ExecutionReport lmaxTrade = report(ExecType.TRADE, OrdStatus.FILLED);
        // The report's tag 48 value differs from the symbol's provider symbol "4001", and it is
        // still turned into an update; under this config CumQty 20 becomes 200000.0.
        lmaxTrade.setString(48, "4009");
        lmax.fromApp(lmaxTrade, sessionId);
        ArgumentCaptor<OrderUpdate> updates = ArgumentCaptor.forClass(OrderUpdate.class);
        verify(gateway, org.mockito.Mockito.times(3)).onOrderUpdate(updates.capture());
        assertThat(updates.getValue().getCumQty()).isEqualTo(200000.0);

        // For this config the provider symbol is a composite string joined with ";;;", and the
        // update carries the whole composite as its symbol.
        FixBridge exante = bridge("exanteorder.cfg", FixBridge.MODE_ORDER, "EURUSD;;;EURUSD.EXANTE", 1);
        ExecutionReport exanteTrade = report(ExecType.TRADE, OrdStatus.FILLED);
        exanteTrade.set(new quickfix.field.Symbol("EURUSD"));
        exanteTrade.setString(48, "EURUSD.EXANTE");
        exanteTrade.set(new SecurityIDSource("111"));
        exanteTrade.set(new OrdType(OrdType.MARKET));
        exanteTrade.set(new TimeInForce(TimeInForce.DAY));
        exante.fromApp(exanteTrade, sessionId);
        verify(gateway, org.mockito.Mockito.times(4)).onOrderUpdate(updates.capture());
        assertThat(updates.getValue().getSymbol()).isEqualTo("EURUSD;;;EURUSD.EXANTE");
        assertThat(updates.getValue().getOrdType()).isEqualTo("M");
        assertThat(updates.getValue().getTimeInForce()).isEqualTo("0");

        FixBridge fxcm = bridge("fxcmorder.cfg", FixBridge.MODE_ORDER, "EUR/USD", 1);
        ExecutionReport fxcmTrade = report(ExecType.TRADE, OrdStatus.FILLED);
        fxcmTrade.set(new quickfix.field.Symbol("EUR/USD"));
        // Under the FXCM config the value of tag 9041 becomes the posID, and CumQty stays at 20.0.
        fxcmTrade.setString(9041, "P9");
        fxcm.fromApp(fxcmTrade, sessionId);
        verify(gateway, org.mockito.Mockito.times(5)).onOrderUpdate(updates.capture());
        assertThat(updates.getValue().getPosID()).isEqualTo("P9");
        assertThat(updates.getValue().getCumQty()).isEqualTo(20.0);
    }

    @Test
    void fxcmCollateralAndPositionReportsReachTheGateway() throws Exception {
        FixBridge plain = bridge("fixorder.cfg", FixBridge.MODE_ORDER, "EUR/USD", 1);
        CollateralReport collateral = stamped(new CollateralReport(new CollRptID("R1"), new CollStatus(CollStatus.ASSIGNED)));
        collateral.set(new CashOutstanding(1234.5));
        plain.fromApp(collateral, sessionId);
        // Under the generic config the collateral report still updates the balance, but to 0.0
        // rather than to CashOutstanding.
        verify(gateway).updateBalance(0.0);

        FixBridge fxcm = bridge("fxcmorder.cfg", FixBridge.MODE_ORDER, "EUR/USD", 1);
        fxcm.fromApp(collateral, sessionId);
        verify(gateway).updateBalance(1234.5);

        PositionReport position = stamped(new PositionReport());
        position.set(new quickfix.field.Symbol("EUR/USD"));
        PositionReport.NoPositions quantity = new PositionReport.NoPositions();
        quantity.set(new ShortQty(200000));
        position.addGroup(quantity);
        position.set(new SettlPrice(1.1));
        // The time in tag 60 comes back as whole epoch seconds in UTC, with the milliseconds
        // dropped. The ShortQty of 200000 becomes side "2" with orderQty 200000.0, tag 9040
        // becomes the swap, and tag 9041 becomes the posID.
        position.setString(60, "20260102-03:04:05.678");
        position.setDouble(9040, -1.5);
        position.setString(9041, "P3");
        fxcm.fromApp(position, sessionId);
        ArgumentCaptor<OrderUpdate> update = ArgumentCaptor.forClass(OrderUpdate.class);
        verify(gateway).onPositionUpdate(update.capture());
        assertThat(update.getValue().getSymbolName()).isEqualTo("EURUSD");
        assertThat(update.getValue().getSide()).isEqualTo("2");
        assertThat(update.getValue().getOrderQty()).isEqualTo(200000.0);
        assertThat(update.getValue().getAvgPx()).isEqualTo(1.1);
        assertThat(update.getValue().getSwap()).isEqualTo(-1.5);
        assertThat(update.getValue().getPosID()).isEqualTo("P3");
        assertThat(update.getValue().getTransactTime()).isEqualTo(LocalDateTime.of(2026, 1, 2, 3, 4, 5).toEpochSecond(ZoneOffset.UTC));
    }

    private Message sendOrder(String configName, String lpSymbol, String side2) throws Exception {
        FixBridge bridge = bridge(configName, FixBridge.MODE_ORDER, lpSymbol, 1);
        // The bridge must report success, and the order it sent is the first stored message.
        assertThat(bridge.sendOrder("C1", gateway.findSymbol("EURUSD"), 2, 2, 1.1, null, side2)).isTrue();
        return sent().get(0);
    }

    @Test
    void sendOrderSetsQuantityAndTheProvidersFields() throws Exception {
        Message plain = sendOrder("fixorder.cfg", "EUR/USD", "P1");
        assertThat(plain.getString(quickfix.field.Symbol.FIELD)).isEqualTo("EUR/USD");
        // Expects 200000 for this generic order, with a sell side, fill-or-kill, and neither tag
        // 9041 nor Account set.
        assertThat(plain.getDouble(OrderQty.FIELD)).isEqualTo(200000.0);
        assertThat(plain.getChar(Side.FIELD)).isEqualTo(Side.SELL);
        assertThat(plain.getChar(TimeInForce.FIELD)).isEqualTo(TimeInForce.FILL_OR_KILL);
        assertThat(plain.isSetField(9041) || plain.isSetField(Account.FIELD)).isFalse();

        Message fxcm = sendOrder("fxcmorder.cfg", "EUR/USD", "P1");
        // FXCM orders take Account from the AccountId setting and carry the given value in tag
        // 9041.
        assertThat(fxcm.getString(Account.FIELD)).isEqualTo("A1");
        assertThat(fxcm.getString(9041)).isEqualTo("P1");

        Message lmax = sendOrder("lmaxorder.cfg", "4001", null);
        // LMAX orders carry the provider symbol in tag 48, and the quantity is 20.0 rather than
        // 200000.
        assertThat(lmax.getString(48)).isEqualTo("4001");
        assertThat(lmax.getDouble(OrderQty.FIELD)).isEqualTo(20.0);

        Message exante = sendOrder("exanteorder.cfg", "EURUSD;;;EURUSD.EXANTE", null);
        // The composite provider symbol is split: the part before ";;;" goes in Symbol and the
        // part after it in tag 48, with TimeInForce DAY.
        assertThat(exante.getString(quickfix.field.Symbol.FIELD)).isEqualTo("EURUSD");
        assertThat(exante.getString(48)).isEqualTo("EURUSD.EXANTE");
        assertThat(exante.getChar(TimeInForce.FIELD)).isEqualTo(TimeInForce.DAY);

        // CMC orders set no TimeInForce, and the ATC config makes sendOrder return false.
        assertThat(sendOrder("cmcorder.cfg", "EUR/USD", null).isSetField(TimeInForce.FIELD)).isFalse();
        assertThat(bridge("atcorder.cfg", FixBridge.MODE_ORDER, "EUR/USD", 1)
                .sendOrder("C1", gateway.findSymbol("EURUSD"), 1, 1, 1.1, "", null)).isFalse();
    }

    @Test
    void logoutCancelsTheMarketDataFirst() throws Exception {
        FixBridge bridge = bridge("fixdata.cfg", FixBridge.MODE_DATA, "EUR/USD", 1);
        bridge.onLogon(sessionId);
        bridge.logout();
        List<Message> sent = sent();
        assertThat(sent.get(0).getChar(SubscriptionRequestType.FIELD)).isEqualTo(SubscriptionRequestType.SNAPSHOT_UPDATES);
        // The second message repeats the first request's MDReqID with subscription type '2'. Only
        // after that is the Logout sent, so the market data request is cancelled before the
        // session ends.
        assertThat(sent.get(1).getChar(SubscriptionRequestType.FIELD)).isEqualTo('2');
        assertThat(sent.get(1).getString(MDReqID.FIELD)).isEqualTo(sent.get(0).getString(MDReqID.FIELD));
        assertThat(sent.get(2).getHeader().getString(MsgType.FIELD)).isEqualTo(MsgType.LOGOUT);
        verify(gateway, never()).onOrderUpdate(any());
    }
}

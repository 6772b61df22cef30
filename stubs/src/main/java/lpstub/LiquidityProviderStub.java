/*
 * STAND-IN for the liquidity provider, which can't be had here. A small QuickFIX/J FIX 4.4
 * acceptor with a data session and an order session: it streams moving prices, fills market orders
 * at its current price, keeps its positions and cash from its fills, and answers collateral and
 * position requests. It is not the provider's code.
 */
package lpstub;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import quickfix.Application;
import quickfix.DefaultMessageFactory;
import quickfix.FieldNotFound;
import quickfix.MemoryStoreFactory;
import quickfix.Message;
import quickfix.ScreenLogFactory;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionSettings;
import quickfix.SocketAcceptor;
import quickfix.field.*;
import quickfix.fix44.CollateralInquiry;
import quickfix.fix44.CollateralReport;
import quickfix.fix44.ExecutionReport;
import quickfix.fix44.MarketDataRequest;
import quickfix.fix44.MarketDataSnapshotFullRefresh;
import quickfix.fix44.MessageCracker;
import quickfix.fix44.NewOrderSingle;
import quickfix.fix44.PositionReport;
import quickfix.fix44.RequestForPositions;

public class LiquidityProviderStub extends MessageCracker implements Application {

    /* a price: bid and the spread to the offer */
    static class Quote {
        double bid;
        final double spread;
        final int digits;

        Quote(double bid, double spread, int digits) {
            this.bid = bid;
            this.spread = spread;
            this.digits = digits;
        }

        double ask() {
            return round(bid + spread, digits);
        }
    }

    static class Position {
        String symbol;
        char side;
        double qty;
        double price;
    }

    private final Map<String, Quote> quotes = new ConcurrentHashMap<>();
    /* subscribed symbol -> MDReqID, per session */
    private final Map<SessionID, Map<String, String>> subscriptions = new ConcurrentHashMap<>();
    private final Map<String, Position> positions = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final Random random = new Random();
    private double cash;

    public LiquidityProviderStub(String startPrices, double cash) {
        for (String entry : startPrices.split(",")) {
            String[] parts = entry.trim().split(":");
            int digits = parts[1].contains(".") ? parts[1].length() - parts[1].indexOf('.') - 1 : 0;
            quotes.put(parts[0], new Quote(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), digits));
        }
        this.cash = cash;
    }

    public static void main(String[] args) throws Exception {
        SocketAcceptor acceptor = start(args.length > 0 ? args[0] : "stubs/lp-stub.cfg");
        System.out.println("Stand-in liquidity provider started; press Ctrl+C to stop");
        Runtime.getRuntime().addShutdownHook(new Thread(acceptor::stop));
        Thread.currentThread().join();
    }

    public static SocketAcceptor start(String settingsFile) throws Exception {
        SessionSettings settings = new SessionSettings(settingsFile);
        LiquidityProviderStub stub = new LiquidityProviderStub(settings.getString("StartPrices"), settings.getDouble("Cash"));
        SocketAcceptor acceptor = new SocketAcceptor(stub, new MemoryStoreFactory(), settings, new ScreenLogFactory(false, false, false),
                new DefaultMessageFactory());
        acceptor.start();
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "lp-stub-prices");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(stub::publishPrices, 1, 1, TimeUnit.SECONDS);
        return acceptor;
    }

    static double round(double value, int digits) {
        double scale = Math.pow(10, digits);
        return Math.round(value * scale) / scale;
    }

    private String nextId(String prefix) {
        return prefix + ids.incrementAndGet();
    }

    /* moves every price a little and sends a BID/OFFER snapshot for each subscription */
    void publishPrices() {
        for (Quote quote : quotes.values()) {
            quote.bid = round(quote.bid + quote.spread * (random.nextInt(5) - 2), quote.digits);
        }
        subscriptions.forEach((sessionId, symbols) -> symbols.forEach((symbol, requestId) -> {
            Quote quote = quotes.get(symbol);
            MarketDataSnapshotFullRefresh msg = new MarketDataSnapshotFullRefresh();
            msg.set(new MDReqID(requestId));
            msg.set(new Symbol(symbol));
            MarketDataSnapshotFullRefresh.NoMDEntries entry = new MarketDataSnapshotFullRefresh.NoMDEntries();
            entry.set(new MDEntryType(MDEntryType.BID));
            entry.set(new MDEntryPx(quote.bid));
            msg.addGroup(entry);
            entry = new MarketDataSnapshotFullRefresh.NoMDEntries();
            entry.set(new MDEntryType(MDEntryType.OFFER));
            entry.set(new MDEntryPx(quote.ask()));
            msg.addGroup(entry);
            Session.lookupSession(sessionId).send(msg);
        }));
    }

    public void onMessage(MarketDataRequest request, SessionID sessionId) throws FieldNotFound {
        Map<String, String> symbols = subscriptions.computeIfAbsent(sessionId, k -> new ConcurrentHashMap<>());
        char type = request.getSubscriptionRequestType().getValue();
        MarketDataRequest.NoRelatedSym group = new MarketDataRequest.NoRelatedSym();
        for (int i = 1; i <= request.getNoRelatedSym().getValue(); i++) {
            request.getGroup(i, group);
            String symbol = group.getSymbol().getValue();
            if (type == SubscriptionRequestType.DISABLE_PREVIOUS_SNAPSHOT_UPDATE_REQUEST) {
                symbols.remove(symbol);
            } else if (quotes.containsKey(symbol)) {
                symbols.put(symbol, request.getMDReqID().getValue());
            }
        }
    }

    /* fills at the current price; an order carrying a position id (9041) closes that position */
    public synchronized void onMessage(NewOrderSingle order, SessionID sessionId) throws FieldNotFound {
        String symbol = order.getSymbol().getValue();
        char side = order.getSide().getValue();
        double qty = order.getOrderQty().getValue();
        Quote quote = quotes.get(symbol);
        ExecutionReport report = new ExecutionReport(new OrderID(nextId("O")), new ExecID(nextId("E")),
                new ExecType(quote == null ? ExecType.REJECTED : ExecType.TRADE),
                new OrdStatus(quote == null ? OrdStatus.REJECTED : OrdStatus.FILLED), new Side(side),
                new LeavesQty(0), new CumQty(quote == null ? 0 : qty), new AvgPx(0));
        report.set(order.getClOrdID());
        report.set(new Symbol(symbol));
        report.set(new OrderQty(qty));
        if (order.isSetTimeInForce()) {
            report.set(order.getTimeInForce());
        }
        report.set(new TransactTime());
        if (quote != null) {
            double price = side == Side.BUY ? quote.ask() : quote.bid;
            report.set(new AvgPx(price));
            String positionId = order.isSetField(9041) ? order.getString(9041) : null;
            Position position = positionId == null ? null : positions.get(positionId);
            if (position != null && position.side != side) {
                double pl = (price - position.price) * position.qty * (position.side == Side.BUY ? 1 : -1);
                cash += pl;
                positions.remove(positionId);
            } else {
                position = new Position();
                position.symbol = symbol;
                position.side = side;
                position.qty = qty;
                position.price = price;
                positionId = nextId("P");
                positions.put(positionId, position);
            }
            report.setString(9041, positionId);
        } else {
            report.set(new Text("Unknown symbol " + symbol));
        }
        Session.lookupSession(sessionId).send(report);
    }

    public synchronized void onMessage(CollateralInquiry inquiry, SessionID sessionId) throws FieldNotFound {
        CollateralReport report = new CollateralReport(new CollRptID(nextId("C")), new CollStatus(CollStatus.ASSIGNED));
        if (inquiry.isSetCollInquiryID()) {
            report.set(inquiry.getCollInquiryID());
        }
        report.set(new CashOutstanding(cash));
        Session.lookupSession(sessionId).send(report);
    }

    public synchronized void onMessage(RequestForPositions request, SessionID sessionId) throws FieldNotFound {
        String time = LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMdd-HH:mm:ss.SSS"));
        for (Map.Entry<String, Position> entry : positions.entrySet()) {
            Position position = entry.getValue();
            PositionReport report = new PositionReport(new PosMaintRptID(nextId("R")), new PosReqResult(PosReqResult.VALID_REQUEST),
                    request.getClearingBusinessDate(), new Account(request.getString(Account.FIELD)), new AccountType(AccountType.HOUSE_TRADER),
                    new SettlPrice(position.price), new SettlPriceType(SettlPriceType.FINAL), new PriorSettlPrice(position.price));
            report.set(request.getPosReqID());
            report.set(new Symbol(position.symbol));
            PositionReport.NoPositions quantity = new PositionReport.NoPositions();
            quantity.set(new PosType(PosType.TRANSACTION_QUANTITY));
            if (position.side == Side.BUY) {
                quantity.set(new LongQty(position.qty));
            } else {
                quantity.set(new ShortQty(position.qty));
            }
            report.addGroup(quantity);
            PositionReport.NoPosAmt amount = new PositionReport.NoPosAmt();
            amount.set(new PosAmtType(PosAmtType.FINAL_MARK_TO_MARKET_AMOUNT));
            amount.set(new PosAmt(0));
            report.addGroup(amount);
            report.setString(60, time);
            report.setDouble(9040, 0);
            report.setString(9041, entry.getKey());
            Session.lookupSession(sessionId).send(report);
        }
    }

    @Override
    public void fromApp(Message message, SessionID sessionId) {
        try {
            crack(message, sessionId);
        } catch (Exception ex) {
            System.err.println("LP stub: " + ex);
        }
    }

    @Override
    public void onCreate(SessionID sessionId) {
    }

    @Override
    public void onLogon(SessionID sessionId) {
        System.out.println("LP stub: logon " + sessionId);
    }

    @Override
    public void onLogout(SessionID sessionId) {
        subscriptions.remove(sessionId);
        System.out.println("LP stub: logout " + sessionId);
    }

    @Override
    public void toAdmin(Message message, SessionID sessionId) {
    }

    @Override
    public void fromAdmin(Message message, SessionID sessionId) {
    }

    @Override
    public void toApp(Message message, SessionID sessionId) {
    }
}

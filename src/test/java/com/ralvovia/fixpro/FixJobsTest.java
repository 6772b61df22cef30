/*
 * Starts the LiquidityProviderStub acceptor once for the class and boots the whole Spring
 * application in each test. Each test then drives the program through its OrderGateway bean and
 * closes the context with try-with-resources. The provider is checked from its own side by looking
 * up its session objects. One test covers prices, fills, rejection and logout on close. The other
 * starts the program twice with the FXCM settings to see the open position again after a restart.
 */
package com.ralvovia.fixpro;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.ralvovia.fixpro.model.Account;
import com.ralvovia.fixpro.model.Order;
import com.ralvovia.fixpro.model.Symbol;
import com.ralvovia.fixpro.model.Trade;
import com.ralvovia.fixpro.service.OrderGateway;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import lpstub.LiquidityProviderStub;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SocketAcceptor;

/**
 * The FIX jobs: the program started against the stand-in provider, as a user starts them.
 */
class FixJobsTest {
    /**
     * These are the provider's ends of the two sessions, so isLoggedOn on them reports whether the
     * program has connected.
     */
    private static final SessionID LP_DATA = new SessionID("FIX.4.4", "LP_DATA", "FIXPRO_DATA");
    private static final SessionID LP_ORDER = new SessionID("FIX.4.4", "LP_ORDER", "FIXPRO_ORDER");
    /**
     * This acceptor is shared by both tests, so each program run must log out on close before the
     * next one logs on.
     */
    private static SocketAcceptor provider;

    @BeforeAll
    static void startProvider() throws Exception {
        provider = LiquidityProviderStub.start("src/test/resources/lp-stub-test.cfg");
    }

    @AfterAll
    static void stopProvider() {
        provider.stop();
    }

    static ConfigurableApplicationContext startProgram(String... args) {
        // Adding --server.port=0 in front of the caller's arguments lets the embedded web server
        // take any free port, so two runs do not clash.
        String[] all = new String[args.length + 1];
        all[0] = "--server.port=0";
        System.arraycopy(args, 0, all, 1, args.length);
        ConfigurableApplicationContext context = new SpringApplicationBuilder(FixproApplication.class).run(all);
        // Startup counts as finished only once both the data and the order sessions are logged on;
        // after 20 seconds the wait throws and the test fails.
        await().atMost(Duration.ofSeconds(20)).until(() -> Session.lookupSession(LP_DATA).isLoggedOn()
                && Session.lookupSession(LP_ORDER).isLoggedOn());
        return context;
    }

    /**
     * The count must match exactly; if more trades appear, the wait runs until it times out.
     */
    static List<Trade> awaitOpenTrades(OrderGateway gateway, int count) {
        await().atMost(Duration.ofSeconds(10)).until(() -> gateway.getOpenTrades().size() == count);
        return gateway.getOpenTrades();
    }

    @Test
    void pricesReachSymbolsOrdersAreFilledOrRejectedAndStopLogsOut() {
        try (ConfigurableApplicationContext context = startProgram()) {
            OrderGateway gateway = context.getBean(OrderGateway.class);
            // Orders are placed only once every symbol has a positive bid and an ask above it.
            await().atMost(Duration.ofSeconds(10)).until(() -> gateway.getSymbols().stream()
                    .allMatch(s -> s.getBid1() > 0 && s.getAsk1() > s.getBid1()));

            gateway.placeMarketOrder("1001", null, "EURUSD", 1, Order.BUY, null, 0, 0, 0, 0, 0);
            Trade trade = awaitOpenTrades(gateway, 1).get(0);
            assertThat(trade.getCurrentLots()).isEqualTo(1.0);
            assertThat(trade.getPrice()).isGreaterThan(1.0);

            Symbol gold = gateway.findSymbol("XAUUSD");
            // The test points gold at another provider name on the gateway's own Symbol object,
            // expects exactly one MARKET_REJECTED order, and then sets the name back.
            gold.setLpSymbolName("XAG/USD");
            gateway.placeMarketOrder("1001", null, "XAUUSD", 1, Order.BUY, null, 0, 0, 0, 0, 0);
            await().atMost(Duration.ofSeconds(10)).until(() -> gateway.getOrdersByState(Order.MARKET_REJECTED).size() == 1);
            gold.setLpSymbolName("XAU/USD");
        }
        // This is checked without waiting, so closing the context must finish both logouts before
        // it returns.
        assertThat(Session.lookupSession(LP_DATA).isLoggedOn()).isFalse();
        assertThat(Session.lookupSession(LP_ORDER).isLoggedOn()).isFalse();
    }

    @Test
    void fxcmLogonTakesTheProvidersCashAndPositions() {
        // These arguments replace the two session settings files for both program runs below.
        String[] fxcm = { "--fix.data-config-file=fxcmdata.cfg", "--fix.order-config-file=fxcmorder.cfg" };
        String positionId;
        try (ConfigurableApplicationContext context = startProgram(fxcm)) {
            OrderGateway gateway = context.getBean(OrderGateway.class);
            // The provider's position is waited for as one TRANSFERRED trade, and its cash is then
            // read into the account balance.
            await().atMost(Duration.ofSeconds(10)).until(() -> gateway.getTradesByState(Trade.TRANSFERRED).size() == 1);
            Account account = gateway.toAccount(gateway.getAccountSettings());
            assertThat(account.getBalance()).isEqualTo(100250.0);
            assertThat(gateway.getTradesByState(Trade.TRANSFERRED).get(0).getRealizedPL()).isEqualTo(250.0);

            // The order is placed only once GBPUSD is available to account 1001.
            await().atMost(Duration.ofSeconds(10)).until(() -> gateway.isSymbolAvailable("1001", "GBPUSD"));
            gateway.placeMarketOrder("1001", null, "GBPUSD", 2, Order.SELL, null, 0, 0, 0, 0, 0);
            positionId = awaitOpenTrades(gateway, 1).get(0).getTradeId();
            assertThat(positionId).startsWith("P");
        }
        try (ConfigurableApplicationContext context = startProgram(fxcm)) {
            // A new context holds the same open position: same id, SELL side and 2 lots.
            Trade trade = awaitOpenTrades(context.getBean(OrderGateway.class), 1).get(0);
            assertThat(trade.getTradeId()).isEqualTo(positionId);
            assertThat(trade.getOrderType()).isEqualTo(Order.SELL);
            assertThat(trade.getCurrentLots()).isEqualTo(2.0);
        }
    }
}

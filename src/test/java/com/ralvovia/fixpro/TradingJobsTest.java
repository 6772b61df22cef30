/*
 * Runs the trading endpoints of the started application end to end against a FIX liquidity
 * provider acceptor that is started once for the whole class. Before each test the class signs in
 * and waits until the gateway reports EURUSD and GBPUSD as available. Tests place orders through
 * send and order, then read the results back from the account and transactions endpoints. Fills
 * arrive asynchronously, so awaitTrade polls the gateway's FILLED orders before looking up the
 * open trade. tick pushes a quote straight into the gateway to move prices across pending-order or
 * trade levels. All tests share one context and account 1001, so they look items up by id or
 * compare counts instead of expecting empty lists.
 */
package com.ralvovia.fixpro;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.ralvovia.fixpro.model.Order;
import com.ralvovia.fixpro.model.Symbol;
import com.ralvovia.fixpro.model.Tick;
import com.ralvovia.fixpro.service.OrderGateway;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.annotation.DirtiesContext;

import lpstub.LiquidityProviderStub;
import quickfix.SocketAcceptor;

/**
 * The trading jobs over the REST API, with the program started against the stand-in provider.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "fixpro.heartbeat-interval-ms=200")
@DirtiesContext
@SuppressWarnings({ "rawtypes", "unchecked" })
class TradingJobsTest {
    // Static because the @BeforeAll and @AfterAll hooks are static; the acceptor is stopped only
    // after every test has run.
    private static SocketAcceptor provider;

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private OrderGateway gateway;
    @LocalServerPort
    private int port;
    // Reissued before every test by signIn; every helper sends it unless a test passes its own
    // value, such as a bad token.
    private String token;

    @BeforeAll
    static void startProvider() throws Exception {
        provider = LiquidityProviderStub.start("stubs/lp-stub.cfg");
    }

    @AfterAll
    static void stopProvider() {
        provider.stop();
    }

    @BeforeEach
    void signIn() {
        token = WebJobsTest.signIn(rest);
        // The provider session and its symbol data come up asynchronously, so tests wait up to 20
        // s for both symbols the tests trade instead of racing it.
        await().atMost(Duration.ofSeconds(20)).until(() -> gateway.isSymbolAvailable("1001", "EURUSD")
                && gateway.isSymbolAvailable("1001", "GBPUSD"));
    }

    // Every path is relative to /accounts/1001, and the token goes in as "Bearer TRADE <token>". A
    // null json sends no body. Bodies come back as raw Maps, so JSON numbers with a fraction
    // arrive as Double; this is why tests compare against 1.0 and -2.0.
    ResponseEntity<Map> send(HttpMethod method, String path, String json, String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", "Bearer TRADE " + token);
        headers.set("Content-Type", "application/json");
        return rest.exchange("/accounts/1001" + path, method, new HttpEntity<>(json, headers), Map.class);
    }

    Map order(String json) {
        ResponseEntity<Map> response = send(HttpMethod.POST, "/orders", json, token);
        // Fails the test on any non-200 status, so callers can read type and orderID from the
        // returned body directly.
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        return response.getBody();
    }

    Map account() {
        // An empty path gives GET /accounts/1001; the account data sits under the "account" key.
        return (Map) send(HttpMethod.GET, "", null, token).getBody().get("account");
    }

    List<Map> list(String name) {
        return (List<Map>) account().get(name);
    }

    Optional<Map> find(String list, String key, Object value) {
        // Matches with value.equals, so value must be non-null and of the same type as the JSON
        // value, for example the String order ids that the endpoints return.
        return list(list).stream().filter(x -> value.equals(x.get(key))).findFirst();
    }

    /* the open trade that the order with this id opened, once the provider has filled it */
    Map awaitTrade(Object orderId) {
        // Waits up to 10 s for the provider to fill the order. The trade is then looked up by the
        // order's tradeOpenedId rather than by the order id.
        await().atMost(Duration.ofSeconds(10)).until(() -> filled(orderId).isPresent());
        return find("openTrades", "id", filled(orderId).get().getTradeOpenedId()).get();
    }

    Optional<Order> filled(Object orderId) {
        // The REST responses carry order ids as strings, so the gateway's long id is turned into a
        // string before comparing.
        return gateway.getOrdersByState(Order.FILLED).stream().filter(o -> orderId.equals(Long.toString(o.getId()))).findFirst();
    }

    List<Map> transactions() {
        // Asks for transactions since id 1, and the tests treat the result as the account's whole
        // transaction list.
        return (List<Map>) send(HttpMethod.GET, "/transactions/sinceid?id=1", null, token).getBody().get("transactions");
    }

    void tick(String symbolName, double bid) {
        Symbol symbol = gateway.findSymbol(symbolName);
        Tick tick = new Tick();
        tick.setSymbolName(symbolName);
        tick.setBid(bid);
        // Keeps the symbol's current spread. For example, bid1 1.10010 and ask1 1.10020 with a new
        // bid of 1.09420 give an ask of 1.09430.
        tick.setAsk(bid + symbol.getAsk1() - symbol.getBid1());
        gateway.onTick(tick);
    }

    @Test
    void marketOrdersOpenTradesWithTheirLevelsAndShowTheFill() throws Exception {
        // The stream is opened before the order so that its fill event can be seen. The token
        // travels in the aH query parameter, with the spaces encoded as %20.
        HttpURLConnection stream = (HttpURLConnection) new URL("http://localhost:" + port
                + "/accounts/1001/transactions/stream?aH=Bearer%20TRADE%20" + token).openConnection();
        // A missing fill event then fails the read after 10 s instead of blocking the test
        // forever.
        stream.setReadTimeout(10000);
        assertThat(stream.getResponseCode()).isEqualTo(200);
        BufferedReader lines = new BufferedReader(new InputStreamReader(stream.getInputStream()));

        double ask = gateway.findSymbol("EURUSD").getAsk1();
        // The take profit is 0.05 above the ask and the stop loss 0.05 below it, which is the
        // right side of the price for each level on a buy.
        Map buy = order("{\"instrument\":\"EURUSD\",\"units\":1,\"type\":\"MARKET\",\"takeProfitOnFill\":{\"price\":" + (ask + 0.05)
                + "},\"stopLossOnFill\":{\"price\":" + (ask - 0.05) + "}}");
        assertThat(buy.get("type")).isEqualTo("MARKET_ORDER");
        Map trade = awaitTrade(buy.get("orderID"));
        assertThat(trade.get("currentUnits")).isEqualTo(1.0);
        assertThat(((Map) trade.get("takeProfitOrder")).get("price")).isEqualTo(ask + 0.05);
        assertThat(((Map) trade.get("stopLossOrder")).get("price")).isEqualTo(ask - 0.05);
        assertThat(transactions()).anyMatch(t -> "ORDER_FILL".equals(t.get("type")) && buy.get("orderID").equals(t.get("orderID")));
        String line;
        // Skips heartbeats and any other events until it finds the ORDER_FILL line for this order.
        // If the stream ends first, readLine returns null and the contains call fails the test.
        do {
            line = lines.readLine();
        } while (!(line.contains("\"type\":\"ORDER_FILL\"") && line.contains("\"orderID\":\"" + buy.get("orderID") + "\"")));
        stream.disconnect();

        // Negative units open a short, which shows up as currentUnits -2.0.
        Map sell = order("{\"instrument\":\"GBPUSD\",\"units\":-2,\"type\":\"MARKET\"}");
        assertThat(awaitTrade(sell.get("orderID")).get("currentUnits")).isEqualTo(-2.0);
    }

    @Test
    void pendingOrdersWaitThenTriggerIntoTrades() {
        Symbol eurusd = gateway.findSymbol("EURUSD");
        // Both levels are rounded to five decimals. For example, ask 1.10020 and bid 1.10010 give
        // a buy limit of 1.09520 and a sell stop of 1.09510. The tick below then sets the bid to
        // 1.09420, below both levels.
        double limit = Math.round((eurusd.getAsk1() - 0.005) * 1e5) / 1e5;
        double stop = Math.round((eurusd.getBid1() - 0.005) * 1e5) / 1e5;
        Map buyLimit = order("{\"instrument\":\"EURUSD\",\"units\":1,\"type\":\"LIMIT\",\"price\":" + limit + "}");
        Map sellStop = order("{\"instrument\":\"EURUSD\",\"units\":-1,\"type\":\"STOP\",\"price\":" + stop + "}");
        assertThat(buyLimit.get("type")).isEqualTo("LIMIT_ORDER");
        assertThat(sellStop.get("type")).isEqualTo("STOP_ORDER");
        assertThat(find("pendingOrders", "id", buyLimit.get("orderID"))).isPresent();
        assertThat(find("pendingOrders", "id", sellStop.get("orderID"))).isPresent();

        tick("EURUSD", limit - 0.001);
        // Checked straight after tick, with no waiting, so both orders must have left the pending
        // list by the time onTick returns; only the fills are awaited.
        assertThat(find("pendingOrders", "id", buyLimit.get("orderID"))).isEmpty();
        assertThat(find("pendingOrders", "id", sellStop.get("orderID"))).isEmpty();
        // Counts at least two because earlier tests in the same context may already have left
        // triggered fills.
        await().atMost(Duration.ofSeconds(10)).until(() -> transactions().stream()
                .filter(t -> "ORDER_FILL".equals(t.get("type")) && "ORDER_TRIGGERED".equals(t.get("reason"))).count() >= 2);
    }

    @Test
    void replaceAndCancelPendingOrders() {
        double ask = gateway.findSymbol("EURUSD").getAsk1();
        Map first = order("{\"instrument\":\"EURUSD\",\"units\":1,\"type\":\"LIMIT\",\"price\":" + (ask - 0.01) + "}");
        // Replacing returns a new orderID. The old order must then be gone from the pending list,
        // and the new one must carry the new units.
        ResponseEntity<Map> replaced = send(HttpMethod.PUT, "/orders/" + first.get("orderID"),
                "{\"instrument\":\"EURUSD\",\"units\":2,\"type\":\"LIMIT\",\"price\":" + (ask - 0.02) + "}", token);
        Object second = replaced.getBody().get("orderID");
        assertThat(find("pendingOrders", "id", first.get("orderID"))).isEmpty();
        assertThat(find("pendingOrders", "id", second).get().get("units")).isEqualTo(2.0);

        assertThat(send(HttpMethod.PUT, "/orders/" + second + "/cancel", null, token).getBody().get("type")).isEqualTo("ORDER_CANCEL");
        assertThat(find("cancelledOrders", "id", second).get().get("state")).isEqualTo("CANCELLED");
        // The first order was already replaced, so cancelling it again must fail with a 500.
        assertThat(send(HttpMethod.PUT, "/orders/" + first.get("orderID") + "/cancel", null, token).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @Test
    void tradeLevelsCloseTheTradeAndCloseAllRealizesTheProfit() {
        Map first = awaitTrade(order("{\"instrument\":\"GBPUSD\",\"units\":1,\"type\":\"MARKET\"}").get("orderID"));
        // The fill price of the long trade; the take profit and stop loss are set 0.01 on either
        // side of it.
        double price = (double) first.get("price");
        ResponseEntity<Map> levels = send(HttpMethod.PUT, "/trades/" + first.get("id") + "/orders",
                "{\"takeProfit\":{\"price\":" + (price + 0.01) + "},\"stopLoss\":{\"price\":" + (price - 0.01) + "}}", token);
        assertThat(levels.getBody().get("type")).isEqualTo("STOP_LOSS_ORDER");
        Map shown = find("openTrades", "id", first.get("id")).get();
        assertThat(((Map) shown.get("takeProfitOrder")).get("price")).isEqualTo(price + 0.01);
        // A bid of price + 0.011 passes the take profit at price + 0.01 on this long trade, so the
        // trade is expected to close.
        tick("GBPUSD", price + 0.011);
        await().atMost(Duration.ofSeconds(10)).until(() -> find("closedTrades", "id", first.get("id")).isPresent());

        Map second = awaitTrade(order("{\"instrument\":\"GBPUSD\",\"units\":-1,\"type\":\"MARKET\"}").get("orderID"));
        // The balance is read before the close, so the realized profit and loss can be checked
        // against it. For example, 100000.0 and a realized value of -0.3 must give about 99999.7.
        double balance = (double) account().get("balance");
        ResponseEntity<Map> close = send(HttpMethod.PUT, "/trades/" + second.get("id") + "/close", "{\"units\":\"ALL\"}", token);
        assertThat(close.getBody().get("reason")).isEqualTo("MARKET_ORDER_TRADE_CLOSE");
        await().atMost(Duration.ofSeconds(10)).until(() -> find("closedTrades", "id", second.get("id")).isPresent());
        double realized = (double) find("closedTrades", "id", second.get("id")).get().get("realizedPL");
        // Allows a 0.01 tolerance for floating-point rounding.
        assertThat((double) account().get("balance")).isCloseTo(balance + realized, org.assertj.core.data.Offset.offset(0.01));
    }

    @Test
    void badRequestsAreRefusedAndChangeNothing() {
        double ask = gateway.findSymbol("EURUSD").getAsk1();
        Map trade = awaitTrade(order("{\"instrument\":\"EURUSD\",\"units\":1,\"type\":\"MARKET\"}").get("orderID"));
        // Taken after the setup fill, so that every refused request below can be shown to add no
        // transaction.
        int transactions = transactions().size();
        // The refused orders are, in order: units of 0.001 and 0.015, a market order with a price,
        // a buy limit above the ask, a buy take profit below the ask, and an unknown instrument.
        String[] refused = { "{\"instrument\":\"EURUSD\",\"units\":0.001,\"type\":\"MARKET\"}",
                "{\"instrument\":\"EURUSD\",\"units\":0.015,\"type\":\"MARKET\"}",
                "{\"instrument\":\"EURUSD\",\"units\":1,\"type\":\"MARKET\",\"price\":" + (ask + 0.01) + "}",
                "{\"instrument\":\"EURUSD\",\"units\":1,\"type\":\"LIMIT\",\"price\":" + (ask + 0.01) + "}",
                "{\"instrument\":\"EURUSD\",\"units\":1,\"type\":\"MARKET\",\"takeProfitOnFill\":{\"price\":" + (ask - 0.01) + "}}",
                "{\"instrument\":\"NOSUCH\",\"units\":1,\"type\":\"MARKET\"}" };
        for (String json : refused) {
            assertThat(send(HttpMethod.POST, "/orders", json, token).getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        }
        // A valid order sent with a bad token must also be refused.
        assertThat(send(HttpMethod.POST, "/orders", "{\"instrument\":\"EURUSD\",\"units\":1,\"type\":\"MARKET\"}", "bad")
                .getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(send(HttpMethod.PUT, "/orders/99999/cancel", null, token).getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(send(HttpMethod.PUT, "/trades/99999/close", "{\"units\":\"ALL\"}", token).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        // Closing "1" unit of this one-unit trade must be refused, as must the take profit below
        // the price on the long trade in the next request.
        assertThat(send(HttpMethod.PUT, "/trades/" + trade.get("id") + "/close", "{\"units\":\"1\"}", token).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(send(HttpMethod.PUT, "/trades/" + trade.get("id") + "/orders", "{\"takeProfit\":{\"price\":" + (ask - 0.01) + "}}", token)
                .getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        // The unchanged transaction count and the trade still being open show that none of the
        // refused requests had any effect.
        assertThat(transactions().size()).isEqualTo(transactions);
        assertThat(find("openTrades", "id", trade.get("id"))).isPresent();
    }

    @Test
    void anOrderTheMarginCannotCarryIsRejected() {
        int open = list("openTrades").size();
        // A margin rejection still answers 200, since order asserts OK; the rejection shows in the
        // type and in cancelledOrders rather than in the HTTP status.
        Map rejected = order("{\"instrument\":\"XAUUSD\",\"units\":50,\"type\":\"MARKET\"}");
        assertThat(rejected.get("type")).isEqualTo("MARGIN_NOT_ENOUGH_REJECTED");
        assertThat(find("cancelledOrders", "id", rejected.get("orderID")).get().get("reason")).isEqualTo("MARGIN_NOT_ENOUGH_REJECTED");
        assertThat(list("openTrades")).hasSize(open);
    }
}

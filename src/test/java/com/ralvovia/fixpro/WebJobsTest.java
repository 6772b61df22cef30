/*
 * Checks the web side of the started application: page rendering, sign-in and token renewal,
 * broker settings, and the account read endpoints, including the event stream. It also checks that
 * a launch from an empty working directory exits with a failure. The static helpers post, signIn
 * and get are shared with TradingJobsTest, which takes its trade token from signIn. Refused
 * requests are expected to come back as HTTP 500.
 */
package com.ralvovia.fixpro;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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

/**
 * Pages, sign-in, broker settings and the account's read endpoints, through the started program.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "fixpro.heartbeat-interval-ms=200")
@DirtiesContext
class WebJobsTest {
    @Autowired
    private TestRestTemplate rest;
    @LocalServerPort
    private int port;

    @SuppressWarnings("unchecked")
    static Map<String, Object> post(TestRestTemplate rest, String path, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Content-Type", "application/json");
        return rest.postForObject(path, new HttpEntity<>(json, headers), Map.class);
    }

    static String signIn(TestRestTemplate rest) {
        return (String) post(rest, "/signinToTrade", "{\"brokerName\":\"DemoBroker\",\"accountId\":\"1001\",\"password\":\"demo1234\"}")
                .get("tradeToken");
    }

    @SuppressWarnings("rawtypes")
    static ResponseEntity<Map> get(TestRestTemplate rest, String path, String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", "Bearer TRADE " + token);
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), Map.class);
    }

    @Test
    void pagesRender() {
        // Each pair gives a path and the text its h1 heading must show.
        for (String[] page : new String[][] { { "/", "Web Trader" }, { "/backtest", "Backtest" }, { "/report", "Report" },
                { "/error", "Error" } }) {
            ResponseEntity<String> response = rest.getForEntity(page[0], String.class);
            assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
            assertThat(response.getBody()).contains("<h1>" + page[1] + "</h1>");
        }
    }

    @Test
    void startingWhereNoSymbolsFileIsFails() throws Exception {
        // The child JVM runs in a fresh temporary directory, so no json/symbols.json can be found
        // relative to it. It shares this JVM's classpath, uses port 0, and writes its merged
        // output to out.log.
        Path folder = Files.createTempDirectory("fixpro");
        Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), FixproApplication.class.getName(), "--server.port=0").directory(folder.toFile())
                .redirectErrorStream(true).redirectOutput(folder.resolve("out.log").toFile()).start();
        try {
            // waitFor returns true only if the process has ended within 60 s. A non-zero exit code
            // and a log that names the missing file then show that the start failed.
            assertThat(start.waitFor(60, TimeUnit.SECONDS)).isTrue();
            assertThat(start.exitValue()).isNotZero();
            assertThat(Files.readString(folder.resolve("out.log"))).contains("json/symbols.json");
        } finally {
            // Runs even when an assertion fails, so a child that is still running never outlives
            // the test.
            start.destroyForcibly();
        }
    }

    @Test
    void signInNeedsPasswordAndBrokerAndTheCurrentToken() {
        Map<String, Object> ok = post(rest, "/signinToTrade", "{\"brokerName\":\"DemoBroker\",\"accountId\":\"1001\",\"password\":\"demo1234\"}");
        assertThat(ok.get("res")).isEqualTo("success");
        // A wrong password and an unknown broker must both give "failure".
        assertThat(post(rest, "/signinToTrade", "{\"brokerName\":\"DemoBroker\",\"accountId\":\"1001\",\"password\":\"wrong\"}").get("res"))
                .isEqualTo("failure");
        assertThat(post(rest, "/signinToTrade", "{\"brokerName\":\"Other\",\"accountId\":\"1001\",\"password\":\"demo1234\"}").get("res"))
                .isEqualTo("failure");

        String first = (String) ok.get("tradeToken");
        String byToken = "{\"brokerName\":\"DemoBroker\",\"accountId\":\"1001\",\"tradeToken\":\"%s\"}";
        // Renewing with a token must return a new, different token. The old token then fails, so
        // each token can be used for renewal only once.
        Map<String, Object> renewed = post(rest, "/signinByTradeToken", String.format(byToken, first));
        assertThat(renewed.get("res")).isEqualTo("success");
        assertThat(renewed.get("tradeToken")).isNotEqualTo(first);
        assertThat(post(rest, "/signinByTradeToken", String.format(byToken, first)).get("res")).isEqualTo("failure");
        // The renewed token is still refused when it is sent for a different account id.
        assertThat(post(rest, "/signinByTradeToken", String.format(byToken.replace("1001", "1002"), renewed.get("tradeToken"))).get("res"))
                .isEqualTo("failure");
    }

    @Test
    void brokerSettingsForTheBrokerOnly() {
        Map<String, Object> settings = post(rest, "/getSS", "{\"brokerName\":\"DemoBroker\"}");
        // All settings values come back as strings; defaultSymbolNames is even a JSON array
        // written as a string.
        assertThat(settings).containsEntry("currency", "USD").containsEntry("toFixed", "2").containsEntry("desc", "Demo broker")
                .containsEntry("defaultSymbolNames", "[\"EURUSD\",\"GBPUSD\",\"XAUUSD\"]").containsEntry("customMode", "0");
        assertThat(post(rest, "/getSS", "{\"brokerName\":\"Other\"}")).containsEntry("res", "brokerNotExist");
    }

    @Test
    @SuppressWarnings({ "rawtypes", "unchecked" })
    void accountEndpointsNeedTheTokenOfTheAccount() throws Exception {
        String token = signIn(rest);
        Map instruments = get(rest, "/accounts/1001/instruments", token).getBody();
        assertThat(instruments.get("currency")).isEqualTo("USD");
        // The instruments are expected in exactly this order.
        assertThat((List<Map>) instruments.get("instruments")).extracting(i -> i.get("symbolName")).containsExactly("EURUSD", "GBPUSD", "XAUUSD");

        Map account = (Map) get(rest, "/accounts/1001", token).getBody().get("account");
        // The account is expected untouched, with the starting balance and nav of 100000.0 and
        // empty lists; this class itself places no orders.
        assertThat(account).containsEntry("balance", 100000.0).containsEntry("nav", 100000.0).containsEntry("openTrades", List.of())
                .containsEntry("pendingOrders", List.of()).containsEntry("closedTrades", List.of());

        assertThat(get(rest, "/accounts/1001/transactions/sinceid?id=1", token).getBody()).containsEntry("transactions", List.of());

        HttpURLConnection stream = (HttpURLConnection) new URL("http://localhost:" + port
                + "/accounts/1001/transactions/stream?aH=Bearer%20TRADE%20" + token).openConnection();
        // The 200 ms heartbeat interval set in the test properties means a heartbeat should arrive
        // well within this 5 s read timeout.
        stream.setReadTimeout(5000);
        assertThat(stream.getResponseCode()).isEqualTo(200);
        assertThat(stream.getContentType()).startsWith("text/event-stream");
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(stream.getInputStream()))) {
            // Server-sent events arrive as lines prefixed with "data:", and the first event must
            // be a heartbeat.
            assertThat(lines.readLine()).startsWith("data:").contains("\"type\":\"HEARTBEAT\"");
        }
        stream.disconnect();

        // A bad token, a valid token used for another account, and a bad token on the stream must
        // all give 500.
        assertThat(get(rest, "/accounts/1001", "bad").getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(get(rest, "/accounts/1002", token).getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(get(rest, "/accounts/1001/instruments", "bad").getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(rest.getForEntity("/accounts/1001/transactions/stream?aH=Bearer%20TRADE%20bad", String.class).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
    }
}

/*
 * Builds a trading account and a broker from configuration properties when Spring starts, stores
 * them in their repositories, and then opens two FIX initiator sessions. The data session reads
 * the configured data settings file, and the order session reads the file named by Util; its
 * bridge is handed to OrderGateway. Each session gets its own FixBridge, an in-memory message
 * store and a NullLogFactory. Bridges and initiators are kept in start order so that shutdown can
 * log every bridge out before any initiator stops.
 */
package com.ralvovia.fixpro;

import com.ralvovia.fixpro.feed.FixBridge;
import com.ralvovia.fixpro.feed.NullLogFactory;
import com.ralvovia.fixpro.model.Broker;
import com.ralvovia.fixpro.model.TradingAccount;
import com.ralvovia.fixpro.repository.AccountRepository;
import com.ralvovia.fixpro.repository.BrokerRepository;
import com.ralvovia.fixpro.service.OrderGateway;
import com.ralvovia.fixpro.util.Util;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

import quickfix.DefaultMessageFactory;
import quickfix.MemoryStoreFactory;
import quickfix.SessionSettings;
import quickfix.SocketInitiator;

/**
 * Starts the program: puts the trading account and the broker in place, then starts the FIX data
 * and order sessions to the liquidity provider.
 */
@SpringBootApplication
@EnableScheduling
public class FixproApplication {

    @Autowired
    private AccountRepository accountRepository;
    @Autowired
    private BrokerRepository brokerRepository;
    @Autowired
    private OrderGateway orderGateway;
    @Autowired
    private Util util;

    @Value("${fixpro.account-id}")
    private String accountId;
    @Value("${fixpro.account-password}")
    private String password;
    @Value("${fixpro.opening-balance}")
    private double openingBalance;
    @Value("${fixpro.broker-desc}")
    private String brokerDesc;
    @Value("${fixpro.currency}")
    private String currency;
    @Value("${fixpro.to-fixed}")
    private double toFixed;
    @Value("${fixpro.hedging-enabled}")
    private boolean hedgingEnabled;
    @Value("${fixpro.margin-call-level}")
    private double marginCallLevel;
    @Value("${fixpro.margin-closeout-level}")
    private double marginCloseoutLevel;
    @Value("${fix.data-config-file}")
    private String dataConfigFile;
    @Value("${fix.reset-seq-num-flag}")
    private boolean resetSeqNumFlag;
    @Value("${fix.incremental-mode}")
    private boolean incrementalMode;

    /**
     * These lists are filled only by startSession and are read back in stop.
     */
    private final List<FixBridge> bridges = new ArrayList<>();
    private final List<SocketInitiator> initiators = new ArrayList<>();

    public static void main(String[] args) {
        SpringApplication.run(FixproApplication.class, args);
    }

    @PostConstruct
    public void start() throws Exception {
        // The account and the broker are stored before either session starts.
        TradingAccount account = new TradingAccount();
        account.setAccountId(accountId);
        account.setPassword(password);
        account.setBalance(openingBalance);
        accountRepository.setAccount(account);
        Broker broker = new Broker();
        broker.setBrokerName(util.getBrokerName());
        broker.setShownBrokerName(util.getBrokerName());
        broker.setBrokerDesc(brokerDesc);
        broker.setCurrency(currency);
        broker.setToFixed(toFixed);
        broker.setHedgingEnabled(hedgingEnabled);
        broker.setMarginCallLevel(marginCallLevel);
        broker.setMarginCloseoutLevel(marginCloseoutLevel);
        brokerRepository.setValue(broker);
        // The data session starts first. If its start throws, the order session never opens and
        // OrderGateway gets no order bridge.
        startSession(dataConfigFile, FixBridge.MODE_DATA);
        orderGateway.setOrderBridge(startSession(util.getConfigFileName(), FixBridge.MODE_ORDER));
    }

    /* the settings file is read from the program's resources, else from the working directory */
    private FixBridge startSession(String configFile, int mode) throws Exception {
        SessionSettings settings = new SessionSettings(configFile);
        FixBridge bridge = new FixBridge(orderGateway, orderGateway, util, settings, configFile, resetSeqNumFlag,
                incrementalMode, mode);
        // With MemoryStoreFactory, sequence numbers and stored messages are kept only for the life
        // of this process.
        SocketInitiator initiator = new SocketInitiator(bridge, new MemoryStoreFactory(), settings, new NullLogFactory(),
                new DefaultMessageFactory());
        // In QuickFIX/J, start connects in the background, so the session may not be logged on yet
        // when this returns.
        initiator.start();
        // The bridge and initiator are recorded only after start succeeds, so a session whose
        // start threw is never stopped in stop.
        bridges.add(bridge);
        initiators.add(initiator);
        return bridge;
    }

    @PreDestroy
    public void stop() {
        // All bridges log out first, while their initiators are still running, and only then are
        // the initiators stopped.
        for (FixBridge bridge : bridges) {
            bridge.logout();
        }
        for (SocketInitiator initiator : initiators) {
            initiator.stop();
        }
    }
}

/*
 * Connects one QuickFIX/J FIX 4.4 session to the application in one of two modes fixed at
 * construction. In data mode it logs on, subscribes bid and offer market data for the symbols the
 * TickSink lists, and turns full snapshots, incremental refreshes and mass quotes into Tick
 * objects passed to tickSink.onTick. In either mode sendOrder builds market NewOrderSingle
 * messages, and execution, position and collateral reports become OrderUpdate or balance calls on
 * the OrderGateway. The configuration file name picks per-provider variants throughout: which
 * logon fields are set, how symbols are encoded, how quantities are scaled and how timestamps are
 * shifted. The engine drives the calls: onCreate stores the session ID that every send uses,
 * toAdmin fills the outgoing Logon, onLogon starts subscriptions or account requests, and fromApp
 * and fromAdmin crack each incoming message into the matching onMessage overload, while
 * symbolNames and the two request-ID maps hold the state these steps share.
 */
package com.ralvovia.fixpro.feed;

import com.ralvovia.fixpro.model.Order;
import com.ralvovia.fixpro.model.OrderUpdate;
import com.ralvovia.fixpro.model.Tick;
import com.ralvovia.fixpro.service.OrderGateway;
import com.ralvovia.fixpro.service.TickSink;
import com.ralvovia.fixpro.util.Util;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import quickfix.DoubleField;
import quickfix.Message;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.StringField;
import quickfix.field.Account;
import quickfix.field.AccountType;
import quickfix.field.AggregatedBook;
import quickfix.field.AvgPx;
import quickfix.field.BidSpotRate;
import quickfix.field.CashOutstanding;
import quickfix.field.ClOrdID;
import quickfix.field.ClearingBusinessDate;
import quickfix.field.CollInquiryID;
import quickfix.field.CumQty;
import quickfix.field.DeliverToCompID;
import quickfix.field.EncryptMethod;
import quickfix.field.ExecID;
import quickfix.field.ExecType;
import quickfix.field.LeavesQty;
import quickfix.field.LongQty;
import quickfix.field.MDEntryPx;
import quickfix.field.MDEntrySize;
import quickfix.field.MDEntryType;
import quickfix.field.MDReqID;
import quickfix.field.MDUpdateType;
import quickfix.field.MarketDepth;
import quickfix.field.MinQty;
import quickfix.field.NoMDEntries;
import quickfix.field.NoPositions;
import quickfix.field.NoQuoteEntries;
import quickfix.field.NoQuoteSets;
import quickfix.field.OfferSpotRate;
import quickfix.field.OrdStatus;
import quickfix.field.OrdType;
import quickfix.field.OrderID;
import quickfix.field.OrderQty;
import quickfix.field.Password;
import quickfix.field.PosReqID;
import quickfix.field.PosReqType;
import quickfix.field.Price;
import quickfix.field.QuoteEntryID;
import quickfix.field.QuoteID;
import quickfix.field.QuoteSetID;
import quickfix.field.ResetSeqNumFlag;
import quickfix.field.SecurityID;
import quickfix.field.SecurityIDSource;
import quickfix.field.SecurityType;
import quickfix.field.SendingTime;
import quickfix.field.SettlPrice;
import quickfix.field.ShortQty;
import quickfix.field.Side;
import quickfix.field.SubscriptionRequestType;
import quickfix.field.Symbol;
import quickfix.field.Text;
import quickfix.field.TimeInForce;
import quickfix.field.TransactTime;
import quickfix.field.Username;
import quickfix.fix44.CollateralInquiry;
import quickfix.fix44.CollateralReport;
import quickfix.fix44.MarketDataIncrementalRefresh;
import quickfix.fix44.MarketDataRequest;
import quickfix.fix44.MarketDataSnapshotFullRefresh;
import quickfix.fix44.MassQuote;
import quickfix.fix44.MassQuoteAcknowledgement;
import quickfix.fix44.MessageCracker;
import quickfix.fix44.NewOrderSingle;
import quickfix.fix44.PositionReport;
import quickfix.fix44.RequestForPositions;
import quickfix.fix44.RequestForPositionsAck;

/**
 * Extends the FIX 4.4 MessageCracker so that crack can route messages to the typed onMessage
 * overloads below, and implements the engine's Application callbacks; it keeps only the last
 * SessionID passed to onCreate.
 */
public class FixBridge extends MessageCracker implements quickfix.Application {

  private final static org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(FixBridge.class);

  public final static int MODE_DATA = 1; // Feed from the liquidity provider
  public final static int MODE_ORDER = 2; // Sending trade orders to the liquidity provider

  private Calendar calendar;

  /**
   * Only MODE_DATA and MODE_ORDER are acted on; any other value leaves symbolNames empty, puts no
   * credentials on the Logon, does nothing on logon and makes sendOrder return false.
   */
  private int mode;
  /**
   * Username and password come from the session settings in the constructor and stay null for
   * configurations that skip them; toAdmin copies them into the Logon only for configurations that
   * send them.
   */
  private String username;
  private String password;
  private String configName;
  /**
   * Read from the AccountId setting for some configurations; used in subscriptions, orders, the
   * order session key, one configuration's Logon and position requests.
   */
  private String accountId;
  /**
   * Read only for one configuration name; carried in the body of market data requests and in the
   * header of orders for that configuration.
   */
  private String deliverToCompId;
  private boolean resetSeqNumFlag; // Request a sequence number reset on logon
  private boolean incrementalMode; // Subscribe all symbols in a single market data request
  /**
   * Supplies the symbol list in data mode, both for symbolNames and for every subscription, and
   * receives every tick built here.
   */
  private TickSink tickSink;
  /**
   * Supplies symbols in order mode and resolves internal symbols; receives order updates, position
   * updates and balances in both modes.
   */
  private OrderGateway orderGateway;
  private Util util;
  /**
   * Shared counter behind every MDReqID, CollInquiryID and PosReqID; only nextRequestId changes
   * it.
   */
  private long requestCounter;

  /**
   * Set by onCreate and used as the target by send, so no message can reach the session before the
   * engine has created it.
   */
  private SessionID sessionId;
  /**
   * Maps each provider symbol name to the internal symbol name; lookups here decide whether
   * incoming prices, executions and positions are recognised, and unknown keys yield null.
   */
  private HashMap<String, String> symbolNames;
  /**
   * Subscription IDs keyed by provider symbol in per-symbol mode, or by configName when all
   * symbols share one request; read back when the subscription is cancelled.
   */
  private HashMap<String, String> requestIdBySymbol;
  /**
   * Reverse of requestIdBySymbol, filled only by subscribePerSymbol; the MassQuote handler uses it
   * to turn a QuoteSetID back into a provider symbol.
   */
  private HashMap<String, String> symbolByRequestId;
  /**
   * Limits the account requests to the first logon of this instance; nothing resets it, so
   * reconnects do not repeat them.
   */
  private boolean positionsRequested;

  /**
   * Stores the flags and collaborators, builds symbolNames from the symbol list of the
   * collaborator that matches the mode, then reads the credentials the configuration needs from
   * the session settings. Any exception is logged and ends the setup early, leaving the later
   * fields null, so construction itself does not fail.
   */
  public FixBridge( TickSink tickSink,
                    OrderGateway orderGateway,
                    Util util,
                    quickfix.SessionSettings sessionSettings,
                    String configName,
                    boolean resetSeqNumFlag,
                    boolean incrementalMode,
                    int mode ) {
    // A UTC calendar; tradeDate sets it to the current instant before reading the date.
    calendar = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
    this.configName = configName;
    this.resetSeqNumFlag = resetSeqNumFlag;
    this.incrementalMode = incrementalMode;
    this.tickSink = tickSink;
    this.orderGateway = orderGateway;
    this.util = util;
    this.mode = mode;
    // Retrieve confidential credentials.
    try {
      symbolNames = new HashMap<>();
      List<com.ralvovia.fixpro.model.Symbol> list = null;
      if ( mode == MODE_DATA ) {
        list = tickSink.getSymbols();
      }
      if ( mode == MODE_ORDER ) {
        list = orderGateway.getSymbols();
      }
      if ( list != null ) {
        for ( com.ralvovia.fixpro.model.Symbol sym : list ) {
          // A provider name listed twice keeps the internal name of the last entry, as HashMap.put
          // replaces the value.
          symbolNames.put( sym.getLpSymbolName(), sym.getSymbolName() );
        }
      }
      // Check if the passed session is a feed session.
      if ( mode == MODE_DATA ) {
        // Configurations matched here read neither credential and the inner test skips only the
        // username; SessionSettings.getString throws for an absent key, so these tests keep such
        // configurations from ending setup early.
        if ( !"tvmdata.cfg".equals( configName ) && !"tradetechdata.cfg".equals( configName ) ) {
          if ( !"b2brokerdata.cfg".equals( configName ) ) {
            username = sessionSettings.getString( "DataEngineUsername" );
          }
          password = sessionSettings.getString( "DataEnginePassword" );
        }
        if ( "cmcdata.cfg".equals( configName ) || "fxcmdata.cfg".equals( configName ) ) {
          accountId = sessionSettings.getString( "AccountId" );
        }
        else if ( "pmdata.cfg".equals( configName ) ) {
          deliverToCompId = sessionSettings.getString( "DeliverToCompID" );
        }
      }
      // Check if the passed session is an order session.
      if ( mode == MODE_ORDER ) {
        // Same credential rules as the data branch, using the order-engine setting keys.
        if ( !"tvmorder.cfg".equals( configName ) && !"tradetechorder.cfg".equals( configName ) ) {
          if ( !"b2brokerorder.cfg".equals( configName ) ) {
            username = sessionSettings.getString( "OrderEngineUsername" );
          }
          password = sessionSettings.getString( "OrderEnginePassword" );
        }
        // The account is read for the five order configurations that later put it in the Account
        // tag of every order.
        if ( "cmcorder.cfg".equals( configName ) || "fxcmorder.cfg".equals( configName ) || "scopemktorder.cfg".equals( configName ) || "advmktorder.cfg".equals( configName ) || "tradetechorder.cfg".equals( configName ) ) {
          accountId = sessionSettings.getString( "AccountId" );
        }
        else if ( "pmdata.cfg".equals( configName ) ) {
          deliverToCompId = sessionSettings.getString( "DeliverToCompID" );
        }
        // Set the session key:
        String sessionKey = configName + "-" + ( username != null ? username : "" ) + "-" + ( accountId != null ? accountId : "" );
        // Example: configName x.cfg with username u and no account gives x.cfg-u-; null parts
        // become empty strings so the key never contains the text null.
        orderGateway.setSessionKey( sessionKey );
        // Order sessions start with no account requests sent; onLogon sets this flag on the first
        // logon.
        positionsRequested = false;
      }
    } catch ( Exception ex ) {
      log.error( ex.getMessage() );
    }
  }

  /**
   * Synchronized so concurrent callers never receive the same value; each call returns a value
   * from 1 up to 2147483632, starting at 1.
   */
  private synchronized long nextRequestId() {
    requestCounter++;
    if ( requestCounter > 2147483632 ) { // 2^31 - 16
      // Example: at 2147483632 the next call increments to 2147483633, which exceeds the limit, so
      // 1 is returned; IDs thus stay below the int maximum of 2147483647.
      requestCounter = 1;
    }
    return requestCounter;
  }

  /**
   * Every outgoing message passes through here to the session stored by onCreate; a send failure
   * is only logged, so callers are not told about it.
   */
  private void send( Message msg ) {
    try {
      Session.sendToTarget( msg, sessionId );
    } catch ( Exception ex ) {
      log.error( ex.getMessage() );
    }
  }

  /**
   * Joins provider symbol parts with the ;;; separator to rebuild the combined form used as a
   * symbolNames key; for example parts A and B give A;;;B.
   */
  private String joinSymbols( String[] symbols ) {
    return String.join( ";;;", symbols );
  }

  /**
   * Inverse of joinSymbols: A;;;B splits into A and B, while a name without the separator yields
   * one element, which every caller rejects by checking for exactly two parts.
   */
  private String[] splitSymbols( String s ) {
    return s.split( ";;;" );
  }

  /**
   * Answers a MassQuote with a MassQuoteAcknowledgement carrying the same QuoteID; errors are
   * logged here and do not stop the quote from being processed.
   */
  private void acknowledgeQuote( QuoteID quoteId ) {
    try {
      MassQuoteAcknowledgement msg = new MassQuoteAcknowledgement();
      msg.set( quoteId );
      send( msg );
    } catch ( Exception ex ) {
      log.error( ex.getMessage() );
    }
  }

  /**
   * Sends one MarketDataRequest per symbol from tickSink. A subscribe (SNAPSHOT_UPDATES) draws a
   * fresh ID per symbol and records it in both maps; any other type, such as the '2' used to
   * cancel, reuses the ID stored for that symbol and skips symbols without one. Each message asks
   * for top-of-book entries with the symbol encoded as the configuration expects.
   */
  private void subscribePerSymbol( char reqType ) {
    // Keep the request IDs of a subscription so that it can be cancelled later:
    if ( reqType == SubscriptionRequestType.SNAPSHOT_UPDATES || requestIdBySymbol == null ) {
      // A new subscription discards the old IDs while a cancel keeps them so it can reuse them;
      // the null test only covers a cancel that comes before any subscribe.
      requestIdBySymbol = new HashMap<>();
      symbolByRequestId = new HashMap<>();
    }

    try {
      List<com.ralvovia.fixpro.model.Symbol> list = tickSink.getSymbols();
      String symbolName;
      for ( com.ralvovia.fixpro.model.Symbol sym : list ) {
        symbolName = sym.getLpSymbolName();
        MarketDataRequest msg = new MarketDataRequest();
        msg.set( new SubscriptionRequestType( reqType ) );
        // Depth 1 limits the request to the top of the book.
        msg.set( new MarketDepth( 1 ) );
        if ( reqType == SubscriptionRequestType.SNAPSHOT_UPDATES ) {
          // One configuration sends no MDUpdateType; two ask for incremental refreshes, which only
          // onMessage(MarketDataIncrementalRefresh) handles, and the rest ask for full refreshes.
          if ( !"scopemktdata.cfg".equals( configName ) ) {
            if ( "gmodata.cfg".equals( configName ) || "tradetechdata.cfg".equals( configName ) ) {
              msg.set( new MDUpdateType( MDUpdateType.INCREMENTAL_REFRESH ) );
            }
            else {
              msg.set( new MDUpdateType( MDUpdateType.FULL_REFRESH ) );
            }
          }
          // The same ID string is stored in both directions, so a later cancel and the MassQuote
          // handler can find it.
          long requestId = nextRequestId();
          msg.set( new MDReqID( String.valueOf( requestId ) ) );
          // Put into request ID table by symbol:
          requestIdBySymbol.put( symbolName, Long.toString( requestId ) );
          symbolByRequestId.put( Long.toString( requestId ), symbolName );
        }
        else {
          String requestId = requestIdBySymbol.get( symbolName );
          if ( requestId == null ) {
            // A symbol never subscribed has no ID to cancel, so nothing is sent for it.
            continue;
          }
          msg.set( new MDReqID( requestId ) );
        }
        MarketDataRequest.NoMDEntryTypes group;
        // One configuration gets no MDEntryType groups at all; the others request BID and OFFER,
        // the two entry types the price handlers read.
        if ( !"scopemktdata.cfg".equals( configName ) ) {
          group = new MarketDataRequest.NoMDEntryTypes();
          group.set( new MDEntryType( MDEntryType.BID ) );
          msg.addGroup( group );

          group = new MarketDataRequest.NoMDEntryTypes();
          group.set( new MDEntryType( MDEntryType.OFFER ) );
          msg.addGroup( group );
        }
        MarketDataRequest.NoRelatedSym grp = new MarketDataRequest.NoRelatedSym();
        if ( "exantedata.cfg".equals( configName ) ) {
          // This configuration stores provider names as two parts joined by ;;;, sent as Symbol
          // and SecurityID; names that do not split into exactly two parts are not sent.
          String[] syms = splitSymbols( symbolName );
          if ( syms.length != 2 ) {
            continue;
          }
          grp.set( new Symbol( syms[ 0 ] ) );
          grp.setString( SecurityID.FIELD, syms[ 1 ] );
          grp.setString( SecurityIDSource.FIELD, "111" );
          msg.addGroup( grp );
        }
        else if ( "lmaxdata.cfg".equals( configName ) ) {
          // Here the provider name travels as SecurityID with source EXCHANGE_SYMBOL and no Symbol
          // tag; the snapshot, execution and position handlers read SecurityID back for the same
          // configuration.
          grp.setString( SecurityID.FIELD, symbolName );
          grp.setString( SecurityIDSource.FIELD, SecurityIDSource.EXCHANGE_SYMBOL );
          msg.addGroup( grp );
        }
        else {
          grp.set( new Symbol( symbolName ) );
          msg.addGroup( grp );
        }
        // Replenish the message if needed:
        if ( "cmcdata.cfg".equals( configName ) || "fxcmdata.cfg".equals( configName ) ) {
          // Account, DeliverToCompID and AggregatedBook are added after the groups, each only for
          // the configurations that take it.
          msg.setString( Account.FIELD, accountId );
        }
        if ( "pmdata.cfg".equals( configName ) ) {
          msg.setString( DeliverToCompID.FIELD, deliverToCompId );
        }
        if ( "tvmdata.cfg".equals( configName ) ) {
          msg.setString( AggregatedBook.FIELD, "N" );
        }
        else if ( "gmodata.cfg".equals( configName ) ) {
          msg.setString( AggregatedBook.FIELD, "Y" );
        }
        // Sent inside the loop, so N symbols produce up to N requests, each with its own ID.
        send( msg );
      }
    }
    catch ( Exception ex ) {
      log.error( ex.getMessage() );
    }
  }

  /**
   * Sends a single MarketDataRequest listing every symbol, used when incrementalMode is set. The
   * one request ID is stored under configName in requestIdBySymbol, so a cancel finds it by the
   * same key; symbolByRequestId stays empty, and the MassQuote handler returns early in this mode.
   */
  private void subscribeAllSymbols( char reqType ) {
    // Keep the request IDs of a subscription so that it can be cancelled later:
    if ( reqType == SubscriptionRequestType.SNAPSHOT_UPDATES || requestIdBySymbol == null ) {
      requestIdBySymbol = new HashMap<>();
      symbolByRequestId = new HashMap<>();
    }
    try {
      MarketDataRequest msg = new MarketDataRequest();
      msg.set( new SubscriptionRequestType( reqType ) );
      msg.set( new MarketDepth( 1 ) );
      if ( reqType == SubscriptionRequestType.SNAPSHOT_UPDATES ) {
        if ( !"scopemktdata.cfg".equals( configName ) ) {
          if ( "gmodata.cfg".equals( configName ) || "tradetechdata.cfg".equals( configName ) ) {
            msg.set( new MDUpdateType( MDUpdateType.INCREMENTAL_REFRESH ) );
          }
          else {
            msg.set( new MDUpdateType( MDUpdateType.FULL_REFRESH ) );
          }
        }
        long requestId = nextRequestId();
        msg.set( new MDReqID( String.valueOf( requestId ) ) );
        // Put into request ID table by configuration name:
        requestIdBySymbol.put( configName, Long.toString( requestId ) );
      }
      else {
        // A cancel without a prior subscribe finds no ID and sends nothing.
        String requestId = requestIdBySymbol.get( configName );
        if ( requestId == null ) {
          return;
        }
        msg.set( new MDReqID( requestId ) );
      }
      MarketDataRequest.NoMDEntryTypes group;
      if ( !"scopemktdata.cfg".equals( configName ) ) {
        group = new MarketDataRequest.NoMDEntryTypes();
        group.set( new MDEntryType( MDEntryType.BID ) );
        msg.addGroup( group );

        group = new MarketDataRequest.NoMDEntryTypes();
        group.set( new MDEntryType( MDEntryType.OFFER ) );
        msg.addGroup( group );
      }
      // Each symbol adds one NoRelatedSym group; a symbol that cannot be split is left out while
      // the rest still go into the request.
      List<com.ralvovia.fixpro.model.Symbol> list = tickSink.getSymbols();
      for ( com.ralvovia.fixpro.model.Symbol sym : list ) {
        MarketDataRequest.NoRelatedSym grp = new MarketDataRequest.NoRelatedSym();
        if ( "exantedata.cfg".equals( configName ) ) {
          String[] syms = splitSymbols( sym.getLpSymbolName() );
          if ( syms.length != 2 ) {
            continue;
          }
          grp.set( new Symbol( syms[ 0 ] ) );
          grp.setString( SecurityID.FIELD, syms[ 1 ] );
          grp.setString( SecurityIDSource.FIELD, "111" );
          msg.addGroup( grp );
        }
        else if ( "lmaxdata.cfg".equals( configName ) ) {
          grp.setString( SecurityID.FIELD, sym.getLpSymbolName() );
          grp.setString( SecurityIDSource.FIELD, SecurityIDSource.EXCHANGE_SYMBOL );
          msg.addGroup( grp );
        }
        else {
          grp.set( new Symbol( sym.getLpSymbolName() ) );
          msg.addGroup( grp );
        }
      }
      // Replenish the message if needed:
      if ( "cmcdata.cfg".equals( configName ) || "fxcmdata.cfg".equals( configName ) ) {
        msg.setString( Account.FIELD, accountId );
      }
      if ( "pmdata.cfg".equals( configName ) ) {
        msg.setString( DeliverToCompID.FIELD, deliverToCompId );
      }
      if ( "tvmdata.cfg".equals( configName ) ) {
        msg.setString( AggregatedBook.FIELD, "N" );
      }
      else if ( "gmodata.cfg".equals( configName ) ) {
        msg.setString( AggregatedBook.FIELD, "Y" );
      }
      // One message covers all symbols and is sent even if every symbol was left out.
      send( msg );
    }
    catch ( Exception ex ) {
      log.error( ex.getMessage() );
    }
  }

  /**
   * Sends an order to the liquidity provider.
   */
  public boolean sendOrder( String clOrderId, com.ralvovia.fixpro.model.Symbol sym, double orderQty, int buySell, double tradePrice, String accountId, String positionId ) {
    // Builds and sends a market NewOrderSingle; the two mode branches take the same steps but test
    // the order-mode or the data-mode configuration names. Returns false when a required account
    // is empty, when a two-part symbol is malformed, when the mode is unknown, or when building
    // throws; true means the message reached send, which logs rather than reports its own
    // failures. The accountId parameter shadows the field: this.accountId is used for most
    // configurations and the parameter for one.
    try {
      String providerSymbol = sym.getLpSymbolName();
      if ( mode == MODE_ORDER ) {
        if ( "atcorder.cfg".equals( configName ) ) {
          // This configuration puts the caller's account in the Account tag, so an empty or null
          // one stops the order before anything is built.
          if ( accountId == null || "".equals( accountId ) ) {
            return false;
          }
        }
        NewOrderSingle msg = new NewOrderSingle();
        if ( "pmdata.cfg".equals( configName ) ) {
          // DeliverToCompID goes in the header of orders, whereas market data requests carry it in
          // the body.
          msg.getHeader().setField( new StringField( DeliverToCompID.FIELD, deliverToCompId ) );
        }
        msg.set( new ClOrdID( clOrderId ) );
        msg.set( new OrdType( OrdType.MARKET ) );
        if ( "exanteorder.cfg".equals( configName ) ) {
          String[] syms = splitSymbols( providerSymbol );
          // A provider name that is not exactly two ;;; parts cannot be encoded, so the order is
          // refused.
          if ( syms.length != 2 ) {
            return false;
          }
          msg.set( new Symbol( syms[ 0 ] ) );
          msg.setString( SecurityID.FIELD, syms[ 1 ] );
          msg.set( new SecurityIDSource( "111" ) );
        }
        else if ( "lmaxorder.cfg".equals( configName ) ) {
          msg.setString( SecurityID.FIELD, providerSymbol );
          msg.set( new SecurityIDSource( SecurityIDSource.EXCHANGE_SYMBOL ) );
        }
        else {
          msg.set( new Symbol( providerSymbol ) );
        }
        // Any value other than BUY is sent as SELL.
        if ( buySell == Order.BUY ) {
          msg.set( new Side( Side.BUY ) );
        } else { // buySell = 2;
          msg.set( new Side( Side.SELL ) );
        }
        if ( "fxpigorder.cfg".equals( configName ) ) {
          msg.set( new Price( tradePrice ) );
        }
        // Calculate the actual order quantity:
        double realOrderQty = orderQty * sym.getLotsUnit() / sym.getLpLotsUnit();
        // Example: 2 lots with a lots unit of 100000 and a provider lots unit of 1000 give 2 *
        // 100000 / 1000 = 200; this configuration then divides by 10000 and sends 0.02. The
        // execution report handler multiplies by the provider lots unit to get back to internal
        // units.
        if ( "lmaxorder.cfg".equals( configName ) ) {
          realOrderQty = realOrderQty / 10000.0;
        }
        msg.set( new OrderQty( realOrderQty ) );
        if ( "cmcorder.cfg".equals( configName ) || "scopemktorder.cfg".equals( configName ) ) {
          // NO TimeInForce field.
        }
        else if ( "exanteorder.cfg".equals( configName ) ) {
          msg.set( new TimeInForce( TimeInForce.DAY ) );
        }
        else {
          // Every other configuration sends FILL_OR_KILL, so the order either fills completely at
          // once or not at all.
          msg.set( new TimeInForce( TimeInForce.FILL_OR_KILL ) );
        }
        msg.set( new TransactTime() ); // Current system time
        if ( "gmiorder.cfg".equals( configName ) ) {
          // Replaces the TransactTime just set with one written with millisecond precision for
          // this configuration.
          msg.setUtcTimeStamp( TransactTime.FIELD, LocalDateTime.now( ZoneOffset.UTC ), true );
        }
        // Replenish the message if needed:
        if ( "cmcorder.cfg".equals( configName ) || "fxcmorder.cfg".equals( configName ) || "scopemktorder.cfg".equals( configName ) || "advmktorder.cfg".equals( configName ) || "tradetechorder.cfg".equals( configName ) ) {
          // Uses the account read from the settings, not the method parameter of the same name.
          msg.setString( Account.FIELD, this.accountId );
        }
        else if ( "atcorder.cfg".equals( configName ) ) {
          // Uses the caller's account, already checked to be non-empty above.
          msg.setString( Account.FIELD, accountId );
        }
        if ( "scopemktorder.cfg".equals( configName ) ) {
          // MinQty equal to the order quantity asks for the whole amount in a single execution.
          msg.set( new MinQty( realOrderQty ) );
        }
        if ( "advmktorder.cfg".equals( configName ) ) {
          msg.set( new SecurityType( "FOR" ) ); // The instrument is a foreign exchange contract
        }
        // Send the order:
        if ( positionId != null ) {
          // The position ID goes in custom tag 9041 only when the caller passed one and the
          // configuration uses it.
          if ( "fxcmorder.cfg".equals( configName ) ) {
            msg.setField( new StringField( 9041, positionId ) ); // FXCM proprietary
          }
        }
        send( msg );
      }
      else if ( mode == MODE_DATA ) {
        // Same steps as the order branch, matched against the data-mode configuration names.
        if ( "atcdata.cfg".equals( configName ) ) {
          if ( accountId == null || "".equals( accountId ) ) {
            return false;
          }
        }
        NewOrderSingle msg = new NewOrderSingle();
        if ( "pmdata.cfg".equals( configName ) ) {
          msg.getHeader().setField( new StringField( DeliverToCompID.FIELD, deliverToCompId ) );
        }
        msg.set( new ClOrdID( clOrderId ) );
        msg.set( new OrdType( OrdType.MARKET ) );
        if ( "exantedata.cfg".equals( configName ) ) {
          String[] syms = splitSymbols( providerSymbol );
          if ( syms.length != 2 ) {
            return false;
          }
          msg.set( new Symbol( syms[ 0 ] ) );
          msg.setString( SecurityID.FIELD, syms[ 1 ] );
          msg.set( new SecurityIDSource( "111" ) );
        }
        else if ( "lmaxdata.cfg".equals( configName ) ) {
          msg.setString( SecurityID.FIELD, providerSymbol );
          msg.set( new SecurityIDSource( SecurityIDSource.EXCHANGE_SYMBOL ) );
        }
        else {
          msg.set( new Symbol( providerSymbol ) );
        }
        if ( buySell == Order.BUY ) {
          msg.set( new Side( Side.BUY ) );
        } else { // buySell = 2;
          msg.set( new Side( Side.SELL ) );
        }
        if ( "fxpigdata.cfg".equals( configName ) ) {
          msg.set( new Price( tradePrice ) );
        }
        // Calculate the actual order quantity:
        double realOrderQty = orderQty * sym.getLotsUnit() / sym.getLpLotsUnit();
        // Same scaling as in order mode: quantity converted to provider units, then divided by
        // 10000 for this configuration.
        if ( "lmaxdata.cfg".equals( configName ) ) {
          realOrderQty = realOrderQty / 10000.0;
        }
        msg.set( new OrderQty( realOrderQty ) );
        if ( "cmcdata.cfg".equals( configName ) || "scopemktdata.cfg".equals( configName ) ) {
          // NO TimeInForce field.
        }
        else if ( "exantedata.cfg".equals( configName ) ) {
          msg.set( new TimeInForce( TimeInForce.DAY ) );
        }
        else {
          msg.set( new TimeInForce( TimeInForce.FILL_OR_KILL ) );
        }
        msg.set( new TransactTime() ); // Current system time
        if ( "gmidata.cfg".equals( configName ) ) {
          msg.setUtcTimeStamp( TransactTime.FIELD, LocalDateTime.now( ZoneOffset.UTC ), true );
        }
        // Replenish the message if needed:
        if ( "cmcdata.cfg".equals( configName ) || "fxcmdata.cfg".equals( configName ) || "scopemktdata.cfg".equals( configName ) || "advmktdata.cfg".equals( configName ) || "tradetechdata.cfg".equals( configName ) ) {
          msg.setString( Account.FIELD, this.accountId );
        }
        else if ( "atcdata.cfg".equals( configName ) ) {
          msg.setString( Account.FIELD, accountId );
        }
        if ( "scopemktdata.cfg".equals( configName ) ) {
          msg.set( new MinQty( realOrderQty ) );
        }
        if ( "advmktdata.cfg".equals( configName ) ) {
          msg.set( new SecurityType( "FOR" ) ); // The instrument is a foreign exchange contract
        }
        // Send the order:
        if ( positionId != null ) {
          if ( "fxcmdata.cfg".equals( configName ) ) {
            msg.setField( new StringField( 9041, positionId ) ); // FXCM proprietary
          }
        }
        send( msg );
      }
      else {
        // Any mode other than the two known ones sends nothing.
        return false;
      }
    }
    catch ( Exception ex ) {
      log.error( ex.getMessage() );
      // A failure while building the message is logged and reported to the caller as false.
      return false;
    }
    return true;
  }

  /**
   * Chooses one combined request or one request per symbol according to incrementalMode; called
   * from onLogon in data mode.
   */
  private void subscribeMarketData() {
    if ( incrementalMode ) {
      subscribeAllSymbols( SubscriptionRequestType.SNAPSHOT_UPDATES );
    }
    else {
      subscribePerSymbol( SubscriptionRequestType.SNAPSHOT_UPDATES );
    }
  }

  /**
   * Cancels in the same shape as subscribeMarketData so the stored IDs are found under the keys
   * they were saved with; one configuration sends no cancel at all.
   */
  private void unsubscribeMarketData() {
    if ( !"topfxdata.cfg".equals( configName ) ) {
      // '2' disables the previous subscription:
      if ( incrementalMode ) {
        subscribeAllSymbols( '2' );
      }
      else {
        subscribePerSymbol( '2' );
      }
    }
  }

  @Override
  public void fromAdmin( Message msg, quickfix.SessionID sessionId ) {
    try { // Note that login/logout messages are sent and received here.
      // Admin messages are cracked through the same overloads as application ones; any exception
      // is logged and not passed back to the engine.
      crack( msg, sessionId );
    } catch ( Exception ex ) {
      log.error( ex.getMessage() );
    }
  }

  @Override
  public void fromApp( Message msg, quickfix.SessionID sessionId ) {
    // Exceptions thrown by any onMessage handler stop at this catch and are only logged.
    try { // This is the main method of data reception.
      // Note that the crack mechanism calls a compatible method to handle the message:
      crack( msg, sessionId );
    } catch ( Exception ex ) {
      log.error( ex.getMessage() );
    }
  }

  @Override
  public void toAdmin( Message msg, quickfix.SessionID sessionId ) {
    // Runs just before an admin message leaves, so fields set on the Logon here go out with it.
    try { // Note that login/logout messages are sent and received here.
      if ( msg instanceof quickfix.fix44.Logon ) {
        // Feed mode actions for logon:
        if ( mode == MODE_DATA ) {
          log.info( "Via toAdmin(mode=DATA) login begun for " + username );
          // Six data configurations send no Username; the Password test below excludes only two of
          // them.
          if ( !"pmdata.cfg".equals( configName ) && !"exantedata.cfg".equals( configName ) && !"topfxdata.cfg".equals( configName ) && !"tvmdata.cfg".equals( configName ) && !"tradetechdata.cfg".equals( configName ) && !"b2brokerdata.cfg".equals( configName ) ) {
            msg.setString( Username.FIELD, username );
          }
          if ( !"tvmdata.cfg".equals( configName ) && !"tradetechdata.cfg".equals( configName ) ) {
            msg.setString( Password.FIELD, password );
          }
          if ( resetSeqNumFlag || "cmcdata.cfg".equals( configName ) ) {
            // Asks the counterparty to restart sequence numbers at 1, either because the flag was
            // passed in or, for one configuration, always.
            msg.setBoolean( ResetSeqNumFlag.FIELD, true );
          }
          // EncryptMethod NONE_OTHER declares that the session uses no encryption.
          msg.setInt( EncryptMethod.FIELD, EncryptMethod.NONE_OTHER );
        }
        // Order mode actions for logon:
        if ( mode == MODE_ORDER ) {
          log.info( "Via toAdmin(mode=ORDER) login begun for " + username );
          if ( !"pmdata.cfg".equals( configName ) && !"exanteorder.cfg".equals( configName ) && !"topfxorder.cfg".equals( configName ) && !"tvmorder.cfg".equals( configName ) && !"tradetechorder.cfg".equals( configName ) && !"b2brokerorder.cfg".equals( configName ) ) {
            msg.setString( Username.FIELD, username );
          }
          if ( !"tvmorder.cfg".equals( configName ) && !"tradetechorder.cfg".equals( configName ) ) {
            msg.setString( Password.FIELD, password );
          }
          if ( resetSeqNumFlag || "cmcorder.cfg".equals( configName ) ) {
            msg.setBoolean( ResetSeqNumFlag.FIELD, true );
          }
          if ( "scopemktorder.cfg".equals( configName ) ) {
            // This configuration sends its account on the Logon in place of the EncryptMethod
            // value.
            msg.setString( Account.FIELD, accountId );
          }
          else {
            msg.setInt( EncryptMethod.FIELD, EncryptMethod.NONE_OTHER );
          }
        }
      }
      else if ( msg instanceof quickfix.fix44.Logout ) {
        // Price mode actions for logout:
        if ( mode == MODE_DATA ) {
          log.info( "Logged out via toAdmin(mode=DATA) " + username );
        }
        // Order mode actions for logout:
        if ( mode == MODE_ORDER ) {
          log.info( "Logged out via toAdmin(mode=ORDER) " + username );
        }
      }
    } catch ( Exception ex ) {
      log.error( ex.getMessage() );
    }
  }

  /**
   * Outgoing application messages pass through unchanged.
   */
  @Override
  public void toApp( Message msg, quickfix.SessionID sessionId ) {
  }

  @Override
  public void onCreate( quickfix.SessionID sessionId ) {
    // The stored ID is what send targets; if the engine creates several sessions, the last one
    // wins.
    this.sessionId = sessionId;
  }


  /**
   * In data mode the market data is cancelled first, while the session can still send, and only
   * then is the Logout sent.
   */
  public void logout() {
    if ( mode == MODE_DATA ) {
      unsubscribeMarketData();
    }
    quickfix.fix44.Logout msg = new quickfix.fix44.Logout();
    send( msg );
  }

  @Override
  public void onLogon( quickfix.SessionID sessionId ) {
    // In order mode the collateral and position snapshots are requested on the first logon only
    // and only for one configuration; in data mode market data is subscribed on every logon, which
    // also renews the request IDs.
    log.warn( "Via onLogon login begun" + ( username == null ? "" : " for " + username ) );
    // Use the following block for order mode:
    if ( mode == MODE_ORDER ) {
      if ( !positionsRequested ) {
        positionsRequested = true;
        if ( "fxcmorder.cfg".equals( configName ) ) {
          // Collateral is requested before positions, and each request draws its own ID from
          // nextRequestId.
          this.requestCollateral();
          this.requestPositions();
        }
      }
    }
    else if ( mode == MODE_DATA ) {
      // Subscribe market data afterwards
      subscribeMarketData();
    }
  }

  @Override
  public void onLogout( quickfix.SessionID sessionId ) {
    log.warn( "Logged out via onLogout" + ( username == null ? "" : " for " + username ) );
  }

  @Override
  public void onMessage( quickfix.fix44.MarketDataSnapshotFullRefresh msg, quickfix.SessionID sessionId ) {
    // This configuration's prices arrive through the MassQuote handler, so snapshots are ignored.
    if ( "scopemktdata.cfg".equals( configName ) ) { // No full refresh with this remote host
      return;
    }
    try {
      SendingTime sendingTime = new SendingTime();
      msg.getHeader().getField( sendingTime );
      // SendingTime from the header becomes epoch seconds in UTC, dropping milliseconds, and
      // serves as the tick time.
      long time = sendingTime.getValue().toEpochSecond( ZoneOffset.UTC );
      String symbol = null;
      if ( "exantedata.cfg".equals( configName ) ) {
        Symbol sym = new Symbol();
        msg.get( sym );
        // Rebuilds the two-part key: the Symbol value joined with itself plus a fixed suffix, the
        // form held in symbolNames for this configuration.
        symbol = joinSymbols( new String[] { sym.getValue(), sym.getValue() + ".EXANTE" } );
      }
      else if ( "lmaxdata.cfg".equals( configName ) ) {
        SecurityID sym = new SecurityID();
        msg.get( sym );
        // The symbol comes from SecurityID, matching how it was requested.
        symbol = sym.getValue();
      }
      else {
        Symbol sym = new Symbol();
        msg.get( sym );
        symbol = sym.getValue();
      }
      MarketDataSnapshotFullRefresh.NoMDEntries group;
      NoMDEntries noMDEntries = new NoMDEntries();
      msg.get( noMDEntries );
      // Only messages with exactly two entries, or four for one configuration, are turned into
      // ticks; any other count is dropped without logging.
      if ( noMDEntries.getValue() == 2 || ( noMDEntries.getValue() == 4 && "fxcmdata.cfg".equals( configName ) ) ) { // For bid & ask
        group = new MarketDataSnapshotFullRefresh.NoMDEntries();
        MDEntryType mdEntryType = new MDEntryType();
        MDEntryPx mdEntryPx = new MDEntryPx();
        MDEntrySize mdEntrySize = new MDEntrySize();
        double bid = 0;
        double ask = 0;
        // Group 1 is expected to be BID and group 2 OFFER; if either has another type its price
        // stays 0, and groups after the second are never read.
        msg.getGroup( 1, group );
        group.get( mdEntryType );
        if ( mdEntryType.getValue() == MDEntryType.BID ) {
          group.get( mdEntryPx );
          bid = mdEntryPx.getValue();
          if ( "exantedata.cfg".equals( configName ) ) {
            group.get( mdEntrySize );
          }
        }
        msg.getGroup( 2, group );
        group.get( mdEntryType );
        if ( mdEntryType.getValue() == MDEntryType.OFFER ) {
          group.get( mdEntryPx );
          ask = mdEntryPx.getValue();
          if ( "exantedata.cfg".equals( configName ) ) {
            group.get( mdEntrySize );
          }
        }
        // Kill or save data:
        if ( bid > 0 || ask > 0 ) {
          // A tick is sent when at least one side is positive and the symbol is known; for example
          // bid 1.1 with no offer gives a tick with ask 0.
          String symbolName = symbolNames.get( symbol );
          if ( symbolName != null ) {
            Tick tick = new Tick();
            tick.setTickType( 1 );
            tick.setSymbolName( symbolName );
            tick.setTimeZone( 0 ); // Always UTC
            tick.setTime( time );
            tick.setBid( bid );
            tick.setAsk( ask );
            tick.setVolume( 0d );
            tickSink.onTick( tick );
          }
        }
      }
    }
    catch ( Exception ex ) {
      log.error( ex.getMessage() );
    }
  }

  @Override
  public void onMessage( MassQuote quote, quickfix.SessionID sessionId ) {
    // Currently for Scope Markets only, if incremental mode is not active:
    if ( !"scopemktdata.cfg".equals( configName ) || incrementalMode ) {
      // Mass quotes are used only for one configuration and only in per-symbol mode, since
      // symbolByRequestId is filled only by subscribePerSymbol.
      return;
    }
    try {
      SendingTime sendingTime = new SendingTime();
      quote.getHeader().getField( sendingTime );
      // Epoch seconds in UTC from the header, shared by every tick built from this message.
      long time = sendingTime.getValue().toEpochSecond( ZoneOffset.UTC );
      if ( quote.isSetQuoteID() ) {
        QuoteID quoteId = new QuoteID();
        quote.get( quoteId );
        if ( quoteId.getValue() != null && !"".equals( quoteId.getValue() ) ) {
          // A quote with a non-empty QuoteID is acknowledged before its prices are parsed, so a
          // later parse failure does not withhold the acknowledgement.
          acknowledgeQuote( quoteId );
        }
      }
      NoQuoteSets noQuoteSets = new NoQuoteSets();
      quote.get( noQuoteSets );
      int count = noQuoteSets.getValue();
      for ( int i = 0; i < count; i++ ) {
        MassQuote.NoQuoteSets grp0 = new MassQuote.NoQuoteSets();
        NoQuoteEntries noQuoteEntries = new NoQuoteEntries();
        // Repeating groups are numbered from 1, hence i + 1.
        quote.getGroup( i + 1, grp0 );
        QuoteSetID quoteSetId = new QuoteSetID();
        grp0.get( quoteSetId );
        String requestId = quoteSetId.getValue(); // Corresponding to the request ID if solicited.
        // QuoteSetID is matched against the MDReqID values sent by subscribePerSymbol; sets with
        // unknown IDs are skipped.
        String symbol = symbolByRequestId.get( requestId );
        if ( symbol == null ) {
          // Ignore it for now
        }
        else {
          grp0.get( noQuoteEntries );
          int count2 = noQuoteEntries.getValue();
          for ( int j = 0; j < count2; j++ ) {
            MassQuote.NoQuoteSets.NoQuoteEntries grp1 = new MassQuote.NoQuoteSets.NoQuoteEntries();
            grp0.getGroup( j + 1, grp1 );
            // Get the ID:
            QuoteEntryID quoteEntryId = new QuoteEntryID();
            grp1.get( quoteEntryId );
            // A non-numeric entry ID throws, abandoning the rest of the message, and is logged by
            // the catch below.
            int entryId = Integer.parseInt( quoteEntryId.getValue() );
            // Only entry 0 is used:
            if ( entryId == 0 ) {
              // From bid to ask:
              double bid = 0d;
              // A missing spot rate counts as 0; a tick is built if either side is positive and
              // the symbol is known.
              if ( grp1.isSetBidSpotRate() ) {
                BidSpotRate bsr = new BidSpotRate();
                grp1.get( bsr );
                bid = bsr.getValue();
              }
              double ask = 0d;
              if ( grp1.isSetOfferSpotRate() ) {
                OfferSpotRate osr = new OfferSpotRate();
                grp1.get( osr );
                ask = osr.getValue();
              }
              if ( bid > 0 || ask > 0 ) {
                String symbolName = symbolNames.get( symbol );
                if ( symbolName != null ) {
                  Tick tick = new Tick();
                  tick.setTickType( 1 );
                  tick.setSymbolName( symbolName );
                  tick.setTimeZone( 0 ); // Always UTC
                  tick.setTime( time );
                  tick.setBid( bid );
                  tick.setAsk( ask );
                  tick.setVolume( 0d );
                  tickSink.onTick( tick );
                }
              }
            }
          }
        }
      }
    }
    catch ( Exception ex ) {
      log.error( ex.getMessage() );
    }
  }

  @Override
  public void onMessage( MarketDataIncrementalRefresh msg, quickfix.SessionID sessionId ) {
    // Only for GMO and TradeTech:
    if ( !"gmodata.cfg".equals( configName ) && !"tradetechdata.cfg".equals( configName ) ) {
      // Only these two configurations ask for incremental refreshes when subscribing.
      return;
    }
    try {
      SendingTime sendingTime = new SendingTime();
      msg.getHeader().getField( sendingTime );
      // One timestamp in UTC epoch seconds is used for every tick built from this message.
      long time = sendingTime.getValue().toEpochSecond( ZoneOffset.UTC );
      Tick tick = null;
      String symbol = null;
      String lastSymbol = null;
      NoMDEntries noMDEntries = new NoMDEntries();
      msg.get( noMDEntries );
      int count = noMDEntries.getValue();
      // Entries are numbered from 1 up to the NoMDEntries count.
      for ( int i = 1; i <= count; i++ ) {
        MarketDataSnapshotFullRefresh.NoMDEntries grp = new MarketDataSnapshotFullRefresh.NoMDEntries();
        msg.getGroup( i, grp );
        // Each entry names its symbol; entries for unknown symbols are skipped without updating
        // lastSymbol.
        symbol = grp.getString( Symbol.FIELD );
        if ( symbol != null ) {
          String symbolName = symbolNames.get( symbol );
          if ( symbolName == null ) {
            continue;
          }
          // Consecutive entries for the same symbol update one tick, so a bid and an offer in a
          // row are merged; the previous symbol's tick is sent first.
          if ( !symbol.equals( lastSymbol ) ) {
            if ( tick != null ) {
              tickSink.onTick( tick );
            }
            tick = new Tick();
            tick.setTickType( 1 );
            tick.setSymbolName( symbolName );
            tick.setTimeZone( 0 ); // Always UTC
            tick.setTime( time );
            tick.setVolume( 0d );
          }
          // Only positive prices are applied, so an OFFER entry leaves a bid already on the tick
          // untouched and vice versa. Example: EURUSD BID 1.1, EURUSD OFFER 1.2, then GBPUSD BID
          // 1.3 give one EURUSD tick 1.1/1.2, sent when GBPUSD starts, and one GBPUSD tick with
          // ask 0 sent after the loop.
          MDEntryType mdEntryType = new MDEntryType();
          MDEntryPx mdEntryPx = new MDEntryPx();
          grp.get( mdEntryType );
          double bid = 0d;
          if ( mdEntryType.getValue() == MDEntryType.BID ) {
            grp.get( mdEntryPx );
            bid = mdEntryPx.getValue();
          }
          if ( bid > 0 ) {
            tick.setBid( bid );
          }
          double ask = 0d;
          if ( mdEntryType.getValue() == MDEntryType.OFFER ) {
            grp.get( mdEntryPx );
            ask = mdEntryPx.getValue();
          }
          if ( ask > 0 ) {
            tick.setAsk( ask );
          }
        }
        lastSymbol = symbol;
      }
      // The tick of the last symbol is still pending after the loop and is sent here.
      if ( tick != null ) {
        tickSink.onTick( tick );
      }
    }
    catch ( Exception ex ) {
      log.error( ex.getMessage() );
    }
  }

  /**
   * ExecutionReport (35=8)
   */
  @Override
  public void onMessage( quickfix.fix44.ExecutionReport msg, quickfix.SessionID sessionId ) {
    // Translates an ExecutionReport into an OrderUpdate and forwards it only for fills and
    // rejections. Codes are kept as the FIX character values in string form, with empty strings
    // for unmapped ones. Rejections carry only IDs, codes and sending time; other reports also
    // carry time in force, symbol, side, price, quantities scaled back to internal units, text,
    // transaction time, order type and position ID.
    try {
      SendingTime sendingTime = new SendingTime();
      msg.getHeader().getField( sendingTime );
      long sendingTimestamp = sendingTime.getValue().toEpochSecond( ZoneOffset.UTC );
      // Save to order_update table:
      ClOrdID clOrdId = new ClOrdID();
      msg.get( clOrdId );
      // ClOrdID is read unconditionally; a report without it throws and is dropped by the catch
      // below.
      String lpClOrderId = clOrdId.getValue();
      String lpOrderId = "";
      if ( msg.isSetOrderID() ) {
        OrderID orderId = new OrderID();
        msg.get( orderId );
        lpOrderId = orderId.getValue();
      }
      String lpExecId = "";
      if ( msg.isSetExecID() ) {
        ExecID execId = new ExecID();
        msg.get( execId );
        lpExecId = execId.getValue();
      }
      ExecType execType = new ExecType();
      msg.get( execType );
      String lpExecType = "";
      // ExecType becomes the same one-character code as a string, for example TRADE becomes F;
      // unlisted types become empty and are never forwarded.
      if ( execType.getValue() == ExecType.PENDING_NEW ) {
        lpExecType = "A";
      }
      else if ( execType.getValue() == ExecType.NEW ) {
        lpExecType = "0";
      }
      else if ( execType.getValue() == ExecType.CANCELED ) {
        lpExecType = "4";
      }
      else if ( execType.getValue() == ExecType.PENDING_CANCEL ) {
        lpExecType = "6";
      }
      else if ( execType.getValue() == ExecType.REJECTED ) {
        lpExecType = "8";
      }
      else if ( execType.getValue() == ExecType.TRADE ) {
        lpExecType = "F";
      }
      else if ( execType.getValue() == ExecType.FILL ) {
        lpExecType = "2";
      }
      else if ( execType.getValue() == ExecType.ORDER_STATUS ) {
        lpExecType = "I";
      }
      else {
        lpExecType = "";
      }
      OrdStatus ordStatus = new OrdStatus();
      msg.get( ordStatus );
      String lpOrderStatus = "";
      // OrdStatus is mapped the same way, for example PARTIALLY_FILLED becomes 1; unlisted
      // statuses become empty.
      if ( ordStatus.getValue() == OrdStatus.NEW ) {
        lpOrderStatus = "0";
      }
      else if ( ordStatus.getValue() == OrdStatus.PARTIALLY_FILLED ) {
        lpOrderStatus = "1";
      }
      else if ( ordStatus.getValue() == OrdStatus.FILLED ) {
        lpOrderStatus = "2";
      }
      else if ( ordStatus.getValue() == OrdStatus.CANCELED ) {
        lpOrderStatus = "4";
      }
      else if ( ordStatus.getValue() == OrdStatus.PENDING_CANCEL ) {
        lpOrderStatus = "6";
      }
      else if ( ordStatus.getValue() == OrdStatus.REJECTED ) {
        lpOrderStatus = "8";
      }
      else if ( ordStatus.getValue() == OrdStatus.PENDING_NEW ) {
        lpOrderStatus = "A";
      }
      else {
        lpOrderStatus = "";
      }
      OrderUpdate update = new OrderUpdate();
      // A rejection by either code skips reading the other fields and fills them with blanks and
      // zeros, so fields missing from a reject cannot make the handler throw.
      if ( lpExecType.equals( "8" ) || lpOrderStatus.equals( "8" ) ) { // Handle rejected messages:
        // Add stuff to the update:
        update.setLpName( configName ); // Target (server) or sender of the message
        update.setSendingTime( sendingTimestamp );
        update.setClOrdID( lpClOrderId );
        update.setOrderID( lpOrderId );
        update.setExecID( lpExecId );
        update.setExecType( lpExecType );
        update.setOrdStatus( lpOrderStatus );
        update.setTimeInForce( "" );
        update.setSymbol( "" );
        update.setSide( "" );
        update.setAvgPx( 0d );
        update.setOrderQty( 0d );
        update.setLeavesQty( 0d );
        update.setCumQty( 0d );
        update.setText( "" );
        update.setTransactTime( 0 );
        update.setOrdType( "" );
      }
      else {
        TimeInForce timeInForce = new TimeInForce();
        String lpTimeInForce = null;
        if ( mode == MODE_ORDER ) {
          // Two configurations always record 4, the code used for FILL_OR_KILL, and one records
          // empty, without reading the message.
          if ( "cmcorder.cfg".equals( configName ) || "swissquoteorder.cfg".equals( configName ) ) {
            lpTimeInForce = "4";
          }
          else if ( "scopemktorder.cfg".equals( configName ) ) {
            lpTimeInForce = "";
          }
          else if ( msg.isSetTimeInForce() ) {
            msg.get( timeInForce );
            if ( "exanteorder.cfg".equals( configName ) ) { // Only DAY / IMMEDIATE_OR_CANCEL are mapped
              if ( timeInForce.getValue() == TimeInForce.DAY ) {
                lpTimeInForce = "0";
              }
              else if ( timeInForce.getValue() == TimeInForce.IMMEDIATE_OR_CANCEL ) {
                lpTimeInForce = "3";
              }
              else {
                lpTimeInForce = "";
              }
            }
            else {
              // Other configurations map IMMEDIATE_OR_CANCEL to 3 and FILL_OR_KILL to 4; DAY and
              // the rest become empty.
              if ( timeInForce.getValue() == TimeInForce.IMMEDIATE_OR_CANCEL ) {
                lpTimeInForce = "3";
              }
              else if ( timeInForce.getValue() == TimeInForce.FILL_OR_KILL ) {
                lpTimeInForce = "4";
              }
              else {
                lpTimeInForce = "";
              }
            }
          }
          else {
            lpTimeInForce = "";
          }
        }
        else if ( mode == MODE_DATA ) {
          // Same mapping, keyed by the data-mode configuration names.
          if ( "cmcdata.cfg".equals( configName ) || "swissquotedata.cfg".equals( configName ) ) {
            lpTimeInForce = "4";
          }
          else if ( "scopemktdata.cfg".equals( configName ) ) {
            lpTimeInForce = "";
          }
          else if ( msg.isSetTimeInForce() ) {
            msg.get( timeInForce );
            if ( "exantedata.cfg".equals( configName ) ) { // Only DAY / IMMEDIATE_OR_CANCEL are mapped
              if ( timeInForce.getValue() == TimeInForce.DAY ) {
                lpTimeInForce = "0";
              }
              else if ( timeInForce.getValue() == TimeInForce.IMMEDIATE_OR_CANCEL ) {
                lpTimeInForce = "3";
              }
              else {
                lpTimeInForce = "";
              }
            }
            else {
              if ( timeInForce.getValue() == TimeInForce.IMMEDIATE_OR_CANCEL ) {
                lpTimeInForce = "3";
              }
              else if ( timeInForce.getValue() == TimeInForce.FILL_OR_KILL ) {
                lpTimeInForce = "4";
              }
              else {
                lpTimeInForce = "";
              }
            }
          }
          else {
            lpTimeInForce = "";
          }
        }
        String lpSymbol = null;
        // The provider symbol is read the way it was sent: two parts rebuilt into the ;;; form,
        // SecurityID, or plain Symbol.
        if ( mode == MODE_ORDER ) {
          if ( "exanteorder.cfg".equals( configName ) ) {
            Symbol symbol = new Symbol();
            msg.get( symbol );
            String[] syms = new String[] { symbol.getValue(), "" };
            msg.getString( SecurityID.FIELD );
            msg.get( new SecurityIDSource() );
            // The second part is derived from the first plus a fixed suffix rather than taken from
            // the SecurityID value.
            syms[ 1 ] = syms[ 0 ] + ".EXANTE";
            lpSymbol = joinSymbols( syms );
          }
          else if ( "lmaxorder.cfg".equals( configName ) ) {
            lpSymbol = msg.getString( SecurityID.FIELD );
          }
          else {
            Symbol symbol = new Symbol();
            msg.get( symbol );
            lpSymbol = symbol.getValue();
          }
        }
        else if ( mode == MODE_DATA ) {
          if ( "exantedata.cfg".equals( configName ) ) {
            Symbol symbol = new Symbol();
            msg.get( symbol );
            String[] syms = new String[] { symbol.getValue(), "" };
            msg.getString( SecurityID.FIELD );
            msg.get( new SecurityIDSource() );
            syms[ 1 ] = syms[ 0 ] + ".EXANTE";
            lpSymbol = joinSymbols( syms );
          }
          else if ( "lmaxdata.cfg".equals( configName ) ) {
            lpSymbol = msg.getString( SecurityID.FIELD );
          }
          else {
            Symbol symbol = new Symbol();
            msg.get( symbol );
            lpSymbol = symbol.getValue();
          }
        }
        Side side = new Side();
        msg.get( side );
        String lpSide = "";
        if ( side.getValue() == Side.BUY ) {
          lpSide = "1";
        }
        else if ( side.getValue() == Side.SELL ) {
          lpSide = "2";
        }
        else {
          lpSide = ""; // Unknown
        }
        double lpAvgPrice = 0;
        if ( msg.isSetAvgPx() ) {
          AvgPx avgPx = new AvgPx();
          msg.get( avgPx );
          lpAvgPrice = avgPx.getValue();
        }
        com.ralvovia.fixpro.model.Symbol sym = null;
        // An unknown provider symbol is logged, but parsing goes on with sym left null.
        String symbolName = this.symbolNames.get( lpSymbol );
        if ( symbolName != null ) {
          sym = orderGateway.findSymbol( symbolName );
        }
        else {
          log.error( "This symbol (" + lpSymbol + ") is not supported." );
        }
        // Quantities are multiplied by the provider lots unit to undo the division in sendOrder;
        // without a known symbol they stay as reported, except for the SecurityID configurations,
        // which use 10000.
        double magnification = 1d;
        if ( sym != null ) {
          magnification = sym.getLpLotsUnit();
        } else if ( "lmaxorder.cfg".equals( configName ) || "lmaxdata.cfg".equals( configName ) ) {
          magnification = 10000d; // LP unit size is 10,000
        }

        double lpOrderQty = 0;
        if ( msg.isSetOrderQty() ) {
          OrderQty orderQty = new OrderQty();
          msg.get( orderQty );
          // Example: OrderQty 200 with a provider lots unit of 1000 gives 200000, that is 2 lots
          // of 100000 as in the sendOrder example.
          lpOrderQty = orderQty.getValue() * magnification;
        }
        LeavesQty leavesQty = new LeavesQty();
        msg.get( leavesQty );
        // LeavesQty and CumQty are read unconditionally, so a report without them throws and
        // nothing is forwarded.
        double lpLeavesQty = leavesQty.getValue() * magnification;
        CumQty cumQty = new CumQty();
        msg.get( cumQty );
        double lpCumQty = cumQty.getValue() * magnification;
        Text text = new Text();
        String lpText = "";
        if ( msg.isSet( text ) ) {
          msg.getField( text );
          lpText = text.getValue();
        }
        // Transaction timestamp, defaults to the current time:
        long transactTimestamp = (long) Math.floor( System.currentTimeMillis() / 1000d );
        // The transaction time defaults to now in whole epoch seconds and is replaced by the
        // report's TransactTime when present, except for one configuration that always keeps now.
        if ( mode == MODE_ORDER ) {
          if ( !"cmcorder.cfg".equals( configName ) && msg.isSetTransactTime() ) {
            TransactTime transactTime = new TransactTime();
            msg.get( transactTime );
            LocalDateTime ldt = transactTime.getValue();
            if ( "fxpigorder.cfg".equals( configName ) ) {
              // UTC time, 3 hours ahead
              transactTimestamp = ldt.toEpochSecond( ZoneOffset.UTC ) - 3600 * 3;
            }
            else if ( "pmdata.cfg".equals( configName ) ) {
              // Example: a TransactTime of 13:00 gives the epoch second for 12:00 UTC, 3600 s
              // earlier; the branch above subtracts 10800 s instead.
              transactTimestamp = ldt.toEpochSecond( ZoneOffset.UTC ) - 3600 * 1;
            }
            else if ( "scopemktorder.cfg".equals( configName ) ) {
              if ( ldt != null ) {
                transactTimestamp = ldt.toEpochSecond( ZoneOffset.UTC );
              }
            }
            else {
              transactTimestamp = ldt.toEpochSecond( ZoneOffset.UTC );
            }
          }
        }
        else if ( mode == MODE_DATA ) {
          if ( !"cmcdata.cfg".equals( configName ) && msg.isSetTransactTime() ) {
            TransactTime transactTime = new TransactTime();
            msg.get( transactTime );
            LocalDateTime ldt = transactTime.getValue();
            if ( "fxpigdata.cfg".equals( configName ) ) {
              // UTC time, 3 hours ahead
              transactTimestamp = ldt.toEpochSecond( ZoneOffset.UTC ) - 3600 * 3;
            }
            else if ( "pmdata.cfg".equals( configName ) ) {
              transactTimestamp = ldt.toEpochSecond( ZoneOffset.UTC ) - 3600 * 1;
            }
            else if ( "scopemktdata.cfg".equals( configName ) ) {
              if ( ldt != null ) {
                transactTimestamp = ldt.toEpochSecond( ZoneOffset.UTC );
              }
            }
            else {
              transactTimestamp = ldt.toEpochSecond( ZoneOffset.UTC );
            }
          }
        }
        // Order type, for Exante only:
        String ordType = "";
        if ( mode == MODE_ORDER ) {
          if ( "exanteorder.cfg".equals( configName ) ) {
            OrdType ordType1 = new OrdType();
            msg.get( ordType1 );
            // Any order type other than MARKET leaves the empty string.
            if ( ordType1.getValue() == OrdType.MARKET ) {
              ordType = "M";
            }
          }
        }
        else if ( mode == MODE_DATA ) {
          if ( "exantedata.cfg".equals( configName ) ) {
            OrdType ordType1 = new OrdType();
            msg.get( ordType1 );
            if ( ordType1.getValue() == OrdType.MARKET ) {
              ordType = "M";
            }
          }
        }
        // Extract POSID if needed:
        String posId = null;
        if ( mode == MODE_ORDER ) {
          if ( "fxcmorder.cfg".equals( configName ) ) {
            // Custom tag 9041 is read back as the position ID; a report without it throws and is
            // not forwarded.
            StringField posIdField = new StringField( 9041 );
            posIdField = msg.getField( posIdField );
            posId = posIdField.getValue();
          }
        }
        else if ( mode == MODE_DATA ) {
          if ( "fxcmdata.cfg".equals( configName ) ) {
            StringField posIdField = new StringField( 9041 );
            posIdField = msg.getField( posIdField );
            posId = posIdField.getValue();
          }
        }
        // Add stuff to the update:
        update.setLpName( configName ); // Target (server) or sender of the message
        update.setSendingTime( sendingTimestamp );
        update.setClOrdID( lpClOrderId ); // Use the complete ID
        update.setOrderID( lpOrderId );
        update.setExecID( lpExecId );
        update.setExecType( lpExecType );
        update.setOrdStatus( lpOrderStatus );
        update.setTimeInForce( lpTimeInForce );
        update.setSymbol( lpSymbol );
        update.setSide( lpSide );
        update.setAvgPx( lpAvgPrice );
        update.setOrderQty( lpOrderQty );
        update.setLeavesQty( lpLeavesQty );
        update.setCumQty( lpCumQty );
        update.setText( lpText );
        update.setTransactTime( transactTimestamp );
        update.setOrdType( ordType );
        update.setPosID( posId );
      }
      // For order session:
      if ( mode == MODE_ORDER ) {
        // Pass the update back (to a handler):
        if ( "swissquoteorder.cfg".equals( configName ) ) {
          // Forwarding tests the exec type only: for this configuration 2 (FILL) or 8 (REJECTED).
          if ( lpExecType.equals( "2" ) || lpExecType.equals( "8" ) ) { // Fill or Rejected
            orderGateway.onOrderUpdate( update );
          }
        }
        else {
          // Other configurations forward exec type F or 8; every other report is parsed and then
          // discarded.
          if ( lpExecType.equals( "F" ) || lpExecType.equals( "8" ) ) { // Trade fill or Rejected
            orderGateway.onOrderUpdate( update );
          }
        }
      }
      // For data session:
      if ( mode == MODE_DATA ) {
        // Pass the update back (to a handler):
        if ( "swissquotedata.cfg".equals( configName ) ) {
          // Same forwarding rule as order mode, keyed by the data-mode configuration name.
          if ( lpExecType.equals( "2" ) || lpExecType.equals( "8" ) ) { // Fill or Rejected
            orderGateway.onOrderUpdate( update );
          }
        }
        else {
          if ( lpExecType.equals( "F" ) || lpExecType.equals( "8" ) ) { // Trade fill or Rejected
            orderGateway.onOrderUpdate( update );
          }
        }
      }
    }
    catch ( Exception ex ) {
      log.error( ex.getMessage() );
    }
  }

  /**
   * Heartbeats need no handling; this empty overload gives crack a target for them.
   */
  @Override
  public void onMessage( quickfix.fix44.Heartbeat msg, quickfix.SessionID sessionID ) {
  }


  /** - - - - - - -- - - - -
   * The following methods are mainly for order management.
   * - - - - - - - - - - - - - - - - - - - - - - - */

  private void requestPositions() {
    // Position snapshot request; the fields are set by sendPositionRequest.
    sendPositionRequest( new PosReqType( PosReqType.POSITIONS ) );
  }

  private void requestTrades() {
    sendPositionRequest( new PosReqType( PosReqType.TRADES ) );
  }

  /**
   * Asks once for a collateral snapshot with a fresh ID; the answer arrives in
   * onMessage(CollateralReport).
   */
  private void requestCollateral() {
    CollateralInquiry msg = new CollateralInquiry();
    msg.set( new CollInquiryID( String.valueOf( nextRequestId() ) ) );
    msg.set( new SubscriptionRequestType( SubscriptionRequestType.SNAPSHOT ) );
    send( msg );
  }

  /**
   * @param posReqType position request type
   */
  private void sendPositionRequest( PosReqType posReqType ) {
    // Builds a one-off RequestForPositions for the configured account, dated with the current UTC
    // business date and given a fresh PosReqID; reports come back through
    // onMessage(PositionReport).
    try {
      RequestForPositions msg = new RequestForPositions();
      msg.set( new SubscriptionRequestType( SubscriptionRequestType.SNAPSHOT ) );
      msg.set( posReqType );
      msg.setString( Account.FIELD, accountId );
      msg.set( new TransactTime() );
      msg.set( new ClearingBusinessDate( tradeDate() ) );
      msg.set( new AccountType( AccountType.ACCOUNT_IS_CARRIED_ON_NON_CUSTOMER_SIDE_OF_BOOKS_AND_IS_CROSS_MARGINED ) );
      msg.set( new PosReqID( String.valueOf( nextRequestId() ) ) );
      send( msg );
    }
    catch ( Exception ex ) {
      log.error( ex.getMessage() );
    }
  }

  // Returns the current trade (business) date, in the format of "yyyyMMdd":
  private String tradeDate() {
    // The shared UTC calendar is reset to now on each call, so the date is the UTC date, not the
    // local one.
    calendar.setTimeInMillis( System.currentTimeMillis() );
    // Month and day are padded with a leading 0:
    String s1 = String.valueOf( calendar.get( Calendar.YEAR ) );
    int mo = calendar.get( Calendar.MONTH ) + 1;
    // Calendar months are 0-based: MONTH 2 becomes 3 and is padded to 03, and day 5 becomes 05,
    // giving an eight-character yyyyMMdd string for a four-digit year.
    String s2 = mo <= 9 ? "0" + mo : String.valueOf( mo );
    int day = calendar.get( Calendar.DAY_OF_MONTH );
    String s3 = day <= 9 ? "0" + day : String.valueOf( day );
    String date = s1 + s2 + s3;
    return date;
  }

  /**
   * CollateralReport (BA)
   */
  @Override
  public void onMessage( CollateralReport msg, quickfix.SessionID sessionId ) {
    // Reads CashOutstanding only for one configuration; every report still calls updateBalance,
    // with 0 when the field is absent or the configuration differs.
    try {
      double availableBalance = 0d;
      if ( mode == MODE_ORDER ) {
        if ( "fxcmorder.cfg".equals( configName ) ) {
          if ( msg.isSetCashOutstanding() ) {
            CashOutstanding bv = new CashOutstanding();
            msg.get( bv );
            availableBalance = bv.getValue();
          }
        }
      }
      else if ( mode == MODE_DATA ) {
        if ( "fxcmdata.cfg".equals( configName ) ) {
          if ( msg.isSetCashOutstanding() ) {
            CashOutstanding bv = new CashOutstanding();
            msg.get( bv );
            availableBalance = bv.getValue();
          }
        }
      }
      // Pass it back to the order gateway:
      orderGateway.updateBalance( availableBalance );
    }
    catch ( Exception ex ) {
      log.error( ex.getMessage() );
    }
  }

  /**
   * Position Report (AP)
   */
  @Override
  public void onMessage( PositionReport posReport, quickfix.SessionID sessionId ) {
    // Turns a PositionReport into an OrderUpdate shaped like a filled market order and hands it to
    // onPositionUpdate; unlike execution reports it also carries the internal symbol name and the
    // swap.
    try {
      OrderUpdate update = new OrderUpdate(); // Defined as order update
      String symbol = null;
      if ( mode == MODE_ORDER ) {
        if ( "exanteorder.cfg".equals( configName ) ) {
          Symbol sym = new Symbol();
          posReport.get( sym );
          String[] syms = new String[] { sym.getValue(), "" };
          posReport.getString( SecurityID.FIELD );
          posReport.get( new SecurityIDSource() );
          syms[ 1 ] = syms[ 0 ] + ".EXANTE";
          // Rebuilt into the same two-part ;;; form used as the symbolNames key for this
          // configuration.
          symbol = joinSymbols( syms );
        }
        else if ( "lmaxorder.cfg".equals( configName ) ) {
          symbol = posReport.getString( SecurityID.FIELD );
        }
        else {
          Symbol lpSymbol = new Symbol();
          posReport.get( lpSymbol );
          symbol = lpSymbol.getValue();
        }
      }
      else if ( mode == MODE_DATA ) {
        if ( "exantedata.cfg".equals( configName ) ) {
          Symbol sym = new Symbol();
          posReport.get( sym );
          String[] syms = new String[] { sym.getValue(), "" };
          posReport.getString( SecurityID.FIELD );
          posReport.get( new SecurityIDSource() );
          syms[ 1 ] = syms[ 0 ] + ".EXANTE";
          symbol = joinSymbols( syms );
        }
        else if ( "lmaxdata.cfg".equals( configName ) ) {
          symbol = posReport.getString( SecurityID.FIELD );
        }
        else {
          Symbol lpSymbol = new Symbol();
          posReport.get( lpSymbol );
          symbol = lpSymbol.getValue();
        }
      }
      com.ralvovia.fixpro.model.Symbol sym = null;
      // An unknown symbol is logged; the update is still sent, with a null symbol name.
      String symbolName = symbolNames.get( symbol );
      if ( symbolName != null ) {
        sym = orderGateway.findSymbol( symbolName );
      }
      else {
        log.error( "This symbol (" + symbol + ") is not supported." );
      }
      // Only the SecurityID configurations scale the quantity, by the provider lots unit or by
      // 10000 without a known symbol; all others keep the reported quantity.
      double magnification = 1d;
      if ( "lmaxorder.cfg".equals( configName ) || "lmaxdata.cfg".equals( configName ) ) {
        if ( sym != null ) {
          magnification = sym.getLpLotsUnit();
        }
        else if ( "lmaxorder.cfg".equals( configName ) || "lmaxdata.cfg".equals( configName ) ) {
          magnification = 10000d; // LP unit size is 10,000
        }
      }
      // Extract long or short quantity:
      double qty = 0d;
      String side = null;
      NoPositions noPos = new NoPositions();
      posReport.get( noPos );
      int posCount = noPos.getValue();
      // Each group overwrites qty and side, so the last group with a quantity wins, and within one
      // group ShortQty overrides LongQty. Example: LongQty 3 with magnification 1 gives qty 3 and
      // side 1; with no quantities qty stays 0 and side null.
      for ( int i = 0; i < posCount; i++ ) {
        PositionReport.NoPositions grp = new PositionReport.NoPositions();
        posReport.getGroup( i + 1, grp );
        if ( grp.isSetLongQty() ) {
          LongQty longQty = new LongQty();
          grp.get( longQty );
          qty = longQty.getValue() * magnification;
          side = "1";
        }
        if ( grp.isSetShortQty() ) {
          ShortQty shortQty = new ShortQty();
          grp.get( shortQty );
          qty = shortQty.getValue() * magnification;
          side = "2";
        }
      }
      // Average price:
      SettlPrice settlPrice = new SettlPrice();
      double avgPrice = 0;
      // SettlPrice is read unconditionally and used as the average price; a report without it
      // throws and no update is sent.
      posReport.get( settlPrice );
      avgPrice = settlPrice.getValue();
      // Transaction timestamp:
      long time = (long) Math.floor( System.currentTimeMillis() / 1000d );
      if ( mode == MODE_ORDER ) {
        if ( "fxcmorder.cfg".equals( configName ) ) {
          StringField sf1 = new StringField( TransactTime.FIELD );
          sf1 = posReport.getField( sf1 );
          DateTimeFormatter dtf = DateTimeFormatter.ofPattern( "yyyyMMdd-HH:mm:ss.SSS" );
          // TransactTime is read as raw text and parsed with the yyyyMMdd-HH:mm:ss.SSS pattern, so
          // a value in another shape throws and drops the report; toEpochSecond drops the
          // milliseconds.
          LocalDateTime dt = LocalDateTime.parse( sf1.getValue(), dtf );
          time = dt.toEpochSecond( ZoneOffset.UTC );
        }
      }
      else if ( mode == MODE_DATA ) {
        if ( "fxcmdata.cfg".equals( configName ) ) {
          StringField sf1 = new StringField( TransactTime.FIELD );
          sf1 = posReport.getField( sf1 );
          DateTimeFormatter dtf = DateTimeFormatter.ofPattern( "yyyyMMdd-HH:mm:ss.SSS" );
          LocalDateTime dt = LocalDateTime.parse( sf1.getValue(), dtf );
          time = dt.toEpochSecond( ZoneOffset.UTC );
        }
      }
      double swap = 0;
      if ( mode == MODE_ORDER ) {
        if ( "fxcmorder.cfg".equals( configName ) ) {
          DoubleField swapField = new DoubleField( 9040 ); // FXCM proprietary
          // Custom tag 9040 is read as the swap value and throws if absent.
          swap = posReport.getField( swapField ).getValue();
        }
      }
      else if ( mode == MODE_DATA ) {
        if ( "fxcmdata.cfg".equals( configName ) ) {
          DoubleField swapField = new DoubleField( 9040 ); // FXCM proprietary
          swap = posReport.getField( swapField ).getValue();
        }
      }
      String posId = null;
      if ( mode == MODE_ORDER ) {
        if ( "fxcmorder.cfg".equals( configName ) ) {
          StringField posIdField = new StringField( 9041 );
          posIdField = posReport.getField( posIdField );
          posId = posIdField.getValue();
        }
      }
      else if ( mode == MODE_DATA ) {
        if ( "fxcmdata.cfg".equals( configName ) ) {
          StringField posIdField = new StringField( 9041 );
          posIdField = posReport.getField( posIdField );
          posId = posIdField.getValue();
        }
      }
      // Set order update values:
      update.setLpName( configName ); // Target (server) or sender of the message
      // The same timestamp serves as both sending and transaction time.
      update.setSendingTime( time );
      update.setClOrdID( null );
      update.setOrderID( null );
      update.setExecID( null );
      update.setExecType( "F" ); // position rather than transaction
      update.setOrdStatus( "2" ); // Filled
      // 4 matches the code the execution handler records for FILL_OR_KILL.
      update.setTimeInForce( "4" );
      update.setSymbol( symbol ); // This is the LP symbol, not the symbol name.
      update.setSide( side );
      update.setAvgPx( avgPrice );
      update.setOrderQty( qty );
      // Reported as fully filled: nothing left, cumulative quantity equal to the position size.
      update.setLeavesQty( 0d );
      update.setCumQty( qty );
      update.setText( "" );
      update.setTransactTime( time );
      update.setOrdType( "M" );
      update.setSymbolName( symbolName );
      update.setSwap( swap );
      update.setPosID( posId );
      // Pass the update back (to a handler):
      orderGateway.onPositionUpdate( update );
    }
    catch ( Exception ex ) {
      log.error( ex.getMessage() );
    }
  }

  /**
   * Request For Positions Ack (AO)
   */
  @Override
  public void onMessage( RequestForPositionsAck msg, quickfix.SessionID sessionId ) {
  }

}

/*
 * Serves a trading REST API over Spring: a server-sent stream of account transactions, endpoints
 * to place, replace and cancel orders, to set take-profit and stop-loss on trades and to close
 * trades, and read endpoints for an account snapshot, transactions since an id, instruments and
 * broker settings. Each account endpoint first runs its Authorization value through authorize,
 * then checks its inputs, then calls OrderGateway and turns the resulting Transaction into a
 * TransactionResponse. Any failed check logs a message and throws a bare Exception. createOrder
 * and replaceOrder must call validateOrder before they work out the order side again, and they use
 * validateOnFillOrder for attached take-profit and stop-loss prices. Limits such as comment
 * length, order count and list sizes come from Util, and getBrokerSettings runs without any
 * authorization step.
 */
package com.ralvovia.fixpro.controller;

import com.ralvovia.fixpro.configuration.JmsConfiguration;
import com.ralvovia.fixpro.model.Account;
import com.ralvovia.fixpro.model.AccountHolder;
import com.ralvovia.fixpro.model.Broker;
import com.ralvovia.fixpro.model.BrokerRequest;
import com.ralvovia.fixpro.model.ClientExtensions;
import com.ralvovia.fixpro.model.CloseTradeRequest;
import com.ralvovia.fixpro.model.InstrumentsResponse;
import com.ralvovia.fixpro.model.OnFillOrder;
import com.ralvovia.fixpro.model.Order;
import com.ralvovia.fixpro.model.OrderInfo;
import com.ralvovia.fixpro.model.OrderRequest;
import com.ralvovia.fixpro.model.Symbol;
import com.ralvovia.fixpro.model.SymbolInfo;
import com.ralvovia.fixpro.model.Trade;
import com.ralvovia.fixpro.model.TradeInfo;
import com.ralvovia.fixpro.model.Transaction;
import com.ralvovia.fixpro.model.TransactionResponse;
import com.ralvovia.fixpro.model.TransactionsSinceIdResponse;
import com.ralvovia.fixpro.service.AuthService;
import com.ralvovia.fixpro.service.OrderGateway;
import com.ralvovia.fixpro.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.messaging.Message;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;

@RestController
public class TradingController {

    private static final Logger logger = LoggerFactory.getLogger(TradingController.class);

    /**
     * Source of the configured limits and flags: comment length, order and trade count, list caps,
     * the expiration check switch and the values for broker settings.
     */
    @Autowired
    private Util util;

    /**
     * Gives the publisher of transaction messages that streamTransactions subscribes to.
     */
    @Autowired
    private JmsConfiguration jmsConfiguration;

    /**
     * Checks the token part of the Authorization value against an account id.
     */
    @Autowired
    private AuthService authService;

    /**
     * Does the symbol and price checks, order placement, lookups and model conversions that every
     * endpoint hands off to.
     */
    @Autowired
    private OrderGateway orderService;

    /**
     * Returns "TRADE" only for a value of exactly three space-separated parts, "Bearer", "TRADE"
     * and a token that authService accepts for this account, and null in every other case. Since
     * no other role is returned, the null checks in the read endpoints and the "TRADE" checks in
     * the write endpoints let through the same requests. Example: "Bearer TRADE abc" gives "TRADE"
     * when the token is valid, while "Bearer abc" has two parts and gives null.
     */
    private String authorize(String accountId, String authorization) {
        String[] authParts = authorization.split(" ");
        if (authParts.length != 3)
            return null;
        if (!authParts[0].equals("Bearer"))
            return null;
        if ("TRADE".equals(authParts[1])) {
            return authService.validateToken(accountId, authParts[2]) ? "TRADE" : null;
        } else {
            return null;
        }
    }

    /**
     * The token comes in as the query parameter aH rather than a header, and the stream starts
     * only if authorize succeeds.
     */
    @GetMapping(value = "/accounts/{accountId}/transactions/stream",
                produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public Flux<TransactionResponse> streamTransactions(@PathVariable(value = "accountId", required = true)
                                                        @NotBlank @Size(max = 10) String accountId
                                                       ,@RequestParam(value = "aH", required = true)
                                                        @NotBlank @Size(max = 100) String authorization
                                                       ,HttpServletRequest request) throws Exception {
        // authenticate
        if (authorize(accountId, authorization) == null) {
            // A plain Exception carries no status or message, so the client sees only a general
            // server error.
            logger.error("The authentication information that you submitted is not correct.");
            throw new Exception();
        }
        // Each subscriber gets its own filtered view of the shared JMS publisher, and
        // onBackpressureDrop throws away messages a slow subscriber cannot take in time, so a
        // client can miss transactions.
        return Flux.from(jmsConfiguration.getStreamTransSource())
                   .onBackpressureDrop()
                   .map(Message::getPayload)
                   // tick type 0 goes to every account, 16 to none, any other only to its own account
                   .filter(x -> x.getTickType() != 0 &&
                                x.getTickType() != 16 ? (x.getAccountId().equals(accountId)) :
                                   x.getTickType() != 16)
                   .map(x -> {
        	        // A tick type 0 message is shared by all accounts, so it is rebuilt as a new
        	        // Transaction that keeps only its time and sync step and is stamped with the
        	        // subscriber's own accountId before conversion.
        	        if (x.getTickType() == 0) {
                        Transaction transaction = new Transaction();
                        transaction.setAccountId(accountId);
                        transaction.setTime(x.getTime());
                        transaction.setSyncTransStep(x.getSyncTransStep());
                        return orderService.toTransactionResponse(transaction);
        	        } else {
                        return orderService.toTransactionResponse(x);
        	        }
                   });
    }

    /**
     * Checks an order request and throws on the first rule it breaks: the symbol must be available
     * to the account, the units must clear the minimum and maximum lots and fit the lot step, the
     * comment must fit its limit, slippage must not be negative, an expiration must not be in the
     * past, and the price must suit the order type. Callers depend on it having thrown before they
     * derive the side, type and price again.
     */
    private void validateOrder(String accountId, OrderRequest orderRequest) throws Exception {

    	// Check symbol Availability, symbol inactive or not.
    	String symName = orderRequest.getInstrument();
		// The check runs against the account, so a symbol can be available to one account and not
		// to another.
		if (!orderService.isSymbolAvailable(accountId, symName)) {
    		logger.error(String.format("%s Not exist for '%s' : %s", "orders", "instrument", symName));
	    	throw new Exception();
		}

    	// Check lots(units) limit, minimum or maximum value.
		int side = -1;
		double lots = orderRequest.getUnits();
		if (lots >= orderService.getMinLots(symName))
			side = Order.BUY;
		else if (lots <= -orderService.getMinLots(symName))
			side = Order.SELL;
		else {
    		logger.error(String.format("%s Minimum value for '%s' exceeded : %s",
    				"orders", "units", orderRequest.getUnits()));
        	throw new Exception();
		}
		// From here lots is the size without its sign, and the maximum and step checks work on
		// that.
		lots = Math.abs(lots);

		if (lots > orderService.getMaxLots(symName)) {
    		logger.error(String.format("%s Maximum value for '%s' exceeded : %s",
    				"orders", "units", orderRequest.getUnits()));
        	throw new Exception();
		}

		// Turns the lot step into a number of steps per lot. Example: step 0.01 gives accuracy
		// 100, so 0.13 passes because round(13.0)/100 is 0.13, but 0.125 fails because
		// round(12.5)/100 is 0.13. The test compares doubles exactly, so it only holds when the
		// rounded value comes out bit-for-bit equal.
		double accuracy = Math.round(1.0 / orderService.getLotsStep(symName));
		if (lots != Math.round(lots*accuracy)/accuracy) {
			logger.error(String.format("%s Value for '%s' not supported in this version : %s",
    				"orders", "units", orderRequest.getUnits()));
        	throw new Exception();
		}

    	// Check slippage, comment
    	ClientExtensions extensions = orderRequest.getClientExtensions();
    	// Comment, slippage and expiration stay at empty, zero and zero when clientExtensions is
    	// absent, so they always pass their checks.
    	String comment = null;
    	int slippage = 0;
    	long expire = 0;
    	if (extensions != null) {
            comment = extensions.getComment();
            slippage  = extensions.getSlippage();
            expire    = extensions.getExpiration();
    	}
    	if (comment == null) comment = "";
		if (comment.length() > util.getCommentLengthLimit()) {
			logger.error(String.format("%s Length for '%s' : %s",
    			"orders", "comment", comment));
        	throw new Exception();
		}

		if (slippage < 0) {
    		logger.error(String.format("%s Value for '%s' not supported in this version : %s",
    				"orders", "slippage", slippage) + "(" +
    	            accountId + ")");
        	throw new Exception();
		}

    	// Check order expiration
		if (util.isExpirationCheckEnabled()) {
			// Expiration is compared with the current time in whole seconds since the epoch, and 0
			// means no expiration. Example: at 1000000.9 seconds, an expiration of 999999 is
			// rejected and 1000000 passes.
			if (expire != 0 && expire < System.currentTimeMillis() / 1000) {
           		logger.error(String.format("%s Minimum value for '%s' exceeded : %s",
    				"orders", "expiration", expire) + "(" + accountId + ")");
            	throw new Exception();
			}
		}

    	// Check price, type.
    	String type = orderRequest.getType();
    	// For a market order a positive price is a requested price that must lie within the
    	// slippage range of the market for this side, a price of 0 means no requested price and is
    	// not checked, and a negative price is rejected.
    	if ("MARKET".equals(type)) {
            double price = orderRequest.getPrice();
    		if (price > 0) {
    			if (!orderService.isPriceInSlippageRange(symName, side, price, slippage, false)) {
		    		logger.error(String.format("%s Wrong range for '%s' - '%s' : %s - %s",
		    				"orders", "price", "slippage", price, slippage) + "(" +
		    	            accountId + ")");
		        	throw new Exception();
    			}
    	    } else if (price < 0) {
	    		logger.error(String.format("%s Value for '%s' not supported in this version : %s",
	    				"orders", "price", price));
	        	throw new Exception();
			}
    	} else if ("LIMIT".equals(type) || "STOP".equals(type)) {
            double price = orderRequest.getPrice();
    		if (price > 0) {
    			int command = "LIMIT".equals(type) ? Order.LIMIT : Order.STOP;
    			if (!orderService.isPendingPriceValid(symName, side, command, price)) {
    	    		logger.error(String.format("%s Value for '%s' not supported in this version : %s",
    	    				"orders", "price", price));
    	        	throw new Exception();
    			}
    		} else {
	    		logger.error(String.format("%s Value for '%s' not supported in this version : %s",
	    				"orders", "price", price));
	        	throw new Exception();
			}
    	} else {
    		logger.error(String.format("%s Value for '%s' not supported in this version : %s",
    				"orders", "type", type));
        	throw new Exception();
        }
    }

    /**
     * Checks one take-profit or stop-loss price. With mainOrder true the price belongs to an order
     * being placed and is checked against symName, the order's own price mainPrice and
     * closingSide, the side that would close the position. With mainOrder false it belongs to an
     * existing trade and only tradeId is used, so callers pass null, 0 and -1 for the rest.
     */
    private void validateOnFillOrder(String accountId, String tradeId, String type, String symName,
    		double mainPrice, int closingSide, OnFillOrder onFillOrder, boolean mainOrder) throws Exception {

    	// The resource word only changes the log text, "orders" for a new order and "trades" for
    	// an existing trade.
    	String resource = mainOrder ? "orders" : "trades";
    		if ("TAKE_PROFIT".equals(type) || "STOP_LOSS".equals(type)) {
            double price = onFillOrder.getPrice();
			if (mainOrder) {
	        	// For a new order only a negative order price is rejected, so a market order
	        	// without a price (0) still gets its take-profit or stop-loss checked, with 0 as
	        	// the order price.
	        	if (mainPrice < 0) {
		    		logger.error(String.format("%s Value for '%s' not supported in this version : %s",
		    				resource, "price", mainPrice));
		        	throw new Exception();
				}
			}
			else {
				// For an existing trade the trade must be processable before its new prices are
				// checked.
				if (!orderService.isTradeProcessable(tradeId)) {
		    		logger.error(String.format("%s Not processable for '%s' : %s", resource, "tradeSpecifier", tradeId));
		        	throw new Exception();
				}
			}
    		// A price of 0 or below is rejected here, so a take-profit or stop-loss object in the
    		// request always needs a positive price.
    		if (price > 0) {
    			int command = "TAKE_PROFIT".equals(type) ? Order.TAKE_PROFIT : Order.STOP_LOSS;
    			if (mainOrder) {
        			if (!orderService.isOnFillPriceValid(symName, mainPrice, command, closingSide, price)) {
        	    		logger.error(String.format("%s Value for '%s' not supported in this version : %s",
        	    				resource, "price", price));
        	        	throw new Exception();
        			}
    			} else {
        			if (!orderService.isTradeOrderPriceValid(tradeId, command, price)) {
        	    		logger.error(String.format("%s Value for '%s' not supported in this version : %s",
        	    				resource, "price", price));
        	        	throw new Exception();
        			}
    			}
    		} else {
	    		logger.error(String.format("%s Value for '%s' not supported in this version : %s",
	    				resource, "price", price));
	        	throw new Exception();
			}
    	} else {
    		logger.error(String.format("%s Value for '%s' not supported in this version : %s",
    				resource, "type", type));
        	throw new Exception();
        }
    }

    /**
     * Places a new market, limit or stop order, with optional take-profit and stop-loss, after
     * full validation.
     */
    @PostMapping("/accounts/{accountId}/orders")
    public TransactionResponse createOrder(@RequestHeader(value = "Authorization")
                                           @NotBlank @Size(max = 100) String authorization
                                          ,@PathVariable(value = "accountId", required = true)
                                           @NotBlank @Size(max = 10) String accountId
                                          ,@Valid @RequestBody(required = true) OrderRequest orderRequest
                                          ,HttpServletRequest request) throws Exception {
        // authenticate
        if (!"TRADE".equals(authorize(accountId, authorization))) {
            logger.error("The authentication information that you submitted is not correct.");
            throw new Exception();
        }
        // check account is not over limit
        int orderCount = orderService.countOrders(accountId) + orderService.countTrades(accountId);
        // Pending orders and open trades count against one shared limit, and a new order is
        // refused once the total has reached it. Example: with a limit of 100, 60 orders and 40
        // trades give 100 and the request is rejected.
        if (orderCount >= util.getOrderTradeLimit()) {
    		logger.error(String.format("%s Maximum value for '%s' exceeded : %s", "orders", "count", orderCount));
        	throw new Exception();
        }
        // Parameters validation check
        validateOrder(accountId, orderRequest);
		// Check flag, lots, type.
    	String symName = orderRequest.getInstrument();
        double price = orderRequest.getPrice();
        double lots = orderRequest.getUnits();
		// closingSide is the side opposite the order and is what take-profit and stop-loss are
		// checked against, so a buy is closed by a sell.
		int side = -1, closingSide = -1;
		if (lots >= orderService.getMinLots(symName)) {
			side = Order.BUY;
			closingSide = Order.SELL;
		} else if (lots <= -orderService.getMinLots(symName)) {
			side = Order.SELL;
			closingSide = Order.BUY;
		}
		lots = Math.abs(lots);
    	String type = orderRequest.getType();
    	String comment = null;
    	int magicNumber = 0, slippage = 0;
    	long expire = 0;
    	ClientExtensions extensions = orderRequest.getClientExtensions();
    	// magicNumber is read only here and is passed through without any check.
    	if (extensions != null) {
            comment = extensions.getComment();
            magicNumber = extensions.getMagicNumber();
            slippage = extensions.getSlippage();
            expire = extensions.getExpiration();
    	}
    	// Check stop loss & take profit
    	OnFillOrder takeProfitOnFill = orderRequest.getTakeProfitOnFill();
    	OnFillOrder stopLossOnFill = orderRequest.getStopLossOnFill();
    	// Take-profit and stop-loss stay at 0 when they are not in the request, and the gateway
    	// receives them that way.
    	double stopLoss = 0;
    	double takeProfit = 0;
    	if (takeProfitOnFill != null) {
            validateOnFillOrder(accountId, null, "TAKE_PROFIT", symName, price, closingSide, takeProfitOnFill, true);
    		takeProfit = takeProfitOnFill.getPrice();
    	}
    	if (stopLossOnFill != null) {
            validateOnFillOrder(accountId, null, "STOP_LOSS", symName, price, closingSide, stopLossOnFill, true);
    		stopLoss = stopLossOnFill.getPrice();
    	}

    	// The type was limited to MARKET, LIMIT or STOP by validateOrder, so transaction stays
    	// null only when the gateway itself returns null.
    	Transaction transaction = null;

		if ("MARKET".equals(type)) {
	        // A null order id asks for a new order. replaceOrder makes the same calls but passes
	        // an existing id.
	        transaction = orderService.placeMarketOrder(accountId, null, symName, lots, side, comment, takeProfit, stopLoss, price,
	                magicNumber, slippage);
		} else if ("LIMIT".equals(type) || "STOP".equals(type)) {
	        int command = "LIMIT".equals(type) ? Order.LIMIT : Order.STOP;
	        transaction = orderService.placePendingOrder(accountId, null, symName, lots, side, command, price, comment, takeProfit,
	                stopLoss, magicNumber, slippage, expire);
		}
    	if (transaction != null) {
        	return orderService.toTransactionResponse(transaction);
        } else {
        	logger.error("Internal Server Error");
        	throw new Exception();
        }
    }

    /**
     * Replaces a pending order with a new request. It differs from createOrder only in that the
     * order must be processable, there is no order-count check, and orderId is passed to the
     * gateway in place of null.
     */
    @PutMapping("/accounts/{accountId}/orders/{orderSpecifier}")
    public TransactionResponse replaceOrder(@RequestHeader(value = "Authorization")
                                            @NotBlank @Size(max = 100) String authorization
                                           ,@PathVariable(value = "accountId", required = true)
                                            @NotBlank @Size(max = 10) String accountId
                                           ,@PathVariable(value = "orderSpecifier", required = true)
                                            @NotBlank @Size(max = 10) String orderId
                                           ,@Valid @RequestBody(required = true) OrderRequest orderRequest
                                           ,HttpServletRequest request) throws Exception {

        // authenticate
        if (!"TRADE".equals(authorize(accountId, authorization))) {
            logger.error("The authentication information that you submitted is not correct.");
            throw new Exception();
        }
    	// Checks the order before any request field is read, so an order that is not processable
    	// fails even when the request itself is valid.
    	if (!orderService.isOrderProcessable(orderId)) {
    		logger.error(String.format("%s Not processable for '%s' : %s", "orders", "orderSpecifier", orderId));
        	throw new Exception();
    	}
        // Parameters validate check
        validateOrder(accountId, orderRequest);
		// Check flag, lots, type.
    	String symName = orderRequest.getInstrument();
        double price = orderRequest.getPrice();
        double lots = orderRequest.getUnits();
		int side = -1, closingSide = -1;
		if (lots >= orderService.getMinLots(symName)) {
			side = Order.BUY;
			closingSide = Order.SELL;
		} else if (lots <= -orderService.getMinLots(symName)) {
			side = Order.SELL;
			closingSide = Order.BUY;
		}
		lots = Math.abs(lots);
    	String type = orderRequest.getType();
    	String comment = null;
    	int magicNumber = 0, slippage = 0;
    	long expire = 0;
    	ClientExtensions extensions = orderRequest.getClientExtensions();
    	if (extensions != null) {
            comment = extensions.getComment();
            magicNumber = extensions.getMagicNumber();
            slippage = extensions.getSlippage();
            expire = extensions.getExpiration();
    	}
    	// Check stop loss & take profit
    	OnFillOrder takeProfitOnFill = orderRequest.getTakeProfitOnFill();
    	OnFillOrder stopLossOnFill = orderRequest.getStopLossOnFill();
    	double stopLoss = 0;
    	double takeProfit = 0;
    	if (takeProfitOnFill != null) {
            validateOnFillOrder(accountId, null, "TAKE_PROFIT", symName, price, closingSide, takeProfitOnFill, true);
    		takeProfit = takeProfitOnFill.getPrice();
    	}
    	if (stopLossOnFill != null) {
            validateOnFillOrder(accountId, null, "STOP_LOSS", symName, price, closingSide, stopLossOnFill, true);
    		stopLoss = stopLossOnFill.getPrice();
    	}

    	Transaction transaction = null;

		if ("MARKET".equals(type)) {
	        transaction = orderService.placeMarketOrder(accountId, orderId, symName, lots, side, comment, takeProfit, stopLoss, price,
	                magicNumber, slippage);
		} else if ("LIMIT".equals(type) || "STOP".equals(type)) {
	        int command = "LIMIT".equals(type) ? Order.LIMIT : Order.STOP;
		    transaction = orderService.placePendingOrder(accountId, orderId, symName, lots, side, command, price, comment, takeProfit,
		            stopLoss, magicNumber, slippage, expire);
		}
		if (transaction != null) {
        	return orderService.toTransactionResponse(transaction);
        } else {
        	logger.error("Internal Server Error");
        	throw new Exception();
        }
    }

    /**
     * Cancels one pending order, provided the gateway reports it as processable.
     */
    @PutMapping("/accounts/{accountId}/orders/{orderSpecifier}/cancel")
    public TransactionResponse cancelOrder(@RequestHeader(value = "Authorization")
                                           @NotBlank @Size(max = 100) String authorization
                                          ,@PathVariable(value = "accountId", required = true)
                                           @NotBlank @Size(max = 10) String accountId
                                          ,@PathVariable(value = "orderSpecifier", required = true)
                                           @NotBlank @Size(max = 10) String orderId
                                          ,HttpServletRequest request) throws Exception {
        // authenticate
        if (!"TRADE".equals(authorize(accountId, authorization))) {
            logger.error("The authentication information that you submitted is not correct.");
            throw new Exception();
        }
    	if (!orderService.isOrderProcessable(orderId)) {
    		logger.error(String.format("%s Not processable for '%s' : %s", "orders", "orderSpecifier", orderId));
        	throw new Exception();
    	}

    	Transaction transaction = orderService.cancelOrder(accountId, orderId);

    	if (transaction != null) {
        	return orderService.toTransactionResponse(transaction);
        } else {
        	logger.error("Internal Server Error");
        	throw new Exception();
        }
    }

    /**
     * Sets take-profit and stop-loss on an open trade. The prices come from takeProfit and
     * stopLoss in the request, not from the on-fill fields that order placement reads.
     */
    @PutMapping("/accounts/{accountId}/trades/{tradeSpecifier}/orders")
    public TransactionResponse setTradeDependentOrders(@RequestHeader(value = "Authorization")
                                                       @NotBlank @Size(max = 100) String authorization
                                                      ,@PathVariable(value = "accountId", required = true)
                                                       @NotBlank @Size(max = 10) String accountId
                                                      ,@PathVariable(value = "tradeSpecifier", required = true)
                                                       @NotBlank @Size(max = 10) String tradeId
                                                      ,@Valid @RequestBody(required = true) OrderRequest orderRequest
                                                      ,HttpServletRequest request) throws Exception {

        // authenticate
        if (!"TRADE".equals(authorize(accountId, authorization))) {
            logger.error("The authentication information that you submitted is not correct.");
            throw new Exception();
        }
        // Check stop loss & take profit
    	OnFillOrder takeProfitOrder = orderRequest.getTakeProfit();
    	OnFillOrder stopLossOrder = orderRequest.getStopLoss();
    	double stopLoss = 0;
    	double takeProfit = 0;
    	if (takeProfitOrder != null) {
            // mainOrder is false, so only tradeId is used, and the check also confirms the trade
            // is processable.
            validateOnFillOrder(accountId, tradeId, "TAKE_PROFIT", null, 0, -1, takeProfitOrder, false);
    		takeProfit = takeProfitOrder.getPrice();
    	}
    	if (stopLossOrder != null) {
            validateOnFillOrder(accountId, tradeId, "STOP_LOSS", null, 0, -1, stopLossOrder, false);
    		stopLoss = stopLossOrder.getPrice();
    	}
    	// If the request has neither price, modifyTrade is still called, with 0 for both.
    	Transaction transaction = orderService.modifyTrade(accountId, tradeId, takeProfit, stopLoss);

    	if (transaction != null) {
        	return orderService.toTransactionResponse(transaction);
        } else {
        	logger.error("Internal Server Error");
        	throw new Exception();
        }
    }

    /**
     * Closes an open trade, with an optional requested price and slippage. Only a full close,
     * units "ALL", is carried out.
     */
    @PutMapping("/accounts/{accountId}/trades/{tradeSpecifier}/close")
    public TransactionResponse closeTrade(@RequestHeader(value = "Authorization")
                                          @NotBlank @Size(max = 100) String authorization
                                         ,@PathVariable(value = "accountId", required = true)
                                          @NotBlank @Size(max = 10) String accountId
                                         ,@PathVariable(value = "tradeSpecifier", required = true)
                                          @NotBlank @Size(max = 10) String tradeId
                                         ,@Valid @RequestBody(required = true) CloseTradeRequest closeTradeRequest
                                         ,HttpServletRequest request) throws Exception {

        // authenticate
        if (!"TRADE".equals(authorize(accountId, authorization))) {
            logger.error("The authentication information that you submitted is not correct.");
            throw new Exception();
        }
    	// Check trade order id & slippage(price)
        double price = 0;
        int slippage = 0;
    	// A null result means the trade is unknown, and the request is rejected before any of its
    	// fields are read.
    	Trade trade = orderService.getTrade(tradeId);
    	if (trade == null) {
    		logger.error(String.format("%s Not processable for '%s' : %s", "trades", "tradeSpecifier", tradeId));
        	throw new Exception();
    	} else {
    		price = closeTradeRequest.getPrice();
    		slippage = closeTradeRequest.getSlippage();
    		if (slippage < 0) {
        		logger.error(String.format("%s Value for '%s' not supported in this version : %s",
        				"trades", "slippage", slippage) + "(" + accountId + ")");
            	throw new Exception();
    		}
			if (price > 0) {
    			// The trade's own order type is the side, and the final true marks a closing
    			// price, so the range is judged from the side that closes the trade. A price of 0
    			// means no requested price and skips this check.
    			if (!orderService.isPriceInSlippageRange(trade.getSymbolName(), trade.getOrderType(), price, slippage, true)) {
		    		logger.error(String.format("%s Wrong range for '%s' - '%s' : %s - %s",
		    				"trades", "price", "slippage", price, slippage) + "(" + accountId + ")");
		        	throw new Exception();
    			}
    	    } else if (price < 0) {
	    		logger.error(String.format("%s Value for '%s' not supported in this version : %s",
	    				"trades", "price", price) + "(" + accountId + ")");
	        	throw new Exception();
			}
    	}
    	// Check lots(units)
    	if (closeTradeRequest.getUnits().equals("ALL")) {
        	Transaction transaction = orderService.closeTrade(accountId, tradeId, price, slippage);
        	if (transaction != null) {
	        	return orderService.toTransactionResponse(transaction);
	        } else {
	        	logger.error("Internal Server Error");
	        	throw new Exception();
	        }
    	} else {
    		logger.error(String.format("%s Value for '%s' not supported in this version : %s",
            		"trades", "units", closeTradeRequest.getUnits()));
    	}

    	throw new Exception();

    }

    /**
     * Builds a snapshot of the account: its settings, pending orders, closed trades, open trades
     * with their take-profit and stop-loss orders, cancelled or margin-rejected orders, and fund
     * transfers.
     */
    @GetMapping("/accounts/{accountId}")
    public AccountHolder getAccount(@RequestHeader(value = "Authorization")
                                      @NotBlank @Size(max = 100) String authorization
                                     ,@PathVariable(value = "accountId", required = true)
                                      @NotBlank @Size(max = 10) String accountId) throws Exception {

        // authenticate
        if (authorize(accountId, authorization) == null) {
            logger.error("The authentication information that you submitted is not correct.");
            throw new Exception();
        }
        // get the account's lock object
        Object mutex = orderService.getAccountLock(accountId);
    	// A null lock means the account is not known to the gateway.
    	if (mutex == null) {
    		logger.error(String.format("%s Not exist for '%s' : %s", "orders", "account", accountId));
        	throw new Exception();
    	}
        // The snapshot is built while holding the account's lock, so code that takes the same lock
        // cannot change the account between the reads.
        synchronized (mutex) {
        	AccountHolder response = new AccountHolder();
        	Broker settings = orderService.getAccountSettings();
        	// toFixed comes from the broker settings and is passed to every convertTrade call, so
        	// all trades in the reply use the same precision.
        	double toFixed = settings.getToFixed();
            Account account = orderService.toAccount(settings);
            // The account in this reply always has bWatchable set to false.
            account.setbWatchable(false);
            // Get pending orders
            List<Order> oList = orderService.getOrders();
            List<OrderInfo> pendingOrders = new ArrayList<>();
            for (Order order : oList) {
           		// An order counts as pending only when it has no closed trade ids.
           		if (order.getTradeClosedIds() == null) {
                	pendingOrders.add(orderService.convertOrder(order));
            	}
            }
            // Get closed Trades
            List<Trade> cList = orderService.getClosedTrades();
            List<TradeInfo> closedTrades = new ArrayList<>();
            int i = 0;
            for (Trade trade : cList) {
            	// Stops after the closed-trades limit, keeping the first entries in the order
            	// getClosedTrades returns them.
            	if (i >= util.getClosedTradesLimit())
            		break;
            	closedTrades.add(orderService.convertTrade(trade, toFixed, null, null));
            	i++;
            }
            // Get open Trades & Orders
            List<Trade> tList = orderService.getOpenTrades();
            List<TradeInfo> openTrades = new ArrayList<>();
            for (Trade trade : tList) {
            	// Each open trade is converted together with its take-profit and stop-loss orders
            	// looked up by trade id, while closed trades and transfers pass null for both.
            	Order takeProfitOrder = orderService.getTakeProfitOrder(trade.getTradeId());
            	Order stopLossOrder = orderService.getStopLossOrder(trade.getTradeId());
            	openTrades.add(orderService.convertTrade(trade, toFixed, takeProfitOrder, stopLossOrder));
            }
            // Get cancelled orders
            List<OrderInfo> cancelledOrders = new ArrayList<>();
            oList = orderService.getOrdersByState(Order.CANCELLED);
            // Cancelled orders and margin-rejected orders are each capped on their own, so the
            // combined list can hold up to twice the cancelled-orders limit. Example: with a limit
            // of 50, up to 50 of each gives 100 entries.
            i = 0;
            for (Order order : oList) {
            	if (i >= util.getCancelledOrdersLimit())
            		break;
            	cancelledOrders.add(orderService.convertOrder(order));
            	i++;
            }
            oList = orderService.getOrdersByState(Order.MARGIN_NOT_ENOUGH_REJECTED);
            i = 0;
            for (Order order : oList) {
            	if (i >= util.getCancelledOrdersLimit())
            		break;
            	cancelledOrders.add(orderService.convertOrder(order));
            	i++;
            }
            // Get transfer funds
            List<Trade> xList = orderService.getTradesByState(Trade.TRANSFERRED);
            List<TradeInfo> transferFunds = new ArrayList<>();
            for (Trade trade : xList) {
            	transferFunds.add(orderService.convertTrade(trade, toFixed, null, null));
            }

            account.setPendingOrders(pendingOrders);
    		account.setClosedTrades(closedTrades);
    		account.setOpenTrades(openTrades);
    		account.setCancelledOrders(cancelledOrders);
    		account.setTransferFundRecs(transferFunds);

            response.setAccount(account);
        	return response;
        }
    }

    /**
     * Returns the transactions after the given id, cut to the transactions limit. The id must be
     * at least 1.
     */
    @GetMapping("/accounts/{accountId}/transactions/sinceid")
    public TransactionsSinceIdResponse getTransactionsSinceId(@RequestHeader(value = "Authorization")
                                                              @NotBlank @Size(max = 100) String authorization
                                                             ,@PathVariable(value = "accountId", required = true)
                                                              @NotBlank @Size(max = 10) String accountId
                                                             ,@RequestParam(value = "id", required = true)
                                                              @Min(1) long id) throws Exception {

        // authenticate
        if (authorize(accountId, authorization) == null) {
            logger.error("The authentication information that you submitted is not correct.");
            throw new Exception();
        }

        // The lookup is by id alone, and the accountId is used only for authorization.
        List<Transaction> tList = orderService.getTransactionsSince(id);

        TransactionsSinceIdResponse response = new TransactionsSinceIdResponse();

		List<TransactionResponse> transactions = new ArrayList<>();
        int i = 0;
        for (Transaction transaction : tList) {
        	// Keeps the first entries in the order the gateway returns them. Example: with a limit
        	// of 500 and 1200 transactions found, the reply holds the first 500.
        	if (i >= util.getTransactionsLimit())
        		break;
        	transactions.add(orderService.toTransactionResponse(transaction));
        	i++;
		}
    	response.setTransactions(transactions);

        return response;
    }

    /**
     * Lists every symbol from the gateway, converted to SymbolInfo, along with the account's
     * currency.
     */
    @GetMapping("/accounts/{accountId}/instruments")
    public InstrumentsResponse getInstruments(@RequestHeader(value = "Authorization")
                                              @NotBlank @Size(max = 100) String authorization
                                             ,@PathVariable(value = "accountId", required = true)
                                              @NotBlank @Size(max = 10) String accountId) throws Exception {

        // authenticate
        if (authorize(accountId, authorization) == null) {
            logger.error("The authentication information that you submitted is not correct.");
            throw new Exception();
        }

    	InstrumentsResponse response = new InstrumentsResponse();

        List<Symbol> symList = orderService.getSymbols();
		List<SymbolInfo> symbols = new ArrayList<>();
		for (Symbol symbol : symList) {
			symbols.add(orderService.convertSymbol(symbol));
		}
		response.setCurrency(orderService.getCurrency(accountId));
		response.setInstruments(symbols);

        return response;
    }

    /**
     * Returns broker settings as a map of strings for the named broker. It has no Authorization
     * parameter, so no authorize step runs.
     */
    @RequestMapping(value = "/getSS", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, String> getBrokerSettings(@Valid @RequestBody(required = true) BrokerRequest brokerRequest) {

    	String brokerName = brokerRequest.getBrokerName();
    	Broker brokerInfo = orderService.getBroker(brokerName);
        HashMap<String, String> map = new HashMap<>();
        // An unknown broker gives a map with only "res" set to "brokerNotExist" rather than an
        // exception, so callers must check for that key.
        if (brokerInfo == null) {
        	map.put("res", "brokerNotExist");
    		logger.error(String.format("%s Not exist for '%s' : %s", "information","broker", brokerName));
        } else {
        	JSONArray defSymNames = new JSONArray();
        	// The default symbol names are sent as one JSON array text in a single map value.
        	for (String symName : util.getDefaultSymbolNames())
        		defSymNames.put(symName);
        	map.put("brokerName", brokerName);
        	map.put("defaultSymbolNames", defSymNames.toString());
        	map.put("desc", brokerInfo.getBrokerDesc());
        	map.put("startEndHour", Integer.toString(util.getStartEndHour()));
        	map.put("swapCalcHour", Integer.toString(util.getSwapCalcHour()));
        	map.put("pendingOdrsOpenTrdsNumLimit", Integer.toString(util.getOrderTradeLimit()));
        	// Several values here are fixed in code rather than read from settings, such as
        	// demoMode, externalData and localHostMode set to true, and a lot unit of 100000.
        	map.put("demoMode", Boolean.toString(true));
        	map.put("currency", brokerInfo.getCurrency());
        	map.put("lotsUnit", Double.toString(100000.0));
        	// toFixed is cast to int, so any fraction is cut off. Example: 5.0 is sent as "5".
        	map.put("toFixed", Integer.toString((int)brokerInfo.getToFixed()));
        	map.put("commentLengthLimit", Integer.toString(util.getCommentLengthLimit()));
        	map.put("lotsPerOrder", Double.toString(util.getLotsPerOrder()));
        	map.put("externalData", Boolean.toString(true));
        	map.put("externalURL", "https://candles.example/v1/instruments/symbolnames/candles");
        	// A new random UUID is made on each call, so externalTk changes with every request.
        	map.put("externalTk", UUID.randomUUID().toString());
        	map.put("externalMode", Integer.toString(0));
        	map.put("spreadBetting", Boolean.toString(false));
        	map.put("brokerless", Boolean.toString(false));
        	map.put("creditsOnboard", Boolean.toString(false));
        	map.put("localHostMode", Boolean.toString(true));
        	// customMode is 1 only when the configured file name equals this exact string, and 0
        	// otherwise.
        	map.put("customMode", Integer.toString("fxcmorder.cfg".equals(util.getConfigFileName()) ? 1 : 0));
        }

        return map;
    }

}

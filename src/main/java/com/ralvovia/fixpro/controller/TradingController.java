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
import com.ralvovia.fixpro.model.OrderRequest;
import com.ralvovia.fixpro.model.Symbol;
import com.ralvovia.fixpro.model.Trade;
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

    @Autowired
    private Util util;

    @Autowired
    private JmsConfiguration jmsConfiguration;

    @Autowired
    private AuthService authService;

    @Autowired
    private OrderGateway orderService;

    private String authorize(String accountId, String authorization) {
        String[] soAuth = authorization.split(" ");
        if (soAuth.length != 3)
            return null;
        if (!soAuth[0].equals("Bearer"))
            return null;
        if ("TRADE".equals(soAuth[1])) {
            return authService.validateToken(accountId, soAuth[2]) ? "TRADE" : null;
        } else {
            return null;
        }
    }

    @GetMapping(value = "/accounts/{accountId}/transactions/stream",
                produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public Flux<TransactionResponse> streamTransactions(@PathVariable(value = "accountId", required = true)
                                                        @NotBlank @Size(max = 10) String accountId
                                                       ,@RequestParam(value = "aH", required = true)
                                                        @NotBlank @Size(max = 100) String authorization
                                                       ,HttpServletRequest request) throws Exception {
        // authenticate
        if (authorize(accountId, authorization) == null) {
            logger.error("The authentication information that you submitted is not correct.");
            throw new Exception();
        }
        return Flux.from(jmsConfiguration.getStreamTransSource())
                   .onBackpressureDrop()
                   .map(Message::getPayload)
                   // tick type 0 goes to every account, 16 to none, any other only to its own account
                   .filter(x -> x.getTickType() != 0 &&
                                x.getTickType() != 16 ? (x.getAccountId().equals(accountId)) :
                                   (x.getTickType() != 16 ? true : false))
                   .map(x -> {
        	        if (x.getTickType() == 0) {
                        Transaction transaction = new Transaction();
                        transaction.setAccountId(accountId);
                        transaction.setTime(x.getTime());
                        transaction.setSyncTransStep(x.getSyncTransStep());
                        return orderService.toTransactionResponse(transaction);
        	        } else {
                        return orderService.toTransactionResponse(x);
        	        }
                   })
                   .doFinally(x -> {
                   });
    }

    private void validateOrder(String accountId, OrderRequest orderRequest) throws Exception {

    	// Check symbol Availability, symbol inactive or not.
    	String symName = orderRequest.getInstrument();
		if (!orderService.isSymbolAvailable(accountId, symName)) {
    		logger.error(String.format("%s Not exist for '%s' : %s", "orders", "instrument", symName));
	    	throw new Exception();
		}

    	// Check lots(units) limit, minimum or maximum value.
		// order type 1: buy, 2: sell
		int oT = -1;
		double lots = orderRequest.getUnits();
		if (lots >= orderService.getMinLots(symName))
			oT = 1;
		else if (lots <= -orderService.getMinLots(symName))
			oT = 2;
		else {
    		logger.error(String.format("%s Minimum value for '%s' exceeded : %s",
    				"orders", "units", orderRequest.getUnits()));
        	throw new Exception();
		}
		lots = Math.abs(lots);

		if (lots > orderService.getMaxLots(symName)) {
    		logger.error(String.format("%s Maximum value for '%s' exceeded : %s",
    				"orders", "units", orderRequest.getUnits()));
        	throw new Exception();
		}

		double accuracy = Math.round(1.0 / orderService.getLotsStep(symName));
		if (lots != Math.round(lots*accuracy)/accuracy) {
			logger.error(String.format("%s Value for '%s' not supported in this version : %s",
    				"orders", "units", orderRequest.getUnits()));
        	throw new Exception();
		}

    	// Check slippage, comment
    	ClientExtensions oC = orderRequest.getClientExtensions();
    	String comment = null;
    	int slippage = 0;
    	long expire = 0;
    	if (oC != null) {
            comment = oC.getComment();
            slippage  = oC.getSlippage();
            expire    = oC.getExpiration();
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
			if (expire != 0 && expire < System.currentTimeMillis() / 1000) {
           		logger.error(String.format("%s Minimum value for '%s' exceeded : %s",
    				"orders", "expiration", expire) + "(" + accountId + ")");
            	throw new Exception();
			}
		}

    	// Check price, type.
    	String otype = orderRequest.getType();
    	if ("MARKET".equals(otype)) {
            double price = orderRequest.getPrice();
    		if (price > 0) {
    			if (!orderService.isPriceInSlippageRange(symName, oT, price, slippage, false)) {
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
    	} else if ("LIMIT".equals(otype) || "STOP".equals(otype)) {
            double price = orderRequest.getPrice();
    		if (price > 0) {
    			// order command 3: limit, 4: stop
    			int oCmd = "LIMIT".equals(otype) ? 3 : 4;
    			if (!orderService.isPendingPriceValid(symName, oT, oCmd, price)) {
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
    				"orders", "type", otype));
        	throw new Exception();
        }
    }

    private void validateOnFillOrder(String accountId, String trdId, String type, String symName,
    		double mainPrice, int oType, OnFillOrder onFillOrder, boolean mainOd /* main order or not */) throws Exception {

    	String oT = mainOd ? "orders" : "trades";
    		if ("TAKE_PROFIT".equals(type) || "STOP_LOSS".equals(type)) {
            double price = onFillOrder.getPrice();
			if (mainOd) {
	        	if (mainPrice < 0) {
		    		logger.error(String.format("%s Value for '%s' not supported in this version : %s",
		    				oT, "price", mainPrice));
		        	throw new Exception();
				}
			}
			else {
				if (!orderService.isTradeProcessable(trdId)) {
		    		logger.error(String.format("%s Not processable for '%s' : %s", oT, "tradeSpecifier", trdId));
		        	throw new Exception();
				}
			}
    		if (price > 0) {
    			// order command 5: take profit, 6: stop loss
    			int oCmd = "TAKE_PROFIT".equals(type) ? 5 : 6;
    			if (mainOd) {
        			if (!orderService.isOnFillPriceValid(symName, mainPrice, oCmd, oType, price)) {
        	    		logger.error(String.format("%s Value for '%s' not supported in this version : %s",
        	    				oT, "price", price));
        	        	throw new Exception();
        			}
    			} else {
        			if (!orderService.isTradeOrderPriceValid(trdId, oCmd, price)) {
        	    		logger.error(String.format("%s Value for '%s' not supported in this version : %s",
        	    				oT, "price", price));
        	        	throw new Exception();
        			}
    			}
    		} else {
	    		logger.error(String.format("%s Value for '%s' not supported in this version : %s",
	    				oT, "price", price));
	        	throw new Exception();
			}
    	} else {
    		logger.error(String.format("%s Value for '%s' not supported in this version : %s",
    				oT, "type", type));
        	throw new Exception();
        }
    }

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
        int oCount = orderService.countOrders(accountId) + orderService.countTrades(accountId);
        if (oCount >= util.getOrderTradeLimit()) {
    		logger.error(String.format("%s Maximum value for '%s' exceeded : %s", "orders", "count", oCount));
        	throw new Exception();
        }
        // Parameters validation check
        validateOrder(accountId, orderRequest);
		// Check flag, lots, type.
    	String symName = orderRequest.getInstrument();
        double price = orderRequest.getPrice();
        double lots = orderRequest.getUnits();
		int oType = -1, oTypeOp = -1;
		if (lots >= orderService.getMinLots(symName)) {
			oType = 1;
			oTypeOp = 2;
		} else if (lots <= -orderService.getMinLots(symName)) {
			oType = 2;
			oTypeOp = 1;
		}
		lots = Math.abs(lots);
    	String oT = orderRequest.getType();
    	String comment = null;
    	int oidSlip = 0, slip = 0;
    	long expire = 0;
        Object tradeType = null;
    	ClientExtensions oC = orderRequest.getClientExtensions();
    	if (oC != null) {
            comment   = oC.getComment();
            oidSlip   = oC.getMagicNumber();
            slip      = oC.getSlippage();
            expire    = oC.getExpiration();
    	}
    	// Check stop loss & take profit
    	OnFillOrder tFL = orderRequest.getTakeProfitOnFill();
    	OnFillOrder sLO = orderRequest.getStopLossOnFill();
    	double l = 0;
    	double tS = 0;
    	if (tFL != null) {
            validateOnFillOrder(accountId, null, "TAKE_PROFIT", symName, price, oTypeOp, tFL, true);
    		tS = tFL.getPrice();
    	}
    	if (sLO != null) {
            validateOnFillOrder(accountId, null, "STOP_LOSS", symName, price, oTypeOp, sLO, true);
    		l = sLO.getPrice();
    	}

    	Transaction transaction = null;

		if ("MARKET".equals(oT)) {
	        transaction = orderService.placeMarketOrder(accountId, null, symName, lots, oType, comment, tS, l, price, oidSlip, slip);
		} else if ("LIMIT".equals(oT) || "STOP".equals(oT)) {
	        int oCmd = "LIMIT".equals(oT) ? 3 : 4;
	        transaction = orderService.placePendingOrder(accountId, null, symName, lots, oType, oCmd, price, comment, tS, l, oidSlip, slip, expire);
		}
		Object tradeEvent = null;
    	if (transaction != null) {
        	return orderService.toTransactionResponse(transaction);
        } else {
        	logger.error("Internal Server Error");
        	throw new Exception();
        }
    }

    @PutMapping("/accounts/{accountId}/orders/{orderSpecifier}")
    public TransactionResponse replaceOrder(@RequestHeader(value = "Authorization")
                                            @NotBlank @Size(max = 100) String authorization
                                           ,@PathVariable(value = "accountId", required = true)
                                            @NotBlank @Size(max = 10) String accountId
                                           ,@PathVariable(value = "orderSpecifier", required = true)
                                            @NotBlank @Size(max = 10) String oid
                                           ,@Valid @RequestBody(required = true) OrderRequest orderRequest
                                           ,HttpServletRequest request) throws Exception {

        // authenticate
        if (!"TRADE".equals(authorize(accountId, authorization))) {
            logger.error("The authentication information that you submitted is not correct.");
            throw new Exception();
        }
    	if (!orderService.isOrderProcessable(oid)) {
    		logger.error(String.format("%s Not processable for '%s' : %s", "orders", "orderSpecifier", oid));
        	throw new Exception();
    	}
        // Parameters validate check
        validateOrder(accountId, orderRequest);
		// Check flag, lots, type.
    	String symName = orderRequest.getInstrument();
        double price = orderRequest.getPrice();
        double lots = orderRequest.getUnits();
		int oType = -1, oTypeOp = -1;
		if (lots >= orderService.getMinLots(symName)) {
			oType = 1;
			oTypeOp = 2;
		} else if (lots <= -orderService.getMinLots(symName)) {
			oType = 2;
			oTypeOp = 1;
		}
		lots = Math.abs(lots);
    	String oT = orderRequest.getType();
    	String comment = null;
    	int oidSlip = 0, slip = 0;
    	long expire = 0;
        Object tradeType = null;
    	ClientExtensions oC = orderRequest.getClientExtensions();
    	if (oC != null) {
            comment   = oC.getComment();
            oidSlip   = oC.getMagicNumber();
            slip      = oC.getSlippage();
            expire    = oC.getExpiration();
    	}
    	// Check stop loss & take profit
    	OnFillOrder tFL = orderRequest.getTakeProfitOnFill();
    	OnFillOrder sLO = orderRequest.getStopLossOnFill();
    	double l = 0;
    	double tS = 0;
    	if (tFL != null) {
            validateOnFillOrder(accountId, null, "TAKE_PROFIT", symName, price, oTypeOp, tFL, true);
    		tS = tFL.getPrice();
    	}
    	if (sLO != null) {
            validateOnFillOrder(accountId, null, "STOP_LOSS", symName, price, oTypeOp, sLO, true);
    		l = sLO.getPrice();
    	}

    	Transaction transaction = null;

		if ("MARKET".equals(oT)) {
	        transaction = orderService.placeMarketOrder(accountId, oid, symName, lots, oType, comment, tS, l, price, oidSlip, slip);
		} else if ("LIMIT".equals(oT) || "STOP".equals(oT)) {
	        int oCmd = "LIMIT".equals(oT) ? 3 : 4;
		    transaction = orderService.placePendingOrder(accountId, oid, symName, lots, oType, oCmd, price, comment, tS, l, oidSlip, slip, expire);
		}
		if (transaction != null) {
        	return orderService.toTransactionResponse(transaction);
        } else {
        	logger.error("Internal Server Error");
        	throw new Exception();
        }
    }

    @PutMapping("/accounts/{accountId}/orders/{orderSpecifier}/cancel")
    public TransactionResponse cancelOrder(@RequestHeader(value = "Authorization")
                                           @NotBlank @Size(max = 100) String authorization
                                          ,@PathVariable(value = "accountId", required = true)
                                           @NotBlank @Size(max = 10) String accountId
                                          ,@PathVariable(value = "orderSpecifier", required = true)
                                           @NotBlank @Size(max = 10) String oid
                                          ,HttpServletRequest request) throws Exception {
        // authenticate
        if (!"TRADE".equals(authorize(accountId, authorization))) {
            logger.error("The authentication information that you submitted is not correct.");
            throw new Exception();
        }
    	if (!orderService.isOrderProcessable(oid)) {
    		logger.error(String.format("%s Not processable for '%s' : %s", "orders", "orderSpecifier", oid));
        	throw new Exception();
    	}

    	Transaction transaction = orderService.cancelOrder(accountId, oid);

    	if (transaction != null) {
        	return orderService.toTransactionResponse(transaction);
        } else {
        	logger.error("Internal Server Error");
        	throw new Exception();
        }
    }

    @PutMapping("/accounts/{accountId}/trades/{tradeSpecifier}/orders")
    public TransactionResponse setTradeDependentOrders(@RequestHeader(value = "Authorization")
                                                       @NotBlank @Size(max = 100) String authorization
                                                      ,@PathVariable(value = "accountId", required = true)
                                                       @NotBlank @Size(max = 10) String accountId
                                                      ,@PathVariable(value = "tradeSpecifier", required = true)
                                                       @NotBlank @Size(max = 10) String oid
                                                      ,@Valid @RequestBody(required = true) OrderRequest orderRequest
                                                      ,HttpServletRequest request) throws Exception {

        // authenticate
        if (!"TRADE".equals(authorize(accountId, authorization))) {
            logger.error("The authentication information that you submitted is not correct.");
            throw new Exception();
        }
        // Check stop loss & take profit
    	OnFillOrder tFL = orderRequest.getTakeProfit();
    	OnFillOrder sLO = orderRequest.getStopLoss();
    	double l = 0;
    	double tS = 0;
    	if (tFL != null) {
            validateOnFillOrder(accountId, oid, "TAKE_PROFIT", null, 0, -1, tFL, false);
    		tS = tFL.getPrice();
    	}
    	if (sLO != null) {
            validateOnFillOrder(accountId, oid, "STOP_LOSS", null, 0, -1, sLO, false);
    		l = sLO.getPrice();
    	}
    	Object tradeEvent = null;
    	Transaction transaction = orderService.modifyTrade(accountId, oid, tS, l);

    	if (transaction != null) {
        	return orderService.toTransactionResponse(transaction);
        } else {
        	logger.error("Internal Server Error");
        	throw new Exception();
        }
    }

    @PutMapping("/accounts/{accountId}/trades/{tradeSpecifier}/close")
    public TransactionResponse closeTrade(@RequestHeader(value = "Authorization")
                                          @NotBlank @Size(max = 100) String authorization
                                         ,@PathVariable(value = "accountId", required = true)
                                          @NotBlank @Size(max = 10) String accountId
                                         ,@PathVariable(value = "tradeSpecifier", required = true)
                                          @NotBlank @Size(max = 10) String oid
                                         ,@Valid @RequestBody(required = true) CloseTradeRequest closeTradeRequest
                                         ,HttpServletRequest request) throws Exception {

        // authenticate
        if (!"TRADE".equals(authorize(accountId, authorization))) {
            logger.error("The authentication information that you submitted is not correct.");
            throw new Exception();
        }
    	// Check trade order id & slippage(price)
        double price = 0;
        int slip = 0;
    	Trade trd = orderService.getTrade(oid);
    	if (trd == null) {
    		logger.error(String.format("%s Not processable for '%s' : %s", "trades", "tradeSpecifier", oid));
        	throw new Exception();
    	} else {
    		price = closeTradeRequest.getPrice();
    		slip = closeTradeRequest.getSlippage();
    		if (slip < 0) {
        		logger.error(String.format("%s Value for '%s' not supported in this version : %s",
        				"trades", "slippage", slip) + "(" + accountId + ")");
            	throw new Exception();
    		}
			if (price > 0) {
    			if (!orderService.isPriceInSlippageRange(trd.getSymbolName(), trd.getOrderType(), price, slip, true)) {
		    		logger.error(String.format("%s Wrong range for '%s' - '%s' : %s - %s",
		    				"trades", "price", "slippage", price, slip) + "(" + accountId + ")");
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
        	Transaction transaction = orderService.closeTrade(accountId, oid, price, slip);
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
    	if (mutex == null) {
    		logger.error(String.format("%s Not exist for '%s' : %s", "orders", "account", accountId));
        	throw new Exception();
    	}
        synchronized (mutex) {
        	AccountHolder response = new AccountHolder();
        	Broker settings = orderService.getAccountSettings();
        	double toFixed = settings.getToFixed();
            Account account = orderService.toAccount(settings);
            account.setbWatchable(false);
            // Get pending orders
            List<Order> oList = orderService.getOrders();
            List pO = new ArrayList<>();
            for (Order order : oList) {
           		if (order.getTradeClosedIds() == null) {
                	Object pendingOrder = orderService.convertOrder(order);
                	pO.add(pendingOrder);
            	}
            }
            // Get closed Trades
            List<Trade> cList = orderService.getClosedTrades();
            List cT = new ArrayList<>();
            int i = 0;
            for (Trade trade : cList) {
            	if (i >= util.getClosedTradesLimit())
            		break;
            	Object closedTrade = orderService.convertTrade(trade, toFixed, null, null);
            	cT.add(closedTrade);
            	i++;
            }
            // Get open Trades & Orders
            List<Trade> tList = orderService.getOpenTrades();
            List oT = new ArrayList<>();
            for (Trade trade : tList) {
            	Order takeProfitOrder = orderService.getTakeProfitOrder(trade.getTradeId());
            	Order stopLossOrder = orderService.getStopLossOrder(trade.getTradeId());
            	Object openTrade = orderService.convertTrade(trade, toFixed, takeProfitOrder, stopLossOrder);
            	oT.add(openTrade);
            }
            // Get cancelled orders
            List cO = new ArrayList<>();
            oList = orderService.getOrdersByCmd(4);
            i = 0;
            for (Order order : oList) {
            	if (i >= util.getCancelledOrdersLimit())
            		break;
            	Object cancelledOrder = orderService.convertOrder(order);
            	cO.add(cancelledOrder);
            	i++;
            }
            oList = orderService.getOrdersByCmd(6);
            i = 0;
            for (Order order : oList) {
            	if (i >= util.getCancelledOrdersLimit())
            		break;
            	Object cancelledOrder = orderService.convertOrder(order);
            	cO.add(cancelledOrder);
            	i++;
            }
            // Get transfer funds
            List<Trade> xList = orderService.getTradesByCmd(4);
            List tF = new ArrayList<>();
            for (Trade trade : xList) {
            	Object transferFund = orderService.convertTrade(trade, toFixed, null, null);
            	tF.add(transferFund);
            }

            account.setPendingOrders(pO);
    		account.setClosedTrades(cT);
    		account.setOpenTrades(oT);
    		account.setCancelledOrders(cO);
    		account.setTransferFundRecs(tF);

            response.setAccount(account);
        	return response;
        }
    }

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

        List<Transaction> tList = orderService.getTransactionsSince(id);

        TransactionsSinceIdResponse response = new TransactionsSinceIdResponse();

		List<TransactionResponse> t = new ArrayList<>();
        int i = 0;
        for (Transaction transaction : tList) {
        	if (i >= util.getTransactionsLimit())
        		break;
        	t.add(orderService.toTransactionResponse(transaction));
        	i++;
		}
    	response.setTransactions(t);

        return response;
    }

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
		List symbols = new ArrayList<>();
		for (Symbol symbol : symList) {
			Object instrument = orderService.convertSymbol(symbol);
			symbols.add(instrument);
		}
		response.setCurrency(orderService.getCurrency(accountId));
		response.setInstruments(symbols);

        return response;
    }

    @RequestMapping(value = "/getSS", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, String> getBrokerSettings(@Valid @RequestBody(required = true) BrokerRequest brokerRequest) {

    	String brokerName = brokerRequest.getBrokerName();
    	Broker brokerInfo = orderService.getBroker(brokerName);
        HashMap<String, String> map = new HashMap<>();
        if (brokerInfo == null) {
        	map.put("res", "brokerNotExist");
    		logger.error(String.format("%s Not exist for '%s' : %s", "information","broker", brokerName));
        } else {
        	JSONArray defSymNames = new JSONArray();
        	for (String symName : util.getDefaultSymbolNames())
        		defSymNames.put(symName);
        	map.put("brokerName", brokerName);
        	map.put("defaultSymbolNames", defSymNames.toString());
        	map.put("desc", brokerInfo.getBrokerDesc());
        	map.put("startEndHour", Integer.toString(util.getStartEndHour()));
        	map.put("swapCalcHour", Integer.toString(util.getSwapCalcHour()));
        	map.put("pendingOdrsOpenTrdsNumLimit", Integer.toString(util.getOrderTradeLimit()));
        	map.put("demoMode", Boolean.toString(true));
        	map.put("currency", brokerInfo.getCurrency());
        	map.put("lotsUnit", Double.toString(100000.0));
        	map.put("toFixed", Integer.toString((int)brokerInfo.getToFixed()));
        	map.put("commentLengthLimit", Integer.toString(util.getCommentLengthLimit()));
        	map.put("lotsPerOrder", Double.toString(util.getLotsPerOrder()));
        	map.put("externalData", Boolean.toString(true));
        	map.put("externalURL", "https://candles.example/v1/instruments/symbolnames/candles");
        	map.put("externalTk", UUID.randomUUID().toString());
        	map.put("externalMode", Integer.toString(0));
        	map.put("spreadBetting", Boolean.toString(false));
        	map.put("brokerless", Boolean.toString(false));
        	map.put("creditsOnboard", Boolean.toString(false));
        	map.put("localHostMode", Boolean.toString(true));
        	map.put("customMode", Integer.toString("fxcmorder.cfg".equals(util.getConfigFileName()) ? 1 : 0));
        }

        return map;
    }

}

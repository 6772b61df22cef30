/*
 * Serves four page views by name and two JSON sign-in endpoints for one broker. The GET handlers
 * only set a view name on the ModelAndView that Spring passes in. signinToTrade checks a password
 * and signinByTradeToken checks a trade token issued earlier, and both also require the posted
 * broker name to match util.getBrokerName(). On success each returns a string map holding a new
 * trade token from authService, so a client can keep signing in by token. On failure the map holds
 * only res=failure and the account id is logged.
 */
package com.ralvovia.fixpro.controller;

import com.ralvovia.fixpro.model.BrokerRequest;
import com.ralvovia.fixpro.service.AuthService;
import com.ralvovia.fixpro.util.Util;

import java.util.HashMap;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

@RestController
public class TraderController {
	private static final Logger log = LoggerFactory.getLogger(TraderController.class);
	@Autowired
	private AuthService authService;
	@Autowired
	private Util util;
	
	/**
	 * Each view method returns the ModelAndView it was given, changed only by its view name.
	 */
	@RequestMapping(value = "/", method = RequestMethod.GET)
	public ModelAndView index(ModelAndView mv) {
		mv.setViewName("web-trader");
		return mv;
	}
	
	@RequestMapping(value = "/backtest", method = RequestMethod.GET)
	public ModelAndView backtest(ModelAndView mv) {
		mv.setViewName("backtest");
		return mv;
	}
	
	@RequestMapping(value = "/report", method = RequestMethod.GET)
	public ModelAndView report(ModelAndView mv) {
		mv.setViewName("report");
		return mv;
	}
	
	@RequestMapping(value = "/error", method = RequestMethod.GET)
	public ModelAndView error(ModelAndView mv) {
		mv.setViewName("error");
		return mv;
	}
	
	@RequestMapping(value = "/signinToTrade", method = RequestMethod.POST)
	@ResponseBody
	public HashMap<String, String> signinToTrade(@Valid @RequestBody(required = true) BrokerRequest param, HttpServletRequest req) {
		String brokerName = param.getBrokerName();
		String accountId = param.getAccountId();
		String password = param.getPassword();
		// Use password for login
		HashMap<String, String> map = new HashMap<String, String>();
		// Sign-in needs a passing password check and a broker name equal to util.getBrokerName().
		// && short-circuits, so the broker name is compared only after the password passes. A null
		// brokerName never matches.
		if(authService.validatePassword(accountId, password) && util.getBrokerName().equals(brokerName)) {
			map.put("res", "success");
			map.put("brokerName", brokerName);
			map.put("accountId", accountId);
			// This token is what /signinByTradeToken later checks with
			// authService.validateToken(accountId, tradeToken).
			map.put("tradeToken", authService.createTradeToken(accountId));
			// investorPassword is a fresh random UUID on every success, and here it is only placed
			// in the response map.
			map.put("investorPassword", UUID.randomUUID().toString());
			// All map values are strings, so the number and the flags are sent as "10", "false"
			// and "false".
			map.put("downloadInterval", Integer.toString(10));
			map.put("watchable", Boolean.toString(false));
			map.put("mfaEnabled", Boolean.toString(false));
		} else {
			map.put("res", "failure");
			// A failure response carries only the res key, and this log line names the account id
			// but not the password.
			log.error("The authentication information that you submitted is not correct.(" + accountId + ")");
		}
		return map;
	}
	
	@RequestMapping(value = "/signinByTradeToken", method = RequestMethod.POST)
	@ResponseBody
	public HashMap<String, String> signinByTradeToken(@Valid @RequestBody(required = true) BrokerRequest param, HttpServletRequest req) {
		String brokerName = param.getBrokerName();
		String accountId = param.getAccountId();
		String tradeToken = param.getTradeToken();
		// Use tradeToken for login
		HashMap<String, String> map = new HashMap<String, String>();
		// Unlike signinToTrade, a success here leaves out watchable and mfaEnabled, so a client
		// must not expect those keys after a token sign-in.
		if(authService.validateToken(accountId, tradeToken) && util.getBrokerName().equals(brokerName)) {
			map.put("res", "success");
			map.put("brokerName", brokerName);
			map.put("accountId", accountId);
			// Each token sign-in issues a new token, which the client presents on its next
			// /signinByTradeToken call.
			map.put("tradeToken", authService.createTradeToken(accountId));
			map.put("investorPassword", UUID.randomUUID().toString());
			map.put("downloadInterval", Integer.toString(10));
		} else {
			map.put("res", "failure");
			log.error("The authentication information that you submitted is not correct.(" + accountId + ")");
		}
		return map;
	}
}

/*
 * Checks sign-in against the one account in AccountRepository and issues and checks a single trade
 * token kept in AccessTokenRepository.
 */
package com.ralvovia.fixpro.service;

import com.ralvovia.fixpro.model.AccessToken;
import com.ralvovia.fixpro.model.TradingAccount;
import com.ralvovia.fixpro.repository.AccessTokenRepository;
import com.ralvovia.fixpro.repository.AccountRepository;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sign-in: validatePassword checks the password, createTradeToken issues the one trade token and
 * validateToken checks it.
 */
@Service
public class AuthService {
	@Autowired
	private AccountRepository accountRepository;
	@Autowired
	private AccessTokenRepository tokenRepository;

	public boolean validatePassword(String accountId, String password) {
		return accountRepository.getAccount(accountId, password) != null;
	}

	/**
	 * Replaces the held token, so an earlier token no longer passes.
	 */
	public synchronized String createTradeToken(String accountId) {
		AccessToken token = new AccessToken();
		// A random UUID with its hyphens removed, giving 32 hex characters.
		token.setTradeToken(UUID.randomUUID().toString().replace("-", ""));
		token.setAccessTime(System.currentTimeMillis());
		return tokenRepository.setValue(token).getTradeToken();
	}

	public synchronized boolean validateToken(String accountId, String tradeToken) {
		// Both token methods lock this service, so a check does not interleave with a replacement;
		// with no held account or no token the result is false.
		TradingAccount account = accountRepository.getAccount();
		AccessToken token = tokenRepository.getValue();
		return account != null && token != null && account.getAccountId().equals(accountId)
				&& token.getTradeToken().equals(tradeToken);
	}
}

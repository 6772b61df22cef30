package com.ralvovia.fixpro.model;

import lombok.Getter;
import lombok.Setter;

/**
 * The one trading account held by AccountRepository. It is also the lock that guards the
 * account's trading state.
 */
@Getter
@Setter
public class TradingAccount {
	private String accountId;
	private String password;
	private double balance;
}

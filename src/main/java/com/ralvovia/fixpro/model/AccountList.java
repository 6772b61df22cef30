package com.ralvovia.fixpro.model;

import java.util.List;

/**
 * Wrapper for a list of Account entries. The list stays null until it is set.
 */
public class AccountList {
	private List<Account> accounts;

	public List<Account> getAccounts() {
		return accounts;
	}

	public void setAccounts(List<Account> accounts) {
		this.accounts = accounts;
	}

}

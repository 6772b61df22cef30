package com.ralvovia.fixpro.model;

import java.util.List;

/**
 * Wrapper for a list of A_I accounts. The list stays null until it is set.
 */
public class AL_I {
	private List<A_I> accounts;

	public List<A_I> getAccounts() {
		return accounts;
	}

	public void setAccounts(List<A_I> accounts) {
		this.accounts = accounts;
	}

}

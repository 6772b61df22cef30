package com.ralvovia.fixpro.model;

import java.util.List;

/**
 * Wrapper for a list of O_I orders. The list stays null until it is set.
 */
public class OL_I {
	private List<O_I> orders;

	public List<O_I> getOrders() {
		return orders;
	}

	public void setOrders(List<O_I> orders) {
		this.orders = orders;
	}
}

package com.ralvovia.fixpro.model;

import java.util.List;

/**
 * Wrapper for a list of OrderInfo orders. The list stays null until it is set.
 */
public class OrderList {
	private List<OrderInfo> orders;

	public List<OrderInfo> getOrders() {
		return orders;
	}

	public void setOrders(List<OrderInfo> orders) {
		this.orders = orders;
	}
}

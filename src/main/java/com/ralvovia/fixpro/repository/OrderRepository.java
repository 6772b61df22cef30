/*
 * Keeps Orders in memory under their id as a decimal string, and numbers orders that arrive with
 * id 0 from a synchronized counter. Each finder scans every stored order and returns a new
 * unsorted list of the matching orders.
 */
package com.ralvovia.fixpro.repository;

import com.ralvovia.fixpro.model.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class OrderRepository {
	
	/**
	 * Starts at 1, so the first id handed out is 2.
	 */
	private long lastId;
	private Map<String, Order> orders;
	
	public OrderRepository(){
		this.lastId = 1;
		this.orders = new ConcurrentHashMap<String, Order>();
	}
	
	// ids wrap back to 1 before reaching the int range limit
	private synchronized long nextId(){
		this.lastId = this.lastId+1;
		if(this.lastId>2147483632){
			this.lastId = 1;
		}
		return this.lastId;
	}
	
	/**
	 * A nonzero id is kept as it is and replaces any order already stored under that id.
	 */
	public Order add(Order order){
		if(order.getId()==0){
			order.setId(nextId());
		}
		String key = Long.toString(order.getId());
		this.orders.put(key, order);
		return order;
	}
	
	public List<Order> findByState(int state){
		List<Order> orderList = new ArrayList<Order>();
		Set<String> keys = this.orders.keySet();
		for (String key : keys) {
			Order o = this.orders.get(key);
			if(o.getState()==state){
				orderList.add(o);
			}
		}
		return orderList;
	}
	
	public List<Order> findOpenByState(int state){
		List<Order> orderList = new ArrayList<Order>();
		Set<String> keys = this.orders.keySet();
		for (String key : keys) {
			Order o = this.orders.get(key);
			// Only orders whose tradeClosedIds is null count as open here.
			if(o.getState()==state&&o.getTradeClosedIds()==null){
				orderList.add(o);
			}
		}
		return orderList;
	}
	
	/**
	 * A null clOrderId throws. Orders without a doneId are left out.
	 */
	public List<Order> findByClOrderIdAndState(String clOrderId, int state){
		List<Order> orderList = new ArrayList<Order>();
		Set<String> keys = this.orders.keySet();
		for (String key : keys) {
			Order o = this.orders.get(key);
			if(clOrderId.equals(o.getClOrderId())&&o.getState()==state&&o.getDoneId()!=null){
				orderList.add(o);
			}
		}
		return orderList;
	}
	
}

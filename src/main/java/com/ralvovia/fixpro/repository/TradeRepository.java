/*
 * Keeps Trades in memory under their id as a decimal string, and numbers trades that arrive with
 * id 0 from a synchronized counter. Each finder scans every stored trade. findByState returns its
 * matches by descending id, and the time-window finder leaves them unsorted.
 */
package com.ralvovia.fixpro.repository;

import com.ralvovia.fixpro.model.Trade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class TradeRepository {
	
	private long lastId;
	private Map<String, Trade> trades;
	
	public TradeRepository(){
		this.lastId = 1;
		this.trades = new ConcurrentHashMap<String, Trade>();
	}
	
	// ids wrap back to 1 before reaching the int range limit
	private synchronized long nextId(){
		this.lastId = this.lastId+1;
		// After 2147483632 the counter reaches 2147483633, is reset, and returns 1, so the ids run
		// 2147483632 and then 1.
		if(this.lastId>2147483632){
			this.lastId = 1;
		}
		return this.lastId;
	}
	
	public Trade add(Trade trade){
		if(trade.getId()==0){
			trade.setId(nextId());
		}
		String key = Long.toString(trade.getId());
		this.trades.put(key, trade);
		return trade;
	}
	
	public List<Trade> findByState(int state){
		List<Trade> tradeList = new ArrayList<Trade>();
		Set<String> keys = this.trades.keySet();
		for (String key : keys) {
			Trade t = this.trades.get(key);
			if(t.getState()==state){
				tradeList.add(t);
			}
		}
		// newest first
		Collections.sort(tradeList, ((Comparator<Trade>) (t1, t2) -> Long.valueOf(t1.getId()).compareTo(Long.valueOf(t2.getId()))).reversed());
		return tradeList;
	}
	
	/**
	 * Open time must be strictly below openBefore and closed time at or above closedAfter. With
	 * 100 and 50, a trade opened at 99 and closed at 50 matches.
	 */
	public List<Trade> findByStateOpenedBeforeClosedAfter(int state, long openBefore, long closedAfter){
		List<Trade> tradeList = new ArrayList<Trade>();
		Set<String> keys = this.trades.keySet();
		for (String key : keys) {
			Trade t = this.trades.get(key);
			if(t.getState()==state&&t.getOpenTime()<openBefore&&t.getClosedTime()>=closedAfter){
				tradeList.add(t);
			}
		}
		return tradeList;
	}
	
}

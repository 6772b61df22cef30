/*
 * Keeps Transactions in memory under their id as a decimal string, and numbers transactions that
 * arrive with id 0 from a synchronized counter. findSince filters on the separate transactionId
 * field, not the store id, and returns its matches in ascending transactionId order.
 */
package com.ralvovia.fixpro.repository;

import com.ralvovia.fixpro.model.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class TransactionRepository {
	
	private long lastId;
	private Map<String, Transaction> transactions;
	
	public TransactionRepository(){
		this.lastId = 1;
		this.transactions = new ConcurrentHashMap<String, Transaction>();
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
	 * A nonzero id is kept and replaces any transaction already stored under that id.
	 */
	public Transaction add(Transaction transaction){
		if(transaction.getId()==0){
			transaction.setId(nextId());
		}
		String key = Long.toString(transaction.getId());
		this.transactions.put(key, transaction);
		return transaction;
	}
	
	public List<Transaction> findSince(long transactionId){
		List<Transaction> tsList = new ArrayList<Transaction>();
		Set<String> keys = this.transactions.keySet();
		for (String key : keys) {
			Transaction ts = this.transactions.get(key);
			// The test is strictly greater, so findSince(5) returns transactionIds 6 and up and
			// never 5 itself.
			if(ts.getTransactionId()>transactionId){
				tsList.add(ts);
			}
		}
		Collections.sort(tsList, (t1, t2) -> Long.valueOf(t1.getTransactionId()).compareTo(Long.valueOf(t2.getTransactionId())));
		return tsList;
	}
	
}

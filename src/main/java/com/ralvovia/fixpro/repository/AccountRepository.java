/*
 * Keeps one TradingAccount in memory and hands it out either directly or only against a matching
 * id and password.
 */
package com.ralvovia.fixpro.repository;

import com.ralvovia.fixpro.model.TradingAccount;

import org.springframework.stereotype.Service;

@Service
public class AccountRepository {
	private TradingAccount account;
	
	public AccountRepository(){
	}
	
	public TradingAccount setAccount(TradingAccount account){
		this.account = account;
		return account;
	}
	public TradingAccount getAccount(){
		return this.account;
	}
	
	/**
	 * Gives null when no account is set or when either value differs. A null accountId throws once
	 * an account is set.
	 */
	public TradingAccount getAccount(String accountId, String password){
		if(this.account!=null){
			if(accountId.equals(this.account.getAccountId())&&password.equals(this.account.getPassword())){
				return this.account;
			}
		}
		return null;
	}
	
	
}

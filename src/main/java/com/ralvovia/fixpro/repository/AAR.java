package com.ralvovia.fixpro.repository;

import com.ralvovia.fixpro.model.AA;

import org.springframework.stereotype.Service;

@Service
public class AAR {
	private AA account;
	
	public AAR(){
	}
	
	public AA setAccount(AA account){
		this.account = account;
		return account;
	}
	public AA getAccount(){
		return this.account;
	}
	
	/**
	 * Returns the held account only when both id and password match. Returns null when no account
	 * is held or either value differs. A null accountId throws once an account is held.
	 */
	public AA getAccount(String accountId, String password){
		if(this.account!=null){
			if(accountId.equals(this.account.getAccountId())&&password.equals(this.account.getPassword())){
				return this.account;
			}
		}
		return null;
	}
	
	
}

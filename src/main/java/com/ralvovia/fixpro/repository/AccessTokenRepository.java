package com.ralvovia.fixpro.repository;

import com.ralvovia.fixpro.model.AccessToken;

import org.springframework.stereotype.Service;

/**
 * Holds one AccessToken value in memory. setValue returns its argument.
 */
@Service
public class AccessTokenRepository {
	private AccessToken value;
	
	public AccessTokenRepository(){
	}
	
	public AccessToken setValue(AccessToken value){
		this.value = value;
		return value;
	}
	public AccessToken getValue(){
		return this.value;
	}
	

	
	
}

package com.ralvovia.fixpro.repository;

import com.ralvovia.fixpro.model.Broker;

import org.springframework.stereotype.Service;

/**
 * Holds one Broker value in memory. setValue returns its argument.
 */
@Service
public class BR {
	private Broker value;
	
	public BR(){
	}
	
	public Broker setValue(Broker value){
		this.value = value;
		return value;
	}
	public Broker getValue(){
		return this.value;
	}
	

	
	
}

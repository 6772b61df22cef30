package com.ralvovia.fixpro.repository;

import com.ralvovia.fixpro.model.Broker;

import org.springframework.stereotype.Service;

/**
 * Holds one Broker value in memory. setValue returns its argument.
 */
@Service
public class BrokerRepository {
	private Broker value;
	
	public BrokerRepository(){
	}
	
	public Broker setValue(Broker value){
		this.value = value;
		return value;
	}
	public Broker getValue(){
		return this.value;
	}
	

	
	
}

package com.ralvovia.fixpro.r;

import com.ralvovia.fixpro.m.B;

import org.springframework.stereotype.Service;

/**
 * Holds one B value in memory. setValue returns its argument.
 */
@Service
public class BR {
	private B value;
	
	public BR(){
	}
	
	public B setValue(B value){
		this.value = value;
		return value;
	}
	public B getValue(){
		return this.value;
	}
	

	
	
}

package com.ralvovia.fixpro.r;

import com.ralvovia.fixpro.m.A;

import org.springframework.stereotype.Service;

/**
 * Holds one A value in memory. setValue returns its argument.
 */
@Service
public class AR {
	private A value;
	
	public AR(){
	}
	
	public A setValue(A value){
		this.value = value;
		return value;
	}
	public A getValue(){
		return this.value;
	}
	

	
	
}

package com.ralvovia.fixpro.model;

import java.util.List;

/**
 * Holds one currency and a list of SymbolInfo entries. Both stay null until they are set.
 */
public class InstrumentsResponse {
	private String currency;
	private List<SymbolInfo> instruments;
	
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public List<SymbolInfo> getInstruments() {
		return instruments;
	}
	public void setInstruments(List<SymbolInfo> instruments) {
		this.instruments = instruments;
	}
}

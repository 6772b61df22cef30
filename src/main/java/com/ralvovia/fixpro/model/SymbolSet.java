/*
 * Holds the symbol list SymbolRepository's ObjectMapper reads at startup.
 */
package com.ralvovia.fixpro.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Root object of json/symbols.json.
 */
@Getter
@Setter
public class SymbolSet {
	private List<Symbol> symbols;
}

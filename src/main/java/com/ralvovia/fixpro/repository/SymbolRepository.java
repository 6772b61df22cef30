package com.ralvovia.fixpro.repository;

import com.ralvovia.fixpro.model.Symbol;
import com.ralvovia.fixpro.model.SymbolSet;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SymbolRepository {

	private List<Symbol> symbols;

	/**
	 * Reads json/symbols.json relative to the working directory. A missing or malformed file
	 * stops the start with its error.
	 */
	public SymbolRepository() {
		ObjectMapper mapper = new ObjectMapper();
		try {
			SymbolSet symbolSet = mapper.readValue(
					new File("json/symbols.json"), SymbolSet.class);
			this.symbols = symbolSet.getSymbols();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public List<Symbol> getSymbols() {
		return this.symbols;
	}

}

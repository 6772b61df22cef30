package com.ralvovia.fixpro.repository;

import com.ralvovia.fixpro.model.SS;
import com.ralvovia.fixpro.model.Symbol;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SR {

	private List<Symbol> symbols;

	/**
	 * Reads json/symbols.json relative to the working directory. A missing or malformed file
	 * stops the start with its error.
	 */
	public SR() {
		ObjectMapper mapper = new ObjectMapper();
		try {
			SS symbolSet = mapper.readValue(
					new File("json/symbols.json"), SS.class);
			this.symbols = symbolSet.getSymbols();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public List<Symbol> getSymbols() {
		return this.symbols;
	}

}

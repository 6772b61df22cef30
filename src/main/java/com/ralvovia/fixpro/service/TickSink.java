package com.ralvovia.fixpro.service;

import com.ralvovia.fixpro.model.Symbol;
import com.ralvovia.fixpro.model.Tick;

import java.util.List;

/**
 * Receives the prices of the data session.
 */
public interface TickSink {
    List<Symbol> getSymbols();

    void onTick(Tick tick);
}

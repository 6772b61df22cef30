/*
 * Wrapper that holds a list of TradeInfo views in one trades field.
 */
package com.ralvovia.fixpro.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TradeList {
	private List<TradeInfo> trades;
}

package com.ralvovia.fixpro.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A take-profit or stop-loss order to be created on fill, given by its price.
 */
@Getter
@Setter
public class OnFillOrder {
	private double price;
}

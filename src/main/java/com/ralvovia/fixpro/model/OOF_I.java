package com.ralvovia.fixpro.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A take-profit or stop-loss order to be created on fill, given by its price.
 */
@Getter
@Setter
public class OOF_I {
	private double price;
}

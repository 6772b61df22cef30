package com.ralvovia.fixpro.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Client extensions of an order request.
 */
@Getter
@Setter
public class ClientExtensions {
	private String comment;
	private int slippage;
	private long expiration;
	private int magicNumber;
}

/*
 * Mutable Lombok bean that carries a broker name, account credentials and a trade token.
 */
package com.ralvovia.fixpro.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Sign-in and broker request body.
 */
@Getter
@Setter
public class BrokerRequest {
	private String brokerName;
	private String accountId;
	private String password;
	private String tradeToken;
}

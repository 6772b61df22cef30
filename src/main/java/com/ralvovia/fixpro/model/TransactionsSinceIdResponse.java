/*
 * Wrapper that holds a list of TransactionResponse entries in one transactions field.
 */
package com.ralvovia.fixpro.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TransactionsSinceIdResponse {
	private List<TransactionResponse> transactions;
}

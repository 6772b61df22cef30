/*
 * Holds a trade token together with an access time as a plain mutable pair, set and read only
 * through its accessors.
 */
package com.ralvovia.fixpro.model;

public class AccessToken {
	private String tradeToken;
	private long accessTime;
	
	public String getTradeToken() {
		return tradeToken;
	}
	public void setTradeToken(String tradeToken) {
		this.tradeToken = tradeToken;
	}
	public long getAccessTime() {
		return accessTime;
	}
	public void setAccessTime(long accessTime) {
		this.accessTime = accessTime;
	}
}

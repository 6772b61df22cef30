/*
 * Holds one mutable Account reference, null until setAccount is called.
 */
package com.ralvovia.fixpro.model;

public class AccountHolder {
    private Account account;

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }
}

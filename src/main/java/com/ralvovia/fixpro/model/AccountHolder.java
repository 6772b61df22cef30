package com.ralvovia.fixpro.model;

/**
 * Holds one mutable reference, null until setAccount is called.
 */
public class AccountHolder {
    private A_I account;

    public A_I getAccount() {
        return account;
    }

    public void setAccount(A_I account) {
        this.account = account;
    }
}

/*
 * Checked exception for a failed account operation; its constructors only pass message and cause
 * on to Exception and add no state.
 */
package com.talvora.sdk.account;

/**
 * 账号操作出错
 */
public class AccountException extends Exception {

	private static final long serialVersionUID = 1L;

	public AccountException() {
		super();
	}

	public AccountException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AccountException(String detailMessage) {
		super(detailMessage);
	}

	public AccountException(Throwable throwable) {
		super(throwable);
	}
}

package com.talvora.sdk.utils;

public interface IBindable {
	
	/**
	 * Starts binding and reports the result to the given response;
	 * call unbind once it is no longer used.
	 */
	void bind(final BindResponse response);
	void unbind();
	
	/**
	 * Receives the outcome of bind through one of these two methods.
	 */
	public interface BindResponse {
		void onBindFailed();
		void onBindSuccessful();
	}
}

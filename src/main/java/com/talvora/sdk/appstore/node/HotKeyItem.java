/*
 * HotKeyItem is a plain mutable pair of a hot key string and an int heat, and it has no Node base.
 */
package com.talvora.sdk.appstore.node;

public class HotKeyItem {
	private String mHotKey;
	private int mHeat;
	
	public int getHeat() {
		return mHeat;
	}
	public void setHeat(int mHeat) {
		this.mHeat = mHeat;
	}
	public String getHotKey() {
		return mHotKey;
	}
	public void setHotKey(String mHotKey) {
		this.mHotKey = mHotKey;
	}
	
}

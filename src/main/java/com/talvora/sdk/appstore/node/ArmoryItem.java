/*
 * ArmoryItem holds one item keyed by the Node id from its constructor: an account number,
 * nickname, hero head string and a long play time. It does not override the Node parcel methods,
 * so these four fields are not written when it is parcelled.
 */
package com.talvora.sdk.appstore.node;

public class ArmoryItem extends Node{
	private static final long serialVersionUID = -9188454710702490021L;
	
	private String mAccountNo;
	private String mNickName;
	private String mHeroHead;
	private long mPlayTime;
	
	public ArmoryItem(String id) {
		super(id);
	}

	public String getAccountNo() {
		return mAccountNo;
	}

	public void setAccountNo(String mAccountNo) {
		this.mAccountNo = mAccountNo;
	}

	public String getNickName() {
		return mNickName;
	}

	public void setNickName(String mNickName) {
		this.mNickName = mNickName;
	}

	public String getHeroHead() {
		return mHeroHead;
	}

	public void setHeroHead(String mHeroHead) {
		this.mHeroHead = mHeroHead;
	}

	public long getPlayTime() {
		return mPlayTime;
	}

	public void setPlayTime(long mPlayTime) {
		this.mPlayTime = mPlayTime;
	}
}

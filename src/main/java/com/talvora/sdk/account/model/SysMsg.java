/*
 * Mutable holder for one system message, filled and read through plain setters and getters with no
 * checks, so any object field stays null until set.
 */
package com.talvora.sdk.account.model;

import java.util.Date;

/**
 * A system message pushed to the account. Unread until set read.
 */
public class SysMsg {

	public enum Type {
		SYSTEM_PUSH, PARENT_CONTROL, FIRMWARE_UPDATE, UNKNOW
	}

	private String mId;
	private int mLevel;
	private String mText;
	private String mPicUrl;
	private Date mTime;
	private boolean mRead;
	/**
	 * Null until setType is called; no default value is applied here.
	 */
	private Type mType;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public int getLevel() {
		return mLevel;
	}

	public void setLevel(int level) {
		this.mLevel = level;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		this.mText = text;
	}

	public String getPicUrl() {
		return mPicUrl;
	}

	public void setPicUrl(String picUrl) {
		this.mPicUrl = picUrl;
	}

	public Date getTime() {
		return mTime;
	}

	/**
	 * Keeps the caller's Date object itself, so later changes to that object show through getTime.
	 */
	public void setTime(Date time) {
		this.mTime = time;
	}

	public boolean isRead() {
		return mRead;
	}

	public void setRead(boolean read) {
		this.mRead = read;
	}

	public Type getType() {
		return mType;
	}

	public void setType(Type type) {
		this.mType = type;
	}
}

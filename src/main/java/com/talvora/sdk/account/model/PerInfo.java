/*
 * Holds one account's profile (id, nickname, sex, head number, birthday and last update time) as a
 * serializable bean with plain getters and setters. AccountData fills it from stored preferences
 * and writes it back.
 */
package com.talvora.sdk.account.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PerInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/** 账号昵称 */
	private String mNickname;
	/** 账号性别 */
	private Sex mSex;
	/** 账号头像 */
	private int mHead;
	/** 账号生日 */
	private Date mBirthday;
	/** 账号ID */
	private String mId;
	/** 信息更新时间 */
	private long mUpdateTime;
	
	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getNickname() {
		return mNickname;
	}

	public void setNickname(String nickname) {
		mNickname = nickname;
	}

	public Sex getSex() {
		return mSex;
	}

	public void setSex(Sex sex) {
		mSex = sex;
	}

	/**
	 * An int, so an unset head reads as 0 and can never be null.
	 */
	public int getHead() {
		return mHead;
	}

	public void setHead(int head) {
		mHead = head;
	}

	public Date getBirthday() {
		return mBirthday;
	}

	public void setBirthday(Date birthday) {
		mBirthday = birthday;
	}

	public long getUpdateTime() {
		return mUpdateTime;
	}

	public void setUpdateTime(long updateTime) {
		mUpdateTime = updateTime;
	}

	public enum Sex {
		MALE, FEMALE
	}
	
	/**
	 * Skips each null field but always prints HEAD. The birthday is formatted as yyyy-MM-dd, so a
	 * full bean prints as "[ID: 42 NICKNAME: Ann SEX: FEMALE HEAD: 3 BIRTHDAY: 1990-05-01 ]", with
	 * a space before the closing bracket.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		if(mId != null) builder.append("ID: " + mId + " ");
		if(mNickname != null) builder.append("NICKNAME: " + mNickname + " ");
		if(mSex != null) builder.append("SEX: " + mSex.toString() + " ");
		builder.append("HEAD: " + mHead + " ");
		if(mBirthday != null) builder.append("BIRTHDAY: " + new SimpleDateFormat("yyyy-MM-dd").format(mBirthday) + " ");
		builder.append("]");
		return builder.toString();
	}
}

/*
 * EvaluationItem holds one evaluation. The constructor's appId becomes the Node id and sets a
 * fixed int floor, while the nickname, evaluator head, rating, comment and date are set later
 * through setters.
 */
package com.talvora.sdk.appstore.node;

import java.util.Date;

public class EvaluationItem extends Node{
	private static final long serialVersionUID = -850705844002385278L;

	/**
	 * This is the only final field and has no setter, so it can be set only through the
	 * constructor.
	 */
	private final int mFloor;

	private String mNickname;
	private String mEvaluatorHead;
	private float mRating;
	private String mComment;
	private Date mEvaluateDate;

	public EvaluationItem(String appId, int floor){
		super(appId);
		mFloor = floor;
	}

	public int getFloor() {
		return mFloor;
	}

	public String getNickname() {
		return mNickname;
	}

	public void setNickname(String mNickname) {
		this.mNickname = mNickname;
	}

	public String getEvaluatorHead() {
		return mEvaluatorHead;
	}

	public void setEvaluatorHead(String mEvaluatorHead) {
		this.mEvaluatorHead = mEvaluatorHead;
	}

	public float getRating() {
		return mRating;
	}

	public void setRating(float mRating) {
		this.mRating = mRating;
	}

	public String getComment() {
		return mComment;
	}

	public void setComment(String mComment) {
		this.mComment = mComment;
	}

	public Date getEvaluateDate() {
		// Returns the stored Date object itself, and Date is mutable, so a caller who changes it
		// also changes this item.
		return mEvaluateDate;
	}
	public void setEvaluateDate(Date mEvaluateDate) {
		this.mEvaluateDate = mEvaluateDate;
	}

}

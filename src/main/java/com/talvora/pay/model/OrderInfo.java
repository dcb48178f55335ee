/*
 * Carries the details of one payment order as plain string fields. These include card number,
 * password, denomination and type, the product, amount and description, and callback URLs. Each
 * getter and setter returns or stores the value as given, with no checks or conversion. The class
 * implements Serializable, so a filled instance can be written out and restored whole.
 */
package com.talvora.pay.model;

import java.io.Serializable;

public class OrderInfo implements Serializable {
    /**
     * Fixed at 1, so serialized forms stay readable after compatible field edits. Changing it
     * makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    String mAppSerialNo;
    String mCardDenomination;
    String mCardNo;
    String mCardPwd;
    String mCardType;
    String mEncString;
    String mParterId;
    String mProdName;
    String mDesc;
    String mCredit;
    String mBackUrl;
    String mNoticeUrl;
    String mOrderExtend;
    String mAppEncString;
    /**
     * The only field with a default. An unset payment type reads as an empty string, while every
     * other unset field reads as null.
     */
    String mPayMentType = "";
    String mDate;

    public String getCardNo() {
        return mCardNo;
    }

    public void setCardNo(String cardNo) {
        mCardNo = cardNo;
    }

    public String getCardPwd() {
        return mCardPwd;
    }

    public void setCardPwd(String cardPwd) {
        mCardPwd = cardPwd;
    }

    public String getCardDenomination() {
        return mCardDenomination;
    }

    public void setCardDenomination(String cardDenomination) {
        mCardDenomination = cardDenomination;
    }

    public String getCardType() {
        return mCardType;
    }

    public void setCardType(String cardType) {
        mCardType = cardType;
    }

    public String getEncString() {
        return mEncString;
    }

    public void setEncString(String mEncString) {
        this.mEncString = mEncString;
    }

    public String getAppSerialNo() {
        return mAppSerialNo;
    }

    public void setAppSerialNo(String appSerialNo) {
        this.mAppSerialNo = appSerialNo;
    }

    public String getParterId() {
        return mParterId;
    }

    public void setParterId(String parterId) {
        mParterId = parterId;
    }

    public String getProdName() {
        return mProdName;
    }

    public void setProdName(String prodName) {
        this.mProdName = prodName;
    }

    public String getDesc() {
        return mDesc;
    }

    public void setDesc(String desc) {
        this.mDesc = desc;
    }

    public String getCredit() {
        return mCredit;
    }

    public void setCredit(String credit) {
        this.mCredit = credit;
    }

    public String getPayMentType() {
        return mPayMentType;
    }

    public void setPayMentType(String payMentType) {
        this.mPayMentType = payMentType;
    }

    public String getNoticeUrl() {
        return mNoticeUrl;
    }

    public void setNoticeUrl(String noticeUrl) {
        mNoticeUrl = noticeUrl;
    }

    public String getBackUrl() {
        return mBackUrl;
    }

    public void setBackUrl(String backUrl) {
        mBackUrl = backUrl;
    }

    public String getOrderExtend() {
        return mOrderExtend;
    }

    public void setOrderExtend(String orderExtend) {
        mOrderExtend = orderExtend;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public String getAppEncString() {
        return mAppEncString;
    }

    public void setAppEncString(String mAppEncString) {
        this.mAppEncString = mAppEncString;
    }

    @Override
    public String toString() {
        // Prints nine of the sixteen fields under the header PayInfo, and labels mProdName as
        // mAppName. The four card fields, mBackUrl, mEncString and mAppEncString are left out of
        // the text.
        return "PayInfo [mAppSerialNo=" + mAppSerialNo + ", mParterId="
                + mParterId + ", mAppName=" + mProdName + ", mDesc=" + mDesc
                + ", mCredit=" + mCredit + ", mPayMentType=" + mPayMentType
                + ", mNoticeUrl=" + mNoticeUrl + ", mOrderExtend="
                + mOrderExtend + ", mDate=" + mDate + "]";
    }
}

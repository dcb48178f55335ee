/*
 * Inflates its layout into itself and keeps references to five text views. The setters fill them
 * independently, so account, balance and order can arrive in any order.
 */
package com.talvora.tvplay.payment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvora.pay.model.OrderInfo;
import com.talvora.tvplay.R;

/**
 * @Description 余额支付面板：账户、余额和订单信息
 */
public class MuchPayLayout extends LinearLayout {

	private TextView mAccountNo, mAccountBalance, mOrderNo, mCommodityName, mTotal;

	public MuchPayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With this as the root, the layout's views become children of this view, so findViewById
		// finds them.
		LayoutInflater.from(context).inflate(R.layout.layout_much_pay, this);
		mAccountNo = (TextView) findViewById(R.id.account_no);
		mAccountBalance = (TextView) findViewById(R.id.account_balance);
		mOrderNo = (TextView) findViewById(R.id.order_no);
		mCommodityName = (TextView) findViewById(R.id.commodity_name);
		mTotal = (TextView) findViewById(R.id.total);
	}

	public void setOrderInfo(OrderInfo orderInfo) {
		mOrderNo.setText(orderInfo.getAppSerialNo());
		mCommodityName.setText(orderInfo.getProdName());
		// Shown as the credit, a space, then the MUCH_B string; for example credit 50 becomes "50
		// " followed by that text.
		mTotal.setText(orderInfo.getCredit() + " " + getContext().getString(R.string.MUCH_B));
	}

	public void setAccountInfo(String account) {
		mAccountNo.setText(account);
	}

	public void setBalanceInfo(String balance) {
		mAccountBalance.setText(balance);
	}
}

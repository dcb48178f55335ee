/*
 * Shows only the product name and total of an order, in the same credit-plus-unit format as the
 * other payment panels.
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
 * @Description 其他支付方式面板（充值卡）
 */
public class OtherPayLayout extends LinearLayout {

	private TextView mCommodityName, mTotal;

	public OtherPayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflated into this view, so the panel is used from XML through the two-argument
		// constructor.
		LayoutInflater.from(context).inflate(R.layout.layout_other_pay, this);
		mCommodityName = (TextView) findViewById(R.id.commodity_name);
		mTotal = (TextView) findViewById(R.id.total);
	}

	public void setOrderInfo(OrderInfo orderInfo) {
		mCommodityName.setText(orderInfo.getProdName());
		mTotal.setText(orderInfo.getCredit() + " " + getContext().getString(R.string.MUCH_B));
	}
}

/*
 * Shows an order's number, name and total beside a QR bitmap that the caller must generate first.
 * Inflating into itself lets findViewById locate the child views.
 */
package com.talvora.tvplay.payment;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvora.pay.model.OrderInfo;
import com.talvora.tvplay.R;

/**
 * @Description 当面付面板：订单信息和手机扫描的二维码
 */
public class OffLinePayLayout extends LinearLayout {

	private TextView mOrderNo, mCommodityName, mTotal;

	private ImageView mDecode;

	public OffLinePayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.layout_offline_pay, this);
		mOrderNo = (TextView) findViewById(R.id.order_no);
		mCommodityName = (TextView) findViewById(R.id.commodity_name);
		mTotal = (TextView) findViewById(R.id.total);
		mDecode = (ImageView) findViewById(R.id.pay_decode);
	}

	/**
	 * The bitmap may be null, as when QR encoding fails; setImageBitmap(null) then leaves the
	 * image view empty.
	 */
	public void setOrderInfo(OrderInfo orderInfo, Bitmap qrCode) {
		mOrderNo.setText(orderInfo.getAppSerialNo());
		mCommodityName.setText(orderInfo.getProdName());
		mTotal.setText(orderInfo.getCredit() + " " + getContext().getString(R.string.MUCH_B));
		mDecode.setImageBitmap(qrCode);
	}
}

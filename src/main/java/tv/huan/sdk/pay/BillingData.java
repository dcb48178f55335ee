/*
 * Carries the order parameters that Billing turns into a signed payment URL. Callers set the
 * product and order fields through setters, and Billing fills the key and identity fields itself.
 * Every field starts as an empty string, so an unset field is left out of the signature but still
 * sent as an empty URL parameter.
 */
package tv.huan.sdk.pay;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BillingData {
	/**
	 * Fixed at 1 and final; it always opens the signed string.
	 */
	protected final String requestType = "1";//接口类型
	protected String appSerialNo = "";//唯一订单号
	protected String productName = "";//产品名称
	protected String productCount = "";//产品数量
	protected String productDescribe = "";//产品描述
	protected String productPrice = "";//产品价格
	protected String orderType = "";
	protected String paymentType = "";//默认为空
	protected String date = "";//日期
	protected String productDetailURL = "";//商品详情URL
	protected String noticeUrl = "";//回调地址
	protected String extension = "";//拓展参数
	protected String errBackURL = "";
	protected String backURL = "";
	protected String appPayKey = "";
	protected String huanID = "";
	protected String token = "";
	protected String termUnitNo = "";
	protected String termUnitParam = "";
	protected String noticeType = "";
	
	public void setAppSerialNo(String appSerialNo) {
		this.appSerialNo = appSerialNo;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
	public void setProductCount(String productCount) {
		this.productCount = productCount;
	}
	public void setProductDescribe(String productDescribe) {
		this.productDescribe = productDescribe;
	}
	public void setProductPrice(String productPrice) {
		this.productPrice = productPrice;
	}
	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}
	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}
	/**
	 * Formats as 14 digits, year down to seconds with no separators, in the formatter's default
	 * time zone.
	 */
	public void setDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		this.date = format.format(date);
	}
	public void setProductDetailURL(String productDetailURL) {
		this.productDetailURL = productDetailURL;
	}
	public void setNoticeUrl(String noticeUrl) {
		this.noticeUrl = noticeUrl;
	}
	public void setExtension(String extension) {
		this.extension = extension;
	}
	public String getNoticeType() {
		return noticeType;
	}
	/**
	 * The only setter for noticeType; until it is called the field stays empty and is left out of
	 * the signature.
	 */
	public void setNoticeTypeByHttp() {
		this.noticeType = "http";
	}
}

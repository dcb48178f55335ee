/*
 * Starts a signed payment request by building a query URL and opening it in a browser. One lazily
 * created instance caches the app pay key and the user and device values read from HuanUserAuth at
 * construction. huanTVPay copies these into the caller's BillingData, and getSign signs the
 * non-empty fields in a fixed order. getURL then appends every field URL-encoded, followed by the
 * signature. The result opens in a dedicated TV browser activity, falling back to a generic VIEW
 * intent. setTest changes the shared endpoint and fills in identity values that are missing.
 */
package tv.huan.sdk.pay;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import tv.huan.org.framework.httpCall.security.signature.Signature;
import tv.huan.sdk.auth.HuanUserAuth;
import tv.huan.sdk.auth.UserAuth;

public class Billing {
	/**
	 * Created once, so later getInstance calls ignore their context and key arguments.
	 */
	private static Billing mBilling = null;
	private Context mContext = null;
	
	/**
	 * Static and non-final: setTest replaces it for every later request.
	 */
	private static String URL = "http://payment.vendor.example/tvPay/consumptionAction.action";
	private String appPayKey = "";				//应用支付密钥(公钥)
	private String huanID = "";
	private String token = "";					//token
	private String termUnitNo = "";				
	private String termUnitParam = "";
	
	/**
	 * Identity values are read once here and never refreshed while the instance lives.
	 */
	private Billing(Context context,String appPayKey){
		mContext = context;
		this.appPayKey = appPayKey;
		UserAuth userAuth = HuanUserAuth.getdevicesinfo(mContext, null);
		huanID = userAuth.getHuanId();
		token = userAuth.getHuanToken();
		termUnitNo = userAuth.getDeviceNum();
		termUnitParam = userAuth.getDevModel();
	}
	
	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public synchronized static Billing getInstance(Context context, String appPayKey){
		if (mBilling == null) {
			mBilling = new Billing(context, appPayKey);
		}
		return mBilling;
	}
	public void huanTVPay(BillingData billingData){
		// Overwrites whatever these five fields held, so callers cannot supply them; requestType
		// stays the constant from BillingData.
		billingData.appPayKey = appPayKey;
		billingData.huanID = huanID;
		billingData.token = token;
		billingData.termUnitNo = termUnitNo;
		billingData.termUnitParam = termUnitParam;
		
		String url = getURL(billingData);
		try {
			// If starting the TV browser throws, for example because its activity is absent, the
			// same URL is opened through an ACTION_VIEW intent.
			HuanTools.startHuanBrowser(mContext, url);
		} catch (Exception e) {
			HuanTools.startBrowser(mContext, url);
		}
	}

	private String getURL(BillingData mBillingData){
		// The signature is computed over the raw values, while the URL carries the encoded ones.
		String sign = getSign(mBillingData);
		StringBuffer sb = new StringBuffer();
		sb.append(URL);
		sb.append("?");
		try {
			// Every field is appended, even empty ones, in the same order getSign uses; getSign
			// instead leaves the empty ones out.
			sb.append("requestType="+URLEncoder.encode(mBillingData.requestType, "UTF-8"));
			sb.append("&appSerialNo="+URLEncoder.encode(mBillingData.appSerialNo, "UTF-8"));
			sb.append("&huanID="+URLEncoder.encode(mBillingData.huanID, "UTF-8"));
			sb.append("&token="+URLEncoder.encode(mBillingData.token, "UTF-8"));
			sb.append("&termUnitNo="+URLEncoder.encode(mBillingData.termUnitNo, "UTF-8"));
			sb.append("&termUnitParam="+URLEncoder.encode(mBillingData.termUnitParam, "UTF-8"));
			sb.append("&appPayKey="+URLEncoder.encode(mBillingData.appPayKey, "UTF-8"));
			sb.append("&productName="+URLEncoder.encode(mBillingData.productName, "UTF-8"));
			sb.append("&productCount="+URLEncoder.encode(mBillingData.productCount, "UTF-8"));
			sb.append("&productDescribe="+URLEncoder.encode(mBillingData.productDescribe, "UTF-8"));
			sb.append("&productPrice="+URLEncoder.encode(mBillingData.productPrice, "UTF-8"));
			sb.append("&orderType="+URLEncoder.encode(mBillingData.orderType, "UTF-8"));
			sb.append("&paymentType="+URLEncoder.encode(mBillingData.paymentType, "UTF-8"));
			sb.append("&date="+URLEncoder.encode(mBillingData.date, "UTF-8"));
			sb.append("&productDetailURL="+URLEncoder.encode(mBillingData.productDetailURL, "UTF-8"));
			sb.append("&backURL="+URLEncoder.encode(mBillingData.backURL, "UTF-8"));
			sb.append("&noticeUrl="+URLEncoder.encode(mBillingData.noticeUrl, "UTF-8"));
			sb.append("&noticeType="+URLEncoder.encode(mBillingData.noticeType, "UTF-8"));
			sb.append("&errBackURL="+URLEncoder.encode(mBillingData.errBackURL, "UTF-8"));
			sb.append("&extension="+URLEncoder.encode(mBillingData.extension, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		// Appended outside the try block and without encoding, so the sign parameter is always the
		// last one.
		sb.append("&sign="+sign);
		String url = sb.toString().trim();
		return url;
	}
	
	private String getSign(BillingData mBillingData){
		// Stays empty if signing throws, and the URL then ends with an empty sign value.
		String sign = "";
		//把billingData拼接成字符串str
		StringBuffer sb = new StringBuffer();
		//requestType
		if (mBillingData.requestType!=null && !mBillingData.requestType.equals("")) {
			// requestType is the constant "1", so the string always starts here and each later
			// field begins with &. For example, appSerialNo A7 and productPrice 10 with all other
			// fields empty give requestType=1&appSerialNo=A7&productPrice=10.
			sb.append("requestType="+mBillingData.requestType);
		}
		//appSerialNo
		if (mBillingData.appSerialNo!=null && !mBillingData.appSerialNo.equals("")) {
			sb.append("&appSerialNo="+mBillingData.appSerialNo);
		}
		//huanId
		if (mBillingData.huanID!=null && !mBillingData.huanID.equals("")) {
			sb.append("&huanID="+mBillingData.huanID);
		}
		//token
		if (mBillingData.token!=null && !mBillingData.token.equals("")) {
			sb.append("&token="+mBillingData.token);
		}
		//termUnitNo
		if (mBillingData.termUnitNo!=null && !mBillingData.termUnitNo.equals("")) {
			sb.append("&termUnitNo="+mBillingData.termUnitNo);
		}
		//termUnitParam
		if (mBillingData.termUnitParam!=null && !mBillingData.termUnitParam.equals("")) {
			sb.append("&termUnitParam="+mBillingData.termUnitParam);
		}
		//appPayKey
		if (mBillingData.appPayKey!=null && !mBillingData.appPayKey.equals("")) {
			sb.append("&appPayKey="+mBillingData.appPayKey);
		}
		//productName
		if (mBillingData.productName!=null && !mBillingData.productName.equals("")) {
			sb.append("&productName="+mBillingData.productName);
		}
		//productCount
		if (mBillingData.productCount!=null && !mBillingData.productCount.equals("")) {
			sb.append("&productCount="+mBillingData.productCount);
		}
		//productDescribe
		if (mBillingData.productDescribe!=null && !mBillingData.productDescribe.equals("")) {
			sb.append("&productDescribe="+mBillingData.productDescribe);
		}
		//productPrice
		if (mBillingData.productPrice!=null && !mBillingData.productPrice.equals("")) {
			sb.append("&productPrice="+mBillingData.productPrice);
		}
		//orderType
		if (mBillingData.orderType!=null && !mBillingData.orderType.equals("")) {
			sb.append("&orderType="+mBillingData.orderType);
		}
		//paymentType
		if (mBillingData.paymentType!=null && !mBillingData.paymentType.equals("")) {
			sb.append("&paymentType="+mBillingData.paymentType);
		}
		//date
		if (mBillingData.date!=null && !mBillingData.date.equals("")) {
			sb.append("&date="+mBillingData.date);
		}
		//productDetailURL
		if (mBillingData.productDetailURL!=null && !mBillingData.productDetailURL.equals("")) {
			sb.append("&productDetailURL="+mBillingData.productDetailURL);
		}
		//backURL
		if (mBillingData.backURL!=null && !mBillingData.backURL.equals("")) {
			sb.append("&backURL="+mBillingData.backURL);
		}
		//noticeUrl
		if (mBillingData.noticeUrl!=null && !mBillingData.noticeUrl.equals("")) {
			sb.append("&noticeUrl="+mBillingData.noticeUrl);
		}
		//noticeType
		if (mBillingData.noticeType!=null && !mBillingData.noticeType.equals("")) {
			sb.append("&noticeType="+mBillingData.noticeType);
		}
		//errBackURL
		if (mBillingData.errBackURL!=null && !mBillingData.errBackURL.equals("")) {
			sb.append("&errBackURL="+mBillingData.errBackURL);
		}
		//extension
		if (mBillingData.extension!=null && !mBillingData.extension.equals("")) {
			sb.append("&extension="+mBillingData.extension);
		}
		//加签名
		try {
			// Signs the exact concatenated text, so reordering the fields or changing the
			// skip-empty rule changes the signature.
			sign = Signature.getInstance().sign(sb.toString());
			System.out.println("sign == "+sign);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sign;
	}
	//设置测试
	public void setTest(String testURL){
		// Sets the test endpoint first; a non-null testURL below replaces it.
		URL = "http://203.0.113.10:8080/tvPay/consumptionAction.action";
		// Fills in only identity values that are missing; values read from HuanUserAuth are kept.
		if (huanID==null || huanID=="") {
			huanID = "TV581001123456780";
		}
		if (termUnitNo==null || termUnitNo=="") {
			termUnitNo = "123456780";
		}
		if (termUnitParam==null || termUnitParam=="") {
			termUnitParam = "TCL-CN-MT36-E5390A-3D";
		}
		if (token==null || token=="") {
			token = "123456789";
		}
		if (testURL!=null) {
			URL = testURL;
		}
	}
}

/*
 * Opens a signed top-up page for the current user in a browser. As in Billing, one lazily created
 * instance reads user and device values from HuanUserAuth once. HuanTVRecharge signs requestType,
 * the pay key, those values and the payment type in a fixed order. It then builds a URL with
 * encoded values and empty return URLs, and launches the TV browser with a generic fallback.
 * setTest changes the static endpoint and fills in missing identity values.
 */
package tv.huan.sdk.pay;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import tv.huan.org.framework.httpCall.security.signature.Signature;
import tv.huan.sdk.auth.HuanUserAuth;
import tv.huan.sdk.auth.UserAuth;

public class Recharge{
	private final String requestType = "1";//接口类型
	private String huanID = "";
	private String token = "";
	private String termUnitNo = "";
	private String termUnitParam = "";
	
	/**
	 * Created on the first getInstance call; the context passed then is kept for every later
	 * launch.
	 */
	private static Recharge mRecharge = null;
	private Context mContext = null;
	
	/**
	 * Static: setTest changes it for every later request.
	 */
	private static String URL = "http://payment.vendor.example/tvPay/rechargeAction.action";
	private Recharge(Context context){
		mContext = context;
		// Identity values are read once and never refreshed while the instance lives.
		UserAuth userAuth = HuanUserAuth.getdevicesinfo(mContext, null);
		huanID = userAuth.getHuanId();
		token = userAuth.getHuanToken();
		termUnitNo = userAuth.getDeviceNum();
		termUnitParam = userAuth.getDevModel();
		
	}

	public static Recharge getInstance(Context context){
		if (mRecharge == null) {
			mRecharge = new Recharge(context);
		}
		return mRecharge;
	}
	
	/**<pre>
	 * 电视充值
	 * @param paymentType 支付类型
	 * @param appPayKey (公钥) </pre>
	 */
	public void HuanTVRecharge(String paymentType,String appPayKey){
		//请求view界面
		String url = getURL(paymentType,appPayKey);
		try {
			// If the TV browser activity cannot be started, the same URL opens through an
			// ACTION_VIEW intent.
			HuanTools.startHuanBrowser(mContext, url);
		} catch (Exception e) {
			HuanTools.startBrowser(mContext, url);
		}
	}
	
	// 携带参数，返回带参数的url
	private String getURL(String paymentType,String appPayKey) {
		// The signature covers only non-empty raw values, so backURL and errBackURL, always empty
		// here, are sent but never signed.
		String sign = getSign(paymentType,appPayKey);
		StringBuffer sb = new StringBuffer();
		sb.append(URL);
		sb.append("?");
		try {
			sb.append("requestType=" + URLEncoder.encode(this.requestType, "UTF-8"));
			sb.append("&appPayKey="+URLEncoder.encode(appPayKey, "UTF-8"));
			sb.append("&huanID="+URLEncoder.encode(huanID, "UTF-8"));
			sb.append("&token="+URLEncoder.encode(token, "UTF-8"));
			sb.append("&termUnitNo="+URLEncoder.encode(termUnitNo, "UTF-8"));
			sb.append("&termUnitParam="+URLEncoder.encode(termUnitParam, "UTF-8"));
			sb.append("&paymentType="+URLEncoder.encode(paymentType, "UTF-8"));
			// Both return URLs are always sent as empty parameters.
			sb.append("&backURL="+URLEncoder.encode("", "UTF-8"));
			sb.append("&errBackURL="+URLEncoder.encode("", "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Appended without encoding, after the try block, so it is always the last parameter.
		sb.append("&sign="+sign);
		String url = sb.toString().trim();
		return url;
	}
	
	//加签名
	private String getSign(String paymentType,String appPayKey){
		String sign = "";
		//把参数拼接成字符串
		StringBuffer sb = new StringBuffer();
		//requestType
		if (this.requestType!=null && !this.requestType.equals("")) {
			// requestType is always 1, so the signed text always starts here and later fields
			// begin with &; for example, key K and payment type P with other values empty give
			// requestType=1&appPayKey=K&paymentType=P.
			sb.append("requestType="+this.requestType);
		}
		//appPayKey
		if (appPayKey!=null && !appPayKey.equals("")) {
			sb.append("&appPayKey="+appPayKey);
		}
		//huanId
		if (huanID!=null && !huanID.equals("")) {
			sb.append("&huanID="+huanID);
		}
		//token
		if (token!=null && !token.equals("")) {
			sb.append("&token="+token);
		}
		//termUnitNo
		if (termUnitNo!=null && !termUnitNo.equals("")) {
			sb.append("&termUnitNo="+termUnitNo);
		}
		//termUnitParam
		if (termUnitParam!=null && !termUnitParam.equals("")) {
			sb.append("&termUnitParam="+termUnitParam);
		}
		//paymentType
		if (paymentType!=null && !paymentType.equals("")) {
			sb.append("&paymentType="+paymentType);
		}
		
		//加签名
		try {
			// Returns an empty signature if signing throws.
			sign = Signature.getInstance().sign(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sign;
	}
	//设置测试
	public void setTest(String testURL){
		// Sets the test endpoint first; a non-null testURL below replaces it.
		URL = "http://203.0.113.10:8080/tvPay/rechargeAction.action";
		// Fills in only identity values that are missing; ones read at construction are kept.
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

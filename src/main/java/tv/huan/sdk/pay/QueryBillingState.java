/*
 * Looks up an order's payment state by serial number and pay key. One way is an HTTP GET whose XML
 * reply XMLFactory parses; the other is a SOAP queryPayOrder call that returns its queryCode
 * property. Any failure leaves the default result 9999. setTest redirects both endpoints for all
 * later calls.
 */
package tv.huan.sdk.pay;

import org.ksoap2.serialization.SoapObject;
import org.xml.sax.InputSource;

/**
 * 支付模块
 */
public class QueryBillingState {
	public static final int GETBILLINGSTATE_BYHTTP = 0;
	public static final int GETBILLINGSTATE_BYWS = 1;
	private static final String NAMESPACE = "http://www.vendor.example/tvPay/";	//webservice对接的空间
	private static String URL_WS = "http://payment.vendor.example/tvPay/ws/orderQueryWS";
	private static String URL_HTTP = "http://payment.vendor.example/tvPay/queryPayOrderAction.action";
	
	public static String getBillingState(String appSerialNo,String appPayKey,int byHttpOrByWS){
		// Returned unchanged when the request or the parsing fails.
		String res = "9999";
		// Any value other than GETBILLINGSTATE_BYHTTP takes the SOAP path.
		if (byHttpOrByWS == GETBILLINGSTATE_BYHTTP) {
			// Both values are concatenated into the query as given, without URL encoding.
			String url = URL_HTTP+"?appSerialNo="+appSerialNo+"&appPayKey="+appPayKey;
			InputSource is = HuanTools.getXMLStream(url);
			if (is != null) {
				XMLFactory xml = XMLFactory.getInstance();
				try {
					res = xml.parseBillingState(is);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else {
			String METHOD_NAME = "queryPayOrder";
			SoapObject so = new SoapObject(NAMESPACE, METHOD_NAME);
			
			ReqQueryPayOrder rqpo = new ReqQueryPayOrder();
			rqpo.setAppSerialNo(appSerialNo);
			rqpo.setAppPayKey(appPayKey);
			so.addProperty("reqQueryPayOrder", rqpo);
			
			SoapObject detail = HuanTools.connect(so, METHOD_NAME,URL_WS);
			if (detail != null) {
				// Reached only when connect returned a response object.
				res = detail.getProperty("queryCode").toString();
			}
		}
		return res;
	}
	
	//设置测试
	public static void setTest(String testURL){
		URL_WS = "http://203.0.113.10:8080/tvPay/ws/orderQueryWS";
		URL_HTTP = "http://203.0.113.10:8080/tvPay/queryPayOrderAction.action";
		// A non-null testURL becomes the endpoint for both paths at once.
		if (testURL!=null) {
			URL_WS = testURL;
			URL_HTTP = testURL;
		}
	}
}

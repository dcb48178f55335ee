/*
 * Package-level helpers for the pay classes. Two methods open a URL in a browser activity, one
 * makes a SOAP 1.1 call over HTTP, and one runs a GET that wraps the response stream for XML
 * parsing. The two network helpers catch every exception and return null, so callers must check
 * the result.
 */
package tv.huan.sdk.pay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xml.sax.InputSource;

class HuanTools {
	/**
	 * 跳转到电视浏览器
	 */
	protected static void startHuanBrowser(Context context, String url) {
		
		// Targets one browser activity by explicit component. startActivity throws if it is
		// absent, and callers catch that to fall back to startBrowser.
		String packageName = "changhong.webkit";
		String activityName = "changhong.webkit.CHWebKitActivity";
		Intent localIntent = new Intent();
		Bundle localBundle = new Bundle();
		// The URL travels in the Url extra, not as the intent's data.
		localBundle.putString("SysFocus", "no");
		localBundle.putString("Url", url);
		localIntent.putExtras(localBundle);
		localIntent.setClassName(packageName, activityName);
		context.startActivity(localIntent);
	}
	protected static void startBrowser(Context context, String url) {
		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
		context.startActivity(intent);
	}

	/**
	 * 连接参数包、WebService，并返回获得的结果
	 */
	protected static SoapObject connect(SoapObject so,String METHOD_NAME,String URL){
		SoapObject detail = null;
		HttpTransportSE ht = new HttpTransportSE(URL);
		ht.debug = true;
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.bodyOut = so;
		envelope.dotNet = false;
		envelope.setOutputSoapObject(so);
		try {
			// The SOAP action is the endpoint URL with the method name appended directly.
			ht.call(URL + METHOD_NAME, envelope);
			// A response that is not a SoapObject fails the cast, is caught, and yields null.
			SoapObject res = (SoapObject) envelope.getResponse();
			detail = res;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return detail;
	}
	/**
	 * Synchronized, so across all callers only one connection is opened at a time; the stream is
	 * read after this method returns.
	 */
	public static synchronized InputSource getXMLStream(String urlstr) {
		// 创建url
		InputSource is = null;
		try {
			URL url = new URL(urlstr);
			// http连接
			HttpURLConnection hcon = (HttpURLConnection) url.openConnection();
			hcon.setConnectTimeout(30000);
			// 请求方式
			hcon.setRequestMethod("GET");
			// 运行连接
			hcon.connect();
			is = new InputSource(hcon.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is;
	}	
}

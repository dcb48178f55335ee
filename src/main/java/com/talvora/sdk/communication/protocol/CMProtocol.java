/*
 * Builds JSON command requests for the TVCMS server, sends them through JSONTransceiver, checks
 * the reply's CODE and maps the reply's fields into the nested data classes (apps, categories,
 * download info, comments, armory entries, hot keys). Every public call follows the same order:
 * fill a JSONObject, call request or requestWithToken, test serverResponseOK, then parse, with any
 * JSONException while parsing turned into a format-error CMException. Two pieces of state are
 * shared: mDevVer, sent as DEVVER, and mCMSAddr, a lazily cached server host that turns the
 * server's relative paths into absolute http URLs. requestPicture skips the JSON path and
 * downloads an image over plain HTTP.
 */
package com.talvora.sdk.communication.protocol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.talvora.sdk.communication.IToken;
import com.talvora.sdk.communication.JSONTransceiver;
import com.talvora.sdk.communication.JSON_VALUE;
import com.talvora.sdk.communication.ServerException;
import com.talvora.sdk.utils.Device;
import com.talvora.sdk.utils.Network;
import com.talvora.sdk.utils.RLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CMProtocol{

	/**
	 * Tag for Log.e when a picture URL cannot be built in getPicUrl.
	 */
	private static final String TAG = CMProtocol.class.getSimpleName();
	private final Context mContext;
	/**
	 * Server host cached by getCMSAddr on first use and never cleared, so one instance keeps using
	 * the same host for every URL it builds.
	 */
	private String mCMSAddr;
	/**
	 * The constructor always overwrites this initial value with Build.MODEL, so requests carry the
	 * device model as DEVVER.
	 */
	private String mDevVer = "TV";

	public CMProtocol(Context ctx) {
		mContext = ctx;
		mDevVer = Build.MODEL;
	}
	
	/**
	 * Creates a new JSONTransceiver for each call and wraps its TransceiverException in
	 * CMException, keeping message and cause, so every public method throws only CMException.
	 */
	private org.json.JSONObject request(JSONObject para)
			throws CMException {
		
		try {
			return new JSONTransceiver(mContext).request(JSONTransceiver.SERVER.TVCMS, para);
		} catch (JSONTransceiver.TransceiverException e) {
			throw new CMException(e.getMessage(), e);
		}
	}
	
	/**
	 * Same as request but passes the caller's token; used by upgrade queries, download info and
	 * comment submission.
	 */
	private org.json.JSONObject requestWithToken(JSONObject para, IToken token)
			throws CMException {
		
		try {
			return new JSONTransceiver(mContext).requestWithToken(JSONTransceiver.SERVER.TVCMS, para, token);
		} catch (JSONTransceiver.TransceiverException e) {
			throw new CMException(e.getMessage(), e);
		}
	}
	
	/**
	 * A missing or non-integer CODE is reported as a format error rather than as false, so false
	 * always means the server sent a real, different code.
	 */
	private boolean serverResponseOK(org.json.JSONObject jo)
			throws CMException {
		
		try {
			return JSON_VALUE.CODE_OK == jo.getInt("CODE");
		} catch (JSONException e) {
			throw serverResponseFormatError();
		}
	}
	
	/**
	 * These factories return rather than throw, so callers write "throw
	 * serverResponseFormatError()" and the compiler sees the branch end.
	 */
	private CMException serverResponseFormatError() {
		return new CMException(
				"Server inner error.",
				new ServerException("Server response format error."));
	}
	
	private CMException serverUnknowError() {
		return new CMException(
				"Server inner error.",
				new ServerException("Server unknow error."));
	}
	
	private CMException clientUnknowError() {
		return new CMException(
				"Unknow client error.");
	}
	
	/**
	 * Sends FINDBYID with TYPE "Summary" and fills only the list-level fields; detail fields such
	 * as description and screenshots stay at their defaults (null, or an empty list).
	 */
	public AppInfo requestAppItemText(String appId)
			throws CMException {
		
		//组装请求数据
		final String VER = "1.0";
		JSONObject request = new JSONObject();
		final String CMD = "FINDBYID";
		final String TYPE = "Summary";
		try {
			request.put("CMD", CMD);
			request.put("TYPE", TYPE);
			request.put("DEVVER", mDevVer);
			request.put("APPID", appId);
			request.put("VER", VER);
		} catch (JSONException e) {
			Assert.fail();
			throw clientUnknowError();
		}
		
		//发送请求并获得响应
		JSONObject response = request(request);
		
		//解析响应
		try {
			// The CMException thrown for a bad code is not a JSONException, so it passes the catch
			// below unchanged and the caller can tell "server refused" from "reply unreadable".
			if (!serverResponseOK(response))
				throw serverUnknowError();
			
			JSONObject appJO = response.getJSONObject("APP");
			AppInfo appData = new AppInfo();
			
			fillAppItemData(appData, appJO);
			
			return appData;
		} catch (JSONException e) {
			throw serverResponseFormatError();
		}
	}

	/**
	 * Sends FINDBYID with TYPE "Fraction" and fills detail fields; fillAppOtherData makes a second
	 * request for screenshots, so this call costs two round trips.
	 */
	public AppInfo requestAppOtherText(String appId)
			throws CMException {
		
		//组装请求数据
		final String VER = "1.0";
		JSONObject request = new JSONObject();
		final String CMD = "FINDBYID";
		final String TYPE = "Fraction";
		try {
			request.put("CMD", CMD);
			request.put("APPID", appId);
			request.put("TYPE", TYPE);
			request.put("DEVVER", mDevVer);
			request.put("VER", VER);
		} catch (JSONException e) {
			Assert.fail();
			throw clientUnknowError();
		}
		
		//发送请求并获得响应
		JSONObject response = request(request);
		
		//解析响应
		try {
			
			if (!serverResponseOK(response))
				throw serverUnknowError();
			
			JSONObject appJO = response.getJSONObject("APP");
			AppInfo appData = new AppInfo();
			
			fillAppOtherData(appData, appJO);
			
			return appData;
		} catch (JSONException e) {
			throw serverResponseFormatError();
		}
	}
	
	/**
	 * Lazy cache: returns the stored host when present, otherwise asks JSONTransceiver for the
	 * TVCMS socket address and stores only its textual IP, without the port.
	 */
	private String getCMSAddr() throws CMException {
		
		if (!TextUtils.isEmpty(mCMSAddr))
			return mCMSAddr;
		
		try {
			JSONTransceiver jr = new JSONTransceiver(mContext);
			InetSocketAddress cmsAddr = jr.requestServerAddress(JSONTransceiver.SERVER.TVCMS);
			mCMSAddr = cmsAddr.getAddress().getHostAddress();
			
			return mCMSAddr;
		} catch (JSONTransceiver.TransceiverException e) {
			throw new CMException(e.getMessage(), e);
		}
	}
	
	/**
	 * No TYPE is sent here, and both fill methods run on the same APP object, so the result has
	 * list and detail fields plus a screenshot request.
	 */
	public AppInfo requestAppAllText(String appId)
			throws CMException
	{
		//组装请求数据
		final String VER = "1.0";
		JSONObject request = new JSONObject();
		final String CMD = "FINDBYID";
		try {
			request.put("CMD", CMD);
			request.put("DEVVER", mDevVer);
			request.put("APPID", appId);
			request.put("VER", VER);
		} catch (JSONException e) {
			Assert.fail();
			throw clientUnknowError();
		}
		
		//发送请求并获得响应
		JSONObject response = request(request);
		
		//解析响应
		try {
			
			if (!serverResponseOK(response))
				throw serverUnknowError();
			
			JSONObject appJO = response.getJSONObject("APP");
			AppInfo appData = new AppInfo();
			
			fillAppItemData(appData, appJO);
			fillAppOtherData(appData, appJO);
			
			return appData;
		} catch (JSONException e) {
			throw serverResponseFormatError();
		}
	}
	
	
	/**
	 * Uses the CMD constant from JSON_VALUE and reads RATINGCOUNT as an int; a missing or
	 * non-numeric value becomes a format error.
	 */
	public int requestAppRatingCount(String appId)
			throws CMException
	{
		//组装请求数据
		final String VER = "1.0";
		JSONObject request = new JSONObject();
		try {
			request.put("CMD", JSON_VALUE.GETCOMMENTCOUNT);
			request.put("APPID", appId);
			request.put("VER", VER);
		} catch (JSONException e) {
			Assert.fail();
			throw clientUnknowError();
		}
		
		//发送请求并获得响应
		JSONObject response = request(request);
		
		//解析响应
		try {
			
			if (!serverResponseOK(response))
				throw serverUnknowError();
			
			return response.getInt("RATINGCOUNT");
		} catch (JSONException e) {
			throw serverResponseFormatError();
		}
	}
	
	/**
	 * Every key is read with a getter that throws on absence, so one missing field fails the whole
	 * app and, inside a list, the whole list.
	 */
	private void fillAppItemData(AppInfo appData, JSONObject jo)
			throws JSONException {
		
		appData.setId(jo.getString("APPID"));
		appData.setName(jo.getString("APPNAME"));
		appData.setPkgName(jo.getString("APPPACKAGENAME"));
		// getPicUrl returns null when the host lookup fails, so the icon URL may be null while the
		// rest of the app still parses.
		appData.setIconUrl(getPicUrl(jo.getString("ICONDOWNLOADURL")));
		appData.setProvider(jo.getString("APPPROVIDERNAME"));
		appData.setRating((float) jo.getDouble("STARRATING"));
		appData.setRatingCount(jo.getInt("RATINGCOUNT"));
		appData.setPrice(jo.getInt("FEE"));
		appData.setSize(jo.getInt("APPFILESIZE"));
		appData.setVersionName(jo.getString("VERSINGNAME"));
		appData.setVersionCode(jo.getInt("VERSIONCODE"));
		appData.setUpdateFlag(jo.getInt("UPDATEFLAG"));
		appData.setRankChange(jo.getInt("RANKCHANGE"));
		appData.setDownloadCount(jo.getInt("DOWNLOADCOUNT"));
	}
	
	private String getPicUrl(String path){
		String url = null;
		try {
			url = HTTP+getCMSAddr() + path;
		} catch (CMException e) {
			Log.e(TAG, "GET ICON URL FAILED");
		}
		return url;
	}

	/**
	 * Declares CMException because getScreenshotsUrl performs a network request; setting the id
	 * again is harmless when fillAppItemData already ran on the same object.
	 */
	private void fillAppOtherData(AppInfo appData, JSONObject jo)
			throws JSONException, CMException {
		
		appData.setId(jo.getString("APPID"));
		appData.setUpdateTime(jo.getString("UPDATEDTIME"));
		appData.setDesc(jo.getString("APPDESCRIBE"));
		appData.setScreenshotsUrl(getScreenshotsUrl(jo.getString("APPID")));
		appData.setRaidersURL(jo.getString("RAIDERSURL"));
	}
	
	/**
	 * Sends FINDSCREENSBYID and converts each path through getPicUrl; an empty SCREENS array
	 * yields an empty list, and failed host lookups leave null entries.
	 */
	private List<String> getScreenshotsUrl(String appId) throws CMException{
	  //组装请求数据
		final String VER = "1.0";
		JSONObject request = new JSONObject();
		try {
			request.put("CMD", "FINDSCREENSBYID");
			request.put("APPID", appId);
			request.put("VER", VER);
		} catch (JSONException e) {
			Assert.fail();
			throw clientUnknowError();
		}
		
		//发送请求并获得响应
		JSONObject response = request(request);
		
		//解析响应
		try {
			if (!serverResponseOK(response))
				throw serverUnknowError();
			JSONArray urlJA = response.getJSONArray("SCREENS");
			List<String> urls = new ArrayList<String>();
			for(int i=0;i<urlJA.length();i++){
				urls.add(getPicUrl(urlJA.getString(i)));
			}
			return urls;
		} catch (JSONException e) {
			throw serverResponseFormatError();
		}
	}
	
	/**
	 * nodeId must have the form "TYPE_ID"; it is split twice, once per field, giving TYPE and ID
	 * in the request.
	 */
	public CategoryInfo requestCategoryText(String nodeId)
			throws CMException
	{
		//组装请求数据
		final String CMD = "GETNODE";
		final String VER = "1.0";
		JSONObject request = new JSONObject();
		try {
			request.put("CMD", CMD);
			// "Category_12" splits into ["Category","12"]; an id without "_" gives a one-element
			// array and index 1 throws ArrayIndexOutOfBoundsException, which is not turned into
			// CMException.
			request.put("TYPE", parseCategoryTypeAndId(nodeId)[0]);
			request.put("ID", parseCategoryTypeAndId(nodeId)[1]);
			request.put("VER", VER);
		} catch (JSONException e) {
			Assert.fail();
			throw clientUnknowError();
		}
		
		//发送请求并获得响应
		JSONObject response = request(request);
		
		//解析响应
		try {
			
			if (!serverResponseOK(response))
				throw serverUnknowError();
			
			CategoryInfo categoryData = new CategoryInfo();
			// The id is the caller's combined nodeId, not a value from the reply, so it can be
			// passed straight back to requestChildren or requestChildrenCount.
			categoryData.setId(nodeId);
			
			fillCategoryData(categoryData, response);
			
			return categoryData;
		} catch (JSONException e) {
			throw serverResponseFormatError();
		}
	}
	
	/**
	 * String.split treats SEPARATOR as a regex; "Special_a_b" yields three parts and only "a" is
	 * used as the ID.
	 */
	private String[] parseCategoryTypeAndId(String mixId){
		return mixId.split(SEPARATOR);
	}
	
	/**
	 * NAME and ICONURL are required; when DESC is missing mDesc simply stays null.
	 */
	private void fillCategoryData(CategoryInfo categoryData, JSONObject jo)
			throws JSONException {
		
		categoryData.setName(jo.getString("NAME"));
		categoryData.setIconUrl(getPicUrl(jo.getString("ICONURL")));
		
		try {
			categoryData.setDesc(jo.getString("DESC"));
		} catch (JSONException e) {
			// 描述为可选字段
		}
	}
	
	/**
	 * 请求某个节点的子节点数量
	 * @param nodeId 节点编号，格式为“类型_编号”
	 * @return 子节点数量，不会是负数
	 * @throws CMException 网络异常，服务器返回不能理解的数据
	 */
	public int requestChildrenCount(String nodeId)
			throws CMException
	{
		//组装请求数据
		final String CMD = "GETCHILDRENCOUNT";
		final String VER = "1.0";
		JSONObject request = new JSONObject();
		try {
			request.put("CMD", CMD);
			request.put("TYPE", parseCategoryTypeAndId(nodeId)[0]);
			request.put("ID", parseCategoryTypeAndId(nodeId)[1]);
			request.put("DEVVER", mDevVer);
			request.put("VER", VER);
		} catch (JSONException e) {
			Assert.fail();
			throw clientUnknowError();
		}
		
		JSONObject response = request(request);
		try {
			
			if (!serverResponseOK(response))
				throw serverUnknowError();
			
			// CHILDRENCOUNT is read as a string and parsed below, so a missing key still becomes a
			// format error through the JSONException catch.
			String childrenCount = response.getString("CHILDRENCOUNT");
			if (null == childrenCount)
				throw serverUnknowError();
			// Negative counts are clamped: "-3" returns 0 and "5" returns 5. A non-numeric string
			// throws NumberFormatException, which the JSONException catch does not catch.
			return Integer.parseInt(childrenCount) >= 0 ? Integer.parseInt(childrenCount) : 0;
		} catch (JSONException e) {
			throw serverResponseFormatError();
		}
	}
	
	public Bitmap requestPicture(String url)
			throws CMException {
		
		// Delegates with null options, so BitmapFactory decodes at full size with its defaults.
		return requestPicture(url, null);
	}
	
	public Bitmap requestPicture(String url, BitmapFactory.Options options)
			throws CMException {
		
		Bitmap result;
		// Created before the request so the catch block can ask whether the device is online when
		// choosing the error message.
		Network netWork = new Network(mContext);
		// A fresh client per picture, always closed in the finally block, so no connection
		// outlives the call.
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance(null);
		try {
			HttpGet request = new HttpGet(url);
			HttpResponse response;
			response = httpClient.execute(request);
			// Rejects responses without a positive Content-Length before decoding starts.
			checkContentLength(response);
			if (options == null) {
				result = BitmapFactory.decodeStream(response.getEntity().getContent());
			} else {
				// Caller options such as inSampleSize are applied during this decode.
				result = BitmapFactory.decodeStream(response.getEntity().getContent(), null, options);
			}
			if (null == result)
				throw new CMException("Can't decode stream to bitmap object.");
		} catch (IOException e) {
			// Any IOException is turned into one of two messages depending on connectivity, so the
			// caller sees "timeout" only when the network reports as connected.
			if(netWork.isNetworkConnected()){
				throw new CMException("Request server timeout.");
			}else{
				throw new CMException("Network disconnected.");
			}
		} finally {
			httpClient.close();
		}
		
		return result;
	}
	
	/**
	 * A missing header (for example a chunked reply) or a value of 0 or less ends in CMException;
	 * a non-numeric value makes Long.parseLong throw NumberFormatException instead.
	 */
	private void checkContentLength(HttpResponse response)
			throws CMException {
		
		final Header header = response.getFirstHeader("Content-Length");
		if (header == null) {
			RLog.e("Can't get content length.");
			throw new CMException("Server inner error.");
		} else {
			long result = Long.parseLong(header.getValue());
			if (result <= 0) {
				RLog.e("Can't get content length, length: -1");
				throw new CMException("Server inner error.");
			}
		}
	}
	
	/**
	 * 请求某个节点的子节点
	 * @param nodeId 节点编号
	 * @param pageNum 页码
	 * @param pageCount 每页数量
	 * @return 返回的列表不为null，如果SIZE是0就是服务器没有返回数据
	 * @throws CMException 网络异常，服务器返回不能理解的数据
	 */
	public List<Object> requestChildren(String nodeId, int pageNum, int pageCount)
			throws CMException {
		
		//组装请求数据
		JSONObject request = new JSONObject();
		try {
			final String CMD = "GETCONTENTS";
			final String VER = "1.0";
			request.put("CMD", CMD);
			request.put("TYPE", parseCategoryTypeAndId(nodeId)[0]);
			request.put("ID", parseCategoryTypeAndId(nodeId)[1]);
			request.put("DEVVER", mDevVer);
			request.put("VER", VER);
			
			// SN is optional: a DeviceException is ignored and the request is sent without it.
			try {
				request.put("SN", (new Device().getSN()));
			} catch (Device.DeviceException e) {
			}
			
			// Paging goes in a nested PAGE object: page 2 with 20 per page sends
			// {"NO":2,"SIZE":20}.
			JSONObject pageJO = new JSONObject();
			pageJO.put("NO", pageNum);
			pageJO.put("SIZE", pageCount);
			request.put("PAGE", pageJO);
		} catch (JSONException e) {
			Assert.fail();
			throw clientUnknowError();
		}
		
		//发送请求并获得响应
		JSONObject response = request(request);
		
		//解析响应
		try {
			
			if (!serverResponseOK(response))
				throw serverUnknowError();
			
			JSONArray nodeJA = response.getJSONArray("NODES");
			List<Object> children = new ArrayList<Object>();
			for (int i = 0; i < nodeJA.length(); i++) {
				
				JSONObject node = nodeJA.getJSONObject(i);
				// Nodes of type APP become AppInfo; the mixed list holds Object, so callers must
				// check each item's class.
				if ("APP".equals(node.getString("TYPE"))) {
					
					AppInfo appData = new AppInfo();
					fillAppItemData(appData, node);
					children.add(appData);
				}
				
				// Category, Special and Toplist nodes become CategoryInfo; any other TYPE is
				// skipped silently, so the list can be shorter than NODES.
				if ("Category".equals(node.getString("TYPE"))
						|| "Special".equals(node.getString("TYPE"))
						|| "Toplist".equals(node.getString("TYPE"))) {
					
					CategoryInfo categoryData = new CategoryInfo();
					// Rebuilds the combined id, so TYPE "Special" with ID "7" gives "Special_7",
					// the same form parseCategoryTypeAndId splits.
					categoryData.setId(node.getString("TYPE")+"_"+node.getString("ID"));
					fillCategoryData(categoryData, node);
					children.add(categoryData);
				}
			}
			
			return children;
		} catch (JSONException e) {
			throw serverResponseFormatError();
		}
	}
	
	/**
	 * Keyword search with the same optional SN and PAGE layout as requestChildren; an empty APPS
	 * array gives an empty list, never null.
	 */
	public List<AppInfo> searchApp(String keyword, int pageNum, int pageCount)
			throws CMException {
		
		//组装请求数据
		JSONObject request = new JSONObject();
		try {
			final String CMD = "FINDBYKEYWORD";
			final String VER = "1.0";
			request.put("CMD", CMD);
			try {
				request.put("SN", (new Device().getSN()));
			} catch (Device.DeviceException e) {
			}
			
			request.put("KEYWORD", keyword);
			request.put("DEVVER", mDevVer);
			request.put("VER", VER);
			
			JSONObject pageJO = new JSONObject();
			pageJO.put("NO", pageNum);
			pageJO.put("SIZE", pageCount);
			request.put("PAGE", pageJO);
		} catch (JSONException e) {
			Assert.fail();
			throw clientUnknowError();
		}
		
		//发送请求并获得响应
		JSONObject response = request(request);
		
		//解析响应
		try {
			
			if (!serverResponseOK(response))
				throw serverUnknowError();
			
			JSONArray appsJA = response.getJSONArray("APPS");
			List<AppInfo> searchResult = new ArrayList<AppInfo>();
			for (int i = 0; i < appsJA.length(); i++) {
				
				JSONObject appJO = appsJA.getJSONObject(i);
				AppInfo appData = new AppInfo();
				fillAppItemData(appData, appJO);
				searchResult.add(appData);
			}
			
			return searchResult;
		} catch (JSONException e) {
			throw serverResponseFormatError();
		}
	}
	
	/**
	 * Reports each installed package and its version code in the token-authenticated FINDUPGRADE
	 * call; the reply's APPS array is parsed the same way as list items.
	 */
	public List<AppInfo> queryUpgradableData(IToken token, Map<String, Integer> installed)
			throws CMException {
		
		//组装请求数据
		final String CMD = "FINDUPGRADE";
		final String VER = "1.0";
		JSONObject request = new JSONObject();
		try {
			JSONArray jaPkgAndVers = new JSONArray();
			Set<String> keySet = installed.keySet();
			// Array order follows the map's key-set iteration order; an empty map sends an empty
			// APPS array.
			for (String pkgName : keySet) {
				JSONObject joPkgAndVer = new JSONObject();
				joPkgAndVer.put("APPPACKAGENAME", pkgName);
				joPkgAndVer.put("VERSIONCODE", installed.get(pkgName));
				jaPkgAndVers.put(joPkgAndVer);
			}
			request.put("CMD", CMD);
			request.put("DEVVER", mDevVer);
			request.put("APPS", jaPkgAndVers);
			request.put("VER", VER);
		} catch (JSONException e) {
			Assert.fail();
			throw clientUnknowError();
		}
		
		//发送请求并获得响应
		JSONObject response = requestWithToken(request, token);
		
		//解析响应
		try {
			
			if (!serverResponseOK(response))
				throw serverUnknowError();
			
			JSONArray jaUpgradables = response.getJSONArray("APPS");
			Assert.assertNotNull(jaUpgradables);
			
			ArrayList<AppInfo> upgradables = new ArrayList<AppInfo>();
			for (int i = 0, size = jaUpgradables.length(); i < size; i++) {
				
				AppInfo appData = new AppInfo();
				JSONObject joUpgradable = jaUpgradables.getJSONObject(i);
				fillAppItemData(appData, joUpgradable);
					
				upgradables.add(appData);
			}
			
			return upgradables;
		} catch (JSONException e) {
			// The stack trace is printed before being replaced by the generic format error, which
			// keeps no cause.
			e.printStackTrace();
			throw serverResponseFormatError();
		}
	}
	
	/**
	 * Shared by both requestDownloadInfo overloads: sends the prepared request with the token,
	 * then builds the absolute URL, package type and MD5 from the reply.
	 */
	private AppDownloadInfo doRequestDownloadInfo(JSONObject request, String id, IToken token)
			throws CMException {
		
		JSONObject response = requestWithToken(request, token);
		
		try {
			
			if (!serverResponseOK(response))
				throw serverUnknowError();
			
			AppDownloadInfo downloadInfo = new AppDownloadInfo();
			// The id comes from the caller, not the reply.
			downloadInfo.setId(id);
			// Unlike getPicUrl, a failed host lookup here throws CMException, so a returned
			// download info always has a host in its URL.
			downloadInfo.setUrl("http://" + getCMSAddr() + response.getString("URL"));
			// An unrecognised TYPE throws here, so a returned object always has a non-null package
			// type.
			downloadInfo.setPkgType(convertServerPkgType(response));
			downloadInfo.setMD5(response.getString("MD5"));
			return downloadInfo;
		} catch (JSONException e) {
			throw serverResponseFormatError();
		}
	}
	
	

	/**
	 * 请求某个应用的下载信息，包含URL、MD5以及文件包类型
	 * @param token 请求所用的token
	 * @param appId 应用编号
	 * @param targetVersionCode 目标版本的编号
	 * @return 下载所需信息
	 * @throws CMException 网络异常，服务器返回不能理解的数据
	 */
	public AppDownloadInfo requestDownloadInfo(IToken token, String appId, int targetVersionCode)
			throws CMException {
		
		// Sends only TARGETVERSIONCODE, with no local version.
		return doRequestDownloadInfo(downloadInfoRequest(appId, targetVersionCode), appId, token);
	}
	
	public AppDownloadInfo requestDownloadInfo(IToken token, String appId, int targetVersionCode, int localVersionCode)
			throws CMException {
		
		// Same as above plus VERSIONCODE: target 12 and local 10 send TARGETVERSIONCODE 12 and
		// VERSIONCODE 10.
		return doRequestDownloadInfo(downloadInfoRequest(appId, targetVersionCode, localVersionCode), appId, token);
	}
	
	/**
	 * Sends the JSON_VALUE comment command without VER or DEVVER; page and received fill the
	 * nested PAGE object.
	 */
	public List<EvaluationInfo> requestAppEvaluationList(String appId, int page, int received)
			throws CMException {
		
		JSONObject request = new JSONObject();
		try {
			request.put("CMD", JSON_VALUE.FINDCOMMENT);
			request.put("APPID", appId);
			JSONObject pageJO = new JSONObject();
			pageJO.put("NO", page);
			pageJO.put("SIZE", received);
			request.put("PAGE", pageJO);
		} catch (JSONException e) {
			Assert.fail();
			throw clientUnknowError();
		}
		JSONObject response = request(request);
		
		try {
			if (!serverResponseOK(response)) {
				throw serverUnknowError();
			}
			List<EvaluationInfo> evaluationInfos = new ArrayList<EvaluationInfo>();
			EvaluationInfo evaluationInfo;
			JSONArray evaluationJA = response.getJSONArray("COMMENTS");
			JSONObject evaluationJO;
			// Built for each call, so it is never shared between threads; times are read in the
			// device's default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (int i = 0; i < evaluationJA.length(); i++) {
				evaluationJO = evaluationJA.getJSONObject(i);
				evaluationInfo = new EvaluationInfo();
				evaluationInfo.setNickname(evaluationJO.getString("COMMENTBYUSERNAME"));
				evaluationInfo.setEvaluatorHead(evaluationJO.getString("PHOTO"));
				evaluationInfo.setFloor(evaluationJO.getInt("NO"));
				evaluationInfo.setRating((float) evaluationJO.getDouble("STARRATING"));
				evaluationInfo.setComment(evaluationJO.getString("COMMENTS"));
				// A COMMENTTIME in any other layout causes a ParseException, reported as the same
				// format error as a JSON fault.
				evaluationInfo.setEvaluateDate(sdf.parse(evaluationJO.getString("COMMENTTIME")));
				evaluationInfos.add(evaluationInfo);
			}
			return evaluationInfos;
		} catch (JSONException e) {
			throw serverResponseFormatError();
		} catch (ParseException e) {
			throw serverResponseFormatError();
		}
	}
	
	/**
	 * Sends GETARMORY with only APPID; the ARMORY array is looked up again on every loop pass, and
	 * a missing array becomes a format error.
	 */
	public List<ArmoryInfo> requestAppArmoryList(String appId) throws CMException{
		JSONObject request = new JSONObject();
		try {
			request.put("CMD", "GETARMORY");
			request.put("APPID", appId);
		} catch (JSONException e) {
			Assert.fail();
			throw clientUnknowError();
		}
		JSONObject response = request(request);

		try {
			if (!serverResponseOK(response)) {
				throw serverUnknowError();
			}
			List<ArmoryInfo> armoryInfos = new ArrayList<ArmoryInfo>();
			for (int i = 0; i < response.getJSONArray("ARMORY").length(); i++) {
				JSONObject object = response.getJSONArray("ARMORY").getJSONObject(i);
				ArmoryInfo armoryInfo = new ArmoryInfo();
				armoryInfo.setAccountNo(object.getString("ACCOUNT_NO"));
				armoryInfo.setHeroHead(object.getString("PHOTO"));
				armoryInfo.setNickName(object.getString("NICKNAME"));
				// PLAYTIME is read as a long; a missing or non-numeric value fails the whole list.
				armoryInfo.setPlayTime(object.getLong("PLAYTIME"));
				armoryInfos.add(armoryInfo);
			}
			return armoryInfos;
		} catch (JSONException e) {
			throw serverResponseFormatError();
		}
	}
	
	/**
	 * Sends FINDHOTKEYS with paging only; each entry needs HOT_KEY and an integer HEAT.
	 */
	public List<HotKeyInfo> requestAppHotKeyList(int page, int size) throws CMException{
		JSONObject request = new JSONObject();
		try {
			request.put("CMD", "FINDHOTKEYS");
			JSONObject pageJO = new JSONObject();
			pageJO.put("NO", page);
			pageJO.put("SIZE", size);
			request.put("PAGE", pageJO);
		} catch (JSONException e) {
			Assert.fail();
			throw clientUnknowError();
		}
		JSONObject response = request(request);
		try {
			if (!serverResponseOK(response)) {
				throw serverUnknowError();
			}
			List<HotKeyInfo> hotKeyList = new ArrayList<HotKeyInfo>();
			for (int i = 0; i < response.getJSONArray("HOTKEYS").length(); i++) {
				JSONObject object = response.getJSONArray("HOTKEYS").getJSONObject(i);
				HotKeyInfo hotKeyInfo = new HotKeyInfo();
				hotKeyInfo.setHotKey(object.getString("HOT_KEY"));
				hotKeyInfo.setHeat(object.getInt("HEAT"));
				hotKeyList.add(hotKeyInfo);
			}
			return hotKeyList;
		} catch (JSONException e) {
			throw serverResponseFormatError();
		}
	}
	
	/**提交评分信息给服务器
	 * @param accountToken 要评价的用户token
	 * @param appId	要评价的app id
	 * @param rating 评分
	 * @param comment 文字评价
	 * @throws CMException 网络异常，服务器返回不能理解的数据
	 */
	public void requestEvaluate(IToken accountToken, String appId, float rating, String comment)
			throws CMException {
		
		JSONObject request = new JSONObject();
		try {
			request.put("CMD", JSON_VALUE.RECORDCOMMENT);
			request.put("APPID", appId);
			// JSONObject.put rejects NaN or infinite numbers, so such a rating ends in the
			// JSONException branch.
			request.put("STARRATING", rating);
			request.put("COMMENTS", comment);
		} catch (JSONException e) {
			Assert.fail();
			throw clientUnknowError();
		}
		
		// Only the CODE is checked; success returns nothing, and a refusal or transport failure
		// surfaces as CMException.
		JSONObject response = requestWithToken(request, accountToken);
		if (!serverResponseOK(response)) {
			throw serverUnknowError();
		}
	}
	
	/**
	 * Builds the GETURLBYID request; the three-argument overload starts from this object and adds
	 * one field.
	 */
	private JSONObject downloadInfoRequest(String appId, int targetVersionCode)
			throws CMException {
		
		JSONObject request = new JSONObject();
		final String CMD = "GETURLBYID";
		final String VER = "1.0";
		try {
			request.put("CMD", CMD);
			request.put("DEVVER", mDevVer);
			request.put("TARGETVERSIONCODE", targetVersionCode);
			request.put("APPID", appId);
			request.put("VER", VER);
			return request;
		} catch (JSONException e) {
			Assert.fail();
			throw clientUnknowError();
		}
	}
	
	/** 获取应用包下载信息请求
	 * @param appId 应用的id
	 * @param targetVersionCode 目标版本号
	 * @param localversionCode 当前版本号
	 */
	private JSONObject downloadInfoRequest(String appId, int targetVersionCode, int localversionCode)
			throws CMException {
		
		// Reuses the two-argument builder and adds the local version as VERSIONCODE.
		JSONObject request = downloadInfoRequest(appId, targetVersionCode);
		try {
			request.put("VERSIONCODE", localversionCode);
			return request;
		} catch (JSONException e) {
			Assert.fail();
			throw clientUnknowError();
		}
	}
	
	/**
	 * Maps the reply's TYPE with case-sensitive comparisons: "Integer" gives APK, "Fraction"
	 * INCREMENT_APK, "ZipInteger" ZIP, "ZipFraction" INCREMENT_ZIP. A missing TYPE or any other
	 * value falls through to the format error.
	 */
	private AppDownloadInfo.PkgType convertServerPkgType(JSONObject response)
			throws CMException {
		
		try {
			if ("Integer".equals(response.getString("TYPE"))) {
				return AppDownloadInfo.PkgType.APK;
			} else if ("Fraction".equals(response.getString("TYPE"))) {
				return AppDownloadInfo.PkgType.INCREMENT_APK;
			} else if ("ZipInteger".equals(response.getString("TYPE"))) {
				return AppDownloadInfo.PkgType.ZIP;
			} else if ("ZipFraction".equals(response.getString("TYPE"))) {
				return AppDownloadInfo.PkgType.INCREMENT_ZIP;
			}
		} catch (JSONException e) {
			
		}
		
		throw serverResponseFormatError();
	}
	
	/**
	 * Extends TransceiverException, so code that catches the transceiver's exception also catches
	 * every error from this class.
	 */
	public static class CMException extends JSONTransceiver.TransceiverException {
		
		private static final long serialVersionUID = -1246390832364337862L;

		public CMException() {
			super();
		}

		public CMException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public CMException(String detailMessage) {
			super(detailMessage);
		}

		public CMException(Throwable throwable) {
			super(throwable);
		}
	}
	
	/**
	 * Numeric fields start at -1 so a caller can tell "never filled" from a real 0; mRankChange
	 * and mVersionCode start at 0 instead. The screenshot list starts empty, and its getter
	 * returns the stored list itself.
	 */
	public static class AppInfo {
		
		private String mId;
		private String mName;
		private String mPkgName;
		private String mIconUrl;
		private String mProvider;
		private float mRating = -1;
		private int mRatingCount = -1;
		private int mPrice = -1;
		private int mSize = -1;
		private String mVersionName;
		private String mUpdateTime;
		private String mDesc;
		private int mUpdateFlag = -1;
		private int mRankChange;
		private int mDownloadCount = -1;
		private int mVersionCode;
		private String mRaidersURL;
		private List<String> mScreenshotsUrl = new ArrayList<String>();

		public String getId() {
			return mId;
		}
		public void setId(String id) {
			mId = id;
		}
		public String getName() {
			return mName;
		}
		public void setName(String name) {
			mName = name;
		}
		public String getPkgName() {
			return mPkgName;
		}
		public void setPkgName(String pkgName) {
			mPkgName = pkgName;
		}
		public String getIconUrl() {
			return mIconUrl;
		}
		public void setIconUrl(String iconUrl) {
			mIconUrl = iconUrl;
		}
		public String getProvider() {
			return mProvider;
		}
		public void setProvider(String provider) {
			mProvider = provider;
		}
		public float getRating() {
			return mRating;
		}
		public void setRating(float rating) {
			mRating = rating;
		}
		public int getRatingCount() {
			return mRatingCount;
		}
		public void setRatingCount(int ratingCount) {
			mRatingCount = ratingCount;
		}
		public int getPrice() {
			return mPrice;
		}
		public void setPrice(int price) {
			mPrice = price;
		}
		public int getSize() {
			return mSize;
		}
		public void setSize(int size) {
			mSize = size;
		}
		public String getVersionName() {
			return mVersionName;
		}
		public void setVersionName(String version) {
			mVersionName = version;
		}
		/**
		 * 保存版本号
		 * @param versionCode
		 */
		public void setVersionCode(int versionCode) {
			mVersionCode = versionCode;
		}
		public int getVersionCode() {
			return mVersionCode;
		}
		public String getUpdateTime() {
			return mUpdateTime;
		}
		public void setUpdateTime(String updateTime) {
			mUpdateTime = updateTime;
		}
		public String getDesc() {
			return mDesc;
		}
		public void setDesc(String desc) {
			mDesc = desc;
		}
		public List<String> getScreenshotsUrl() {
			return mScreenshotsUrl;
		}
		public void setScreenshotsUrl(List<String> screenshotsUrl) {
			this.mScreenshotsUrl = screenshotsUrl;
		}
		public void setRaidersURL(String url){
			mRaidersURL = url;
		}
		public String getRaidersURL(){
			return mRaidersURL;
		}
		/**
		 * 用于表示应用是否有更新版本的标识
		 * @param flag
		 */
		public void setUpdateFlag(int flag){
			mUpdateFlag = flag;
		}
		public int getUpdateFlag(){
			return mUpdateFlag;
		}
		public void setRankChange(int change){
			mRankChange = change;
		}
		public int getRankChange(){
			return mRankChange;
		}
		public void setDownloadCount(int downloadCount){
			mDownloadCount = downloadCount;
		}
		public int getDownloadCount(){
			return mDownloadCount;
		}
		
	}
	
	/**
	 * mId keeps the combined "TYPE_ID" form produced by requestCategoryText and requestChildren.
	 */
	public static class CategoryInfo {
		
		private String mId;
		private String mName;
		private String mDesc;
		private String mIconUrl;

		public String getId() {
			return mId;
		}
		public void setId(String id) {
			mId = id;
		}
		public String getName() {
			return mName;
		}
		public void setName(String name) {
			mName = name;
		}
		public String getDesc() {
			return mDesc;
		}
		public void setDesc(String desc) {
			mDesc = desc;
		}
		public String getIconUrl() {
			return mIconUrl;
		}
		public void setIconUrl(String iconUrl) {
			mIconUrl = iconUrl;
		}
	}
	
	/**
	 * Holds what doRequestDownloadInfo derives: caller id, absolute URL, package type and MD5
	 * string.
	 */
	public static class AppDownloadInfo {
		
		/**
		 * Full or incremental package, as an APK or as a ZIP, chosen by convertServerPkgType.
		 */
		public static enum PkgType {
			APK, INCREMENT_APK, ZIP, INCREMENT_ZIP
		}
		
		private String mId;
		private String mUrl;
		private PkgType mPkgType;
		private String mMD5;
		
		public String getId() {
			return mId;
		}
		
		public void setId(String id) {
			mId = id;
		}
		
		public String getUrl() {
			return mUrl;
		}
		
		public void setUrl(String url) {
			mUrl = url;
		}
		
		public PkgType getPkgType() {
			return mPkgType;
		}
		
		public void setPkgType(PkgType pkgType) {
			mPkgType = pkgType;
		}
		
		public String getMD5() {
			return mMD5;
		}
		
		public void setMD5(String md5) {
			mMD5 = md5;
		}
	}
	
	/**
	 * Splits and joins combined node ids; used as a regex in split, where "_" has no special
	 * meaning.
	 */
	private static final String SEPARATOR = "_";
	/**
	 * Scheme prefix used by getPicUrl.
	 */
	private static final String HTTP = "http://";
	
	/**
	 * One parsed comment from requestAppEvaluationList; the date is already parsed from
	 * COMMENTTIME.
	 */
	public static class EvaluationInfo {
		//评价者昵称
		private String mNickname;
		//评价者头像路径
		private String mEvaluatorHead;
		//评分
		private float mRating;
		//评价
		private String mComment;
		//楼层
		private int mFloor;
		//评价时间
		private Date mEvaluateDate;
		
		public String getNickname() {
			return mNickname;
		}
		public void setNickname(String nickname) {
			this.mNickname = nickname;
		}
		public String getEvaluatorHead() {
			return mEvaluatorHead;
		}
		public void setEvaluatorHead(String evaluatorHead) {
			this.mEvaluatorHead = evaluatorHead;
		}
		public float getRating() {
			return mRating;
		}
		public void setRating(float rating) {
			this.mRating = rating;
		}
		public String getComment() {
			return mComment;
		}
		public void setComment(String comment) {
			this.mComment = comment;
		}
		public int getFloor() {
			return mFloor;
		}
		public void setFloor(int floor) {
			this.mFloor = floor;
		}
		public Date getEvaluateDate() {
			return mEvaluateDate;
		}
		public void setEvaluateDate(Date evaluateDate) {
			this.mEvaluateDate = evaluateDate;
		}
	}
	
	/**
	 * One entry from the ARMORY array in requestAppArmoryList.
	 */
	public static class ArmoryInfo{
		//用户账号编号
		private String mAccountNo;
		//用户昵称
		private String mNickName;
		//头像地址
		private String mHeroHead;
		//游戏时长
		private long mPlayTime;
		
		public long getPlayTime() {
			return mPlayTime;
		}
		public void setPlayTime(long playTime) {
			this.mPlayTime = playTime;
		}
		public String getAccountNo() {
			return mAccountNo;
		}
		public void setAccountNo(String accountNo) {
			this.mAccountNo = accountNo;
		}
		public String getNickName() {
			return mNickName;
		}
		public void setNickName(String nickName) {
			this.mNickName = nickName;
		}
		public String getHeroHead() {
			return mHeroHead;
		}
		public void setHeroHead(String heroHead) {
			this.mHeroHead = heroHead;
		}
	}
	
	/**
	 * One entry from the HOTKEYS array in requestAppHotKeyList.
	 */
	public static class HotKeyInfo{
		//热度
		private int mHeat;
		//关键字
		private String mHotKey;
		public int getHeat() {
			return mHeat;
		}
		public void setHeat(int heat) {
			this.mHeat = heat;
		}
		public String getHotKey() {
			return mHotKey;
		}
		public void setHotKey(String hotKey) {
			this.mHotKey = hotKey;
		}
	}
}

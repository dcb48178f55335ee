/*
 * Parses an ad-server JSON reply into an AdsInformation holding one AdLunModel. getInfor requires
 * response.result to be "200", then copies the fields of response.data and builds one
 * ContentModel, with a nested LdpModel, per element of data.content. Any missing key or wrong type
 * throws JSONException, which is caught and turns the whole result into null. A null or empty
 * input, or any other result code, also yields null.
 */
package tv.huan.sdk.ad.dataprocessing;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.huan.sdk.ad.javabean.AdLunModel;
import tv.huan.sdk.ad.javabean.AdsInformation;
import tv.huan.sdk.ad.javabean.ContentModel;
import tv.huan.sdk.ad.javabean.LdpModel;

public class AdJson {

	public static AdsInformation getInfor(String str) {
		AdsInformation adsInfo = null;
		AdLunModel adLunModel;
		JSONArray content;
		JSONObject jsonLdp;
		ArrayList<ContentModel> contents;
		ContentModel contentModel;
		LdpModel ldp;
		if (str == null || "".equals(str)) {
			return adsInfo;
	    }
		Log.e("mine", "str value is " + str);
		adsInfo = new AdsInformation();
		adLunModel = new AdLunModel();
		contents = new ArrayList<ContentModel>();
		try {
			JSONObject jsonObject = new JSONObject(str);
			JSONObject response = jsonObject.getJSONObject("response");
			// get returns the raw value, and equals("200") holds only for a JSON string; a numeric
			// 200 fails the test and the method returns null.
			if (response.get("result").equals("200")) {
				JSONObject JSONdata = response.getJSONObject("data");
				Log.e("mine", "jsonObject is " + jsonObject.toString());
				// getString fails on a missing key but converts numbers to text, so a width given
				// as 640 is stored as "640".
				adLunModel.setStrclass(JSONdata.getString("class"));
				adLunModel.setWidth(JSONdata.getString("width"));
				adLunModel.setHeight(JSONdata.getString("height"));
				adLunModel.setPid(JSONdata.getString("pid"));
				adLunModel.setInterval(JSONdata.getString("interval"));
				adLunModel.setShowTime(JSONdata.getString("showTime"));
				adLunModel.setLocation(JSONdata.getString("location"));

				content = JSONdata.getJSONArray("content");
				for (int i = 0; i < content.length(); i++) {
					JSONObject jsonobj = content.getJSONObject(i);
					Log.e("mine", "jsonobj is  " + jsonobj.toString());
					contentModel = new ContentModel();

					contentModel.setSrc(jsonobj.getString("src"));
					contentModel.setClickm(jsonobj.getString("clickm"));
					// Each element needs an ldp object with all six keys; one element lacking any
					// of them discards the whole reply, not just that element.
					jsonLdp = jsonobj.getJSONObject("ldp");
					ldp = new LdpModel();
					ldp.setActivity(jsonLdp.getString("Activity"));
					ldp.setPackage((jsonLdp.getString("Package")));
					ldp.setTBDAPPID((jsonLdp.getString("TBDAPPID")));
					ldp.setAPPID((jsonLdp.getString("APPID")));
					ldp.setViewType((jsonLdp.getString("ViewType")));
					ldp.setURL((jsonLdp.getString("URL")));
					contentModel.setLdp(ldp);

					contentModel.setLdpType(jsonobj.getString("ldptype"));
					contentModel.setLength(jsonobj.getString("length"));
					contentModel.setPosition(jsonobj.getString("position"));
					contentModel.setPvm(jsonobj.getString("pvm"));
					contentModel.setPvtpm(jsonobj.getString("pvtpm"));
					contentModel.setType(jsonobj.getString("type"));

					contents.add(contentModel);
				}
				// An empty content array leaves the model's content unset rather than setting an
				// empty list.
				if (contents.size() > 0) {
					adLunModel.setContent(contents);
				}
				adsInfo.setAdLunModel(adLunModel);
				return adsInfo;
			}
			adsInfo = null;
		} catch (JSONException e) {
			e.printStackTrace();
			adsInfo = null;
		}
		return adsInfo;
	}
}

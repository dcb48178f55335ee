/*
 * Builds a GETADAPTEDKEY request, sends it through JSONTransceiver and turns the reply into an
 * AdaptedApp holding one AdaptedKey per KEYS entry. Transport errors, non-100 codes and malformed
 * replies all come out as KeyAdapterException.
 */
package com.talvora.app.keyadapter.protocol;

import android.content.Context;

import com.talvora.app.keyadapter.AdaptedApp;
import com.talvora.sdk.communication.JSONTransceiver;
import com.talvora.sdk.communication.ServerException;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key adaptations over JSONTransceiver (server type KKK).
 * Request: {CMD:"GETADAPTEDKEY", VER, PKGNAME, VERSION, APPVERSION, SCREENWIDTH, SCREENHEIGHT}.
 * Reply: {CODE, VER, FLAG (1 adapted, 2 refetch after expiry, 3 never), EXPIRED (ms since 1970),
 * ISPROMPT (0/1), MODEDESC, KEYS:[{ID, X, Y, OFFSET, DESCRIPTION, KEYBOARDVALUE}]}; X and Y are
 * screen pixels of the requested size, -1 for an unmapped key, 0/0 for a keyboard key.
 */
public class KeyAdapterProtocol {
	private final Context mContext;

	public KeyAdapterProtocol(Context context) {
		mContext = context;
	}

	public AdaptedApp getAdaptedKeyFromServer(String pkgName, String version, String appVersion,
			int screenWidth, int screenHeight) throws KeyAdapterException {
		JSONObject request = new JSONObject();
		try {
			request.put("CMD", "GETADAPTEDKEY");//命令号
			request.put("VER", "1.0");//版本号
			request.put("PKGNAME", pkgName);
			request.put("VERSION", version);
			request.put("APPVERSION", appVersion);
			request.put("SCREENWIDTH", screenWidth);
			request.put("SCREENHEIGHT", screenHeight);
		} catch (JSONException e) {
			Assert.fail();
			throw new KeyAdapterException("Unknow client error.");
		}

		JSONObject response = request(request);
		try {
			// Any CODE other than 100 is a server failure; the code becomes the cause through
			// ServerException.createByServerCode.
			if (100 != response.getInt("CODE")) {
				throw new KeyAdapterException("Server inner error.",
						ServerException.createByServerCode(response.getInt("CODE")));
			}
			// EXPIRED and FLAG are required, so a missing one ends in the format error below; a
			// missing ISPROMPT counts as false and a missing MODEDESC as an empty string.
			AdaptedApp app = new AdaptedApp(pkgName, appVersion, response.getLong("EXPIRED"),
					response.getInt("FLAG"), 1 == response.optInt("ISPROMPT"), response.optString("MODEDESC"));
			JSONArray keys = response.optJSONArray("KEYS");
			// A reply without KEYS gives an app with no keys.
			for (int i = 0; keys != null && i < keys.length(); i++) {
				JSONObject key = keys.getJSONObject(i);
				// ID, X and Y are required per key; OFFSET and KEYBOARDVALUE default to 0 and
				// DESCRIPTION to an empty string.
				app.addKey(new AdaptedApp.AdaptedKey(key.getInt("ID"), key.getInt("X"), key.getInt("Y"),
						key.optInt("OFFSET"), key.optString("DESCRIPTION"), key.optInt("KEYBOARDVALUE")));
			}
			return app;
		} catch (JSONException e) {
			throw new KeyAdapterException("Server inner error.", new ServerException("Server response format error."));
		}
	}

	private JSONObject request(JSONObject request) throws KeyAdapterException {
		try {
			// A new JSONTransceiver is made per request; its exception is rewrapped with the same
			// message and kept as the cause.
			return new JSONTransceiver(mContext).request(JSONTransceiver.SERVER.KKK, request);
		} catch (JSONTransceiver.TransceiverException e) {
			throw new KeyAdapterException(e.getMessage(), e);
		}
	}

	/**
	 * Extends TransceiverException, so a caller catching that type also catches this one.
	 */
	public static class KeyAdapterException extends JSONTransceiver.TransceiverException {
		private static final long serialVersionUID = -3172309874566391045L;

		public KeyAdapterException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public KeyAdapterException(String detailMessage) {
			super(detailMessage);
		}
	}
}

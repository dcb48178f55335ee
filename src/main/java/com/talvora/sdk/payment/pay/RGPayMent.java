/*
 * Builds order JSON from an OrderInfo and uses it two ways: sent with a command to the billing
 * server, or encoded into a QR code bitmap. payMent and Recharge each start their own thread. On
 * that thread the request goes through JSONTransceiver with a token, and the CODE field of the
 * answer is read. Every outcome, including exceptions, reaches the OnResponse through the
 * main-thread handler. The QR methods run on the caller's thread and return null when encoding
 * fails.
 */
package com.talvora.sdk.payment.pay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talvora.pay.model.OrderInfo;
import com.talvora.sdk.communication.JSONTransceiver;
import com.talvora.sdk.communication.Tokens;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays an order from the signed-in account's balance, asks for the recharge page, and draws the
 * order as a QR code for paying by phone. Pay and recharge requests go to the billing server (UAS)
 * with the account's token, on a worker thread; answers come back on the main thread.
 */
public class RGPayMent {

	/**
	 * These are the texts handed to OnResponse. A failure caused by an exception passes the
	 * exception's message instead, and a successful recharge passes the URL rather than a
	 * constant.
	 */
	public static final String MSG_PAY_SUCCEED = "Payment succeeded.";
	public static final String MSG_PAY_REFUSED = "Payment refused.";
	public static final String MSG_RECHARGE_FAILED = "No recharge page.";

	private static final String VER = "1.0";
	private static final int QR_SIZE = 300;

	private final Context mContext;
	/**
	 * Bound to the main looper, so every OnResponse callback runs on the main thread, whichever
	 * thread finished the request.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public RGPayMent(Context context) {
		mContext = context;
	}

	public interface OnResponse {
		void onSucceed(String msg);

		void onFailed(String msg);
	}

	/**
	 * 余额支付：服务器从当前账户扣除订单的Much值
	 */
	public void payMent(OrderInfo orderInfo, final OnResponse response) {
		// Built on the caller's thread, so the OrderInfo is read before the worker thread starts.
		final JSONObject request = orderJSON(orderInfo);
		try {
			request.put("CMD", "PAYMENT");//命令号
			request.put("VER", VER);//版本号
		} catch (JSONException e) {
			reportFailed(response, e.getMessage());
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject result = requestWithToken(request);
					// Only CODE 100 counts as paid; any other value is refused. A missing CODE
					// makes getInt throw JSONException, which ends in onFailed with that
					// exception's message.
					if (100 == result.getInt("CODE")) {
						reportSucceed(response, MSG_PAY_SUCCEED);
					} else {
						reportFailed(response, MSG_PAY_REFUSED);
					}
				} catch (JSONTransceiver.TransceiverException e) {
					reportFailed(response, e.getMessage());
				} catch (JSONException e) {
					reportFailed(response, e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * 充值：服务器返回当前账户的充值页面地址
	 */
	public void Recharge(final OnResponse response) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject request = new JSONObject();
					request.put("CMD", "GETRECHARGEURL");//命令号
					request.put("VER", VER);//版本号
					JSONObject result = requestWithToken(request);
					// optString gives an empty string when URL is absent, so the isEmpty check
					// below also covers a missing field.
					String url = result.optString("URL");
					if (100 == result.getInt("CODE") && !TextUtils.isEmpty(url)) {
						reportSucceed(response, url);
					} else {
						reportFailed(response, MSG_RECHARGE_FAILED);
					}
				} catch (JSONTransceiver.TransceiverException e) {
					reportFailed(response, e.getMessage());
				} catch (JSONException e) {
					reportFailed(response, e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * 当面付Offline：订单信息的二维码，手机端用自己的账户支付
	 */
	public Bitmap generateOfflineCode(OrderInfo orderInfo) {
		// Same fields as the payment request, but without CMD or VER, and not sent anywhere.
		return qrCode(orderJSON(orderInfo).toString());
	}

	/**
	 * 当面付Online：订单信息和当前账户token的二维码，手机端为本机账户支付
	 */
	public Bitmap generateOnlineQRCode(OrderInfo orderInfo, String token) {
		JSONObject content = orderJSON(orderInfo);
		try {
			// The token passed in by the caller is added to the order fields; the rest of the
			// content matches the offline code.
			content.put("TOKEN", token);
		} catch (JSONException e) {
			return null;
		}
		return qrCode(content.toString());
	}

	private JSONObject requestWithToken(JSONObject request) throws JSONTransceiver.TransceiverException {
		// A new transceiver is made for each request, and the token is fetched again at each call.
		return new JSONTransceiver(mContext).requestWithToken(JSONTransceiver.SERVER.UAS, request,
				Tokens.notAllowOverdueToken(mContext));
	}

	/**
	 * Fills the fields shared by the payment request and both QR codes.
	 */
	private static JSONObject orderJSON(OrderInfo orderInfo) {
		JSONObject order = new JSONObject();
		try {
			order.put("ORDERNO", orderInfo.getAppSerialNo());//订单序列号
			order.put("PARTERID", orderInfo.getParterId());//合作商
			order.put("APPENCSTRING", orderInfo.getAppEncString());//APP加密串
			order.put("ENCSTRING", orderInfo.getEncString());//订单加密串
			order.put("CREDIT", orderInfo.getCredit());//Much值
			order.put("NOTICEURL", orderInfo.getNoticeUrl());//通知url
			order.put("BACKURL", orderInfo.getBackUrl());
			order.put("PRODNAME", orderInfo.getProdName());
			order.put("DESC", orderInfo.getDesc());
			order.put("ORDEREXTEND", orderInfo.getOrderExtend());
			order.put("DATE", orderInfo.getDate());
		} catch (JSONException e) {
		}
		return order;
	}

	private static Bitmap qrCode(String content) {
		// UTF-8 hint so that non-ASCII text, such as a product name, is encoded as UTF-8 bytes
		// inside the code.
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
		} catch (WriterException e) {
			return null;
		}
		// The size is taken from the matrix, not from QR_SIZE, so the pixel array always matches
		// what the writer returned.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// A set module becomes a black pixel and an unset one white; row-major index, e.g.
				// x 2 on row 1 of a 300-wide matrix is 302.
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * Posts even when called on the main thread, so the callback always runs after the current
	 * call returns.
	 */
	private void reportSucceed(final OnResponse response, final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				response.onSucceed(msg);
			}
		});
	}

	private void reportFailed(final OnResponse response, final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				response.onFailed(msg);
			}
		});
	}
}

/*
 * Sends one request and fills the given response: the request's parser writes it into a JSON
 * object, URLData sends that text, over HTTPS when the request asks for it, and the response's
 * parser reads the reply JSON into the caller's response.
 */
package tv.huan.sdk.uc.service;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import tv.huan.sdk.uc.common.URLData;
import tv.huan.sdk.uc.vo.BaseRequest;
import tv.huan.sdk.uc.vo.BaseResponse;

public class UCService {

	public BaseResponse getResponse(BaseRequest request, BaseResponse response) {
		// With either argument missing, nothing is sent and null comes back.
		if (request == null || response == null) {
			return null;
		} else {
			try {
				// 从请求获取JSON字符串
				JSONObject requestjo = new JSONObject();
				request.getRequestParser().convert(request, requestjo);
				// 请求+获取响应JSON字符串
				String sResp = URLData.getURLContent(requestjo.toString(),
						request.isHttps());
				// 从响应JSON字符串解析响应结果
				JSONObject respjo = new JSONObject(sResp);
				response.getResponseParser().convert(respjo, response);
			} catch (JSONException e) {
				// Only JSONException is caught here; the parser's error hook still runs on the
				// response before the caller gets null.
				response.getResponseParser().parseError(null, response);
				response = null;
			}
		}
		return response;
	}
}

/*
 * Request for a user's basic data: the constructor fixes the action name and its parser, and the
 * user starts as an empty GenericUser so callers can fill it without setting one.
 */
package tv.huan.sdk.uc.vo.request;

import tv.huan.sdk.uc.parser.request.GetBasicDataByHuanidRequestParser;
import tv.huan.sdk.uc.vo.BaseRequest;
import tv.huan.sdk.uc.vo.GenericUser;

public class GetBasicDataByHuanidRequest extends BaseRequest {

	private GenericUser user = new GenericUser();

	public GetBasicDataByHuanidRequest() {
		action = "GetBasicDataByHuanid";
		requestParser = new GetBasicDataByHuanidRequestParser();
	}

	public GenericUser getUser() {
		return user;
	}

	public void setUser(GenericUser user) {
		this.user = user;
	}

}

/*
 * Request for the devices of a user: the constructor fixes the action name and its parser, and the
 * user starts as an empty GenericUser ready to fill.
 */
package tv.huan.sdk.uc.vo.request;

import tv.huan.sdk.uc.parser.request.GetUserDeviceListRequestParser;
import tv.huan.sdk.uc.vo.BaseRequest;
import tv.huan.sdk.uc.vo.GenericUser;

public class GetUserDeviceListRequest extends BaseRequest {
	private GenericUser user = new GenericUser();

	public GetUserDeviceListRequest() {
		action = "GetUserDeviceList";
		requestParser = new GetUserDeviceListRequestParser();
	}

	public GenericUser getUser() {
		return user;
	}

	public void setUser(GenericUser user) {
		this.user = user;
	}

}

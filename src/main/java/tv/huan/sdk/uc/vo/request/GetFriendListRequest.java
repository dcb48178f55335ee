/*
 * Request for a user's friend list: the constructor fixes the action name and its parser, and the
 * user starts non-null so callers can fill it directly.
 */
package tv.huan.sdk.uc.vo.request;

import tv.huan.sdk.uc.parser.request.GetFriendListRequestParser;
import tv.huan.sdk.uc.vo.BaseRequest;
import tv.huan.sdk.uc.vo.GenericUser;

public class GetFriendListRequest extends BaseRequest {
	private GenericUser user = new GenericUser();

	public GetFriendListRequest() {
		action = "GetFriendList";
		requestParser = new GetFriendListRequestParser();
	}

	public GenericUser getUser() {
		return user;
	}

	public void setUser(GenericUser user) {
		this.user = user;
	}

}

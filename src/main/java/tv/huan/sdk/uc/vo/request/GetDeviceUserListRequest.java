/*
 * Request for a device's users: the constructor fixes the action name and its parser, and the
 * device starts as an empty GenericDevice so callers can fill it without replacing it.
 */
package tv.huan.sdk.uc.vo.request;

import tv.huan.sdk.uc.parser.request.GetDeviceUserListRequestParser;
import tv.huan.sdk.uc.vo.BaseRequest;
import tv.huan.sdk.uc.vo.GenericDevice;

public class GetDeviceUserListRequest extends BaseRequest {

	private GenericDevice device = new GenericDevice();

	public GetDeviceUserListRequest() {
		action = "GetDeviceUserList";
		requestParser = new GetDeviceUserListRequestParser();
	}

	public GenericDevice getDevice() {
		return device;
	}

	public void setDevice(GenericDevice device) {
		this.device = device;
	}

}

/*
 * Result of the device user list call: the constructor attaches the parser that UCService hands
 * the reply JSON to, along with this object, so the parsed data lands here through the setters.
 */
package tv.huan.sdk.uc.vo.response;

import java.util.List;

import tv.huan.sdk.uc.parser.response.GetDeviceUserListResponseParser;
import tv.huan.sdk.uc.vo.BaseResponse;

public class GetDeviceUserListResponse extends BaseResponse {

	/**
	 * Null until setUsers is called; it stays null if parsing never sets it.
	 */
	private List<User> users;

	public GetDeviceUserListResponse() {
		responseParser = new GetDeviceUserListResponseParser();
	}

	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}

	/**
	 * A non-static inner class, so creating a User needs an enclosing response, as in response.new
	 * User(). Its fields are boxed types, so a value absent from the reply can stay null instead
	 * of becoming zero.
	 */
	public class User {
		private Long huanid;
		private String logname;
		private Long mobile;
		private String email;
		private String nickname;
		private Integer avatarid;
		private Integer userrole;
		private Integer holdpwd;
		private Integer autologin;
		private Integer loginstatus;

		public Long getHuanid() {
			return huanid;
		}

		public void setHuanid(Long huanid) {
			this.huanid = huanid;
		}

		public String getLogname() {
			return logname;
		}

		public void setLogname(String logname) {
			this.logname = logname;
		}

		public Long getMobile() {
			return mobile;
		}

		public void setMobile(Long mobile) {
			this.mobile = mobile;
		}

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public Integer getAvatarid() {
			return avatarid;
		}

		public void setAvatarid(Integer avatarid) {
			this.avatarid = avatarid;
		}

		public Integer getUserrole() {
			return userrole;
		}

		public void setUserrole(Integer userrole) {
			this.userrole = userrole;
		}

		public Integer getHoldpwd() {
			return holdpwd;
		}

		public void setHoldpwd(Integer holdpwd) {
			this.holdpwd = holdpwd;
		}

		public Integer getAutologin() {
			return autologin;
		}

		public void setAutologin(Integer autologin) {
			this.autologin = autologin;
		}

		public Integer getLoginstatus() {
			return loginstatus;
		}

		public void setLoginstatus(Integer loginstatus) {
			this.loginstatus = loginstatus;
		}

	}

}

/*
 * Mutable bean of six string fields whose getters and setters pass values in and out unchanged; in
 * the JSON held by AdServerConnectionTask, it appears as the ldp object of each content entry.
 */
package tv.huan.sdk.ad.javabean;

public class LdpModel {
	private String URL;  
	private String ViewType;  
	private String APPID;   
	private String TBDAPPID; 
	private String Package; 
	private String Activity;
	public String getURL() {
		return URL;
	}
	public void setURL(String URL) {
		this.URL = URL;
	}
	public String getViewType() {
		return ViewType;
	}
	public void setViewType(String viewType) {
		ViewType = viewType;
	}
	public String getAPPID() {
		return APPID;
	}
	public void setAPPID(String aPPID) {
		APPID = aPPID;
	}
	public String getTBDAPPID() {
		return TBDAPPID;
	}
	public void setTBDAPPID(String TBDAPPID) {
		this.TBDAPPID = TBDAPPID;
	}
	public String getPackage() {
		return Package;
	}
	/**
	 * The parameter cannot be named package, because that is a Java keyword.
	 */
	public void setPackage(String package1) {
		Package = package1;
	}
	public String getActivity() {
		return Activity;
	}
	public void setActivity(String activity) {
		Activity = activity;
	}
	
	
}

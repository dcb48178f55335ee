/*
 * Mutable bean for one content entry of an ad response: plain string fields plus a nested
 * LdpModel, each filled by its own setter with no validation.
 */
package tv.huan.sdk.ad.javabean;

public class ContentModel {
	
	private String src;	
	private String type;   
	private String position;   
	private String ldpType;   
	private LdpModel ldp;
	/**
	 * Stored as text, so a caller must parse it before using it as a number.
	 */
	private String length;   
	private String clickm;  
	/**
	 * Holds a URL string; in the JSON held by AdServerConnectionTask, the pvm and pvtpm keys carry
	 * URLs whose parameters are separated by ^.
	 */
	private String pvm;   
	private String pvtpm;  
	
	public void setLdp(LdpModel ldp) {
		this.ldp = ldp;
	}

	public String getSrc() {
		return src;
	}
	
	public void setSrc(String src) {
		this.src = src;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getPosition() {
		return position;
	}
	
	public void setPosition(String position) {
		this.position = position;
	}

	public String getLdpType() {
		return ldpType;
	}

	public void setLdpType(String ldpType) {
		this.ldpType = ldpType;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public String getClickm() {
		return clickm;
	}
	
	public void setClickm(String clickm) {
		this.clickm = clickm;
	}
	
	public String getPvm() {
		return pvm;
	}
	
	public void setPvm(String pvm) {
		this.pvm = pvm;
	}
	
	public String getPvtpm() {
		return pvtpm;
	}
	
	public void setPvtpm(String pvtpm) {
		this.pvtpm = pvtpm;
	}

}

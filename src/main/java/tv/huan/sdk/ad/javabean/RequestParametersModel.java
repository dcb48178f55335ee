package tv.huan.sdk.ad.javabean;

/**
 * 广告请求参数 实体类
 * 
 */
public class RequestParametersModel {
	/**
	 * 广告顺序
	 */
	private Integer ao = 1;
	/**
	 * 广告类型
	 */
	private AdType adtype = null;
	/**
	 * 一号位：内容和广告类型
	 */
	private String onecontent = "img";
	/**
	 * 二号位：内容和广告类型
	 */
	private String twocontent = "video";
	
	/**
	 * 位置信息
	 */
	private String app = null;

	/**
	 * 广告构造参数对象
	 * 
	 * @param ao
	 *            广告顺序
	 * @param adtype
	 *            广告类型
	 * @param onecontent
	 *            内容类型一号位
	 * @param twocontent
	 *            内容类型二号位
	 * @param position
	 *            位置信息
	 */
	public RequestParametersModel(Integer ao, AdType adtype, String onecontent,
			String twocontent, String position) {
		// Every default is overwritten here, so null for ao or a content slot stays null instead
		// of 1, img or video.
		this.ao = ao;
		this.adtype = adtype;
		this.onecontent = onecontent;
		this.twocontent = twocontent;
		// The position argument is stored as app and is read back through getApp.
		this.app = position;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	/**
	 * 广告类型
	 * 
	 * @return
	 */
	public AdType getAdtype() {
		return adtype;
	}

	public void setAdtype(AdType adtype) {
		this.adtype = adtype;
	}

	/**
	 * 广告顺序
	 * 
	 * @return
	 */
	public Integer getAo() {
		return ao;
	}

	/**
	 * ao is an Integer, so it may be null; callers that unbox it must check first.
	 */
	public void setAo(Integer ao) {
		this.ao = ao;
	}

	/**
	 * 一号位内容
	 * 
	 * @return
	 */
	public String getOnecontent() {
		return onecontent;
	}

	public void setOnecontent(String onecontent) {
		this.onecontent = onecontent;
	}

	/**
	 * 二号位内容
	 * 
	 * @return
	 */
	public String getTwocontent() {
		return twocontent;
	}

	public void setTwocontent(String twocontent) {
		this.twocontent = twocontent;
	}

}

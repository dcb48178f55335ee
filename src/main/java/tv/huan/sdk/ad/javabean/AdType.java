package tv.huan.sdk.ad.javabean;

/**
 * 
 * This enum is used to AD_TYPE_ID
 */
public enum AdType {
	/**
	 * 顶部图片广告ID
	 */
	TOP_ADS("HUAN-SDK-DBTLGGS-720"),
	/**
	 * 四个操作按钮广告ID
	 */
	BUTTON_ADS("HUAN-SDK-ANGG-720"),
	/**
	 * 底部字幕广告ID
	 */
	BOTTOM_BANNER_ADS("HUAN-SDK-DBTLGGX-720"),
	/**
	 * 插播广告ID
	 */
	IMGAE_BUFFER_ADS("HUAN-SDK-FMGG-720");

	private String ADS_TYPE_ID;

	/**
	 * 
	 * @param ads_type_id
	 *            :huan SDK广告唯一标识 pid=
	 */
	private AdType(String ads_type_id) {
		this.ADS_TYPE_ID = ads_type_id;
	}

	/**
	 * Returns the ID string, so joining a constant into a string yields its ID rather than its
	 * enum name.
	 */
	public String toString() {
		return ADS_TYPE_ID;
	}

	public String getADS_TYPE_ID() {
		return ADS_TYPE_ID;
	}

	/**
	 * Changes the ID of the shared enum constant for all users in the process.
	 */
	public void setADS_TYPE_ID(String ADS_TYPE_ID) {
		this.ADS_TYPE_ID = ADS_TYPE_ID;
	}
}

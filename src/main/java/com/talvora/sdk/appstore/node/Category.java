/*
 * Store node adding a name, icon URL and description to Node's id; it overrides no parcel method,
 * so a parcel carries only the id while serialization keeps every field.
 */
package com.talvora.sdk.appstore.node;

/**
 * A category, special or top list of the store; its id names the kind, e.g. Category_2,
 * Special_-1, Toplist_1.
 */
public class Category extends Node {
	private static final long serialVersionUID = 1L;

	private String mName;
	private String mIconUrl;
	private String mDesc;

	public Category(String id) {
		super(id);
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.mIconUrl = iconUrl;
	}

	public String getDesc() {
		return mDesc;
	}

	public void setDesc(String desc) {
		this.mDesc = desc;
	}
}

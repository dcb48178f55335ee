/*
 * Holds key-mapping data for one app package: its version, expiry time, flag, prompt setting and
 * mode text, plus an ordered list of AdaptedKey entries that each place a key ID at screen
 * coordinates. Both classes are Serializable with fixed serialVersionUID values, so changing their
 * fields affects reading objects stored earlier. The key list is created in each constructor and
 * returned by reference, so callers that modify it change this object.
 */
package com.talvora.app.keyadapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdaptedApp implements Serializable{
	/**
	 * These key IDs are matched against AdaptedKey.getKeyID(); the values are not contiguous, so
	 * they cannot be treated as a range.
	 */
	public final static int KEY_ID_RVA = 1;
	public final static int KEY_ID_LP = 2;
	public final static int KEY_ID_L = 3;
	public final static int KEY_ID_R = 4;
	public final static int KEY_ID_RP = 5;
	public final static int KEY_ID_SUN = 27;
	public final static int KEY_ID_MOON = 35;
	public final static int KEY_ID_WATER = 43;
	public final static int KEY_ID_MOUNTAIN = 44;
	public final static int KEY_ID_RIGHT = 41;
	public final static int KEY_ID_LEFT = 25;
	public final static int KEY_ID_UP = 49;
	public final static int KEY_ID_DOWN = 57;
	private static final long serialVersionUID = 1L;
	private List<AdaptedKey> keys;
	private String mPkgName;
	private String mVersion;
	/**
	 * Epoch milliseconds; AllMsgHandler wraps this value in a Date and refetches from the server
	 * once it has passed.
	 */
	private long mExpired;
	/**
	 * Compared in AllMsgHandler against Const.FLAG_NOADAPTE, FLAG_NORECORD and FLAG_NORMAL to
	 * choose the refresh behavior.
	 */
	private int mFlag;
	private boolean mIsPrompt;
	private String mModedesc;
	
	public AdaptedApp(String pkgName,String version,long expired, int flag,boolean isPrompt,String modedesc){
		mExpired = expired;
		mPkgName = pkgName;
		mVersion = version;
		mFlag = flag;
	    mIsPrompt = isPrompt;
	    mModedesc = modedesc;
		keys = new ArrayList<AdaptedKey>();
	}	
	
	/**
	 * Leaves the strings null and the expiry and flag at 0; with expiry 0, a FLAG_NORMAL record
	 * counts as expired in AllMsgHandler.update.
	 */
	public AdaptedApp(){
		keys = new ArrayList<AdaptedKey>();
	}
	
	public void addKey(AdaptedKey ds){
		keys.add(ds);
	}
	
	public List<AdaptedKey> getAdaptedKeyList() {
		// Returns the live list, not a copy.
		return keys;
	}

	public String getPkgName() {
		return mPkgName;
	}
	
	public String getAppVersion() {
		return mVersion;
	}

	public long getExpired() {
		return mExpired;
	}
	
	public int getFlag() {
		return mFlag;
	}
	
	public boolean isPrompt() {
		return mIsPrompt;
	}

	public String getModeDesc() {
		return mModedesc;
	}
	
	public void setPkgName(String pkgName) {
		mPkgName = pkgName;
	}

	public void setVersion(String version) {
		mVersion = version;
	}
	
	public void setExpired(long expired) {
		mExpired = expired;
	}
	
	public void setFlag(int flag) {
		mFlag = flag;
	}
	
	public void setIsPrompt(boolean isPrompt) {
		mIsPrompt = isPrompt;
	}
	
	public void setModeDesc(String modedesc) {
		mModedesc = modedesc;
	}
	

	/**
	 * One mapped key: an ID, a screen position, an offset, a description and a keyboard value.
	 */
	public static class AdaptedKey implements Serializable{
		private static final long serialVersionUID = 3567234777606875013L;
		private int id;
		private int x;
		private int y;
		private int offset;
		private String description;
		private int mKeyboardValue;
		/**
		 * Starts true, and only the constructor can clear it; setX and setY do not recompute it.
		 */
		private boolean enable = true;
		
		public void setId(int id) {
			this.id = id;
		}

		public void setX(int x) {
			this.x = x;
		}

		public void setY(int y) {
			this.y = y;
		}

		public void setOffset(int offset) {
			this.offset = offset;
		}
		
		public boolean isEnable() {
			return enable;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public AdaptedKey(int id,int x,int y, int offset,String description,int keyboardValue){
			this.id = id;
			this.x = x;
			this.y = y;
			this.offset = offset;
			this.description = description;
			mKeyboardValue = keyboardValue;
			// a coordinate of -1 marks the key as unmapped
			if(this.x == -1 || this.y ==-1){
				// Either coordinate alone is enough: x=-1, y=300 disables the key, while x=0, y=0
				// leaves it enabled.
				enable = false;
			}
		}
		
		public int getKeyID(){
			return id;
		}
		
		public int getX(){
			return x;
		}
		
		public int getY(){
			return y;
		}
		
		public int getOffset(){
			return offset;
		}

		public int getKeyboardValue() {
			return mKeyboardValue;
		}

		public void setKeyboardValue(int keyboardValue) {
			this.mKeyboardValue = keyboardValue;
		}

		public String getDescription() {
			return description;
		}
	}

}

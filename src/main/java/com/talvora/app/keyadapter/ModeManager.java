package com.talvora.app.keyadapter;

import android.content.Context;

public class ModeManager {
	private static ModeManager mModeManager;
	private int mode;

	private int preMode;
	private AdaptedApp mApp;
	private boolean mSingleMouse = false;
	private MouseAndMode mMouseAndMode;
	private long mMouseModeTime;

	private ModeManager(Context context) {
		mMouseAndMode = new MouseAndMode(context);
		mode = Const.MODE_DEFAULT;
	}

	public static ModeManager getInstance(Context context) {
		if (mModeManager != null) {
			return mModeManager;
		} else {
			mModeManager = new ModeManager(context);
			return mModeManager;
		}
	}

	public int getMode() {
		return mode;
	}

	public MouseAndMode getMouseAndMode() {
		return mMouseAndMode;
	}

	private void changeMode(int currentMode) {
		mode = currentMode;
	}

	public void setPreModeDefault() {
		preMode = Const.MODE_DEFAULT;
	}

	public void setKeyAdapterMode(AdaptedApp app) {
		this.mApp = app;
		if (mApp != null && mApp.getFlag() == Const.FLAG_NORMAL) {
			changeMode(Const.MODE_KEY_ADAPTER);
			preMode = mode;
		} else {
			changeMode(Const.MODE_DEFAULT);
			preMode = Const.MODE_DEFAULT;
		}
	}

	public boolean hasAdapterKey() {
		if (mApp != null && mApp.getFlag() == Const.FLAG_NORMAL) {
			return true;
		} else {
			return false;
		}
	}

	public void setDefaultMode() {
		changeMode(Const.MODE_DEFAULT);
		preMode = mode;
	}

	public void updateMouseModeTime() {
		mMouseModeTime = System.currentTimeMillis();
	}

	public long getMouseModeTime() {
		return mMouseModeTime;
	}

	/**
	 * 设置单鼠标模式，并显示或隐藏右手指针
	 * 
	 * @param single
	 */
	public void setSingleMouse(boolean single) {
		if (mSingleMouse != single) {
			mSingleMouse = single;
			if (single) {
				mMouseModeTime = System.currentTimeMillis();
				mMouseAndMode.showRightFinger();
			} else {
				mMouseAndMode.hideRightFinger();
			}
		}
	}

	public boolean getSingleMouse() {
		return mSingleMouse;
	}

	public void resetMode() {
		changeMode(preMode);
	}

	public AdaptedApp getAdapterApp() {
		return mApp;
	}
}

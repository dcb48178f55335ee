/*
 * Binds Java entry points to the native library named device. The static block loads that library
 * and then calls loadFactoryInfo once, before any other native method of the class can run. All
 * members are static, and the int constants name update states.
 */
package com.talvora.api.factory;

public final class DeviceNative {
	
	public static final int UPDATE_NONE = 0;
	public static final int UPDATE_SUCCESS = 1;
	public static final int UPDATE_FAILURE = 2;
	
	static {
		System.loadLibrary("device");
		// The int returned here is ignored, so callers learn nothing about how the load went.
		loadFactoryInfo();
	}

	/** 导入产品信息 */
	public native static int loadFactoryInfo();

	/** 获取蓝牙Mac地址. */
	public native static String getFactoryMacBL();
	
	/** 获取无线Mac地址. */
	public native static String getFactoryMacWF();

	/** 获取产品号. */
	public native static String getFactorySN();

	/** 获取产品型号. */
	public native static String getFactoryDevType();
	
	public native static String getDeviceClass();

	/**
	 * 获取升级状态
	 */
	public native static int getUpdateState();

	/**
	 * 获取软件版本号.
	 * 
	 * @return 软件版本信息
	 * */
	public native static String getSoftwareVersion();

	/**
	 * 获取硬件版本号.
	 * 
	 * @return 硬件版本信息
	 * */
	public native static String getHardwareVersion();
	
	
	public native static String getFirmwareName();
	
	
	public native static void setSoftwareVersion(String version);
	
	public native static void setHardwareVersion(String version);
	
	public native static boolean sendResetAction();
	
	
	public native static boolean sendUpdateAction();
	
	
	public native static boolean sendNormalAction();
	
}

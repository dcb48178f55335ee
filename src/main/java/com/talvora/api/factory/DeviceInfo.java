/*
 * Wraps the static native calls of DeviceNative in instance methods: each getter returns the
 * matching native value, each setter passes its argument straight through, and the three send
 * methods return the native success flag. The setters and send methods are synchronized on the
 * instance, so two of them never run at once through the same DeviceInfo object. Calls through
 * different objects, or made straight to DeviceNative, are not serialized by this.
 */
package com.talvora.api.factory;

public class DeviceInfo {
	public DeviceInfo(){
		
	}
	
	/** 获取设备号. */
	public String getSN() {
		// The first call into DeviceNative from any method runs its static block, which loads the
		// native library and the factory info.
		return DeviceNative.getFactorySN();
	}
	
	/** 获取无线Mac地址. */
	public String getWifiMac() {
		return DeviceNative.getFactoryMacWF();
	}
	
	/** 获取蓝牙Mac地址. */
	public String getBTMac() {
		return DeviceNative.getFactoryMacBL();
	}
	
	/** 获取升级状态. */
	public int getUpdateState() {
		// DeviceNative declares UPDATE_NONE, UPDATE_SUCCESS and UPDATE_FAILURE (0, 1, 2) alongside
		// this call.
		return DeviceNative.getUpdateState();
	}
	
	/** 获取软件版本号. */
	public String getSoftwareVersion() {
		return DeviceNative.getSoftwareVersion();
	}
	
	/** 获取硬件版本号. */
	public String getHardwareVersion() {
		return DeviceNative.getHardwareVersion();
	}
	
	/** 获取设备类型. */
	public String getDeviceClass() {
		return DeviceNative.getDeviceClass();
	}
	
	/** 获取镜像名 */
	public String getFirmwareName() {
		return DeviceNative.getFirmwareName();
	}
	
	/**
	 * 设置升级后的软件版本号.
	 * 
	 * @param version
	 *            升级后的软件版本号
	 * */
	public synchronized void setSoftwareVersion(String version) {
		DeviceNative.setSoftwareVersion(version);
	}
	
	/**
	 * 设置升级后的硬件版本号.
	 * 
	 * @param version
	 *            升级后的硬件版本号
	 * */
	public synchronized void setHardwareVersion(String version) {
		DeviceNative.setHardwareVersion(version);
	}
	
	
	/**
	 * 发送设备复位信号.
	 * 
	 * @return  成功为true 失败为false
	 * */
	public synchronized boolean sendResetAction() {
		return DeviceNative.sendResetAction();
	}
	
	/**
	 * 发送升级完成信号.
	 * 
	 * @return 成功为true 失败为false
	 * */
	public synchronized boolean sendUpdateAction() {
		return DeviceNative.sendUpdateAction();
	}
	
	
	/**
	 * 发送正常启动信号.
	 * 
	 * @return  成功为true 失败为false
	 * */
	public synchronized boolean sendNormalAction() {
		return DeviceNative.sendNormalAction();
	}	
}

package com.talvora.app.keyadapter;

import android.util.Log;

public class KeyConfig {
	private String crankName;
	private int keyCodeUpdown;
	private int keyCodeLeftright;
	private int keyCodeSun;
	private int keyCodeMountain;
	private int keyCodeMoon;
	private int keyCodeWater;
	private int keyCodeLeftPress;
	private int keyCodeLeftLongPress;
	private int keyCodeRightPress;
	private int keyCodeRightLongPress;
	private int keyCodeMode;
	private int keyCodeHome;
	private int keyCodeLeftRockerLeftRight;
	private int keyCodeLeftRockerUpDown;
	private int keyCodeRightRockerLeftRight;
	private int keyCodeRightRockerUpDown;
	private int keyCodeLeftRockerClick;
	private int keyCodeRightRockerClick;
	
	private int keyCodeUp;
	private int keyCodeDown;
	private int keyCodeLeft;
	private int keyCodeRight;

    public static final int ZOOM_WIDTH = 23;
    public static final int ZOOM_HEIGH = 38;

    public static final int UPDOWN_WIDTH = 63;
    public static final int UPDOWN_HEIGH = 64;

    public static final int FUNCTION_WIDTH = 28;
    public static final int FUNCTION_HEIGH = 28;

    public static final int PRESSION_WIDTH = 63;
    public static final int PRESSION_HEIGH = 63;

    public static final int ROCKER_WIDTH = 42;
    public static final int ROCKER_HEIGH = 42;

	public void setCrankValue(String ckName) {
		crankName = ckName;
		
		if("Bluetooth Gamepad".equals(crankName)){
			keyCodeUpdown = 17;
			keyCodeLeftright = 16;
			keyCodeSun = 289;
			keyCodeMountain = 288;
			keyCodeMoon = 290;
			keyCodeWater = 291;
			keyCodeLeftPress = 294;
			keyCodeLeftLongPress = 292;
			keyCodeRightPress = 293;
			keyCodeRightLongPress = 295;
			keyCodeMode = 296;
			keyCodeHome = 297;
			
			keyCodeLeftRockerLeftRight = 0;
			keyCodeLeftRockerUpDown = 1;
			keyCodeRightRockerLeftRight = 2;
			keyCodeRightRockerUpDown = 5;
		} else if ("DEvice BETOP CONTROLLER".equals(crankName)) {
			keyCodeUpdown = 17;
			keyCodeLeftright = 16;
			keyCodeSun = 290;
			keyCodeMountain = 291;
			keyCodeMoon = 289;
			keyCodeWater = 288;
			keyCodeLeftPress = 292;
			keyCodeLeftLongPress = 294;
			keyCodeRightPress = 293;
			keyCodeRightLongPress = 295;
			keyCodeMode = 296;
			keyCodeHome = 297;
			
			keyCodeLeftRockerLeftRight = 0;
			keyCodeLeftRockerUpDown = 1;
			keyCodeRightRockerLeftRight = 2;
			keyCodeRightRockerUpDown = 5;
		} else if ("USB Joystick".equals(crankName)) {
			keyCodeUpdown = 17;
			keyCodeLeftright = 16;
			keyCodeSun = 290;
			keyCodeMountain = 291;
			keyCodeMoon = 289;
			keyCodeWater = 288;
			keyCodeLeftPress = 292;
			keyCodeLeftLongPress = 294;
			keyCodeRightPress = 293;
			keyCodeRightLongPress = 295;
			keyCodeMode = 296;
			keyCodeHome = 297;
			
			keyCodeLeftRockerLeftRight = 0;
			keyCodeLeftRockerUpDown = 1;
			keyCodeRightRockerLeftRight = 5;
			keyCodeRightRockerUpDown = 3;
			keyCodeLeftRockerClick = 298;
			keyCodeRightRockerClick = 299;
		} else if ("LS USB Joystick".equals(crankName)) {
			keyCodeUp = 103;
			keyCodeDown = 108;
			keyCodeLeft = 105;
			keyCodeRight = 106;
			keyCodeSun = 290;
			keyCodeMountain = 291;
			keyCodeMoon = 289;
			keyCodeWater = 288;
			keyCodeLeftPress = 292;
			keyCodeLeftLongPress = 294;
			keyCodeRightPress = 293;
			keyCodeRightLongPress = 295;
			keyCodeMode = 296;
			keyCodeHome = 297;
			
			keyCodeLeftRockerLeftRight = 0;
			keyCodeLeftRockerUpDown = 1;
			keyCodeRightRockerLeftRight = 5;
			keyCodeRightRockerUpDown = 3;
			keyCodeLeftRockerClick = 298;
			keyCodeRightRockerClick = 299;
		}else if("PS(R) Gamepad".equals(crankName)){
			Log.e("TCL", "set tcl config");

			keyCodeUpdown = 17;
			keyCodeLeftright = 16;
			keyCodeSun = 305;
			keyCodeMountain = 304;
			keyCodeMoon = 306;
			keyCodeWater = 307;
			keyCodeLeftPress = 308;
			keyCodeLeftLongPress = 310;
			keyCodeRightPress = 309;
			keyCodeRightLongPress = 311;
			keyCodeMode = 312;
			keyCodeHome = 313;
			
			keyCodeLeftRockerLeftRight = 0;
			keyCodeLeftRockerUpDown = 1;
			keyCodeRightRockerLeftRight = 2;
			keyCodeRightRockerUpDown = 5;

			keyCodeLeftRockerClick = 314;
			keyCodeRightRockerClick = 315;
		}else if ("USB gamepad".equals(crankName)) {

			keyCodeUpdown = 16;
			keyCodeLeftright = 17;
			keyCodeSun = 305;
			keyCodeMountain = 306;
			keyCodeMoon = 307;
			keyCodeWater = 304;
			keyCodeLeftPress = 308;
			keyCodeLeftLongPress = 310;
			keyCodeRightPress = 309;
			keyCodeRightLongPress = 311;
			
			keyCodeLeftRockerLeftRight = 0;
			keyCodeLeftRockerUpDown = 1;
			keyCodeRightRockerLeftRight = 2;
			keyCodeRightRockerUpDown = 5;

			keyCodeLeftRockerClick = 314;
			keyCodeRightRockerClick = 315;
		}else if ("PC Game Controller       ".equals(crankName)) {
			keyCodeUpdown = 17;
			keyCodeLeftright = 16;
			keyCodeSun = 290;
			keyCodeMountain = 291;
			keyCodeMoon = 289;
			keyCodeWater = 288;
			keyCodeLeftPress = 292;
			keyCodeLeftLongPress = 294;
			keyCodeRightPress = 293;
			keyCodeRightLongPress = 295;
			keyCodeMode = 296;
			keyCodeHome = 297;

			keyCodeLeftRockerLeftRight = 2;
			keyCodeLeftRockerUpDown = 1;
			keyCodeRightRockerLeftRight = 3;
			keyCodeRightRockerUpDown = 5;

			keyCodeLeftRockerClick = 298;
			keyCodeRightRockerClick = 299;
		}else if("USB Gamepad".equals(crankName)){
			keyCodeUpdown = 16;
			keyCodeLeftright = 17;
			
			keyCodeSun = 289;
			keyCodeMountain = 290;
			keyCodeMoon = 291;
			keyCodeWater = 288;
			keyCodeLeftPress = 292;
			keyCodeLeftLongPress = 294;
			keyCodeRightPress = 293;
			keyCodeRightLongPress = 295;

			keyCodeMode = 296;
			keyCodeHome = 297;

			keyCodeLeftRockerLeftRight = 0;
			keyCodeLeftRockerUpDown = 1;
			keyCodeRightRockerLeftRight = 2;
			keyCodeRightRockerUpDown = 5;

			keyCodeLeftRockerClick = 299;
			keyCodeRightRockerClick = 298;
		}else if("ShanWan USB WirelessGamepad ".equals(crankName)){
			keyCodeUpdown = 17;
			keyCodeLeftright = 16;
			keyCodeSun = 290;
			keyCodeMountain = 291;
			keyCodeMoon = 289;
			keyCodeWater = 288;
			keyCodeLeftPress = 292;
			keyCodeLeftLongPress = 294;
			keyCodeRightPress = 293;
			keyCodeRightLongPress = 295;
			keyCodeMode = 296;
			keyCodeHome = 297;

			keyCodeLeftRockerLeftRight = 0;
			keyCodeLeftRockerUpDown = 1;
			keyCodeRightRockerLeftRight = 2;
			keyCodeRightRockerUpDown = 5;

			keyCodeLeftRockerClick = 298;
			keyCodeRightRockerClick = 299;
		} else if ("xiaocong keyboard".equals(crankName)) {
			keyCodeUp = 103;
			keyCodeDown = 108;
			keyCodeLeft = 105;
			keyCodeRight = 106;

			keyCodeSun = 5;
			keyCodeMountain = 2;
			keyCodeMoon = 4;
			keyCodeWater = 3;

		}else if("Emultak1 keyboard device".equals(crankName)){
			keyCodeUp = 106;
			keyCodeDown = 105;
			keyCodeLeft = 103;
			keyCodeRight = 108;
			keyCodeSun = 2;
			keyCodeMountain = 4;
			keyCodeMoon = 3;
			keyCodeWater = 5;

			keyCodeHome = 102;
			keyCodeMode = 1;
		}
		
		Log.e("SXX","======连接手柄："+crankName);

	}

	public String getCrankName() {
		return crankName;
	}
	public int getKeyCodeUpdown() {
		return keyCodeUpdown;
	}

	public int getKeyCodeLeftright() {
		return keyCodeLeftright;
	}

	public int getKeyCodeSun() {
		return keyCodeSun;
	}

	public int getKeyCodeMountain() {
		return keyCodeMountain;
	}

	public int getKeyCodeMoon() {
		return keyCodeMoon;
	}

	public int getKeyCodeWater() {
		return keyCodeWater;
	}

	public int getKeyCodeLeftPress() {
		return keyCodeLeftPress;
	}

	public int getKeyCodeLeftLongPress() {
		return keyCodeLeftLongPress;
	}

	public int getKeyCodeRightPress() {
		return keyCodeRightPress;
	}

	public int getKeyCodeRightLongPress() {
		return keyCodeRightLongPress;
	}

	public int getKeyCodeMode() {
		return keyCodeMode;
	}

	public int getKeyCodeHome() {
		return keyCodeHome;
	}

	public int getKeyCodeLeftRockerLeftRight(){
		return keyCodeLeftRockerLeftRight;
	}
	
	public int getKeyCodeLeftRockerUpDown(){
		return keyCodeLeftRockerUpDown;
	}
	
	public int getKeyCodeRightRockerLeftRight(){
		return keyCodeRightRockerLeftRight;
	}
	
	public int getKeyCodeRightRockerUpDown(){
		return keyCodeRightRockerUpDown;
	}

	public int getKeyCodeRightRockerClick() {
		return keyCodeRightRockerClick;
	}

	public int getKeyCodeLeftRockerClick() {
		return keyCodeLeftRockerClick;
	}

	public static class MuchJoystick {
		public static final int JS_L_LEFT = 0;
		public static final int JS_L_RIGHT = 0;
		public static final int JS_L_UP = 1;
		public static final int JS_L_DOWN = 1;

		public static final int JS_R_LEFT = 3;
		public static final int JS_R_RIGHT = 3;
		public static final int JS_R_UP = 4;
		public static final int JS_R_DOWN = 4;

		public static final int JS_H_CENTER = Integer.MAX_VALUE - 3;
		public static final int JS_V_CENTER = Integer.MAX_VALUE - 4;

		public static final int KB_UP = 49;
		public static final int KB_DOWN = 57;
		public static final int KB_LEFT = 25;
		public static final int KB_RIGHT = 41;
		public static final int KB_RB = 5;
		public static final int KB_LB = 2;
		public static final int KB_X = 44;
		public static final int KB_Y = 43;
		public static final int KB_A = 27;
		public static final int KB_B = 35;
		public static final int KB_RT = Integer.MAX_VALUE - 2;
		public static final int KB_LT = Integer.MAX_VALUE - 1;
		public static final int KB_START = 102;
		public static final int KB_BACK = 158;
	}
	
	public int getKeyCodeUp() {
		return keyCodeUp;
	}

	public int getKeyCodeDown() {
		return keyCodeDown;
	}

	public int getKeyCodeLeft() {
		return keyCodeLeft;
	}

	public int getKeyCodeRight() {
		return keyCodeRight;
	}
}

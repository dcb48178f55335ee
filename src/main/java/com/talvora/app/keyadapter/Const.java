/*
 * Defines the constants shared by the key adapter: handler message codes, on/off and mode values,
 * screen and movement numbers, device model strings, and per-device key and axis codes for
 * gamepads and keyboards. Nothing is computed at run time. Every field is a static final primitive
 * or String with a literal value, so Java inlines it into each class that reads it, and changing
 * one means recompiling those classes. Many groups reuse the same number under different names, so
 * code that compares against these values cannot tell such entries apart. Device name strings only
 * match when the case and spacing are exactly the same.
 */
package com.talvora.app.keyadapter;

public class Const {
	/**
	 * A false compile-time constant, so code guarded by if (DEBUG) is left out of the build and
	 * only a rebuild can turn it on.
	 */
	public static final boolean DEBUG = false;
	public static final String TAG = "KEYADAPTE";
	
	public static final int SPEED = 30;//数字越小，速度越快
	
	/**
	 * ENABLE is 0 and DISABLE is 1, the reverse of a boolean flag, so a test written as value != 0
	 * means disabled.
	 */
	public static final int ENABLE = 0;
	public static final int DISABLE = 1;
	
	public static final String PKG_ANDROID = "android";
	public static final String PKG_FLASH = "com.talvora.flash";
	
	/**
	 * Each message code in this block is distinct. In decimal they run 3 to 8 and 10 to 17, so 0x9
	 * and anything below 0x3 are not assigned here.
	 */
	public static final int MSG_SCREEN_ON = 0x3;
	public static final int MSG_SCREEN_OFF = 0x4;
	public static final int MSG_APP_ADD = 0x5;
    public static final int MSG_APP_START = 0x6;
    public static final int MSG_STARTUP = 0x7;
    public static final int MSG_POWER_VOICE_KEY = 0x8;
    public static final int MSG_TSK_MGR_STOP = 0x0a;
    public static final int MSG_END_CALL = 0x0b;
    public static final int MSG_CALL_COMEIN = 0x0c;
    public static final int MSG_HOOK_CALL = 0x0d;
    public static final int MSG_CRANK_CONNECTED = 0x0e;
    public static final int MSG_CRANK_CONNECT_FAILED = 0x0f;
    public static final int MSG_CRANK_DISCONNECTED = 0x10;
    public static final int MSG_KEY_EVENT = 0x11;
    /**
     * PROMPT is 1 and NO_PROMPT is 0, so a zero-initialised int reads as no prompt.
     */
    public static final int PROMPT = 1;

    public static final int NO_PROMPT = 0;
    
    /**
     * DISMISS_TIME is exactly twice DELAY_TIME (3000 against 1500).
     */
    public static final int DELAY_TIME = 1500;
    
    public static final int DISMISS_TIME = 3000;

    // 7 days in milliseconds
    public static final int SEVEN_DAY_MILL = 604800000;

	/**
	 * These two are the only mode values defined here, and an int left at 0 reads as MODE_DEFAULT.
	 */
	public static final int MODE_DEFAULT = 0;
	
	public static final int MODE_KEY_ADAPTER = 1;
	
	public static final int X_WIDTH = 10;
	
	public static final int X_HEIGHT = 10;
	
	public static final int SPEED_TIME = 50;
	
	public static final int LEFTRIGHTMOVE = 10;
	
	public static final int UPDOWDNMOVE = 75;
	
	/**
	 * Landscape size, with width above height. IMAGEWIDTH below is one fifth of SCREEN_X (800 /
	 * 160 = 5).
	 */
	public static final int SCREEN_X = 800;
	public static final int SCREEN_Y = 480;
	
	public static final int IMAGEWIDTH = 160;
	
	/**
	 * The f suffix is needed because a double literal cannot be assigned to a float field without
	 * a cast.
	 */
	public static final float PARAMETER_STAGEONE = 0.18f;
	public static final float PARAMETER_STAGETWO = 0.23f;

	//机器型号
	public static final int MODEL_MUCH = 1;
	/**
	 * Both strings map to MODEL_MUCH, so matching has to check each one. Matching is exact,
	 * including the space and capitals in "MUCH i4".
	 */
	public static final String STR_MODEL_MUCH_I3 = "i3";
	public static final String STR_MODEL_MUCH_I4 = "MUCH i4";

	public static final int MODEL_TCL = 2;
	public static final String STR_MODEL_TCL = "Full AOSP on Tcl Amber3";


	/**
	 * Alread exist keymap(/usr/keylayout/Generic.kl).Follow the standard.
	 */
	public static final int GENERIC_BACK = 158;
	/**
	 * The remap groups further down use these same numbers. For example, the xiaocong up key 103
	 * is GENERIC_UP and the emultak1 up key 106 is GENERIC_RIGHT.
	 */
	public static final int GENERIC_UP = 103;
	public static final int GENERIC_DOWN = 108;
	public static final int GENERIC_RIGHT = 106;
	public static final int GENERIC_LEFT = 105;
	public static final int GENERIC_ENTER = 28;
	public static final int GENERIC_MENU = 127;
	public static final int GENERIC_HOME = 172;

	/**
	 * The three flags are distinct and none of them is 0, so an unset int matches no flag.
	 */
	public static final int FLAG_NORMAL = 1;
	public static final int FLAG_NORECORD = 2;
	public static final int FLAG_NOADAPTE = 3;

	/**
	 * Has no trailing slash, so a device file name must be joined with a separator, as in
	 * "/dev/input" + "/" + name.
	 */
	public static final String INPUT_DEVICE_PATH = "/dev/input";

	//平台型号
	public static final int TYPE_FLASH = 2;
	//---------Crank手柄按键码--------

	//SUN 10.1寸
	public static final int CRANK_KEY_SUN_KEYBOARD_EMULTAK1 = 2;
	/**
	 * Within one model several devices share a code: 289 for both Bluetooth and Troy, and 290 for
	 * four USB entries, so the code alone cannot separate them. The same device also changes code
	 * from model to model: BETOP_GAMEPAD is 305 here, 304 on WATER, 307 on MOON and 306 on
	 * MOUNTAIN.
	 */
	public static final int CRANK_KEY_SUN_KEYBOARD_XIAOCONG = 5;
	public static final int CRANK_KEY_SUN_BT_GAMEPAD = 289;
	public static final int CRANK_KEY_SUN_BETOP_TROY_GAMEPAD = 289;
	public static final int CRANK_KEY_SUN_USB_GAMEPAD = 290;
	public static final int CRANK_KEY_SUN_USB_JSTICK = 290;
	public static final int CRANK_KEY_SUN_USB_PC_GAME = 290;
	public static final int CRANK_KEY_SUN_USB_SHANWAN = 290;
	public static final int CRANK_KEY_SUN_BETOP_GAMEPAD = 305;
	public static final int CRANK_KEY_SUN_USB_TCL = 305;

	//水蜜桃Model
	public static final int CRANK_KEY_WATER_KEYBOARD_EMULTAK1 = 5;
	/**
	 * Same layout as the SUN group with different numbers. For example, USB_TCL is 307 here
	 * against 305 on SUN.
	 */
	public static final int CRANK_KEY_WATER_KEYBOARD_XIAOCONG = 3;
	public static final int CRANK_KEY_WATER_USB_JSTICK = 288;
	public static final int CRANK_KEY_WATER_BT_GAMEPAD = 291;
	public static final int CRANK_KEY_WATER_BETOP_TROY_GAMEPAD = 288;
	public static final int CRANK_KEY_WATER_USB_GAMEPAD = 288;
	public static final int CRANK_KEY_WATER_USB_PC_GAME = 288;
	public static final int CRANK_KEY_WATER_USB_SHANWAN = 288;
	public static final int CRANK_KEY_WATER_BETOP_GAMEPAD = 304;
	public static final int CRANK_KEY_WATER_USB_TCL = 307;

	//月饼Model 9寸
	public static final int CRANK_KEY_MOON_KEYBOARD_EMULTAK1 = 3;
	/**
	 * MOON repeats the pattern: the USB joystick, USB, PC game and ShanWan entries all share 289.
	 */
	public static final int CRANK_KEY_MOON_KEYBOARD_XIAOCONG = 4;
	public static final int CRANK_KEY_MOON_USB_JSTICK = 289;
	public static final int CRANK_KEY_MOON_BT_GAMEPAD = 290;
	public static final int CRANK_KEY_MOON_BETOP_TROY_GAMEPAD = 291;
	public static final int CRANK_KEY_MOON_USB_GAMEPAD = 289;
	public static final int CRANK_KEY_MOON_USB_PC_GAME = 289;
	public static final int CRANK_KEY_MOON_USB_SHANWAN = 289;
	public static final int CRANK_KEY_MOON_BETOP_GAMEPAD = 307;
	public static final int CRANK_KEY_MOON_USB_TCL = 306;


	//MOUNTAIN山峰Model 7寸
	public static final int CRANK_KEY_MOUNTAIN_BT_GAMEPAD = 288;
	/**
	 * On MOUNTAIN the four USB-style entries share 291, and Bluetooth takes 288.
	 */
	public static final int CRANK_KEY_MOUNTAIN_BETOP_TROY_GAMEPAD = 290;
	public static final int CRANK_KEY_MOUNTAIN_BETOP_GAMEPAD = 306;
	public static final int CRANK_KEY_MOUNTAIN_USB_JSTICK = 291;
	public static final int CRANK_KEY_MOUNTAIN_USB_GAMEPAD = 291;
	public static final int CRANK_KEY_MOUNTAIN_USB_PC_GAME = 291;
	public static final int CRANK_KEY_MOUNTAIN_USB_SHANWAN = 291;
	public static final int CRANK_KEY_MOUNTAIN_USB_TCL = 304;

	/**
	 * The keyboard codes stay within 2 to 5 on every model, and each model gives the two keyboards
	 * different values: SUN 2/5, WATER 5/3, MOON 3/4, MOUNTAIN 4/2.
	 */
	public static final int CRANK_KEY_MOUNTAIN_KEYBOARD_XIAOCONG = 2;
	public static final int CRANK_KEY_MOUNTAIN_KEYBOARD_EMULTAK1 = 4;

	//~~~~~~~~~~~~~~~~emultak1 keyboard device remap~~~~~~~~~~//
	//remap the key to GENERIC key equation
	public static final int CRANK_KEY_UP_KEYBOARD_EMULTAK1 = 106;//right for landscape.
	/**
	 * The arrows turn a quarter: up gives 106 (GENERIC_RIGHT), right gives 108 (GENERIC_DOWN),
	 * down gives 105 (GENERIC_LEFT) and left gives 103 (GENERIC_UP). BACK (1) and HOME (102)
	 * differ from GENERIC_BACK 158 and GENERIC_HOME 172.
	 */
	public static final int CRANK_KEY_DOWN_KEYBOARD_EMULTAK1 = 105;//left for landscape.
	public static final int CRANK_KEY_LEFT_KEYBOARD_EMULTAK1 = 103;//up for landscape.
	public static final int CRANK_KEY_RIGHT_KEYBOARD_EMULTAK1 = 108;//down for landscape.
	public static final int CRANK_KEY_BACK_KEYBOARD_EMULTAK1 = 1;
	public static final int CRANK_KEY_HOME_KEYBOARD_EMULTAK1 = 102;
	//~~~~~~~~~~~~~~~~xiaocong keyboard remap~~~~~~~~~~//
	//remap the key to GENERIC key equation
	public static final int CRANK_KEY_UP_KEYBOARD_XIAOCONG = 103;
	/**
	 * Unlike emultak1, xiaocong maps one-to-one onto the GENERIC arrows with no rotation.
	 */
	public static final int CRANK_KEY_DOWN_KEYBOARD_XIAOCONG = 108;
	public static final int CRANK_KEY_LEFT_KEYBOARD_XIAOCONG = 105;
	public static final int CRANK_KEY_RIGHT_KEYBOARD_XIAOCONG = 106;
	//~~~~~~~~~~~~~~~~gamepad keyboard remap~~~~~~~~~~//
	//remap the key to GENERIC key equation
	public static final int CRANK_SKYWORTH_KEY_UP_USB_JSTICK = 103;
	/**
	 * Same identity mapping as xiaocong: 103, 108, 105 and 106 are the GENERIC up, down, left and
	 * right.
	 */
	public static final int CRANK_SKYWORTH_KEY_DOWN_USB_JSTICK = 108;
	public static final int CRANK_SKYWORTH_KEY_LEFT_USB_JSTICK = 105;
	public static final int CRANK_SKYWORTH_KEY_RIGHT_USB_JSTICK = 106;

	/**
	 * These are compared as exact text, so case and spaces matter.
	 */
	public static final String JOYSTICK_BETOP_BLUETOOTH_GAMEPAD = "Bluetooth Gamepad";
	public static final String JOYSTICK_BETOP_USB_GAMEPAD = "USB Gamepad";
	/**
	 * The mixed case in "DEvice" is part of the value, and a case-sensitive comparison needs it
	 * unchanged.
	 */
	public static final String JOYSTICK_BETOP_DEVICE_BETOP_CONTROLLER = "DEvice BETOP CONTROLLER";
	/**
	 * The trailing space is part of the name, so trimming it would stop an exact match.
	 */
	public static final String JOYSTICK_BESTV_SHANWAN_USB_WIRELESSGAMEPAD = "ShanWan USB WirelessGamepad ";
	/**
	 * The run of trailing spaces is part of the value and must be kept for an exact match.
	 */
	public static final String JOYSTICK_PCGAME_PC_GAME_CONTROLLER = "PC Game Controller       ";
	public static final String JOYSTICK_SKYWORTH_EMULTAK1_KEYBOARD_DEVICE = "Emultak1 keyboard device";
	public static final String JOYSTICK_SKYWORTH_LS_USB_JOYSTICK = "LS USB Joystick";
	public static final String JOYSTICK_EPXN_USB_JOYSTICK = "USB Joystick";
	public static final String JOYSTICK_TCL_PS_R_GAMEPAD = "PS(R) Gamepad";
	public static final String JOYSTICK_XIAOCONG_XIAOCONG_KEYBOARD = "xiaocong keyboard";
	/**
	 * Differs from JOYSTICK_BETOP_USB_GAMEPAD only in the case of the g, so equalsIgnoreCase would
	 * treat the two as the same.
	 */
	public static final String CRANK_BETOP_Gamepad = "USB gamepad";
	/**
	 * Same text as JOYSTICK_SKYWORTH_EMULTAK1_KEYBOARD_DEVICE, so either name matches the same
	 * device.
	 */
	public static final String CRANK_KEYBOARD_EMULTAK1 = "Emultak1 keyboard device";
	
	//startActivity 时添加的传递参数
	public static final String GAME_TYPE = "GAME_TYPE";
	/**
	 * An intent only matches when its action string is identical, so the sender and any receiver
	 * must both use this constant.
	 */
	public static final String ACTION_APP_STARTED = "talvora.intent.action.APP_START_ACTION";

	//存储方法 key与对应的value
	public static final String KEY_STATUSBAR = "STATUSBAR_HEIGHT_";
	/**
	 * The trailing underscore is part of the KEY_STATUSBAR text.
	 */
	public static final String RATIO = "RATIO";

	//Crank
	public static final int CRANK_KEY_UPDOWN_USB_JSTICK = 17;
	/**
	 * Here UPDOWN is 17 and LEFTRIGHT is 16. Troy and BETOP_GAMEPAD swap these to 16 and 17, so
	 * the device must be known before a value is read.
	 */
	public static final int CRANK_KEY_LEFTRIGHT_USB_JSTICK = 16;
	public static final int CRANK_KEY_LEFT_ROCKER_UPDOWN_USB_JSTICK = 1;
	public static final int CRANK_KEY_LEFT_ROCKER_LEFTRIGHT_USB_JSTICK = 0;
	/**
	 * This joystick puts the right stick on 3 and 5, where most other devices use 5 and 2.
	 */
	public static final int CRANK_KEY_RIGHT_ROCKER_UPDOWN_USB_JSTICK = 3;
	public static final int CRANK_KEY_RIGHT_ROCKER_LEFTRIGHT_USB_JSTICK = 5;
	/**
	 * The buttons fill the consecutive block 292 to 299: press 292/293, long press 294/295, mode
	 * and ten 296/297, stick clicks 298/299.
	 */
	public static final int CRANK_KEY_MODE_USB_JSTICK = 296;
	public static final int CRANK_KEY_TEN_USB_JSTICK = 297;
	public static final int CRANK_KEY_LEFT_LONG_PRESS_USB_JSTICK = 294;
	public static final int CRANK_KEY_RIGHT_LONG_PRESS_USB_JSTICK = 295;
	public static final int CRANK_KEY_LEFT_PRESS_USB_JSTICK = 292;
	public static final int CRANK_KEY_RIGHT_PRESS_USB_JSTICK = 293;
	public static final int CRANK_KEY_lEFTROCKER_CLICK_USB_JSTICK = 298;
	public static final int CRANK_KEY_RIGHTROCKER_CLICK_USB_JSTICK = 299;

//*************************//
	public static final int CRANK_KEY_lEFTROCKER_CLICK_BETOP_JSTICK = 314;
	/**
	 * These equal the TCL stick clicks, 314 and 315.
	 */
	public static final int CRANK_KEY_RIGHTROCKER_CLICK_BETOP_JSTICK = 315;

//************************//

	//Crank  TROY
	public static final int CRANK_KEY_UPDOWN_BETOP_TROY_GAMEPAD = 16;
	/**
	 * Axes match USB_GAMEPAD except that UPDOWN and LEFTRIGHT are swapped (16/17).
	 */
	public static final int CRANK_KEY_LEFTRIGHT_BETOP_TROY_GAMEPAD = 17;
	public static final int CRANK_KEY_LEFT_ROCKER_UPDOWN_BETOP_TROY_GAMEPAD = 1;
	public static final int CRANK_KEY_LEFT_ROCKER_LEFTRIGHT_BETOP_TROY_GAMEPAD = 0;
	public static final int CRANK_KEY_RIGHT_ROCKER_UPDOWN_BETOP_TROY_GAMEPAD = 5;
	public static final int CRANK_KEY_RIGHT_ROCKER_LEFTRIGHT_BETOP_TROY_GAMEPAD = 2;
	public static final int CRANK_KEY_MODE_BETOP_TROY_GAMEPAD = 296;
	public static final int CRANK_KEY_TEN_BETOP_TROY_GAMEPAD = 297;
	public static final int CRANK_KEY_LEFT_LONG_PRESS_BETOP_TROY_GAMEPAD = 294;
	public static final int CRANK_KEY_RIGHT_LONG_PRESS_BETOP_TROY_GAMEPAD = 295;
	public static final int CRANK_KEY_LEFT_PRESS_BETOP_TROY_GAMEPAD = 292;
	public static final int CRANK_KEY_RIGHT_PRESS_BETOP_TROY_GAMEPAD = 293;
	/**
	 * The click codes are reversed compared with the USB joystick: left is 299 and right is 298.
	 */
	public static final int CRANK_KEY_LEFTROCKER_CLICK_BETOP_TROY_JSTICK = 299;
	public static final int CRANK_KEY_RIGHTROCKER_CLICK_BETOP_TROY_JSTICK = 298;


	//Crank  TCL
	public static final int CRANK_KEY_UPDOWN_USB_TCL = 17;
	/**
	 * The TCL buttons are the USB joystick values plus 16. For example, mode 296 + 16 = 312, left
	 * press 292 + 16 = 308 and left stick click 298 + 16 = 314.
	 */
	public static final int CRANK_KEY_LEFTRIGHT_USB_TCL = 16;
	public static final int CRANK_KEY_LEFT_ROCKER_UPDOWN_USB_TCL = 1;
	public static final int CRANK_KEY_LEFT_ROCKER_LEFTRIGHT_USB_TCL = 0;
	public static final int CRANK_KEY_RIGHT_ROCKER_UPDOWN_USB_TCL = 5;
	public static final int CRANK_KEY_RIGHT_ROCKER_LEFTRIGHT_USB_TCL = 2;
	public static final int CRANK_KEY_MODE_USB_TCL = 312;
	public static final int CRANK_KEY_TEN_USB_TCL = 313;
	public static final int CRANK_KEY_LEFT_LONG_PRESS_USB_TCL = 310;
	public static final int CRANK_KEY_RIGHT_LONG_PRESS_USB_TCL = 311;
	public static final int CRANK_KEY_LEFT_PRESS_USB_TCL = 308;
	public static final int CRANK_KEY_RIGHT_PRESS_USB_TCL = 309;

	public static final int CRANK_KEY_LEFT_ROCKER_CLICK_USB_TCL = 314;
	public static final int CRANK_KEY_RIGHT_ROCKER_CLICK_USB_TCL = 315;

	//Crank  PC game
	public static final int CRANK_KEY_UPDOWN_USB_PC_GAME = 17;
	/**
	 * PC game moves the left stick's LEFTRIGHT to 2 and puts the right stick on 5/3, unlike the 0
	 * and 5/2 used by most devices.
	 */
	public static final int CRANK_KEY_LEFTRIGHT_USB_PC_GAME = 16;
	public static final int CRANK_KEY_LEFT_ROCKER_UPDOWN_USB_PC_GAME = 1;
	public static final int CRANK_KEY_LEFT_ROCKER_LEFTRIGHT_USB_PC_GAME = 2;
	public static final int CRANK_KEY_RIGHT_ROCKER_UPDOWN_USB_PC_GAME = 5;
	public static final int CRANK_KEY_RIGHT_ROCKER_LEFTRIGHT_USB_PC_GAME = 3;
	public static final int CRANK_KEY_MODE_USB_PC_GAME = 296;
	public static final int CRANK_KEY_TEN_USB_PC_GAME = 297;
	public static final int CRANK_KEY_LEFT_LONG_PRESS_USB_PC_GAME = 294;
	public static final int CRANK_KEY_RIGHT_LONG_PRESS_USB_PC_GAME = 295;
	public static final int CRANK_KEY_LEFT_PRESS_USB_PC_GAME = 292;
	public static final int CRANK_KEY_RIGHT_PRESS_USB_PC_GAME = 293;
	public static final int CRANK_KEY_LEFTROCKER_CLICK_USB_PC_GAME_JSTICK = 298;
	public static final int CRANK_KEY_RIGHTROCKER_CLICK_USB_PC_GAME_JSTICK = 299;


	//Crank  SHANWAN
	public static final int CRANK_KEY_UPDOWN_USB_SHANWAN = 17;
	/**
	 * The axes and first mode/ten pair match USB_GAMEPAD. A second pair, 312/313, equals the TCL
	 * mode and ten codes.
	 */
	public static final int CRANK_KEY_LEFTRIGHT_USB_SHANWAN = 16;
	public static final int CRANK_KEY_LEFT_ROCKER_UPDOWN_USB_SHANWAN = 1;
	public static final int CRANK_KEY_LEFT_ROCKER_LEFTRIGHT_USB_SHANWAN = 0;
	public static final int CRANK_KEY_RIGHT_ROCKER_UPDOWN_USB_SHANWAN = 5;
	public static final int CRANK_KEY_RIGHT_ROCKER_LEFTRIGHT_USB_SHANWAN = 2;
	public static final int CRANK_KEY_MODE_USB_SHANWAN = 296;
	public static final int CRANK_KEY_TEN_USB_SHANWAN = 297;
	/**
	 * Same values as CRANK_KEY_MODE_USB_TCL and CRANK_KEY_TEN_USB_TCL.
	 */
	public static final int CRANK_KEY_MODE_SHANWAN = 312;
	public static final int CRANK_KEY_TEN_SHANWAN = 313;
	public static final int CRANK_KEY_LEFT_LONG_PRESS_USB_SHANWAN = 294;
	public static final int CRANK_KEY_RIGHT_LONG_PRESS_USB_SHANWAN = 295;
	public static final int CRANK_KEY_LEFT_PRESS_USB_SHANWAN = 292;
	public static final int CRANK_KEY_RIGHT_PRESS_USB_SHANWAN = 293;
	public static final int CRANK_KEY_LEFT_ROCKER_CLICK_USB_SHANWAN = 298;
	public static final int CRANK_KEY_RIGHT_ROCKER_CLICK_USB_SHANWAN = 299;


	//Crank  BET YI
	public static final int CRANK_KEY_UPDOWN_BETOP_GAMEPAD = 16;
	/**
	 * The axes follow Troy (16/17) and the buttons follow TCL (308 to 313). No stick-click codes
	 * are defined for this device.
	 */
	public static final int CRANK_KEY_LEFTRIGHT_BETOP_GAMEPAD = 17;
	public static final int CRANK_KEY_LEFT_ROCKER_UPDOWN_BETOP_GAMEPAD = 1;
	public static final int CRANK_KEY_LEFT_ROCKER_LEFTRIGHT_BETOP_GAMEPAD = 0;
	public static final int CRANK_KEY_RIGHT_ROCKER_UPDOWN_BETOP_GAMEPAD = 5;
	public static final int CRANK_KEY_RIGHT_ROCKER_LEFTRIGHT_BETOP_GAMEPAD = 2;
	public static final int CRANK_KEY_MODE_BETOP_GAMEPAD = 312;
	public static final int CRANK_KEY_TEN_BETOP_GAMEPAD = 313;
	public static final int CRANK_KEY_LEFT_LONG_PRESS_BETOP_GAMEPAD = 310;
	public static final int CRANK_KEY_RIGHT_LONG_PRESS_BETOP_GAMEPAD = 311;
	public static final int CRANK_KEY_LEFT_PRESS_BETOP_GAMEPAD = 308;
	public static final int CRANK_KEY_RIGHT_PRESS_BETOP_GAMEPAD = 309;


	//Crank  BT
	public static final int CRANK_KEY_UPDOWN_BT_GAMEPAD = 17;
	/**
	 * Same as USB_GAMEPAD except on the left side: LEFT_LONG_PRESS is 292 and LEFT_PRESS is 294,
	 * the reverse of the USB pad.
	 */
	public static final int CRANK_KEY_LEFTRIGHT_BT_GAMEPAD = 16;
	public static final int CRANK_KEY_LEFT_ROCKER_UPDOWN_BT_GAMEPAD = 1;
	public static final int CRANK_KEY_LEFT_ROCKER_LEFTRIGHT_BT_GAMEPAD = 0;
	public static final int CRANK_KEY_RIGHT_ROCKER_UPDOWN_BT_GAMEPAD = 5;
	public static final int CRANK_KEY_RIGHT_ROCKER_LEFTRIGHT_BT_GAMEPAD = 2;
	public static final int CRANK_KEY_MODE_BT_GAMEPAD = 296;
	public static final int CRANK_KEY_TEN_BT_GAMEPAD = 297;
	public static final int CRANK_KEY_LEFT_LONG_PRESS_BT_GAMEPAD = 292;
	public static final int CRANK_KEY_RIGHT_LONG_PRESS_BT_GAMEPAD = 295;
	public static final int CRANK_KEY_LEFT_PRESS_BT_GAMEPAD = 294;
	public static final int CRANK_KEY_RIGHT_PRESS_BT_GAMEPAD = 293;


	//Crank  USB
	public static final int CRANK_KEY_UPDOWN_USB_GAMEPAD = 17;
	/**
	 * Every value here matches the first set in the SHANWAN group.
	 */
	public static final int CRANK_KEY_LEFTRIGHT_USB_GAMEPAD = 16;
	public static final int CRANK_KEY_LEFT_ROCKER_UPDOWN_USB_GAMEPAD = 1;
	public static final int CRANK_KEY_LEFT_ROCKER_LEFTRIGHT_USB_GAMEPAD = 0;
	public static final int CRANK_KEY_RIGHT_ROCKER_UPDOWN_USB_GAMEPAD = 5;
	public static final int CRANK_KEY_RIGHT_ROCKER_LEFTRIGHT_USB_GAMEPAD = 2;
	public static final int CRANK_KEY_MODE_USB_GAMEPAD = 296;
	public static final int CRANK_KEY_TEN_USB_GAMEPAD = 297;
	public static final int CRANK_KEY_LEFT_LONG_PRESS_USB_GAMEPAD = 294;
	public static final int CRANK_KEY_RIGHT_LONG_PRESS_USB_GAMEPAD = 295;
	public static final int CRANK_KEY_LEFT_PRESS_USB_GAMEPAD = 292;
	public static final int CRANK_KEY_RIGHT_PRESS_USB_GAMEPAD = 293;
}

/*
 * Shows an overlay window listing which game-controller keys a key-mapping configuration uses, and
 * chooses whether the server-supplied or the user-defined configuration is applied for the current
 * package. getInstance builds one shared object; callers set the package name, both AdaptedApp
 * configurations and the EventDevice before showing anything. The show paths hand the server
 * configuration to ModeManager, inflate the layout, fill its labels from the enabled keys and add
 * it through WindowManager, and a background thread removes it after a delay. User edits are
 * written through DataFacade, and a static queue holds package names added through addPkg.
 */
package com.talvora.app.keyadapter;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvora.eventdevice.EventDevice;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

@SuppressWarnings("deprecation")
public class Prompt {

	/**
	 * Static, so the recorded names outlive any one Prompt; the concurrent queue lets isExist and
	 * removePkg run without LOCK.
	 */
	private static ConcurrentLinkedQueue<String> pkgs = new ConcurrentLinkedQueue<String>();
	
	private WindowManager mWindowManager;

	private View mLayout;
	
	/**
	 * Created lazily by getInstance; later calls return the first instance and ignore their
	 * arguments.
	 */
	private static Prompt instance = null;

	/**
	 * Only read and written through setFlag and getFlag; nothing in this class consults it.
	 */
	private boolean mFlag = true;

	/**
	 * The show paths add an overlay only while this is true; setRemoved can change it from outside
	 * without touching the window.
	 */
	private boolean isRemoved = true;

	private Context mContext;

	private String pkgName;

	private ModeManager modeManager;

	private EventDevice mEventDevice;

	/**
	 * Zero-length array used only as a monitor for addPkg's check-then-add.
	 */
	private final static byte[] LOCK = new byte[0];

	private AdaptedApp mUserAdapte;

	private AdaptedApp mServerAdapte;

	private WindowManager.LayoutParams mParams;
	private InputDeviceManager mInputDeviceManager;

	private Prompt(Context context, ModeManager modeManager,InputDeviceManager inputDeviceManager) {
		// The application context is stored rather than the caller's, since this object lives as
		// long as the static instance.
		this.mContext = context.getApplicationContext();
		this.modeManager = modeManager;
		this.mWindowManager = (WindowManager) context.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		this.mInputDeviceManager=inputDeviceManager;
		// Window size is computed once from the screen size at construction.
		setParams();
	}

	public void setServerAdapte(AdaptedApp app) {
		mServerAdapte = app;
	}

	public AdaptedApp getServerAdaptedApp() {
		return mServerAdapte;
	}

	public void setUserAdapte(AdaptedApp app) {
		mUserAdapte = app;
	}

	public AdaptedApp getUserAdaptedApp() {
		return mUserAdapte;
	}

	public void setRemoved(boolean isRemoved) {
		this.isRemoved = isRemoved;
	}

	public boolean isRemoved() {
		return isRemoved;
	}
	
	public static Prompt getInstance(Context context,
			ModeManager modeManager,InputDeviceManager inputDeviceManager) {
		if (null == instance) {
			instance = new Prompt(context, modeManager,inputDeviceManager);
		}
		return instance;
	}
	
	public void setEventDevice(EventDevice eventDevice) {
		this.mEventDevice = eventDevice;
	}

	/**
	 * note:隐藏界面
	 */
	public void removeView() {
		// Also called from the 10-second timer thread, while the overlay it timed is still shown.
		// When the view was already removed, mLayout is null and only isRemoved changes.
		try {
			if (null != mLayout) {
				mWindowManager.removeView(mLayout);
				mLayout = null;
			}
			isRemoved = true;
		} catch (Exception e) {

		}
	}

	public void showNonsupport(){
		Toast.makeText(mContext, "暂不支持竖屏按键映射！", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns the version code as a decimal string, for example 42 becomes "42", or an empty
	 * string when the package is not installed.
	 */
	public  String getAppVersion(String pkgName) {
		
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(pkgName, 0);
            return info.versionCode+"";
        } catch (PackageManager.NameNotFoundException e) {
			Log.e("TAG", "cannot find package: " + pkgName);
			return "";
        }
		
	}

	/**
	 * Delete then save replaces any stored row for this configuration; the in-memory copy is
	 * updated first.
	 */
	private void saveUserAdapte(AdaptedApp data) {
		this.mUserAdapte = data;
		DataFacade.getDataFacade(mContext).deleteUserAdapte(data);
		DataFacade.getDataFacade(mContext).saveUserAdapte(data);
	}

	/**
	 * note:保存自定义数据
	 * 
	 * @param data
	 * @param statusBarHeight
	 */
	public void customSaveData(final AdaptedApp data,int statusBarHeight) {
		saveUserAdapte(data);
		// Uses the current pkgName, so setPkgName must already name the package being edited; the
		// configuration, user flag and status bar height are stored before the mode switches to
		// the new data.
		DataFacade.getDataFacade(mContext).saveUserConfig(pkgName, true);
		// 保存statusBarHeight到数据库
		DataFacade.getDataFacade(mContext).setAppStatusBarHeight(pkgName, statusBarHeight);
		modeManager.setKeyAdapterMode(data);
	}

	/**
	 * note:删除自定义数据
	 * 
	 */
	public void customDeleteData(final AdaptedApp data) {
		// Only the stored and in-memory user configuration is cleared; the mode applied through
		// ModeManager is left unchanged.
		mUserAdapte = null;
		DataFacade.getDataFacade(mContext).saveUserConfig(pkgName, false);
		DataFacade.getDataFacade(mContext).deleteUserAdapte(data);
	}

	private void showServerView(final Context context,
			final AdaptedApp appDefault) {
		// setEventDevice() must have been called first. Touches in progress are cancelled before
		// the overlay appears.
		mEventDevice.cancelAllTouch();
		// Inflated with the caller's context, while the label strings come from the application
		// context.
		mLayout = View.inflate(context, R.layout.adapter_main, null);
		View parentPanel = mLayout.findViewById(R.id.parentPanel);
		parentPanel.setBackgroundDrawable(Utils.createBitmapDrawable(context,
				R.drawable.adapter_bg));
		View imgCrank = mLayout.findViewById(R.id.img_crank);
		// The first device branch replaces three key icons and the confirm hint with text labels
		// and moves the circle image to fixed margins; the second hides the footer; every branch
		// sets the crank image.
		if(Utils.isQvod(mContext)){
			imgCrank.setBackgroundDrawable(Utils.createBitmapDrawable(context,
					R.drawable.qvod_crank));
			TextView threeImage=(TextView)mLayout.findViewById(R.id.three_img);
			threeImage.setBackgroundDrawable(null);
			threeImage.setText(mContext.getString(R.string.key_A));
			TextView nineImage=(TextView)mLayout.findViewById(R.id.nine_img);
			nineImage.setBackgroundDrawable(null);
			nineImage.setText(mContext.getString(R.string.key_back));
			TextView tenImage=(TextView)mLayout.findViewById(R.id.ten_img);
			tenImage.setBackgroundDrawable(null);
			tenImage.setText(mContext.getString(R.string.key_start));
			TextView clickConfirm=(TextView)mLayout.findViewById(R.id.click_confirm);
			clickConfirm.setBackgroundDrawable(null);
			clickConfirm.setText(mContext.getString(R.string.key_A));
			ImageView imgCicle= (ImageView)mLayout.findViewById(R.id.img_cicle);
			RelativeLayout.LayoutParams cParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			cParams.setMargins(312, 25, 0, 0);
			imgCicle.setLayoutParams(cParams);
		}else if(Utils.isHisense(mContext)){
			mLayout.findViewById(R.id.footerContainer).setVisibility(View.GONE);
			imgCrank.setBackgroundDrawable(Utils.createBitmapDrawable(context,
					R.drawable.crank));
		}else{
			imgCrank.setBackgroundDrawable(Utils.createBitmapDrawable(context,
					R.drawable.crank));
		}

		setText(context, mLayout, appDefault);

		// The ordering notice appears only for that device family when no joystick is connected.
		if(Utils.isSkyworth(context)&&mInputDeviceManager.getJoyStickCount()<1){
			mLayout.findViewById(R.id.crank_order_info).setVisibility(View.VISIBLE);
		}
		TextView tv=(TextView)mLayout.findViewById(R.id.rocker_discreption);
		// Only the middle string sits inside the green font tag, so only that part is coloured
		// once parsed as HTML.
		Spanned discri = Html.fromHtml(mContext.getString(R.string.hand_handle_rock_shake)+"<font color='#00FF00'>"+mContext.getString(R.string.hand_handle_rock)+"</font>"+mContext.getString(R.string.hand_handle_show));
		tv.setText(discri);
		// isRemoved is cleared only after addView returns, so an add that throws leaves it true.
		mWindowManager.addView(mLayout, mParams);
		isRemoved = false;
		// The overlay hides itself after 10 s (1000 * 10 ms) unless removed earlier; a later
		// overlay is left to its own timer.
		final View layout = mLayout;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(1000 * 10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// After a manual removal mLayout is null, so this check fails and removeView is
				// not called again.
				if (layout == mLayout) {
					removeView();
				}
			}
		}).start();
	}

	private void setParams() {	
		mParams = new WindowManager.LayoutParams();
		// Landscape, centred and non-focusable, so key input keeps going to the window underneath.
		mParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		mParams.format = 1;
		mParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		mParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		mParams.alpha = 1.0f;
		int[] screenWidthHeight = Utils.getScreenWidthHeight(mContext);
		int width = screenWidthHeight[0];
		int height = screenWidthHeight[1];
		// Each side is reduced by 170 px; a 1920x1080 screen gives a 1750x910 window.
		mParams.height = height-170;
		mParams.width = width-170;
		mParams.gravity = Gravity.CENTER;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}
	public void showForceView(Context context){
		// Acts as a toggle: it hides a shown overlay, otherwise shows the server view as showView
		// does.
		initShow(context,true);
	}
	/**
	 * note:显示默认界面
	 */
	public void showView(Context context) {
		// Needs no overlay shown and a server configuration flagged FLAG_NORMAL; otherwise neither
		// the mode nor the window changes.
		if (isRemoved && hasServerConfig()) {
			modeManager.setKeyAdapterMode(mServerAdapte);
			showServerView(context, mServerAdapte);
		}
	}

	public void checkAndSaveToTable(){
		// Applies whichever configuration exists; when both exist, the database's isDIV flag for
		// pkgName decides, and with neither the mode is left unchanged.
		if (!hasDIVConfig() && hasServerConfig()) {
			modeManager.setKeyAdapterMode(mServerAdapte);
		} else if (hasDIVConfig() && !hasServerConfig()) {
			modeManager.setKeyAdapterMode(mUserAdapte);
		} else if (hasDIVConfig() && hasServerConfig()) {
			if (isDIVConfig(mContext)) {
				modeManager.setKeyAdapterMode(mUserAdapte);
			} else {
				modeManager.setKeyAdapterMode(mServerAdapte);
			}
		} 
	}
	/**
	 * @param context
	 * @param isForce
	 */
	private void initShow(Context context, boolean isForce) {
		if (isForce) {
			if (isRemoved) {
				if (hasServerConfig()) {
					modeManager.setKeyAdapterMode(mServerAdapte);
					showServerView(context, mServerAdapte);
				}
			} else {
				removeView();
			}
		} else {
			if (isRemoved && hasServerConfig()) {
				modeManager.setKeyAdapterMode(mServerAdapte);
				showServerView(context, mServerAdapte);
			}
		}
	}

	/**
	 * note:判断表中的数据是否是自定义数据
	 * 
	 * @return
	 */
	private boolean isDIVConfig(Context context) {
		return DataFacade.getDataFacade(context).isDIV(pkgName);
	}

	private boolean hasDIVConfig() {
		return null != mUserAdapte;
	}

	private boolean hasServerConfig() {
		// A server configuration whose flag is anything other than Const.FLAG_NORMAL counts as
		// absent here, so a user configuration then wins in checkAndSaveToTable.
		return null != mServerAdapte && mServerAdapte.getFlag() == Const.FLAG_NORMAL;
	}

	public void setFlag(boolean flag) {
		this.mFlag = flag;
	}

	public boolean getFlag() {
		return this.mFlag;
	}

	/**
	 * 检测此应用之前是否已关闭
	 * 
	 * @return
	 */
	public boolean isExist(String pkg) {
		// Linear scan of the queue.
		return pkgs.contains(pkg);
	}
	
	/**
	 * 增加已关闭的应用
	 * 
	 * @param pkg
	 */
	public void addPkg(String pkg) {
		// The lock makes contains-then-add atomic among addPkg callers, so this method queues a
		// package at most once.
		synchronized (LOCK) {
			if (!pkgs.contains(pkg)) {
				pkgs.add(pkg);
			}
		}
	}
	
	/**
	 * 删除应用记录
	 * 
	 * @param pkg
	 */
	public void removePkg(String pkg) {
		pkgs.remove(pkg);
	}
	
	/**
	 * note:提示关联按键信息
	 * 
	 * @param context
	 * @param layout
	 * @param appDefault
	 */
	private void setText(Context context, View layout, AdaptedApp appDefault) {
		// Only enabled keys are used, and a key with an empty description leaves its label
		// untouched.
		List<AdaptedApp.AdaptedKey> key = appDefault.getAdaptedKeyList();
		String arrow = "";
		boolean functionShow = false;
		TextView tx;
		for (AdaptedApp.AdaptedKey keyDefault : key) {
			if (keyDefault.isEnable()) {
				switch (keyDefault.getKeyID()) {
				// KEY_ID_RVA and KEY_ID_R both write tx_right_rocker, so when both are enabled the
				// later one in the list wins.
				case AdaptedApp.KEY_ID_RVA:
					if (!"".equals(keyDefault.getDescription())) {
						tx = (TextView) layout.findViewById(R.id.tx_right_rocker);
						tx.setVisibility(View.VISIBLE);
						tx.setText(keyDefault.getDescription());
					}
					break;
				case AdaptedApp.KEY_ID_LP:
					if (!"".equals(keyDefault.getDescription())) {
						tx = (TextView) layout.findViewById(R.id.tx_left_pression);
						tx.setVisibility(View.VISIBLE);
						tx.setText(keyDefault.getDescription());
					}
					break;
				case AdaptedApp.KEY_ID_LEFT:
				case AdaptedApp.KEY_ID_RIGHT:
				case AdaptedApp.KEY_ID_UP:
				case AdaptedApp.KEY_ID_DOWN:
					// The four direction keys are joined in list order into one label, so
					// descriptions "A" and "B" give "AB"; empty ones add nothing.
					arrow = arrow + keyDefault.getDescription();					
					break;
					
				case AdaptedApp.KEY_ID_L:
					if (!"".equals(keyDefault.getDescription())) {
						// In the first device branch the two labels swap: KEY_ID_L goes to
						// tx_arrow and the joined direction text to tx_left_rocker, elsewhere the
						// reverse.
						if(Utils.isQvod(mContext)){
							tx = (TextView) layout.findViewById(R.id.tx_arrow);
						}else{
							tx = (TextView) layout.findViewById(R.id.tx_left_rocker);
						}
	
						tx.setVisibility(View.VISIBLE);
						tx.setText(keyDefault.getDescription());
					}
					break;
				case AdaptedApp.KEY_ID_R:
					if (!"".equals(keyDefault.getDescription())) {
						tx = (TextView) layout.findViewById(R.id.tx_right_rocker);
						tx.setVisibility(View.VISIBLE);
						tx.setText(keyDefault.getDescription());
					}
					break;
				case AdaptedApp.KEY_ID_RP:
					if (!"".equals(keyDefault.getDescription())) {
						tx = (TextView) layout.findViewById(R.id.tx_right_pression);
						tx.setVisibility(View.VISIBLE);
						tx.setText(keyDefault.getDescription());
					}
					break;
				case AdaptedApp.KEY_ID_SUN:
					if (!"".equals(keyDefault.getDescription())) {
						tx = (TextView) layout.findViewById(R.id.tx_sun);
						// Any of the four function keys with a description makes the function
						// panel visible after the loop.
						functionShow = true;
						tx.setText(keyDefault.getDescription()); 
						tx.setVisibility(View.VISIBLE);
					}
					break;
				case AdaptedApp.KEY_ID_MOON:
					if (!"".equals(keyDefault.getDescription())) {
						tx = (TextView) layout.findViewById(R.id.tx_moon);
						functionShow = true;
						tx.setText(keyDefault.getDescription()); 
						tx.setVisibility(View.VISIBLE);
					}
					break;
				case AdaptedApp.KEY_ID_WATER:
					if (!"".equals(keyDefault.getDescription())) {
						tx = (TextView) layout.findViewById(R.id.tx_water);
						functionShow = true;
						tx.setText(keyDefault.getDescription()); 
						tx.setVisibility(View.VISIBLE);
					}
					break;
				case AdaptedApp.KEY_ID_MOUNTAIN:
					if (!"".equals(keyDefault.getDescription())) {
						tx = (TextView) layout.findViewById(R.id.tx_mountain);
						functionShow = true;
						tx.setText(keyDefault.getDescription()); 
						tx.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
				}
			}
		}
		// Shown only when at least one direction key had a non-empty description.
		if (!"".equals(arrow)) {
			if(Utils.isQvod(mContext)){
				tx = (TextView)layout.findViewById(R.id.tx_left_rocker);
			}else{
				tx = (TextView)layout.findViewById(R.id.tx_arrow);
			}
			
			tx.setText(arrow); 
			tx.setVisibility(View.VISIBLE); 
		}
		if(functionShow){
			LinearLayout functionPanel = (LinearLayout)layout.findViewById(R.id.functionPanel);
			functionPanel.setVisibility(View.VISIBLE);
		}
	}
}

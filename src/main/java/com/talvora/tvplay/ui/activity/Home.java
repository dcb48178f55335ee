/*
 * Home screen: three tiles each open another activity. On start it launches a background service,
 * tracks sessions through MobclickAgent and asks UmengUpdateAgent for an app update. The class
 * each tile opens is stored as the tile's view tag in setupView and read back in onClick. When the
 * update callback reports status 0, showDialog shows a confirmation dialog, but only while the
 * application's launcher flag is set. Confirming starts an upgrade, either through
 * TclDownloadManager or through the app store operator obtained in onCreate.
 */
package com.talvora.tvplay.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.talvora.sdk.appstore.AppStore;
import com.talvora.sdk.appstore.IAppOperator;
import com.talvora.sdk.appstore.IInfoSource;
import com.talvora.sdk.appstore.node.App;
import com.talvora.sdk.async.DEResponse;
import com.talvora.tvplay.AppManager;
import com.talvora.tvplay.R;
import com.talvora.tvplay.TvPlayApplication;
import com.talvora.tvplay.common.ToastUtil;
import com.talvora.tvplay.tcl.TclDownloadManager;
import com.talvora.tvplay.widget.CustomDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class Home extends BasicActivity implements View.OnClickListener,
		View.OnFocusChangeListener {
	/**
	 * Action of the service started in onCreate. setPackage limits resolution to this app's own
	 * package, which newer Android versions require for service intents.
	 */
	private static final String KEY_ADAPTER_SERVICE = "talvora.intent.action.KEY_ADAPTER_SERVICE";
	private View mRecent, mFindGame, mFootprint;
	protected static final boolean DEBUG = true;
	private IAppOperator mAppOperator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MobclickAgent.updateOnlineConfig(this);
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.home);
		setupView();
		startService(new Intent(KEY_ADAPTER_SERVICE).setPackage(getPackageName()));
		// Kept for the upgrade call in the update dialog's confirm handler.
		mAppOperator = AppStore.instance(this).appOperator();
		registerUpdateListener();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	private void setupView() {
		mRecent = findViewById(R.id.recent);
		mFindGame = findViewById(R.id.findGame);
		mFootprint = findViewById(R.id.footprint);

		mRecent.setOnClickListener(this);
		// The tag is the activity class that onClick opens, so any view given this click listener
		// needs a Class tag.
		mRecent.setTag(Recent.class);
		mFindGame.setOnClickListener(this);
		mFindGame.setTag(FindGames.class);
		mFootprint.setOnClickListener(this);
		mFootprint.setTag(MyTrack.class);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Builds an explicit intent for the class taken from the clicked view's tag.
		Intent intent = new Intent(this, (Class) v.getTag());
		startActivity(intent);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	private void registerUpdateListener() {
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateAutoPopup(true);// 手动更新/自动更新的功能
		UmengUpdateAgent.setUpdateOnlyWifi(false);// 设置是否仅在wifi下更新

		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				// Only status 0 is handled; every other status is ignored.
				switch (updateStatus) {
				case 0: // has update
					showDialog(updateInfo.updateLog);
					break;
				}
			}
		});
	}

	private void showDialog(String updateLog) {
		TvPlayApplication mainApp = (TvPlayApplication) getApplication();
		// The launcher flag is cleared after the dialog is shown, so the dialog appears at most
		// once until something sets the flag again.
		if (mainApp.isLauncher()) {
			Dialog dialog = createDialog(updateLog);
			dialog.show();
			// The size is applied after show(), once the dialog window exists: 650 by 548 pixels.
			dialog.getWindow().setLayout(650, 548);
			mainApp.setLauncher(false);
		}
	}

	private Dialog createDialog(String updateLog) {
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		customBuilder
				.setTitle(R.string.updata_prompt_title)
				.setMessage(updateLog)
				.setPositiveButton("",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {// TCL下载
								// There are two upgrade paths. The Tcl type deletes the directory
								// first and then downloads through TclDownloadManager. Otherwise an
								// app store lookup runs, and the upgrade starts only if it
								// succeeds. A failed lookup is ignored. Both paths dismiss the
								// dialog at once, without waiting for the result.
								if (AppManager.getAppManager().isTypeTcl()) {
									// The manager is built for this app's own package name.
									TclDownloadManager dm = new TclDownloadManager(
											Home.this,
											"com.talvora.tvplay");
									AppManager
											.getAppManager()
											.deleteFile(
													"/mnt/sdcard/huangame");
									dm.download();
									dialog.dismiss();
								} else {// App下载升级
									ToastUtil.showLongToast(Home.this,
											R.string.update_preparing);
									AppStore.instance(Home.this).infoSource().retrieveRemoteAppItemText("5000011", new DEResponse<App, IInfoSource.InfoSourceException>() {
												@Override
												public void onSuccessful(App data) {
													mAppOperator.upgrade("5000011");
												}
												@Override
												public void onFailed(IInfoSource.InfoSourceException e) {
												}
									});
									dialog.dismiss();
								}
							}
						})
				.setNegativeButton("",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancel only closes the dialog; no update work starts.
								dialog.dismiss();
							}
						});
		return customBuilder.create();
	}
}

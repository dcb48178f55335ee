/*
 * Keeps a companion plugin package installed at the version bundled in the app's assets.
 * Construction registers a receiver for package broadcasts and runs a check. The check copies the
 * bundled APK into private storage, compares it with the installed package, and posts a message
 * code to a handler on the main looper. That handler shows a toast and, when the plugin is missing
 * or its version code differs, starts an install of the copied file. Later add, replace, remove or
 * change broadcasts for the plugin's package rerun the same check, and shutdown() unregisters the
 * receiver.
 */
package com.talvora.app.keyadapter;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.talvora.sdk.install.IInstaller;
import com.talvora.sdk.install.InstallConfig;
import com.talvora.sdk.install.InstallException;
import com.talvora.sdk.install.InstallManager;
import com.talvora.sdk.install.InstallType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PluginManager {

	/**
	 * Used both as the asset name and as the file name in the app's files directory, so copyPlugin
	 * and copiedPlugin refer to the same file.
	 */
	private final static String PLUGIN_FILE = "EventDevice.apk";

	private final static String PLUGIN_PKG_NAME = "com.talvora.eventdevice";

	/**
	 * Message codes passed from checkPlugin to NotificationHandler; the first two lead to a toast
	 * and an install, the exception code only to a toast.
	 */
	private final static int MSG_PLUGIN_NOT_INSTALLED = 1;

	private final static int MSG_PLUGIN_VERSION_NOT_MATCH = 2;

	private final static int MSG_PLUGIN_CHECK_EXCEPTION = -1;

	private final PkgInstallUninstallReceiver mPkgInstallUninstallReceiver = new PkgInstallUninstallReceiver();

	private final Context mContext;

	private final NotificationHandler mNotificationHandler;

	public PluginManager(Context context) {
		mContext = context;
		// The handler must exist before the first check, because checkPlugin posts to it.
		mNotificationHandler = new NotificationHandler(this);
		registerPkgInstallUninstallReceiver();
		// Runs synchronously on the constructing thread, asset copy included; only the resulting
		// toast and install are moved to the main looper.
		checkPlugin();
	}

	/**
	 * 注册应用安装卸载广播
	 */
	private void registerPkgInstallUninstallReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry a package: URI, so without this scheme the filter would match
		// none of them.
		filter.addDataScheme("package");
		mContext.registerReceiver(mPkgInstallUninstallReceiver, filter);
	}

	/**
	 * 注销应用安装卸载广播
	 */
	private void unregisterPkgInstallUninstallReceiver() {
		mContext.unregisterReceiver(mPkgInstallUninstallReceiver);
	}

	/**
	 * 应用安装卸载广播接收器
	 */
	private final class PkgInstallUninstallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The data string has the form "package:<name>", so index 1 is the package name; for
			// example "package:com.talvora.eventdevice" matches.
			if (PLUGIN_PKG_NAME.equals(intent.getDataString().split(":")[1])) {
				// A removal of the plugin also lands here; the check then reports it missing and
				// reinstalls it.
				checkPlugin();
			}
		}

	}

	/**
	 * 检查插件
	 */
	private void checkPlugin() {
		try {
			// The copy is redone on every check, before the comparisons, because
			// builtinPluginVersionCode reads the version from the copied file rather than from the
			// asset.
			copyPlugin();
			if (!isPluginInstalled()) {
				sendMessage(MSG_PLUGIN_NOT_INSTALLED);
			} else if (!isPluginVersionMatch()) {
				sendMessage(MSG_PLUGIN_VERSION_NOT_MATCH);
			}
		} catch (IOException e) {
			sendMessage(MSG_PLUGIN_CHECK_EXCEPTION);
		}
	}

	@SuppressWarnings("deprecation")
	private void sendMessage(int msgWhat) {
		Message msg = Message.obtain();
		msg.what = msgWhat;
		// Posting instead of calling toast or install directly puts that UI work on the main
		// looper, whatever thread ran the check.
		mNotificationHandler.sendMessage(msg);
	}

	/**
	 * 退出时注销相关资源
	 */
	public void shutdown() {
		// Unregistering the same receiver a second time throws IllegalArgumentException, so this
		// is meant to be called once.
		unregisterPkgInstallUninstallReceiver();
	}

	/**
	 * 显示文字
	 * 
	 * @param resId
	 */
	private void toast(int resId) {
		Toast.makeText(mContext, mContext.getString(resId), Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * 复制到私有目录的插件
	 * 
	 * @return 插件文件
	 */
	private File copiedPlugin() {
		return new File(mContext.getFilesDir(), PLUGIN_FILE);
	}

	/**
	 * 拷贝插件到私有目录,为安装做准备
	 * 
	 * @throws IOException
	 */
	@SuppressLint("WorldReadableFiles")
	@SuppressWarnings("deprecation")
	private void copyPlugin() throws IOException {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = mContext.getAssets().open(PLUGIN_FILE);
			// Opened private (world-readable modes throw); the installer makes the copied APK
			// readable to other processes. Each check overwrites the file.
			fos = mContext.openFileOutput(PLUGIN_FILE,
					Context.MODE_PRIVATE);
			byte[] buffer = new byte[1024 * 4];
			int readed;
			// read returns -1 at end of stream, which ends the loop; a zero-length read writes
			// nothing and loops again.
			while ((readed = is.read(buffer)) >= 0) {
				fos.write(buffer, 0, readed);
			}
			fos.flush();
		} finally {
			// Both streams are closed whether the copy finishes or throws.
			if (fos != null) {
				fos.close();
			}
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * 安装插件
	 * 
	 * @param file
	 */
	private void install(File file) {
		// A new InstallManager with a default InstallConfig is built per install; only the failure
		// and completion callbacks act, each with a toast.
		InstallManager installManager = new InstallManager(mContext,
				new InstallConfig());
		installManager.install(file, PLUGIN_PKG_NAME, InstallType.APK,
				new IInstaller.InstallResponse() {

					@Override
					public void onStepStart(String step) {
					}

					@Override
					public void onProgressChange(String step, int progress) {
					}

					@Override
					public void onFailed(InstallException e) {
						toast(R.string.plugin_install_failed);
					}

					@Override
					public void onComplete() {
						toast(R.string.plugin_install_successful);
					}

				});
	}

	/**
	 * 获取内置版本号
	 * 
	 * @return 内置版本号
	 */
	private int builtinPluginVersionCode() {
		// Parses the copied file, not the asset, so it relies on copyPlugin having run earlier in
		// the same check.
		PackageInfo pkgInfo = mContext.getPackageManager()
				.getPackageArchiveInfo(copiedPlugin().getPath(),
						PackageManager.GET_ACTIVITIES);
		return pkgInfo.versionCode;
	}

	/**
	 * 获取已安装版本号
	 * 
	 * @return 已安装版本号
	 */
	private int installedPluginVersionCode() {
		try {
			PackageInfo pkgInfo = mContext.getPackageManager().getPackageInfo(
					PLUGIN_PKG_NAME, 0);
			return pkgInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(); // 异常发生在此前已调用过isPluginInstalled(),表示插件已安装的情况下
		}
	}

	/**
	 * 检查插件是否已安装
	 * 
	 * @return 是否已安装
	 */
	private boolean isPluginInstalled() {
		// Installation is judged only by whether getPackageInfo throws NameNotFoundException; the
		// returned info is discarded.
		boolean installed = false;
		try {
			mContext.getPackageManager()
					.getPackageInfo(PLUGIN_PKG_NAME, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return installed;
	}

	/**
	 * 检查内置版本与已安装是否匹配
	 * 
	 * @return 版本是否匹配
	 */
	private boolean isPluginVersionMatch() {
		final int builtinVersionCode = builtinPluginVersionCode();
		final int installedVersionCode = installedPluginVersionCode();
		// Equality, not ordering: with version 5 installed and 4 bundled this returns false, and
		// the handler installs the bundled 4.
		return builtinVersionCode == installedVersionCode;
	}

	/**
	 * Bound to the main looper of the manager's context, so toasts and installs run on the main
	 * thread.
	 */
	private static final class NotificationHandler extends Handler {

		private final PluginManager mPluginManager;

		public NotificationHandler(PluginManager pluginManager) {
			super(pluginManager.mContext.getMainLooper());
			mPluginManager = pluginManager;
		}

		@Override
		public void handleMessage(Message msg) {
			if (MSG_PLUGIN_NOT_INSTALLED == msg.what) {
				mPluginManager.toast(R.string.plugin_not_installed);
				// Installs the file in the files directory that the posting check has just written
				// and compared.
				mPluginManager.install(mPluginManager.copiedPlugin());
			} else if (MSG_PLUGIN_VERSION_NOT_MATCH == msg.what) {
				mPluginManager.toast(R.string.plugin_version_not_match);
				mPluginManager.install(mPluginManager.copiedPlugin());
			} else if (MSG_PLUGIN_CHECK_EXCEPTION == msg.what) {
				mPluginManager.toast(R.string.plugin_check_exception);
			}
		}

	}
}

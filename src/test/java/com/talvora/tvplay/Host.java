/*
 * Gives tests and the start command one setup path. start resets the singletons, installs the
 * servers' handlers, sets storage and permissions, puts the app's launcher task in front, creates
 * the store, account and key-adapter services and registers their binders by intent, then waits
 * for the plug-in install to fail. The other helpers act as the system: front sets the running
 * task, installGame and announce add a package, hold and release gate one app's downloads, and
 * await idles the main looper while it polls. sGate is the only shared state, and it is read and
 * written only under the class lock in hold and release.
 */
package com.talvora.tvplay;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;
import android.widget.Toast;

import com.talvora.app.keyadapter.KeyAdapterService;
import com.talvora.sdk.appstore.AppStore;
import com.talvora.sdk.download.GateHttpServer;
import com.talvora.sdk.payment.pay.AccountDaemon;
import com.talvora.sdk.utils.IBindable;
import com.talvora.tvplay.provider.RecentModel;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.AccountStandIn;
import standin.BillingStandIn;
import standin.KeyAdapterStandIn;
import standin.StandInServer;
import standin.StoreStandIn;

/**
 * The host's part for tests and the start command: the stand-in servers, the WAN_NAS setting that
 * points the app at them, the task in front, and the binding of the app's own services, which
 * Robolectric does not start on bindService. Not a test.
 */
public final class Host {
	/**
	 * The gate of the current hold, or null when nothing is held; release uses the null to do
	 * nothing.
	 */
	private static GateHttpServer sGate;

	private Host() {
	}

	public static void start(Application app) throws Exception {
		// Singletons of an earlier test hold that test's application.
		AppStore.clearInstance();
		RecentModel.resetRecentModel();
		// Lets go of any hold left by an earlier test, which also gives GETURLBYID back to the
		// store's own handler.
		release();
		// The platform's own spinner selection: fired after layout, with the selected view.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// Storage as on the device: downloads go to external storage, not the host's /data.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Granted at install, as the platform does for the manifest's normal permissions.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.WAKE_LOCK);
		StoreStandIn.install();
		AccountStandIn.install();
		KeyAdapterStandIn.install();
		BillingStandIn.install();
		// Run after the handlers are installed; per the class comment, it writes the WAN_NAS
		// setting that points the app at the servers.
		StandInServer.seedNas(app);
		String pkg = app.getPackageName();
		// A device always has a task in front: the launcher's, until another app comes up.
		front(app, app.getPackageManager().getLaunchIntentForPackage(pkg).getComponent());
		// One daemon instance serves both store actions, so the download and install binders come
		// from the same service.
		Service store = Robolectric.buildService(AppStoreDaemon.class).create().get();
		bind(app, store, new Intent("talvora.intent.action.APP_STORE.DLD_OPERATOR").setPackage(pkg));
		bind(app, store, new Intent("talvora.intent.action.APP_STORE.INSTALL_OPERATOR").setPackage(pkg));
		Service account = Robolectric.buildService(AccountDaemon.class).create().get();
		bind(app, account, new Intent("talvora.intent.action.ACCOUNT").setPackage(pkg));
		bind(app, account, new Intent("talvora.intent.action.ACCOUNT.TOKEN").setPackage(pkg));
		Service keys = Robolectric.buildService(KeyAdapterService.class).create().get();
		// The key adapter is bound with an explicit component intent and not by action.
		bind(app, keys, new Intent(app, KeyAdapterService.class).setPackage(pkg));
		// The service installs its input plug-in: its failure is shown now, and not at the start
		// of a later test.
		awaitPluginInstallFailed(app);
	}

	/** Waits for the key adapter's plug-in install to fail, as no installer task ever comes up here. */
	public static void awaitPluginInstallFailed(final Application app) throws Exception {
		await("the plug-in's install to fail", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Matches any toast shown so far whose text is the plug-in failure string.
				return ShadowToast.showedToast(app.getString(com.talvora.app.keyadapter.R.string.plugin_install_failed));
			}
		});
	}

	/** Makes the activity's task the one running task, in front. */
	public static void front(Application app, ComponentName activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity;
		task.baseActivity = activity;
		// Replaces the whole task list, so any task put in front earlier is gone.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/** The host's part of bindService: the service's binder for the intent, as the system hands it out. */
	public static void bind(Application app, Service service, Intent intent) {
		// onBind runs now, once per call. A later bindService with an equal intent gets this
		// component and binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, service.getClass()), service.onBind(intent));
	}

	/** Binds the store as FindGames does when it opens, and waits until it is bound. */
	public static void bindStore(Application app) throws Exception {
		final boolean[] bound = new boolean[1];
		AppStore.instance(app).bind(new IBindable.BindResponse() {
			@Override
			public void onBindSuccessful() {
				bound[0] = true;
			}

			@Override
			public void onBindFailed() {
			}
		});
		await("the bound store", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return bound[0];
			}
		});
	}

	/** Installs a game package at versionCode with a launcher activity, as the system installer does. */
	public static ComponentName installGame(Application app, String pkg, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.installPackage(info);
		// The launcher activity is named after the package, for example
		// "com.talvora.game.blockdrop.Main", with a MAIN and LAUNCHER filter so a launch by
		// package finds it.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
		return main;
	}

	/** The system's broadcast that a package was installed. */
	public static void announce(Application app, String pkg) {
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
	}

	/**
	 * Holds the downloads of an app's package after their first holdAfter bytes, until release():
	 * the store's GETURLBYID answers a gate server with the same package (the held app only).
	 */
	public static synchronized void hold(final String appId, int versionCode, int holdAfter) throws Exception {
		// The bytes of that version's package. The gate serves them and holds each download after
		// holdAfter bytes.
		final byte[] apk = StoreStandIn.apk(appId, versionCode);
		final GateHttpServer gate = new GateHttpServer(apk, holdAfter);
		sGate = gate;
		StandInServer.get().on("GETURLBYID", new StandInServer.Command() {
			@Override
			public JSONObject answer(JSONObject request) throws Exception {
				// Only the held app is answered with a URL; any other id gets CODE 10006 and
				// nothing else.
				if (!appId.equals(request.optString("APPID"))) {
					return new JSONObject().put("CODE", 10006);
				}
				StringBuilder md5 = new StringBuilder();
				// Two lowercase hex digits per byte. The & 0xff keeps negative bytes from
				// extending their sign, so (byte) -1 gives "ff" and not a longer string.
				for (byte b : MessageDigest.getInstance("MD5").digest(apk)) {
					md5.append(String.format("%02x", b & 0xff));
				}
				// The URL is ":port/<appId>.apk", with the port taken from the gate's own URL.
				return new JSONObject().put("CODE", 100).put("TYPE", "Integer").put("MD5", md5)
						.put("URL", ":" + URI.create(gate.url("")).getPort() + "/" + appId + ".apk");
			}
		});
	}

	/** Lets held downloads go on; the store answers GETURLBYID itself again. */
	public static synchronized void release() {
		if (sGate != null) {
			sGate.release();
			sGate = null;
			// Reinstalls the store's handlers, replacing the gate's GETURLBYID handler.
			StoreStandIn.install();
		}
	}

	/** The texts of the app's own toasts shown so far (ToastUtil's view is one TextView). */
	public static List<String> toasts(Application app) {
		List<String> texts = new ArrayList<String>();
		for (Toast toast : shadowOf(app).getShownToasts()) {
			// Only toasts whose view is a TextView are counted; all others are skipped.
			if (toast.getView() instanceof TextView) {
				texts.add(((TextView) toast.getView()).getText().toString());
			}
		}
		return texts;
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idles before each check, so work already posted runs even when the first check
			// passes. Checks repeat every 20 ms and fail after ten seconds.
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Waits until the app has started the system installer on a package. */
	public static void awaitSystemInstaller(final Application app) throws Exception {
		await("the system installer", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each poll takes one started intent off the queue, so any other activity started
				// while waiting is used up and dropped.
				Intent started = shadowOf(app).getNextStartedActivity();
				return started != null && "application/vnd.android.package-archive".equals(started.getType());
			}
		});
	}
}

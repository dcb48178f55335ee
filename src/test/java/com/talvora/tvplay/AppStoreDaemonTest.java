/*
 * Drives AppStore's download, install, upgrade and launch flows end to end under Robolectric. Each
 * test binds AppStoreDaemon's binders as the host would, binds the AppStore client to them,
 * fetches an app's text, starts an operation and then polls until the client reports the expected
 * download item or operating state. The system installer is acted out in two steps: its task is
 * put in front, and later a PackageInfo is installed and ACTION_PACKAGE_ADDED is broadcast. setUp
 * resets the AppStore singleton and the store's server handlers before binding, so every test
 * starts with a fresh client. tearDown undoes the singleton and the static
 * IncrementInstall.APP_PATH.
 */
package com.talvora.tvplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.talvora.sdk.appstore.AppStore;
import com.talvora.sdk.appstore.IAppOperator;
import com.talvora.sdk.appstore.IDldOperator;
import com.talvora.sdk.appstore.IInstallOperator;
import com.talvora.sdk.appstore.aidl.AidlDldOperator;
import com.talvora.sdk.appstore.impl.DldOperator;
import com.talvora.sdk.appstore.node.DldItem;
import com.talvora.sdk.appstore.service.DldOperatorService;
import com.talvora.sdk.install.IncrementInstall;
import com.talvora.sdk.install.InstallException;
import com.talvora.sdk.utils.IBindable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.talvora.sdk.download.GateHttpServer;

import org.json.JSONObject;

import standin.StandInServer;
import standin.StoreStandIn;

/**
 * Download and install jobs through AppStore's clients, bound to AppStoreDaemon as the host binds a
 * service, against the store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStoreDaemonTest {
	/**
	 * The actions under which the daemon hands out its download and install binders.
	 * hostBindDaemon registers both, so the client's binds resolve to this daemon's binders.
	 */
	private static final String DLD = "talvora.intent.action.APP_STORE.DLD_OPERATOR";
	private static final String INSTALL = "talvora.intent.action.APP_STORE.INSTALL_OPERATOR";

	private Application mApp;
	private AppStore mStore;
	/**
	 * Kept so that a test can destroy the daemon and bind a new one; mStore is replaced together
	 * with it.
	 */
	private AppStoreDaemon mDaemon;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		// Granted up front, as the platform does at install for a manifest's normal permissions.
		shadowOf(mApp).grantPermissions(android.Manifest.permission.INTERNET);
		// With storage mounted, the daemon puts its download folder on external storage, which the
		// first test checks by path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StandInServer.seedNas(mApp);
		StoreStandIn.install();
		// Drops any AppStore left by an earlier test, so that AppStore.instance below builds a
		// client for this test's application.
		AppStore.clearInstance();
		// The daemon's binders must be registered before the client binds, because bindStore
		// resolves its actions to what is registered here.
		mDaemon = hostBindDaemon();
		mStore = AppStore.instance(mApp);
	}

	/** As the store screen does on start. */
	private void bindStore() throws Exception {
		// A one-element array lets the anonymous callback set the flag. await idles the main
		// looper between polls, so callbacks posted there get a chance to run.
		final boolean[] bound = new boolean[1];
		mStore.bind(new IBindable.BindResponse() {
			public void onBindSuccessful() { bound[0] = true; }
			public void onBindFailed() {}
		});
		await(new Callable<Boolean>() {
			public Boolean call() { return bound[0]; }
		});
	}

	@After
	public void tearDown() {
		AppStore.clearInstance();
		// The increment test points this static path at a temporary folder, and without this reset
		// later tests would look there.
		IncrementInstall.APP_PATH = "/data/app/";
	}

	/** The host's part of bindService: create the daemon and hand out its binders by action. */
	private AppStoreDaemon hostBindDaemon() {
		// Robolectric's create runs only onCreate. The binders are handed out by hand below,
		// because bindService does not start the app's own services here.
		AppStoreDaemon daemon = Robolectric.buildService(AppStoreDaemon.class).create().get();
		for (String action : new String[] { DLD, INSTALL }) {
			// For each action, the daemon's onBind result for that intent becomes what bindService
			// returns for a matching intent.
			Host.bind(mApp, daemon, new Intent(action).setPackage(mApp.getPackageName()));
		}
		return daemon;
	}

	/** The system installer: its task runs while it installs. */
	private void systemInstallerRuns() {
		// Replaces the running task list with one task whose top and base activity are the
		// platform installer's start activity.
		Host.front(mApp, new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart"));
	}

	/** The system installer: the package appears. */
	private void packageAppears(String pkg, int versionCode) {
		// Runs whatever the installer's start posted to the main looper before the package shows
		// up.
		shadowOf(Looper.getMainLooper()).idle(); // what the installer's start posted
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionCode = versionCode;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		shadowOf(mApp.getPackageManager()).installPackage(pi);
		// The package goes into the shadow PackageManager before the broadcast, so a receiver that
		// queries the package on ACTION_PACKAGE_ADDED already finds it.
		mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
	}

	/**
	 * Polls the condition and treats null and FALSE as not yet. Between polls it idles the main
	 * looper and sleeps 10 ms, and after 8 s it fails. It returns the first other value, so
	 * await(item(...)) hands back the DldItem found and await(installerStarted()) hands back the
	 * started intent.
	 */
	private static <T> T await(Callable<T> condition) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		T value;
		while ((value = condition.call()) == null || Boolean.FALSE.equals(value)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return value;
	}

	private Callable<Boolean> stateIs(final String appId, final IAppOperator.OperatingState state) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Reads the state from the client on every poll, so the condition follows state
				// changes as they arrive.
				return state == mStore.appOperator().getOperatingState(appId);
			}
		};
	}

	/**
	 * Returns an item only when both its id and its state match, and null otherwise. A missing
	 * item and one in another state therefore both keep await polling.
	 */
	private Callable<DldItem> item(final String appId, final DldItem.DldState state) {
		return new Callable<DldItem>() {
			@Override
			public DldItem call() {
				for (DldItem i : mStore.dldOperator().getDownloadItems()) {
					if (i.getId().equals(appId) && state == i.getDldState()) {
						return i;
					}
				}
				return null;
			}
		};
	}

	private Callable<Intent> installerStarted() {
		return new Callable<Intent>() {
			@Override
			public Intent call() {
				// Each call takes one started intent off the queue, so every
				// await(installerStarted()) uses up exactly one activity start.
				return shadowOf(mApp).getNextStartedActivity();
			}
		};
	}

	@Test
	public void freeAppDownloadsWithProgressThenInstallsThroughTheSystemInstaller() throws Exception {
		// Synchronized, so listener callbacks can add entries whatever thread they run on while
		// the test reads the list.
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		mStore.dldOperator().addDldListener(new IDldOperator.DldListener() {
			public void onDldItemAdd(DldItem item) { events.add("add"); }
			public void onDldItemRemove(DldItem item) { events.add("remove"); }
			// Logs each state change as the state name plus the downloaded size, for example
			// "COMPLETE 1234". The later assertion accepts this form in place of the last progress
			// entry.
			public void onDldStateChange(DldItem item, IDldOperator.DldException e) { events.add(item.getDldState() + " " + item.getDldedSize()); }
			public void onDldProgressChange(DldItem item) { events.add("progress " + item.getDldedSize()); }
		});
		bindStore();
		// The app's text is fetched before any operation on its id, as in every test here.
		mStore.infoSource().retrieveRemoteAppText("5000002");
		// The installer's task is put in front before the install step begins.
		systemInstallerRuns();

		mStore.appOperator().download("5000002");
		// The item first reaches COMPLETE, then the app's state becomes INSTALLING, and only then
		// is the installer's start intent taken.
		await(item("5000002", DldItem.DldState.COMPLETE));
		await(stateIs("5000002", IAppOperator.OperatingState.INSTALLING));
		Intent installer = await(installerStarted());
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The started intent's data URI gives the path of the downloaded APK.
		File file = new File(installer.getData().getPath());
		// the download folder is fixed once per process, by the first daemon; an earlier test's
		// file of the same name makes the name unique
		assertTrue(file.getPath(), file.getParent().endsWith(".talvora/AppStore/download")
				&& file.getName().endsWith("talvora.game.blockdrop_1.apk"));
		// The expected bytes are StoreStandIn's package for app 5000002 at version 1, compared
		// byte for byte with the file on disk.
		byte[] apk = StoreStandIn.apk("5000002", 1);
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		// a small file's last progress may come merged into the state change that follows it
		assertTrue(events.toString(), events.contains("add") && (events.contains("progress " + apk.length)
				|| events.contains("COMPLETE " + apk.length)));

		// Once the package appears at versionCode 1, the app's state must move on from INSTALLING
		// to LAUNCHABLE.
		packageAppears("com.talvora.game.blockdrop", 1);
		await(stateIs("5000002", IAppOperator.OperatingState.LAUNCHABLE));

		// another process finds the daemon by its action and gets the same operators
		for (String action : new String[] { DLD, INSTALL }) {
			// Another process reaches the daemon only through these actions, so each action must
			// resolve to AppStoreDaemon and the service must be exported.
			ResolveInfo daemon = mApp.getPackageManager().resolveService(new Intent(action).setPackage(mApp.getPackageName()), 0);
			assertEquals(AppStoreDaemon.class.getName(), daemon.serviceInfo.name);
			assertTrue(daemon.serviceInfo.exported);
		}
		// A second DldOperatorService acts as another process's client. Once its bind state reads
		// 1, it must see the same item in COMPLETE through the daemon.
		final DldOperatorService other = new DldOperatorService(mApp);
		other.bind(null);
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return other.getBindState() == 1 && DldItem.DldState.COMPLETE == other.getDownloadItem("5000002").getDldState();
			}
		});
	}

	@Test
	public void pauseResumeByRange_itemSurvivesDaemonRestart_deleteRemovesFile() throws Exception {
		// 64 KiB of random bytes from a fixed seed. The gate server holds each download after its
		// first 16384 bytes until release, so the pause below lands partway through.
		final byte[] data = new byte[64 * 1024];
		new Random(3).nextBytes(data);
		final GateHttpServer gate = new GateHttpServer(data, 16384);
		final String name = "com.talvora.game.ninjarun_1.apk";
		StandInServer.get().on("GETURLBYID", new StandInServer.Command() {
			@Override
			public JSONObject answer(JSONObject request) throws Exception {
				String url = gate.url(name);
				// The URL is cut from the last ':' on, leaving ":port/name". For example, a gate
				// URL ending in ":41234/com.talvora.game.ninjarun_1.apk" gives
				// ":41234/com.talvora.game.ninjarun_1.apk".
				return new JSONObject().put("CODE", 100).put("URL", url.substring(url.lastIndexOf(':'))).put("TYPE", "Integer").put("MD5", "");
			}
		});
		bindStore();
		mStore.infoSource().retrieveRemoteAppText("5000006");
		mStore.appOperator().download("5000006");
		// The download folder is read by reflection from DldOperator's static APP_STORE_DLD_PATH,
		// so the test can find the file it writes.
		Field dldPath = DldOperator.class.getDeclaredField("APP_STORE_DLD_PATH");
		dldPath.setAccessible(true);
		final File file = new File((String) dldPath.get(null), name);
		// Waits for the first bytes on disk, so the pause comes while the transfer is running.
		await(new Callable<Boolean>() {
			public Boolean call() { return file.length() > 0; } // the first bytes are written
		});

		mStore.dldOperator().pause("5000006");
		final DldItem paused = await(item("5000006", DldItem.DldState.PAUSED));
		// Releasing the gate after the pause lets the held connection end. The paused item's size
		// then shows what was written, which must be more than zero and less than the whole file.
		gate.release();
		await(new Callable<Boolean>() {
			public Boolean call() { return paused.getDldedSize() > 0; }
		});
		long partial = paused.getDldedSize();
		assertTrue(partial < data.length);

		mStore.dldOperator().resume("5000006");
		await(item("5000006", DldItem.DldState.COMPLETE));
		// Exactly two requests: the first starts at 0 and the resume starts at the partial size,
		// which shows that the resume asked for a byte range and did not start over.
		assertEquals(Arrays.asList(0L, partial), gate.rangeStarts);
		// The installer is started on the same file that was resumed, and the file holds the whole
		// data in order.
		assertEquals(file, new File(shadowOf(mApp).getNextStartedActivity().getData().getPath()));
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));

		// the daemon ends and comes back; a new client finds the item as the daemon kept it
		mDaemon.onDestroy();
		AppStore.clearInstance();
		mDaemon = hostBindDaemon();
		mStore = AppStore.instance(mApp);
		bindStore();
		await(item("5000006", DldItem.DldState.COMPLETE));

		// The delete must both empty the client's item list and remove the file, and each is
		// polled for separately.
		mStore.dldOperator().delete("5000006");
		await(new Callable<Boolean>() {
			public Boolean call() { return mStore.dldOperator().getDownloadItems().isEmpty(); }
		});
		await(new Callable<Boolean>() {
			public Boolean call() { return !file.exists(); }
		});
	}

	@Test
	public void incrementalUpgradePatchesTheInstalledApkAndInstallsTheRebuiltOne() throws Exception {
		// where the host keeps the installed APK of version 2
		File dataApp = Files.createTempDirectory("data-app").toFile();
		// Ends with '/' like the path's default value.
		IncrementInstall.APP_PATH = dataApp.getAbsolutePath() + "/";
		// The installed APK, named "<package>-1.apk", holds version 2 of app 5000001, which the
		// upgrade patches.
		Files.write(new File(dataApp, "com.talvora.game.starracer-1.apk").toPath(), StoreStandIn.apk("5000001", 2));
		bindStore();
		systemInstallerRuns();
		mStore.infoSource().retrieveRemoteAppText("5000001");
		// The app must reach LAUNCHABLE at version 2 before the upgrade is asked for.
		packageAppears("com.talvora.game.starracer", 2);
		await(stateIs("5000001", IAppOperator.OperatingState.LAUNCHABLE));

		mStore.appOperator().upgrade("5000001");
		Intent installer = await(installerStarted());
		// Compares the zip entries by name and text rather than the raw bytes, since an archive
		// rebuilt from a patch can differ in its bytes while holding the same entries.
		assertEquals(entries(StoreStandIn.apk("5000001", 3)), entries(Files.readAllBytes(new File(installer.getData().getPath()).toPath())));
		// The item must record that an increment package was downloaded, not a whole APK.
		assertEquals(DldItem.PkgType.INCREMENT_APK, mStore.dldOperator().getDownloadItem("5000001").getPkgType());
		await(stateIs("5000001", IAppOperator.OperatingState.INSTALLING));
		packageAppears("com.talvora.game.starracer", 3);
		await(stateIs("5000001", IAppOperator.OperatingState.LAUNCHABLE));
	}

	/**
	 * Reads every entry until read returns no more bytes and decodes it as UTF-8. The TreeMap
	 * sorts entries by name, so a failing comparison prints them in a stable order.
	 */
	private static Map<String, String> entries(byte[] zip) throws Exception {
		Map<String, String> entries = new TreeMap<String, String>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			entries.put(e.getName(), out.toString("UTF-8"));
		}
		return entries;
	}

	@Test
	public void dataPackageUnzipsWithProgressAndInstallsItsApk() throws Exception {
		// Collects every percentage reported by the install listener, in the order reported.
		final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
		bindStore();
		systemInstallerRuns();
		mStore.installOperator().addInstallListener(new IInstallOperator.InstallListener() {
			public void onStepStart(String id, String pkgName, String step) {}
			public void onComplete(String id, String pkgName) {}
			public void onFailed(String id, String pkgName, InstallException e) {}
			public void onProgressChange(String id, String pkgName, String step, int p) { progress.add(p); }
		});
		mStore.infoSource().retrieveRemoteAppText("5000003");
		mStore.appOperator().download("5000003");

		Intent installer = await(installerStarted());
		// The APK unzipped from the data package must be version 2 of app 5000003, and its obb
		// must be on external storage under the package's folder.
		assertArrayEquals(StoreStandIn.apk("5000003", 2), Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "com.talvora.game.skyknight/data2.obb").isFile());
		await(new Callable<Boolean>() {
			public Boolean call() { return progress.contains(100); }
		});
		// Progress must begin at 0, and the wait above has already seen it reach 100.
		assertEquals(0, (int) progress.get(0));
		await(stateIs("5000003", IAppOperator.OperatingState.INSTALLING));
		packageAppears("com.talvora.game.skyknight", 2);
		await(stateIs("5000003", IAppOperator.OperatingState.LAUNCHABLE));
	}

	@Test
	public void dataPackageWithoutAnApkFailsItsInstall() throws Exception {
		final List<String> results = installResults();
		bindStore();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry("com.talvora.game.chessgarden/data1.obb"));
		out.close();
		// A zip with only an obb entry and no APK, served from HttpStandIn under a fixed path.
		standin.HttpStandIn.get().put("/pkg/chessgarden_data.zip", zip.toByteArray());
		StandInServer.get().on("GETURLBYID", new StandInServer.Command() {
			@Override
			public JSONObject answer(JSONObject request) throws Exception {
				// TYPE "ZipInteger" marks the download as a data package, so the install step
				// unzips it and looks for an APK inside.
				return new JSONObject().put("CODE", 100).put("URL", standin.HttpStandIn.get().path("/pkg/chessgarden_data.zip"))
						.put("TYPE", "ZipInteger").put("MD5", "");
			}
		});
		mStore.infoSource().retrieveRemoteAppText("5000012");
		mStore.appOperator().download("5000012");
		await(new Callable<Boolean>() {
			public Boolean call() { return !results.isEmpty(); }
		});
		// Only the first result is checked, because a download this small may give a second
		// report.
		assertEquals("failed 5000012", results.get(0)); // a download this small may report COMPLETE twice
		// After the failed install the app goes back to INSTALLABLE and not to INSTALLING.
		await(stateIs("5000012", IAppOperator.OperatingState.INSTALLABLE));
	}

	@Test
	public void twoGamesInstallingAtOnceBothComplete() throws Exception {
		List<String> results = installResults();
		bindStore();
		systemInstallerRuns();
		// Each game's download begins only after the previous one's installer intent is taken, so
		// the second install starts while the first is still waiting for its package.
		for (String id : new String[] { "5000002", "5000004" }) {
			mStore.infoSource().retrieveRemoteAppText(id);
			mStore.appOperator().download(id);
			await(installerStarted()); // the second install starts while the first one waits
		}
		packageAppears("com.talvora.game.blockdrop", 1);
		packageAppears("com.talvora.game.wordgarden", 1);
		await(stateIs("5000004", IAppOperator.OperatingState.LAUNCHABLE));
		// Both installs must complete, and in the order they were started.
		assertEquals(Arrays.asList("complete 5000002", "complete 5000004"), results);
	}

	/** What the install listener hears: "complete <id>" or "failed <id>". */
	private List<String> installResults() {
		final List<String> results = Collections.synchronizedList(new ArrayList<String>());
		mStore.installOperator().addInstallListener(new IInstallOperator.InstallListener() {
			public void onStepStart(String id, String pkgName, String step) {}
			public void onComplete(String id, String pkgName) { results.add("complete " + id); }
			public void onFailed(String id, String pkgName, InstallException e) { results.add("failed " + id); }
			public void onProgressChange(String id, String pkgName, String step, int p) {}
		});
		return results;
	}

	@Test
	public void launcherByIdStartsTheCachedInstalledAppOnce() throws Exception {
		bindStore();
		mStore.infoSource().retrieveRemoteAppText("5000002");
		// The game is installed with a Main activity that has a launcher filter, then announced,
		// without going through a download.
		ComponentName main = Host.installGame(mApp, "com.talvora.game.blockdrop", 1);
		Host.announce(mApp, "com.talvora.game.blockdrop");
		await(stateIs("5000002", IAppOperator.OperatingState.LAUNCHABLE));

		mStore.appOperator().launch("5000002");
		assertEquals(main, shadowOf(mApp).getNextStartedActivity().getComponent());
		// A second read of the started queue finds nothing, so launch started the app exactly
		// once.
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	@Test
	public void progressReportedJustBeforeADeleteIsDroppedWithTheItem() throws Exception {
		final List<String> progress = Collections.synchronizedList(new ArrayList<String>());
		mStore.dldOperator().addDldListener(new IDldOperator.DldListener() {
			public void onDldItemAdd(DldItem item) {}
			public void onDldItemRemove(DldItem item) {}
			public void onDldStateChange(DldItem item, IDldOperator.DldException e) {}
			public void onDldProgressChange(DldItem item) { progress.add(item.getId()); }
		});
		bindStore();
		mStore.infoSource().retrieveRemoteAppText("5000002");
		// The download of app 5000002 is held after its first 100 bytes.
		Host.hold("5000002", 1, 100);
		mStore.appOperator().download("5000002");
		await(item("5000002", DldItem.DldState.DOWNLOADING));

		// the rest arrives while the main looper still holds the daemon's last reports
		AidlDldOperator daemon = AidlDldOperator.Stub.asInterface(mDaemon.onBind(new Intent(DLD)));
		Host.release();
		long end = System.currentTimeMillis() + 8000;
		while (DldItem.DldState.COMPLETE != daemon.getDownloadItem("5000002").getDldState()
				&& System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// Gives the daemon time to post its last report after setting COMPLETE, so that report is
		// queued before the delete.
		Thread.sleep(100); // posted just after the state is set
		mStore.dldOperator().delete("5000002");
		// Running the queued reports after the delete must not bring the deleted item back into
		// the client's list.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mStore.dldOperator().getDownloadItems().isEmpty());
	}

	@Test
	public void paidAppStaysPurchasableAndIsNotDownloaded() throws Exception {
		bindStore();
		mStore.infoSource().retrieveRemoteAppText("5000007");
		// A paid app's state is PURCHASABLE as soon as its text is fetched.
		assertEquals(IAppOperator.OperatingState.PURCHASABLE, mStore.appOperator().getOperatingState("5000007"));
		mStore.appOperator().download("5000007");
		// Leaves time for any download work to start, then runs what was posted, before checking
		// that nothing was queued and the state is unchanged.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mStore.dldOperator().getDownloadItems().isEmpty());
		assertEquals(IAppOperator.OperatingState.PURCHASABLE, mStore.appOperator().getOperatingState("5000007"));
	}
}

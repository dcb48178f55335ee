/*
 * Runs FindGames in a landscape 960x540 dp configuration against the StandInServer and
 * StoreStandIn data, with AppStoreDaemon bound through Host for the download and install actions.
 * setUp resets AppStore, RecentModel and two database singletons, so each test starts from the
 * seeded data alone. Tests replace single server commands: command() fetches the handler already
 * registered, and the new handler passes on every request it does not change. The private await
 * advances the main looper in small steps while real threads, such as downloads, icon loads and
 * pacedServer, do their work. It returns the first value that is neither null nor false.
 */
package com.talvora.tvplay.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.talvora.sdk.appstore.AppStore;
import com.talvora.sdk.appstore.IDldOperator;
import com.talvora.sdk.appstore.data.db.DBFacadeToInfo;
import com.talvora.sdk.appstore.node.DldItem;
import com.talvora.tvplay.AppStoreDaemon;
import com.talvora.tvplay.Host;
import com.talvora.tvplay.R;
import com.talvora.tvplay.common.TvPlayDatabaseHelper;
import com.talvora.tvplay.model.RecentInfo;
import com.talvora.tvplay.provider.RecentModel;
import com.talvora.tvplay.ui.adapter.BasePagerAdapter;
import com.talvora.tvplay.ui.fragment.ErrorFragment;
import com.talvora.tvplay.widget.FragmentTabHost;
import com.talvora.tvplay.widget.HorizontalListView;
import com.talvora.tvplay.widget.ViewPager;
import com.umeng.update.UmengUpdateAgent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import standin.HttpStandIn;
import standin.StandInServer;
import standin.StoreStandIn;

/** FindGames jobs against the store stand-in, AppStoreDaemon bound as the host binds it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land", shadows = { FindGamesTest.PlatformTabHost.class,
		FindGamesTest.PlatformTabSpec.class })
public class FindGamesTest {
	/** Robolectric's own TabHost shadow keeps tabs apart from the widget; the platform's TabHost runs instead. */
	@Implements(TabHost.class)
	public static class PlatformTabHost extends ShadowViewGroup {
	}

	// With no methods of its own, this shadow lets the platform's TabSpec code run, as
	// PlatformTabHost does for TabHost.
	@Implements(TabHost.TabSpec.class)
	public static class PlatformTabSpec {
	}

	// The two actions AppStoreDaemon is bound under in setUp.
	private static final String DLD = "talvora.intent.action.APP_STORE.DLD_OPERATOR";
	private static final String INSTALL = "talvora.intent.action.APP_STORE.INSTALL_OPERATOR";

	private Application mApp;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		shadowOf(mApp).grantPermissions(android.Manifest.permission.INTERNET);
		// Marks external storage as mounted; the update check below expects its download there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StandInServer.seedNas(mApp);
		StoreStandIn.install();
		AppStore.clearInstance();
		RecentModel.resetRecentModel();
		// the process-wide database singletons would keep an earlier test's data: closed and dropped
		Field helper = TvPlayDatabaseHelper.class.getDeclaredField("sInstance");
		helper.setAccessible(true);
		if (helper.get(null) != null) {
			((TvPlayDatabaseHelper) helper.get(null)).close();
			helper.set(null, null);
		}
		Field info = DBFacadeToInfo.class.getDeclaredField("mDBFacadeToInfo");
		info.setAccessible(true);
		if (info.get(null) != null) {
			((DBFacadeToInfo) info.get(null)).close();
			info.set(null, null);
		}
		// One daemon instance is created and bound for both actions, so the download and install
		// operators share its state.
		AppStoreDaemon daemon = Robolectric.buildService(AppStoreDaemon.class).create().get();
		for (String action : new String[] { DLD, INSTALL }) {
			Host.bind(mApp, daemon, new Intent(action).setPackage(mApp.getPackageName()));
		}
	}

	@After
	public void tearDown() {
		// Repeats setUp's store and recent resets, so the state this test changed does not reach
		// the next test.
		StoreStandIn.install();
		AppStore.clearInstance();
		RecentModel.resetRecentModel();
	}

	@Test
	public void tabsFromTheStore_fiveGamesAPage_arrowsPage_hotLoadsMoreAtItsEnd() throws Exception {
		// A recent entry exists before the activity starts; the first current tab is expected to
		// be Recent.
		saveRecent("com.talvora.game.blockdrop", 6);
		// The old handler must be read before on() replaces it; read afterwards, the new lambda
		// would call itself.
		final StandInServer.Command contents = command("GETCONTENTS");
		StandInServer.get().on("GETCONTENTS", r -> !"Toplist".equals(r.optString("TYPE")) ? contents.answer(r)
				: hotPage(r.getJSONObject("PAGE").getInt("NO"), r.getJSONObject("PAGE").getInt("SIZE")));
		final StandInServer.Command count = command("GETCHILDRENCOUNT");
		// The Toplist count is "20" as a string; the page indicator's total later comes from it.
		StandInServer.get().on("GETCHILDRENCOUNT", r -> !"Toplist".equals(r.optString("TYPE")) ? count.answer(r)
				: new JSONObject().put("CODE", 100).put("CHILDRENCOUNT", "20"));
		FindGames activity = start();
		final FragmentTabHost host = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
		await(() -> host.getTabWidget().getTabCount() == 5);
		assertEquals("Recent", host.getCurrentTabTag());
		String[] names = { activity.getString(R.string.recent_tab_text),
				activity.getString(R.string.recommend_tab_text), "Action", "Puzzle", "Sports" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((TextView) host.getTabWidget().getChildTabViewAt(i)).getText().toString());
		}

		host.setCurrentTabByTag("Hot");
		ViewPager pager = pager(activity, "Hot");
		// The first Hot request returns 15 games, which at five per page gives three pages.
		await(() -> pager.getAdapter().getCount() == 3);
		HorizontalListView page = cells(pager, 0, 5);
		View cell = page.getChildAt(0);
		assertEquals("Hot 0", text(cell, R.id.itemTitle));
		assertEquals(activity.getString(R.string.app_size) + " " + Formatter.formatFileSize(activity, 2048),
				text(cell, R.id.itemSize));
		// The rating bar's progress is expected to be 4.
		assertEquals(4, ((RatingBar) cell.findViewById(R.id.itemRatingBar)).getProgress()); // 3.6 stars, 9 ratings
		final ImageView icon = (ImageView) cell.findViewById(R.id.cell_item_img);
		page.getChildAt(1).findViewById(R.id.cell_item_img).requestFocus();
		final TextView indicator = (TextView) activity.findViewById(R.id.find_games_pager_indicator);
		// The focused cell is index 1 on page 0, so the indicator reads 2 of the list's 20.
		await(() -> "2/20".equals(indicator.getText().toString()));

		// The arrows are siblings of the pager, so they are found from its parent view.
		View pre = ((View) pager.getParent()).findViewById(R.id.pager_pre);
		View next = ((View) pager.getParent()).findViewById(R.id.pager_next);
		next.performClick();
		next.performClick();
		// From page 0, two clicks on next give page 2; one click on pre then gives page 1.
		assertEquals(2, pager.getCurrentItem());
		pre.performClick();
		assertEquals(1, pager.getCurrentItem());
		next.performClick();
		next.performClick(); // on the last page: the next 15 of the Hot list
		// hotPage(1, 15) returns games 15 to 19, five games, so a fourth page is added.
		await(() -> pager.getAdapter().getCount() == 4);
		next.performClick();
		assertEquals(3, pager.getCurrentItem());
		assertEquals("Hot 15", text(cells(pager, 3, 5).getChildAt(0), R.id.itemTitle));
		// The icon was taken from page 0's first cell earlier, and it still gets its bitmap after
		// the pager has moved.
		await(() -> icon.getDrawable() instanceof BitmapDrawable); // page 1's icons, loaded meanwhile
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws
	public void hotTab_showsTheStoreIconsUnderNativeGraphics() throws Exception {
		// Native graphics look their java.io and java.nio classes up on first use; a first use on an
		// icon loader's thread sometimes failed to find them and aborted the JVM, so it is made here.
		File png = File.createTempFile("icon", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertNotNull(BitmapFactory.decodeFile(png.getPath()));
		FindGames activity = start();
		final FragmentTabHost host = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
		await(() -> host.getTabWidget().getTabCount() == 5);
		host.setCurrentTabByTag("Hot");
		final ImageView icon = (ImageView) cells(pager(activity, "Hot"), 0, 5).getChildAt(0)
				.findViewById(R.id.cell_item_img);
		// The icon counts as loaded once the ImageView holds a BitmapDrawable.
		await(() -> icon.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void storeUnreachable_showsTheErrorTab() throws Exception {
		final StandInServer.Command contents = command("GETCONTENTS");
		// Only the Special contents request gets null; every other request is answered as before.
		StandInServer.get().on("GETCONTENTS", r -> "Special".equals(r.optString("TYPE")) ? null : contents.answer(r));
		final FindGames activity = start();
		final FragmentTabHost host = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
		await(() -> "Error".equals(host.getCurrentTabTag()));
		// After the failure only the Error tab remains, and the tab bar is hidden.
		assertEquals(1, host.getTabWidget().getTabCount());
		assertEquals(View.GONE, host.getTabWidget().getVisibility());
		await(() -> activity.getSupportFragmentManager().findFragmentByTag("Error") instanceof ErrorFragment
				&& activity.getSupportFragmentManager().findFragmentByTag("Error").getView() != null);
		// The loading tab used the tag "", and its fragment is gone with it.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("")); // the loading tab's, dropped with its tab
	}

	@Test
	public void freeGame_downloadsWithProgressOnItsCell_installs_thenClickLaunchesAndSavesItAsRecent() throws Exception {
		final String pkg = "com.talvora.game.blockdrop";
		// 64 KiB of zeros; their MD5 is sent with the URL so the download's check matches.
		byte[] apk = new byte[64 * 1024];
		final CountDownLatch gate = new CountDownLatch(1);
		// The URL holds only the paced server's port and path.
		final String url = ":" + pacedServer(apk, gate) + "/blockdrop.apk";
		final String md5 = md5(apk);
		final StandInServer.Command urls = command("GETURLBYID");
		// Only app 5000002 is sent to the paced server; the other app ids keep the seeded URLs.
		StandInServer.get().on("GETURLBYID", r -> !"5000002".equals(r.optString("APPID")) ? urls.answer(r)
				: new JSONObject().put("CODE", 100).put("URL", url).put("TYPE", "Integer").put("MD5", md5));
		// Makes the system installer's task the front one, as it is while it installs.
		systemInstallerRuns();
		FindGames activity = start();
		final FragmentTabHost host = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
		await(() -> host.getTabWidget().getTabCount() == 5);
		host.setCurrentTabByTag("Category_2");
		ViewPager pager = pager(activity, "Category_2");
		// The Category_2 page is expected to show four games, Block Drop first.
		final View cell = cells(pager, 0, 4).getChildAt(0);
		assertEquals("Block Drop", text(cell, R.id.itemTitle));

		cell.findViewById(R.id.cell_item_img).performClick();
		final ProgressBar progress = (ProgressBar) cell.findViewById(R.id.app_progress);
		// Progress above zero appears after the first half and the second quarter have arrived;
		// the gate still holds back the last quarter.
		await(() -> progress.getVisibility() == View.VISIBLE && progress.getProgress() > 0);
		gate.countDown();
		// await returns the first non-null intent, here the installer intent started when the
		// download completes.
		Intent installer = await(() -> shadowOf(mApp).getNextStartedActivity());
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		// await returns the recent entry once it exists; its itemType is expected to be 6.
		assertEquals(6, await(() -> RecentModel.getRecentModel(mApp).queryRecentInfoByPkg(mApp, pkg)).itemType);

		installed(pkg);
		// The package is installed before the broadcast so that the ADDED handling finds its
		// launcher activity.
		mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
		await(() -> RecentModel.getRecentModel(mApp).queryRecentInfoByPkg(mApp, pkg).itemType == 3);
		// The type goes back to 6, so the later wait for 3 shows that the launch itself changed
		// it.
		saveRecent(pkg, 6);
		cell.findViewById(R.id.cell_item_img).performClick();
		Intent launch = await(() -> shadowOf(mApp).getNextStartedActivity());
		assertEquals(new ComponentName(pkg, pkg + ".Main"), launch.getComponent());
		// Returns the entry only once its type is 3; otherwise null keeps the wait going.
		RecentInfo recent = await(() -> RecentModel.getRecentModel(mApp).queryRecentInfoByPkg(mApp, pkg).itemType == 3
				? RecentModel.getRecentModel(mApp).queryRecentInfoByPkg(mApp, pkg) : null);
		assertEquals(launch.getComponent(), recent.intent.getComponent());
	}

	@Test
	public void pausedDownload_clickOnItsCellResumesIt() throws Exception {
		// The hold is set before the click starts the download, so the download can be paused
		// before it completes.
		Host.hold("5000002", 1, 300);
		FindGames activity = start();
		final FragmentTabHost host = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
		await(() -> host.getTabWidget().getTabCount() == 5);
		host.setCurrentTabByTag("Category_2");
		final View icon = cells(pager(activity, "Category_2"), 0, 4).getChildAt(0).findViewById(R.id.cell_item_img);
		icon.performClick();
		await(() -> dldState("5000002") == DldItem.DldState.DOWNLOADING);
		AppStore.instance(mApp).dldOperator().pause("5000002"); // as the Recent screen or the no-card check pauses it
		await(() -> dldState("5000002") == DldItem.DldState.PAUSED);
		// The second click on the paused cell resumes the download; the release then lets it reach
		// COMPLETE.
		icon.performClick();
		Host.release();
		await(() -> dldState("5000002") == DldItem.DldState.COMPLETE);
	}

	@Test
	public void packageRemovedThenAdded_updatesItsRecentEntry() throws Exception {
		final String pkg = "com.talvora.game.starracer";
		installed(pkg);
		saveRecent(pkg, 3);
		start();
		mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
		// After the removal broadcast, the entry's itemType is expected to become 7.
		await(() -> RecentModel.getRecentModel(mApp).queryRecentInfoByPkg(mApp, pkg).itemType == 7);
		mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
		await(() -> RecentModel.getRecentModel(mApp).queryRecentInfoByPkg(mApp, pkg).itemType == 3);
		// Re-adding the package brings back itemType 3 and the launch component pkg.Main that
		// installed() registered.
		assertEquals(new ComponentName(pkg, pkg + ".Main"),
				RecentModel.getRecentModel(mApp).queryRecentInfoByPkg(mApp, pkg).intent.getComponent());
	}

	@Test
	public void updateSettingOn_downloadsTheUpdate_aPackageNotSignedLikeTheAppShowsUpdateFailed() throws Exception {
		// The update package is served from HttpStandIn and is StoreStandIn's package for app
		// 5000011.
		HttpStandIn.get().put("/update/TvPlay.apk", StoreStandIn.apk("5000011", 1));
		// The update log and path are saved before the activity starts, so the update is already
		// pending when it starts.
		mApp.getSharedPreferences(UmengUpdateAgent.PREFS, Context.MODE_PRIVATE).edit()
				.putString(UmengUpdateAgent.KEY_UPDATE_LOG, "New version")
				.putString(UmengUpdateAgent.KEY_PATH, "http://127.0.0.1:" + HttpStandIn.get().port() + "/update/TvPlay.apk")
				.commit();
		final FindGames activity = start();
		final String failed = activity.getString(R.string.update_failed);
		await(() -> {
			for (Toast toast : shadowOf(mApp).getShownToasts()) {
				// Only toasts with a custom view are checked, because toastText reads the message
				// from that view.
				if (toast.getView() != null && failed.equals(toastText(toast))) {
					return true;
				}
			}
			return false;
		});
		File apk = new File(Environment.getExternalStorageDirectory(), ".talvora/Download/TvPlay.apk");
		// The whole package is downloaded, but no activity is started afterwards, so no installer
		// is opened.
		assertEquals(StoreStandIn.apk("5000011", 1).length, apk.length());
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	// Returns null when there is no item, which the polls treat as not yet in that state.
	private DldItem.DldState dldState(String appId) {
		try {
			return AppStore.instance(mApp).dldOperator().getDownloadItem(appId).getDldState();
		} catch (IDldOperator.DldItemNotFoundException e) {
			return null;
		}
	}

	private FindGames start() {
		// Builds the activity with setup(), which runs onCreate through onResume.
		return Robolectric.buildActivity(FindGames.class).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static StandInServer.Command command(String cmd) throws Exception {
		Field commands = StandInServer.class.getDeclaredField("mCommands");
		commands.setAccessible(true);
		return ((Map<String, StandInServer.Command>) commands.get(StandInServer.get())).get(cmd);
	}

	/** A page of a Hot list of 20 games, "Hot 0" to "Hot 19". */
	private static JSONObject hotPage(int no, int size) throws Exception {
		JSONArray nodes = new JSONArray();
		for (int i = no * size; i < Math.min(20, (no + 1) * size); i++) {
			nodes.put(new JSONObject().put("TYPE", "APP").put("APPID", "70000" + (10 + i)).put("APPNAME", "Hot " + i)
					.put("APPPACKAGENAME", "com.example.hot" + i).put("ICONDOWNLOADURL", HttpStandIn.get().path("/icon/5000001.png"))
					.put("APPPROVIDERNAME", "Hot").put("STARRATING", 3.6).put("RATINGCOUNT", 9).put("FEE", 0)
					.put("APPFILESIZE", 2048).put("VERSINGNAME", "1.0").put("VERSIONCODE", 1).put("UPDATEFLAG", 0)
					.put("RANKCHANGE", 0).put("DOWNLOADCOUNT", 1));
		}
		return new JSONObject().put("CODE", 100).put("NODES", nodes);
	}

	private ViewPager pager(final FindGames activity, final String tag) throws Exception {
		// Null until a fragment with the tag exists and has created its view; then returns that
		// view's pager.
		return await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) == null
				|| activity.getSupportFragmentManager().findFragmentByTag(tag).getView() == null ? null
				: (ViewPager) activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.pager));
	}

	/** The cell list of a page once it shows its games. */
	private HorizontalListView cells(final ViewPager pager, final int position, final int games) throws Exception {
		// The pager can hold views for several pages, so the list is picked by matching its
		// adapter with the adapter stored for that position.
		return await(() -> {
			Object adapter = ((BasePagerAdapter) pager.getAdapter()).getAdapterMap().get(position);
			for (int i = 0; i < pager.getChildCount(); i++) {
				HorizontalListView list = (HorizontalListView) pager.getChildAt(i).findViewById(R.id.cell_list);
				// Also waits until the list has laid out the expected number of game cells.
				if (list.getAdapter() == adapter && list.getChildCount() == games) {
					return list;
				}
			}
			return null;
		});
	}

	private static String text(View cell, int id) {
		return ((TextView) cell.findViewById(id)).getText().toString();
	}

	private static String toastText(Toast toast) {
		return ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
	}

	// Every entry saved here has the app id 5000002 and uses its package as its title.
	private void saveRecent(final String pkg, final int type) throws Exception {
		RecentInfo info = new RecentInfo(pkg, pkg + ".Main");
		info.appId = "5000002";
		info.pkg = pkg;
		info.title = pkg;
		info.itemType = type;
		info.lastPlayTime = System.currentTimeMillis();
		RecentModel.getRecentModel(mApp).insertOrUpdate(mApp, info);
		// Waits until the entry can be read back with the type just saved, so the test does not
		// start before it.
		await(() -> RecentModel.getRecentModel(mApp).queryRecentInfoByPkg(mApp, pkg) != null
				&& RecentModel.getRecentModel(mApp).queryRecentInfoByPkg(mApp, pkg).itemType == type);
	}

	/** The system installer puts the package in place, with its launcher activity. */
	private void installed(String pkg) throws Exception {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionCode = 1;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		// Version 1, with a pkg.Main activity behind a MAIN/LAUNCHER filter, so a launch intent
		// for the package resolves to that activity.
		shadowOf(mApp.getPackageManager()).installPackage(pi);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/** The system installer's task runs while it installs. */
	private void systemInstallerRuns() {
		Host.front(mApp, new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart"));
	}

	/**
	 * Serves the data once: half, then after a second a quarter (so the download reports progress),
	 * then the rest when the gate opens. Returns the port.
	 */
	private static int pacedServer(final byte[] data, final CountDownLatch gate) throws Exception {
		// Port 0 lets the system choose a free port; the socket listens only on the loopback
		// address, with a backlog of 5.
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
				// Reads the request up to the blank line that ends its headers; the body is never
				// read.
				while (in.readLine().length() > 0) {
				}
				OutputStream out = s.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
				// With 64 KiB: 32768 bytes first, 16384 after the pause, and the last 16384 once
				// the gate opens.
				out.write(data, 0, data.length / 2);
				out.flush();
				Thread.sleep(1100);
				out.write(data, data.length / 2, data.length / 4);
				out.flush();
				gate.await();
				out.write(data, data.length * 3 / 4, data.length / 4);
				out.flush();
				server.close();
			} catch (Exception e) {
			}
		});
		// A daemon thread, so a gate that is never opened does not keep the JVM running.
		t.setDaemon(true);
		t.start();
		// The port is returned right away; the thread accepts the single connection later.
		return server.getLocalPort();
	}

	private static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			// b & 0xff turns a negative byte into 0 to 255, so each byte gives two lowercase hex
			// digits, 32 in all.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/** Runs the main looper (frames included) until the condition gives a value, 10 s at most. */
	private static <T> T await(Callable<T> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		T value;
		// Both null and Boolean.FALSE mean keep waiting; any other value, including TRUE, is
		// returned.
		while ((value = condition.call()) == null || Boolean.FALSE.equals(value)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Advances the main looper's clock by 20 ms and runs what falls due, then sleeps so
			// that real threads can progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		return value;
	}
}

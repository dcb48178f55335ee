/*
 * Exercises AppStore's info source, pre-install source, search, evaluation, armory and upgrade
 * queries against StoreStandIn answering on 127.0.0.1. setUp installs the store handlers and
 * clears the AppStore singleton so each test gets a fresh instance; tearDown puts the handlers
 * back, because tests replace commands with StandInServer.on. Sync calls are asserted directly.
 * Async ones are waited on by idling the main looper, for at most 5 s. The error test also swaps a
 * server address in JSONTransceiver's static map and restores it in finally.
 */
package com.talvora.sdk.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;

import com.talvora.sdk.appstore.data.db.DBFacadeToInfo;
import com.talvora.sdk.appstore.impl.Evaluation;
import com.talvora.sdk.appstore.node.App;
import com.talvora.sdk.appstore.node.ArmoryItem;
import com.talvora.sdk.appstore.node.Category;
import com.talvora.sdk.appstore.node.EvaluationItem;
import com.talvora.sdk.appstore.node.HotKeyItem;
import com.talvora.sdk.appstore.node.Node;
import com.talvora.sdk.async.DEResponse;
import com.talvora.sdk.async.EResponse;
import com.talvora.sdk.communication.JSONTransceiver;
import com.talvora.sdk.communication.ServerException;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.StoreStandIn;

/** The AppStore jobs against the store stand-in (standin/store.json). */
@RunWith(RobolectricTestRunner.class)
public class AppStoreServerTest {

	private Application mApp;
	private AppStore mStore;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		shadowOf(mApp).grantPermissions(android.Manifest.permission.INTERNET);
		StoreStandIn.install();
		StandInServer.seedNas(mApp);
		// Cleared before instance() so the singleton built in an earlier test is not reused.
		AppStore.clearInstance();
		mStore = AppStore.instance(mApp);
	}

	@After
	public void tearDown() {
		// Reinstalling undoes any handler a test replaced, such as GETNODE or FINDUPGRADE.
		StoreStandIn.install();
		AppStore.clearInstance();
	}

	@Test
	public void infoSource_categoriesAppsAndPictures_thenCachedLookupsAnswer() throws Exception {
		IInfoSource info = mStore.infoSource();
		Category action = info.retrieveRemoteCategoryText("Category_1");
		assertEquals("Action", action.getName());
		assertEquals("Fight, run and jump", action.getDesc());
		// Icon URLs point back at the local server, which serves the icons.
		assertTrue(action.getIconUrl().startsWith("http://127.0.0.1:"));
		assertEquals(32, info.retrieveRemoteCategoryIcon("Category_1").getWidth());

		assertEquals(11, info.retrieveRemoteChildrenCount("Toplist_1"));
		List<String> ids = new ArrayList<String>();
		// Three pages of size 5 return 5, 5 and 1 entries, the 11 counted above.
		for (int page = 0; page < 3; page++) {
			for (Node node : info.retrieveRemoteCategoryChildren("Toplist_1", page, 5)) {
				ids.add(node.getId());
			}
		}
		assertEquals(11, ids.size());
		assertEquals("5000001", ids.get(0));
		assertEquals("5000012", ids.get(10));
		// Special_-1 has categories as its children; the second of them is Category_2.
		List<Node> tabs = info.retrieveRemoteCategoryChildren("Special_-1", 0, 100);
		assertEquals("Puzzle", ((Category) tabs.get(1)).getName());
		assertEquals("Category_2", tabs.get(1).getId());

		App summary = info.retrieveRemoteAppItemText("5000007");
		assertEquals("Castle Siege", summary.getName());
		assertEquals(300, summary.getPrice());
		assertEquals("com.talvora.game.castlesiege", summary.getPkgName());
		App full = info.retrieveRemoteAppText("5000001");
		assertEquals("Race through neon tracks with a game pad.", full.getDesc());
		assertEquals(3, full.getScreenshotsUrls().size());
		assertEquals(3, full.getRemoteVersionCode());
		assertEquals(64, info.retrieveRemoteAppIcon("5000001").getWidth());
		Bitmap shot = info.retrieveRemoteAppScreenshot("5000001", 2);
		assertEquals(80, shot.getWidth()); // decoded at half size

		// The cached lookups answer from what the remote calls above just stored.
		assertEquals("Action", info.retrieveCachedCategoryText("Category_1").getName());
		assertEquals(11, info.retrieveCachedChildrenCount("Toplist_1"));
		// Page 1 of size 5 from the cache gives the sixth to tenth entries.
		assertEquals(5, info.retrieveCachedCategoryChildren("Toplist_1", 1, 5).size());
		assertEquals("Star Racer", info.retrieveCachedAppText("5000001").getName());
		assertNotNull(info.retrieveCachedAppIcon("5000001"));
		assertNotNull(info.retrieveCachedAppScreenshot("5000001", 2));
		// An app that was not stored makes the cached lookup throw CacheNotFoundException rather
		// than return null.
		try {
			info.retrieveCachedAppText("5000010");
			fail("never fetched, so not cached");
		} catch (IInfoSource.CacheNotFoundException expected) {
		}
	}

	@Test
	public void preInstallSource_listsTheDataFilesApps() throws Exception {
		InputStream in = mApp.getAssets().open("preinstall.txt");
		// The \A delimiter makes next() return the whole asset as one string.
		JSONArray nodes = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("NODES");
		List<Node> apps = mStore.preInstallInfoSource().retrieveRemoteCategoryChildren("Toplist_1", 0, 100);
		assertEquals(nodes.length(), apps.size());
		for (int i = 0; i < nodes.length(); i++) {
			assertEquals(nodes.getJSONObject(i).getString("APPID"), apps.get(i).getId());
			assertEquals(nodes.getJSONObject(i).getString("APPNAME"), ((App) apps.get(i)).getName());
		}
	}

	@Test
	public void preInstallSource_countsTheInstalledOnesForTheNewestList_whateverWasAskedBefore() throws Exception {
		install("com.example.game", 1); // the data file's one app
		// The store is rebuilt after the install so the pre-install source sees the package.
		AppStore.clearInstance();
		IInfoSource preInstall = AppStore.instance(mApp).preInstallInfoSource();
		// Category_2 is asked first and gives 0; Toplist_1 still counts 1 afterwards, so the
		// earlier query does not change its answer.
		assertEquals(0, preInstall.retrieveRemoteChildrenCount("Category_2"));
		assertEquals(1, preInstall.retrieveRemoteChildrenCount("Toplist_1"));
	}

	@Test
	public void infoSource_answersEveryAsyncRequestOfOneCategoryAndOneApp() throws Exception {
		IInfoSource info = mStore.infoSource();
		Map<String, Object> answers = new HashMap<String, Object>();
		// The explicit type argument fixes T for the generic helper.
		info.retrieveRemoteCategoryChildren("Category_2", 0, 2, this.<List<Node>>answer(answers, "page 0"));
		info.retrieveRemoteCategoryChildren("Category_2", 1, 2, this.<List<Node>>answer(answers, "page 1"));
		info.retrieveRemoteChildrenCount("Category_2", this.<Integer>answer(answers, "count"));
		info.retrieveRemoteCategoryText("Category_2", this.<Category>answer(answers, "text"));
		info.retrieveRemoteAppItemText("5000005", this.<App>answer(answers, "item"));
		info.retrieveRemoteAppText("5000005", this.<App>answer(answers, "full"));
		// Waits up to 5 s for the callbacks delivered on the main looper. Failures are stored too,
		// so the key set in the next message shows which answers came.
		long end = System.currentTimeMillis() + 5000;
		while (answers.size() < 6 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(answers.keySet().toString(), 6, answers.size());
		assertEquals("5000002", ((Node) ((List<?>) answers.get("page 0")).get(0)).getId());
		assertEquals("5000009", ((Node) ((List<?>) answers.get("page 1")).get(0)).getId());
		assertEquals(4, answers.get("count"));
		assertEquals("Puzzle", ((Category) answers.get("text")).getName());
		assertEquals("Goal Keeper", ((App) answers.get("item")).getName());
		assertEquals(2, ((App) answers.get("full")).getScreenshotsUrls().size());
	}

	@Test
	public void search_byKeyword_andHotKeys() throws Exception {
		List<String> ids = new ArrayList<String>();
		for (App app : mStore.appSearch().searchRemoteAppItemText("puzzle", 0, 10)) {
			ids.add(app.getId());
		}
		assertEquals(Arrays.asList("5000002", "5000004", "5000009", "5000012"), ids);
		// Page 1 of size 2 holds the third and fourth of the four matches.
		assertEquals(2, mStore.appSearch().searchRemoteAppItemText("puzzle", 1, 2).size());
		// No match gives an empty list, not an exception.
		assertTrue(mStore.appSearch().searchRemoteAppItemText("no such game", 0, 10).isEmpty());

		List<HotKeyItem> keys = mStore.appSearch().retrieveAppHotKeyList();
		assertEquals(5, keys.size());
		assertEquals("Racer", keys.get(0).getHotKey());
		assertEquals(98, keys.get(0).getHeat());
		assertEquals(2, mStore.appSearch().retrieveAppHotKeyList(0, 2).size());
	}

	@Test
	public void evaluation_listsComments_postsOne_refusesEmptyAndRepeat() throws Exception {
		IEvaluation evaluation = mStore.evaluation();
		List<EvaluationItem> comments = evaluation.retrieveAppEvaluationList("5000002", 0, 100);
		int count = comments.size(); // newest first; other tests may have posted too
		assertEquals("Classic fun.", comments.get(count - 1).getComment());
		assertEquals("Lee", comments.get(count - 1).getNickname());
		assertEquals(1, comments.get(count - 1).getFloor());

		// evaluate returns null on success.
		assertEquals(null, evaluate(evaluation, "5000002", 5f, "Great puzzle game!"));
		comments = evaluation.retrieveAppEvaluationList("5000002", 0, 100);
		assertEquals(count + 1, comments.size());
		assertEquals("Great puzzle game!", comments.get(0).getComment());
		assertEquals(5f, comments.get(0).getRating(), 0f);

		// Whitespace-only text is refused as empty.
		assertEquals(Evaluation.MSG_COMMENT_CONTENT_EMPTY, evaluate(evaluation, "5000002", 3f, "  \n").getMessage());
		// A text that differs from the one just posted only by a comma and spacing is refused as
		// the same content within a minute.
		assertEquals(Evaluation.MSG_COMMENT_SAME_CONTENT_IN_ONE_MINUTE,
				evaluate(evaluation, "5000002", 4f, "Great, puzzle game").getMessage());
		// Neither refused post was added.
		assertEquals(count + 1, evaluation.retrieveAppEvaluationList("5000002", 0, 100).size());
	}

	@Test
	public void armory_listsTheAppsPlayers() throws Exception {
		List<ArmoryItem> players = mStore.armory().retrieveAppArmoryList("5000001");
		assertEquals(2, players.size());
		assertEquals("Mira", players.get(0).getNickName());
		assertEquals("10000021", players.get(0).getAccountNo());
		assertEquals(540000, players.get(0).getPlayTime());
		// An app with no players gives an empty list.
		assertTrue(mStore.armory().retrieveAppArmoryList("5000002").isEmpty());
	}

	@Test
	public void upgradableApps_forTheInstalledPackages() throws Exception {
		install("com.talvora.game.starracer", 2);
		install("com.talvora.game.blockdrop", 1);
		// A set, because the order of the upgradable apps is not asserted.
		HashSet<String> ids = new HashSet<String>();
		for (App app : mStore.infoSource().queryRemoteUpgradableApps()) {
			ids.add(app.getId());
			// Every upgradable app carries update flag 1.
			assertEquals(1, app.getUpdateFlag());
		}
		// the host itself is com.talvora.tvplay version 1
		assertEquals(new HashSet<String>(Arrays.asList("5000001", "5000011")), ids);
	}

	@Test
	public void upgradableApps_fromTheResetCacheWhenTheServerFails_eachOnce_notTheUninstalledOne() throws Exception {
		final DBFacadeToInfo cache = DBFacadeToInfo.getInstance(mApp);
		// Empties the cache so only this test's lookups fill it.
		cache.resetDB(); // as SDCacheDataSource.reset does
		install("com.talvora.game.starracer", 2);
		install("com.talvora.game.goalkeeper", 1);
		IInfoSource info = mStore.infoSource();
		for (String id : new String[] { "5000001", "5000005", "5000011" }) {
			info.retrieveRemoteAppItemText(id); // in a list
			info.retrieveRemoteAppText(id); // then its details
		}
		info.retrieveRemoteAppItemText("5000002"); // saved after all the others
		long end = System.currentTimeMillis() + 5000;
		// Cache saves finish off the calling thread, so the test waits up to 5 s for the last one.
		while (!cache.isAppItemTextCached("5000002") && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// With the live server, the three installed or fetched candidates all count as upgradable.
		assertEquals(3, info.queryRemoteUpgradableApps().size());

		shadowOf(mApp.getPackageManager()).deletePackage("com.talvora.game.starracer");
		// FINDUPGRADE now fails with CODE 10009, so the list must come from the cache.
		StandInServer.get().on("FINDUPGRADE", new StandInServer.Command() {
			public JSONObject answer(JSONObject request) throws Exception {
				return new JSONObject().put("CODE", 10009);
			}
		});
		AppStore.clearInstance(); // the next start: nothing in memory
		List<String> ids = new ArrayList<String>();
		for (App app : AppStore.instance(mApp).infoSource().queryRemoteUpgradableApps()) {
			ids.add(app.getId());
		}
		// Sorted, because the cache's order is not asserted.
		Collections.sort(ids);
		// The uninstalled starracer's app is left out. Each remaining id appears once, though both
		// its item text and its details were cached.
		assertEquals(Arrays.asList("5000005", "5000011"), ids);
	}

	@Test
	public void errors_serverErrorCode_badReply_unreachableServer() throws Exception {
		IInfoSource info = mStore.infoSource();
		StandInServer.get().on("GETNODE", new StandInServer.Command() {
			public JSONObject answer(JSONObject request) throws Exception {
				return new JSONObject().put("CODE", 10009);
			}
		});
		// CODE 10009 surfaces as "Server other error.".
		assertEquals("Server other error.", serverMessage(categoryFailure(info, "Toplist_1")));
		StandInServer.get().on("GETNODE", new StandInServer.Command() {
			public JSONObject answer(JSONObject request) throws Exception {
				return new JSONObject().put("CODE", 100); // no NAME
			}
		});
		// CODE 100 without NAME is a format error.
		assertEquals("Server response format error.", serverMessage(categoryFailure(info, "Toplist_1")));
		StandInServer.get().on("GETNODE", new StandInServer.Command() {
			public JSONObject answer(JSONObject request) throws Exception {
				return null; // connection closed without a frame
			}
		});
		// A connection closed without a frame gives the same format error.
		assertEquals("Server response format error.", serverMessage(categoryFailure(info, "Toplist_1")));
		// Restores the normal handlers before the address test.
		StoreStandIn.install();

		// Binding port 0 takes a free port; closing it leaves a port with no listener.
		ServerSocket socket = new ServerSocket(0);
		int deadPort = socket.getLocalPort();
		socket.close();
		// sSharedTCS maps each server to its address; only the TVCMS entry is replaced.
		Map<Object, InetSocketAddress> tcs = transceiverStatic("sSharedTCS");
		Map<Object, InetSocketAddress> saved = new HashMap<Object, InetSocketAddress>(tcs);
		tcs.put(JSONTransceiver.SERVER.TVCMS, new InetSocketAddress("127.0.0.1", deadPort));
		try {
			Exception e = categoryFailure(info, "Special_-1");
			assertEquals("Server inner error.", e.getMessage());
			assertEquals("Unable connect server.", serverMessage(e));
		} finally {
			// Put back because the map is static for the process, and later tests reach the server
			// through it.
			tcs.putAll(saved);
		}
		// With the address restored, the same category loads again.
		assertEquals("Games", info.retrieveRemoteCategoryText("Special_-1").getName());
	}

	// ---- helpers ----

	private Exception evaluate(IEvaluation evaluation, String appId, float rating, String text) {
		// Holds "ok" or the failure; null means no answer has come yet.
		final AtomicReference<Object> result = new AtomicReference<Object>();
		evaluation.evaluate(appId, rating, text, new EResponse<IEvaluation.EvaluationException>() {
			public void onSuccessful() {
				result.set("ok");
			}
			public void onFailed(IEvaluation.EvaluationException e) {
				result.set(e);
			}
		});
		// Idles the main looper, where the callback runs, for at most 5 s.
		long end = System.currentTimeMillis() + 5000;
		while (result.get() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull("no answer", result.get());
		// Null on success, otherwise the failure.
		return result.get() instanceof Exception ? (Exception) result.get() : null;
	}

	/** Keeps the answer, or the failure, under the key on the main thread. */
	private <T> DEResponse<T, IInfoSource.InfoSourceException> answer(final Map<String, Object> answers, final String key) {
		return new DEResponse<T, IInfoSource.InfoSourceException>() {
			public void onSuccessful(T data) {
				answers.put(key, data);
			}
			public void onFailed(IInfoSource.InfoSourceException e) {
				answers.put(key, e);
			}
		};
	}

	private void install(String pkg, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		shadowOf(mApp.getPackageManager()).installPackage(info);
	}

	/**
	 * Returns the failure of a sync category lookup, and throws AssertionError if the lookup
	 * succeeds.
	 */
	private static Exception categoryFailure(IInfoSource info, String id) {
		try {
			info.retrieveRemoteCategoryText(id);
		} catch (IInfoSource.InfoSourceException e) {
			return e;
		}
		throw new AssertionError("no failure");
	}

	/** The message of the ServerException the failure carries. */
	private static String serverMessage(Throwable e) {
		// Walks the cause chain to the first ServerException.
		while (!(e instanceof ServerException)) {
			e = e.getCause();
		}
		return e.getMessage();
	}

	/** JSONTransceiver keeps the server addresses in statics for the process. */
	@SuppressWarnings("unchecked")
	private static <T> T transceiverStatic(String name) throws Exception {
		Field field = JSONTransceiver.class.getDeclaredField(name);
		// getDeclaredField finds the field whatever its access, and setAccessible lets it be read.
		// A wrong T fails only at the caller's cast.
		field.setAccessible(true);
		return (T) field.get(null);
	}
}

/*
 * Drives the key adapter end to end under Robolectric. Each test builds KeyAdapterService or its
 * parts, puts a package in front with Host.front, plugs and unplugs devices through EventDevice,
 * and fires FileObserver events straight at the service's node observer. Raw events queued on a
 * node reach the service only when an ACCESS event for that node is fired and the main looper is
 * idled, which events() does in one step. setUp clears the state tests share, the static
 * singletons and EventDevice. The running tasks are shared too, which startOn waits out.
 * Assertions read EventDevice.log(), toasts, started intents and private views.
 */
package com.talvora.app.keyadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.FileObserver;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.talvora.eventdevice.EventDevice;
import com.talvora.tvplay.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

import standin.KeyAdapterStandIn;
import standin.StandInServer;

/**
 * The key adapter's jobs through KeyAdapterService. The tests play the host: the running tasks
 * (the foreground app), the event nodes under /dev/input (FileObserver events) and the
 * controller itself (the EventDevice stand-in). Screen 1280x720, so the server's points (given for
 * 1280x720) arrive unchanged and touches are scaled into 480x800 (x * 0.375, y * 1.111).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class KeyAdapterServiceTest {
	/**
	 * The foreground package whose adaptation the tests fetch and whose keys they press.
	 */
	private static final String RACING = "com.talvora.demo.racing";
	/**
	 * Package of the plug-in; setUp installs it at versionCode 1, which the tests treat as the
	 * shipped version.
	 */
	private static final String PLUGIN = "com.talvora.eventdevice";
	/**
	 * Node of the first pad; the node observer receives only its last path part, event3.
	 */
	private static final String PAD = "/dev/input/event3";
	// USB Joystick's raw codes (xml/keyevent_map)
	private static final int EV_KEY = 1, EV_ABS = 3;
	private static final int A = 290, B = 289, LB = 292, START = 297, BACK = 296;
	/**
	 * Axis codes sent with EV_ABS; the hat tests' logs show HAT_Y -1 pressing the up key and 1
	 * pressing the down key.
	 */
	private static final int LEFT_X = 0, RIGHT_X = 5, HAT_Y = 17;

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Granted so the service's network calls to the local server are allowed.
		shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
		// Singletons of an earlier test hold that test's application.
		ReflectionHelpers.setStaticField(DataFacade.class, "mDataFacade", null);
		ReflectionHelpers.setStaticField(ModeManager.class, "mModeManager", null);
		ReflectionHelpers.setStaticField(Prompt.class, "instance", null);
		// A fresh queue, so packages queued by an earlier test's prompt do not carry over.
		ReflectionHelpers.setStaticField(Prompt.class, "pkgs", new ConcurrentLinkedQueue<String>());
		// Cleared so that no package seen by an earlier test counts as the last one here.
		ReflectionHelpers.setStaticField(AllMsgHandler.class, "lastPkg", null);
		// Resets EventDevice so each test's log starts empty.
		EventDevice.reset();
		// the plug-in of the shipped version is installed
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = PLUGIN;
		plugin.versionCode = 1;
		// With the plug-in already installed, only tests that delete or replace it see an install
		// prompt.
		shadowOf(app.getPackageManager()).installPackage(plugin);
	}

	@Test
	public void bootStartsTheServiceWhichCopiesTheDatabaseAndInstallsAMissingPlugin() throws Exception {
		// Removing the plug-in is what makes the boot path show the not-installed toast and start
		// the install activity.
		shadowOf(app.getPackageManager()).deletePackage(PLUGIN);
		top("android");
		// the host's part: the service that startService and bindService reach
		KeyAdapterService service = Robolectric.buildService(KeyAdapterService.class).create().get();
		Host.bind(app, service, new Intent(app, KeyAdapterService.class).setPackage(app.getPackageName()));

		// the host delivers the boot broadcast to the receiver the manifest names for it
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// Takes the first receiver registered for BOOT_COMPLETED; if the manifest adds another for
		// that action, get(0) may pick the wrong one.
		String receiver = app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name;
		((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(app, boot);
		// Runs the work that the receiver and the service posted to the main looper, before the
		// asserts read its results.
		ShadowLooper.idleMainLooper();

		assertEquals(KeyAdapterService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The first boot sets isFirst in the user_info preferences.
		assertTrue(app.getSharedPreferences("user_info", Context.MODE_PRIVATE).getBoolean("isFirst", false));
		// the shipped database's record
		assertEquals(3, DataFacade.getDataFacade(app).queryServerAdapte("com.talvora.demo.chess").getFlag());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.plugin_not_installed)));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The install intent points at EventDevice.apk under the files directory, so the apk is
		// copied there before the viewer is started.
		assertEquals(new File(app.getFilesDir(), "EventDevice.apk").getPath(), install.getData().getPath());
		Host.awaitPluginInstallFailed(app);
	}

	@Test
	public void anInstallThatCannotReachTheServiceIsDroppedWithoutACrash() throws Exception {
		// The bind from the package-added receiver fails. The test passes as long as onReceive
		// returns and the service start is still recorded.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, KeyAdapterService.class));
		// A package: URI naming RACING as the added package.
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + RACING));
		String receiver = app.getPackageManager().queryBroadcastReceivers(added, 0).get(0).activityInfo.name;
		((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(app, added);
		ShadowLooper.idleMainLooper();
		assertEquals(KeyAdapterService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aPluginOfAnotherVersionIsReinstalledAndTheShippedOneIsLeft() throws Exception {
		// The installed versionCode 1 matches, so no toast and no activity follow.
		new PluginManager(app);
		ShadowLooper.idleMainLooper();
		assertNull(ShadowToast.getLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		PackageInfo other = new PackageInfo();
		other.packageName = PLUGIN;
		other.versionCode = 2;
		// Installing under the same package name replaces the plug-in with versionCode 2.
		shadowOf(app.getPackageManager()).installPackage(other);
		new PluginManager(app);
		ShadowLooper.idleMainLooper();
		// Any version other than 1 brings the mismatch toast and the same ACTION_VIEW install.
		assertTrue(ShadowToast.showedToast(app.getString(R.string.plugin_version_not_match)));
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
		Host.awaitPluginInstallFailed(app);
	}

	@Test
	public void aControllerComingAndGoingIsToasted() {
		top("android");
		// nodes() reaches into the service's node observer, so node events can be fired without a
		// real /dev/input.
		FileObserver nodes = nodes(Robolectric.buildService(KeyAdapterService.class).create().get());
		ShadowLooper.idleMainLooper();
		// A keyboard node appears and no toast follows, so a keyboard is not announced.
		EventDevice.plugIn("/dev/input/event4", "AT Translated Set 2 keyboard");
		nodes.onEvent(FileObserver.CREATE, "event4");
		ShadowLooper.idleMainLooper();
		assertNull(ShadowToast.getLatestToast());

		EventDevice.plugIn(PAD, "USB Joystick");
		nodes.onEvent(FileObserver.CREATE, "event3");
		ShadowLooper.idleMainLooper();
		// CREATE for a USB Joystick node toasts crank_connected.
		assertEquals(app.getString(R.string.crank_connected), ShadowToast.getTextOfLatestToast());

		EventDevice.unplug(PAD);
		// DELETE after unplugging the node toasts crank_disconnected.
		nodes.onEvent(FileObserver.DELETE, "event3");
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.crank_disconnected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNewForegroundAppFetchesItsAdaptationOnceAndThePromptShowsItsKeys() throws Exception {
		// Read before starting, because KeyAdapterStandIn counts requests across all tests.
		int fetched = KeyAdapterStandIn.requests(RACING);
		final Prompt prompt = startOn(RACING);
		assertEquals(fetched + 1, KeyAdapterStandIn.requests(RACING));
		// Seven adapted keys are stored for RACING after the one fetch.
		assertEquals(7, DataFacade.getDataFacade(app).queryServerAdapte(RACING).getAdaptedKeyList().size());
		// mLayout is the prompt's overlay, read by reflection; renaming that field breaks this
		// test.
		View overlay = ReflectionHelpers.getField(prompt, "mLayout");
		assertEquals("Accelerate", shown(overlay, R.id.tx_sun));
		assertEquals("Pause", shown(overlay, R.id.tx_moon));
		assertEquals("Nitro", shown(overlay, R.id.tx_left_pression));
		assertEquals("Steer", shown(overlay, R.id.tx_left_rocker));
		assertEquals("UD", shown(overlay, R.id.tx_arrow));
		// the unmapped key (-1) stays hidden
		assertEquals(View.GONE, overlay.findViewById(R.id.tx_mountain).getVisibility());

		// Another app in front removes the prompt; bringing RACING back shows it again.
		top("android");
		await("prompt removed", new Callable<Boolean>() {
			public Boolean call() {
				return prompt.isRemoved();
			}
		});
		top(RACING);
		await("prompt shown again", new Callable<Boolean>() {
			public Boolean call() {
				return !prompt.isRemoved();
			}
		});
		// Still only one fetch: the second time RACING comes to the front, no new request is made.
		assertEquals(fetched + 1, KeyAdapterStandIn.requests(RACING));
	}

	@Test
	public void rawEventsOfAKnownControllerBecomeTheMuchLayoutsCodes() throws Exception {
		// Leaves a connected pad, a dismissed prompt and an empty log.
		controllerOn(RACING);
		// Four raw events arrive as one batch through a single ACCESS; HAT_Y 0 in the next batch
		// releases the hat.
		events(EV_KEY, START, 1, EV_KEY, BACK, 1, EV_ABS, LEFT_X, 255, EV_ABS, HAT_Y, -1);
		events(EV_ABS, HAT_Y, 0);
		// Touch points are scaled from 1280x720 into 480x800 and truncated. The stick's 200,520
		// logs as 75,577 (200*0.375, 520*1.111=577.7), its 299 as 112, and the hat's 640,80 as
		// 240,88.
		assertEquals(Intent.CATEGORY_HOME,
				shadowOf(app).getNextStartedActivity().getCategories().iterator().next());
		// home key 102 -> 172, back 158; left stick (key 3 at 200,520, offset 100) pressed at its
		// point, then moved 99 px right; hat up (key 49 at 640,80) pressed and released
		assertEquals(java.util.Arrays.asList("key 172 1", "key 158 1", "touch 3 75 577 1", "touch 3 112 577 1",
				"touch 49 240 88 1", "touch 49 240 88 0"), EventDevice.log());
	}

	@Test
	public void adaptedButtonsTouchTheirPointsAndTheRightStickDrivesTheMouse() throws Exception {
		controllerOn(RACING);
		// Both buttons go in one batch. LB's point 1000,600 logs as 375,666 (600*1.111=666.6,
		// truncated).
		events(EV_KEY, LB, 1, EV_KEY, B, 1);
		// LB -> key 2 at 1000,600; B -> key 35, a keyboard key (0,0) with value 57
		assertEquals(java.util.Arrays.asList("touch 2 375 666 1", "key 57 1"), EventDevice.log());

		// Right stick fully over switches on single-mouse mode and starts the cursor moving.
		events(EV_ABS, RIGHT_X, 255);
		final ModeManager modes = ModeManager.getInstance(app);
		assertTrue(modes.getSingleMouse());
		// mRightFinger is the cursor view, read by reflection.
		final View finger = ReflectionHelpers.getField(modes.getMouseAndMode(), "mRightFinger");
		// 650 is half the 1280 width plus 10; the finger's x must pass it to show the cursor
		// moved.
		final int startX = 1280 / 2 + 10;
		await("cursor moving right", new Callable<Boolean>() {
			public Boolean call() {
				return finger.getVisibility() == View.VISIBLE
						&& ((AbsoluteLayout.LayoutParams) finger.getLayoutParams()).x > startX;
			}
		});
		// Press and release go in separate batches, so each gets its own ACCESS and looper run.
		events(EV_KEY, A, 1);
		events(EV_KEY, A, 0);
		events(EV_ABS, RIGHT_X, 128);
		// A pressed and released at the cursor (10 dp in from its corner), right of where it began
		List<String> log = EventDevice.log();
		// Index 2 is A's press; LB's touch and B's key are at 0 and 1.
		assertTrue(log.toString(), log.get(2).startsWith("touch 4 ") && log.get(2).endsWith(" 1"));
		String up = null;
		// Keeps the last release logged for touch 4.
		for (String written : log) {
			if (written.startsWith("touch 4 ") && written.endsWith(" 0")) {
				up = written;
			}
		}
		// (650 + 10) * 0.375 = 247.5, cast to 247, so the release must land right of where the
		// cursor began once scaled.
		assertTrue(log.toString(), up != null && Integer.parseInt(up.split(" ")[2]) > (int) ((startX + 10) * 0.375f));
	}

	@Test
	public void twoPadsOfOneModelKeepTheirOwnHatPressesAndOneGoingLeavesTheOther() throws Exception {
		controllerOn(RACING);
		String pad2 = "/dev/input/event5";
		// A second pad with the same device name, at event5.
		EventDevice.plugIn(pad2, "USB Joystick");
		nodes(service).onEvent(FileObserver.CREATE, "event5");
		events(EV_ABS, HAT_Y, -1);
		// Pad 2's hat goes down while pad 1's is still held up; the down key's 640,200 logs as
		// 240,222.
		EventDevice.queue(pad2, EV_ABS, HAT_Y, 1);
		nodes(service).onEvent(FileObserver.ACCESS, "event5");
		events(EV_ABS, HAT_Y, 0);
		EventDevice.queue(pad2, EV_ABS, HAT_Y, 0);
		nodes(service).onEvent(FileObserver.ACCESS, "event5");
		// Pad 2 goes away; the presses that follow must still map on pad 1.
		EventDevice.unplug(pad2);
		nodes(service).onEvent(FileObserver.DELETE, "event5");
		events(EV_ABS, HAT_Y, -1);
		events(EV_ABS, HAT_Y, 0);
		// up (key 49 at 640,80) on the first pad, down (key 57 at 640,200) on the second
		assertEquals(java.util.Arrays.asList("touch 49 240 88 1", "touch 57 240 222 1", "touch 49 240 88 0",
				"touch 57 240 222 0", "touch 49 240 88 1", "touch 49 240 88 0"), EventDevice.log());
	}

	@Test
	public void anExpiredAdaptationIsFetchedAgainAndANeverOneIsNot() {
		// Seeds and installs without starting the service; AllMsgHandler is built directly with a
		// listener that ignores device events.
		StandInServer.seedNas(app);
		KeyAdapterStandIn.install();
		EventDevice device = new EventDevice(app);
		AllMsgHandler handler = new AllMsgHandler(app, device, new InputDeviceManager(app,
				new InputDeviceManager.InputDeviceListener() {
					public void onInputDeviceAdd(InputDeviceManager.InputDevice d) {
					}

					public void onInputDeviceAccessed(InputDeviceManager.InputDevice d) {
					}

					public void onInputDeviceRemoved(InputDeviceManager.InputDevice d) {
					}
				}, device));
		// The boot test shows this package's record carrying flag 3.
		String never = "com.talvora.demo.chess";
		DataFacade db = DataFacade.getDataFacade(app);
		// Saved with a time one second in the past and flag 2, this record is fetched again.
		db.saveServerAdapte(new AdaptedApp(RACING, "", System.currentTimeMillis() - 1000, 2, false, ""));
		// Time 0 and flag 3: this record is not fetched.
		db.saveServerAdapte(new AdaptedApp(never, "", 0, 3, false, ""));
		int racing = KeyAdapterStandIn.requests(RACING);
		int chess = KeyAdapterStandIn.requests(never);

		// update returns true for both records, whether a fetch happened or not.
		assertTrue(handler.update(RACING));
		assertTrue(handler.update(never));
		assertEquals(racing + 1, KeyAdapterStandIn.requests(RACING));
		// After the new fetch, RACING's record reads flag 1.
		assertEquals(1, db.queryServerAdapte(RACING).getFlag());
		// No request was made for the flag-3 record.
		assertEquals(chess, KeyAdapterStandIn.requests(never));
		// saved with no keys, loaded with none
		assertTrue(db.queryServerAdapte(never).getAdaptedKeyList().isEmpty());
	}

	/** The service on {@code pkg} with its prompt dismissed and a USB Joystick at PAD. */
	private void controllerOn(String pkg) throws Exception {
		// Returns only once the prompt shows.
		startOn(pkg);
		EventDevice.plugIn(PAD, "USB Joystick");
		nodes(service).onEvent(FileObserver.CREATE, "event3");
		// Pressing A dismisses the prompt; the assert checks this before the release is sent.
		events(EV_KEY, A, 1);
		assertTrue(Prompt.getInstance(app, null, null).isRemoved());
		events(EV_KEY, A, 0);
		// Empties the log of the dismissing press. PAD is plugged in again right after, so later
		// events reach a known pad.
		EventDevice.reset();
		EventDevice.plugIn(PAD, "USB Joystick");
	}

	/**
	 * Set by startOn; controllerOn and events() read it, so startOn must run first.
	 */
	private KeyAdapterService service;

	/** The service with {@code pkg} in the foreground, once its prompt shows. */
	private Prompt startOn(String pkg) throws Exception {
		StandInServer.seedNas(app);
		KeyAdapterStandIn.install();
		// The services of earlier tests poll the running tasks (shared by all tests) every 500 ms;
		// with none in front their pollers end, so none takes this test's app for its own.
		Thread.sleep(700);
		top(pkg);
		service = Robolectric.buildService(KeyAdapterService.class).create().get();
		final Prompt prompt = Prompt.getInstance(app, null, null);
		await("prompt shown", new Callable<Boolean>() {
			public Boolean call() {
				return !prompt.isRemoved();
			}
		});
		return prompt;
	}

	/** Raw events (type, code, value, ...) arriving on PAD. */
	private void events(int... tcv) {
		// Takes triples of type, code and value; a length that is not a multiple of three throws
		// ArrayIndexOutOfBoundsException on the last partial triple.
		for (int i = 0; i < tcv.length; i += 3) {
			EventDevice.queue(PAD, tcv[i], tcv[i + 1], tcv[i + 2]);
		}
		// One ACCESS delivers every queued triple, then idling runs the injections the service
		// posted.
		nodes(service).onEvent(FileObserver.ACCESS, "event3");
		ShadowLooper.idleMainLooper();
	}

	private static FileObserver nodes(KeyAdapterService service) {
		// Both are private field names; renaming either breaks every test that fires node events.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mInputDeviceManager"), "mNodeObserver");
	}

	private void top(String pkg) {
		// Host.front puts pkg's component in front of the running tasks, where the service's
		// poller reads it.
		Host.front(app, new ComponentName(pkg, pkg + ".Main"));
	}

	private static String shown(View overlay, int id) {
		TextView text = (TextView) overlay.findViewById(id);
		assertEquals(View.VISIBLE, text.getVisibility());
		return text.getText().toString();
	}

	/**
	 * Each round idles the main looper and sleeps 20 ms so service threads can progress. It fails
	 * after 6 s with a message naming what was awaited.
	 */
	private static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 6000;
		while (!condition.call()) {
			assertFalse("timed out waiting for " + what, System.currentTimeMillis() > end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}

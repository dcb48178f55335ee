/*
 * Robolectric tests of the Home activity, each run after setUp has called Host.start on the test
 * application. The menu test clicks each entry, and the service test drains started services until
 * it finds the key adapter intent. The update tests go through openUpdateDialog, which writes an
 * update log and APK path into the UmengUpdateAgent preferences and then builds Home. The TCL
 * tests call setChannel first, so the channel metadata is in place before Home is built.
 */
package com.talvora.tvplay.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import com.talvora.sdk.appstore.AppStore;
import com.talvora.sdk.appstore.IDldOperator;
import com.talvora.tvplay.Host;
import com.talvora.tvplay.R;
import com.talvora.tvplay.tcl.TclDownloadManager;
import com.umeng.update.UmengUpdateAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Only the intent with this action is checked; the loop below skips any other service Home
	 * starts.
	 */
	private static final String KEY_ADAPTER_SERVICE = "talvora.intent.action.KEY_ADAPTER_SERVICE";
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.start(app);
	}

	@Test
	public void eachEntryOpensItsScreen() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// entries and screens are parallel arrays: clicking entries[i] must start screens[i], so
		// R.id.footprint must open MyTrack; both must keep the same length and order.
		int[] entries = { R.id.recent, R.id.findGame, R.id.footprint };
		Class<?>[] screens = { Recent.class, FindGames.class, MyTrack.class };
		for (int i = 0; i < entries.length; i++) {
			View entry = home.findViewById(entries[i]);
			assertTrue(entry.isShown());
			entry.performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// activity its own click started.
			assertEquals(screens[i].getName(),
					shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void startsTheKeyAdapterServiceExplicitly() {
		Robolectric.buildActivity(Home.class).setup();
		Intent started;
		// getNextStartedService pops started services in order; if none carries the action it
		// returns null and getAction throws, failing the test.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!KEY_ADAPTER_SERVICE.equals(started.getAction()));
		// The service intent must name this app's own package, not just the action.
		assertEquals(app.getPackageName(), started.getPackage());
	}

	@Test
	public void showsTheUpdateDialogOnce() {
		Dialog dialog = openUpdateDialog();
		assertEquals("Faster downloads", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		// A second Home built with the same preferences must not show another dialog: after the
		// looper runs, the latest dialog is still the first one.
		Robolectric.buildActivity(Home.class).setup();
		ShadowLooper.idleMainLooper();
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void okUpgradesTheGameCentreFromTheStore() throws Exception {
		Dialog dialog = openUpdateDialog();
		dialog.findViewById(R.id.positiveButton).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(Host.toasts(app).contains(app.getString(R.string.update_preparing)));
		// The condition holds once the download operator knows item 5000011;
		// DldItemNotFoundException means not yet and answers false.
		Host.await("the upgrade download of 5000011", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				try {
					return AppStore.instance(app).dldOperator().getDownloadItem("5000011") != null;
				} catch (IDldOperator.DldItemNotFoundException e) {
					return false;
				}
			}
		});
	}

	@Test
	public void okOnTclHandsTheUpdateToTheGameCentre() {
		setChannel("MUCH_TV_TCL");
		// Registering this receiver for ACTION_DOWNLOAD lets the package manager resolve that
		// intent to the game centre, whose package the broadcast must then name.
		ResolveInfo gameCentre = new ResolveInfo();
		gameCentre.activityInfo = new ActivityInfo();
		gameCentre.activityInfo.packageName = "tv.huan.gamecenter";
		gameCentre.activityInfo.name = "tv.huan.gamecenter.DownloadReceiver";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(TclDownloadManager.ACTION_DOWNLOAD), gameCentre);
		openUpdateDialog().findViewById(R.id.positiveButton).performClick();
		// getBroadcastIntents lists every broadcast sent so far, so the last one is taken as the
		// one the OK click sent.
		Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(TclDownloadManager.ACTION_DOWNLOAD, sent.getAction());
		assertEquals("tv.huan.gamecenter", sent.getComponent().getPackageName());
		// The game centre is asked to update this app itself, by its package name.
		assertEquals(app.getPackageName(), sent.getStringExtra(TclDownloadManager.EXTRA_PKG));
	}

	@Test
	public void okOnTclWithoutGameCentreSaysSo() {
		setChannel("MUCH_TV_TCL");
		// No receiver is registered here, so ACTION_DOWNLOAD resolves to nothing and the click
		// must end in the not_found_tcl_gamecenter toast.
		openUpdateDialog().findViewById(R.id.positiveButton).performClick();
		assertTrue(Host.toasts(app).contains(app.getString(R.string.not_found_tcl_gamecenter)));
	}

	private Dialog openUpdateDialog() {
		// commit writes synchronously, so both keys are stored before Home is built.
		app.getSharedPreferences(UmengUpdateAgent.PREFS, 0).edit()
				.putString(UmengUpdateAgent.KEY_UPDATE_LOG, "Faster downloads")
				.putString(UmengUpdateAgent.KEY_PATH, "http://127.0.0.1/TvPlay.apk").commit();
		Robolectric.buildActivity(Home.class).setup();
		// Runs the tasks posted to the main looper, so a dialog shown from one of them exists
		// before getLatestDialog is read.
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private void setChannel(String channel) {
		// Edits the package info the shadow package manager hands out; metaData must already exist
		// from manifest meta-data, or putString throws NullPointerException.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("UMENG_CHANNEL", channel);
	}

}

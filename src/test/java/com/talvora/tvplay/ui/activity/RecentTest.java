/*
 * Robolectric tests of the Recent gallery. setUp stores three rows with rising play times: an
 * installed played game, a downloading game and a played game that is not installed. It then waits
 * until the model returns all three. open builds Recent and waits for two gallery items, since the
 * uninstalled game is left out. The tests click position 0 (the download) or 1 (the played game)
 * and follow the result through AppStore's download and operating states or through the activities
 * started.
 */
package com.talvora.tvplay.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.Gallery;
import android.widget.TextView;

import com.talvora.sdk.appstore.AppStore;
import com.talvora.sdk.appstore.IAppOperator;
import com.talvora.sdk.appstore.IDldOperator;
import com.talvora.sdk.appstore.node.DldItem;
import com.talvora.tvplay.Host;
import com.talvora.tvplay.R;
import com.talvora.tvplay.model.RecentInfo;
import com.talvora.tvplay.provider.RecentModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RecentTest {
	private static final String PLAYED = "com.talvora.game.starracer";
	private static final String DOWNLOADING = "com.talvora.game.colormatch";
	private static final String DOWNLOADING_ID = "5000009";
	private Application app;
	/**
	 * The component installGame returned; clicking the played row must start exactly this.
	 */
	private ComponentName playedMain;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.start(app);
		playedMain = Host.installGame(app, PLAYED, 3);
		// Only this row carries a launch intent with a component; type 3 is also the item type the
		// last test waits for on the newly installed entry.
		save("5000001", PLAYED, 3, new Intent(Intent.ACTION_MAIN).setComponent(playedMain), 1000);
		save(DOWNLOADING_ID, DOWNLOADING, 6, new Intent(), 2000);
		// played, but no longer installed: not listed
		save("5000003", "com.talvora.game.skyknight", 3, new Intent(), 3000);
		// Waits for all three rows, the uninstalled one included, so the two items open waits for
		// come from the list dropping that row.
		Host.await("the recent rows", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return RecentModel.getRecentModel(app).queryAllByPlayTime(app).size() == 3;
			}
		});
	}

	@Test
	public void listsRecentGamesNewestFirst() throws Exception {
		final Gallery gallery = open();
		// Newest first: DOWNLOADING (2000) is position 0 and PLAYED (1000) position 1; skyknight
		// (3000) would lead but is not installed.
		assertEquals(DOWNLOADING, ((RecentInfo) gallery.getAdapter().getItem(0)).pkg);
		assertEquals(PLAYED, ((RecentInfo) gallery.getAdapter().getItem(1)).pkg);
		assertEquals("1 / 1", ((TextView) ((Recent) gallery.getContext())
				.findViewById(R.id.recent_games_pager_indicator)).getText().toString());
	}

	@Test
	public void clickLaunchesAPlayedGame() throws Exception {
		Gallery gallery = open();
		// getView builds the row for position 1, PLAYED, and performItemClick passes position 1
		// and id 1 to the gallery's listener.
		gallery.performItemClick(gallery.getAdapter().getView(1, null, gallery), 1, 1);
		Intent started = shadowOf((Recent) gallery.getContext()).getNextStartedActivity();
		assertEquals(playedMain, started.getComponent());
	}

	@Test
	public void clickPausesAndResumesADownload() throws Exception {
		// Host.release comes only after both clicks, so the test expects the download to stay
		// unfinished until it has been paused and resumed.
		Host.hold(DOWNLOADING_ID, 1, 300);
		// Each download test fetches the item's info before calling download, in this order.
		AppStore.instance(app).infoSource().retrieveRemoteAppItemText(DOWNLOADING_ID);
		AppStore.instance(app).appOperator().download(DOWNLOADING_ID);
		final Gallery gallery = open();
		Host.await("the running download", downloadIs(DldItem.DldState.DOWNLOADING));
		// A click on a running download pauses it; the same click on the paused one below resumes
		// it, and it then runs to COMPLETE.
		gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
		Host.await("the paused download", downloadIs(DldItem.DldState.PAUSED));
		gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
		Host.release();
		Host.await("the resumed download", downloadIs(DldItem.DldState.COMPLETE));
	}

	@Test
	public void clickInstallsACompletedDownload() throws Exception {
		// the store was bound (FindGames) when the game was downloaded
		Host.bindStore(app);
		AppStore.instance(app).infoSource().retrieveRemoteAppItemText(DOWNLOADING_ID);
		AppStore.instance(app).appOperator().download(DOWNLOADING_ID);
		Host.await("the installable download", operatingStateIs(IAppOperator.OperatingState.INSTALLABLE));
		// getNextStartedActivity removes one intent per call and returns null when none is left,
		// so this drains earlier starts before the click.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// the install the store started by itself on completion
		}
		Gallery gallery = open();
		gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
		Host.awaitSystemInstaller(app);
	}

	@Test
	public void clickOnAnInstalledGameWithoutALauncherStartsNothing() throws Exception {
		Host.bindStore(app);
		// the system installer's task is in front while it installs
		Host.front(app, new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart"));
		Gallery gallery = open();
		AppStore.instance(app).infoSource().retrieveRemoteAppItemText(DOWNLOADING_ID);
		AppStore.instance(app).appOperator().download(DOWNLOADING_ID);
		Host.await("the install", operatingStateIs(IAppOperator.OperatingState.INSTALLING));
		while (shadowOf(app).getNextStartedActivity() != null) {
			// the system installer
		}
		// The package is installed with no activities, so it has no launcher activity for the
		// click to start.
		PackageInfo info = new PackageInfo();
		info.packageName = DOWNLOADING;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = DOWNLOADING;
		shadowOf(app.getPackageManager()).installPackage(info);
		Host.announce(app, DOWNLOADING);
		// Position 0 is still the DOWNLOADING row; its item type becomes 3 once the install is
		// seen.
		Host.await("the installed entry", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((RecentInfo) gallery.getAdapter().getItem(0)).itemType == 3;
			}
		});
		gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
		// Null means the click on the installed game started no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * A missing download item counts as false rather than an error, so the wait goes on until the
	 * item exists and reaches the state.
	 */
	private Callable<Boolean> downloadIs(final DldItem.DldState state) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				try {
					return AppStore.instance(app).dldOperator().getDownloadItem(DOWNLOADING_ID).getDldState() == state;
				} catch (IDldOperator.DldItemNotFoundException e) {
					return false;
				}
			}
		};
	}

	private Callable<Boolean> operatingStateIs(final IAppOperator.OperatingState state) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppStore.instance(app).appOperator().getOperatingState(DOWNLOADING_ID) == state;
			}
		};
	}

	/**
	 * Two items means the played and the downloading rows; callers reach the activity later
	 * through gallery.getContext().
	 */
	private Gallery open() throws Exception {
		Recent recent = Robolectric.buildActivity(Recent.class).setup().get();
		final Gallery gallery = (Gallery) recent.findViewById(R.id.Gallery01);
		Host.await("the recent list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return gallery.getAdapter().getCount() == 2;
			}
		});
		return gallery;
	}

	/**
	 * Stores one row through insertOrUpdate, with the package name used as its title as well.
	 */
	private void save(String appId, String pkg, int type, Intent intent, long time) {
		RecentInfo info = new RecentInfo();
		info.appId = appId;
		info.pkg = pkg;
		info.title = pkg;
		info.itemType = type;
		info.intent = intent;
		info.lastPlayTime = time;
		RecentModel.getRecentModel(app).insertOrUpdate(app, info);
	}
}

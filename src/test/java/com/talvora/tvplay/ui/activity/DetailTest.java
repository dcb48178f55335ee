/*
 * Opens the Detail page for one of two games and checks its title, rating, screenshots and back
 * result. It also checks what its main button does when a game is not downloaded, paused,
 * downloaded, installed or upgradable. Host.hold stops a download partway and Host.release lets it
 * finish, so the in-between states can be seen. Downloads are started and paused either through
 * the button or directly through AppStore's operators. The item and awaitState helpers read the
 * download operator to follow the state.
 */
package com.talvora.tvplay.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.StrictMode;
import android.view.View;
import android.widget.Gallery;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talvora.sdk.appstore.AppStore;
import com.talvora.sdk.appstore.IAppOperator;
import com.talvora.sdk.appstore.IDldOperator;
import com.talvora.sdk.appstore.node.DldItem;
import com.talvora.tvplay.Host;
import com.talvora.tvplay.R;
import com.talvora.tvplay.model.RecentInfo;
import com.talvora.tvplay.provider.RecentModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
	private static final String RACER = "5000001";
	private static final String RACER_PKG = "com.talvora.game.starracer";
	private static final String BLOCKS = "5000002";
	private static final String BLOCKS_PKG = "com.talvora.game.blockdrop";
	private Application app;

	/**
	 * Runs after each test, whatever the test did to the VM policy.
	 */
	@After
	public void laxVmPolicy() {
		// Detail's VM policy kills the process on a leak; the tests' JVM is shared by the stand-ins
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Detail's store calls need the services that Host starts, and each test has a new
		// application.
		Host.start(app);
	}

	@Test
	public void showsTitleRatingDescriptionAndScreenshots() throws Exception {
		// open always passes the title "Star Racer" and the rating 4, so these values come from
		// the intent, not from the store.
		final Detail detail = open(RACER, RACER_PKG);
		assertEquals("Star Racer", text(detail, R.id.detail_app_title));
		assertEquals(4f, ((RatingBar) detail.findViewById(R.id.detail_item_rating)).getRating(), 0f);
		// The screenshots load asynchronously; "1/3" means the first of three images is showing.
		Host.await("the screenshots", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "1/3".equals(text(detail, R.id.detail_img_indicator));
			}
		});
		assertEquals(3, ((Gallery) detail.findViewById(R.id.detail_img_container)).getCount());
		assertEquals("Race through neon tracks with a game pad.", text(detail, R.id.detail_dec_content));
	}

	@Test
	public void buttonDownloadsAFreeGameWithProgress() throws Exception {
		// the list had the game's text; the download is held after 300 of its bytes
		AppStore.instance(app).infoSource().retrieveRemoteAppItemText(BLOCKS);
		// The hold is set before the page opens, so the click's download stops early and the
		// progress state can be seen.
		Host.hold(BLOCKS, 1, 300);
		final Detail detail = open(BLOCKS, BLOCKS_PKG);
		final View button = detail.findViewById(R.id.detail_launcher_button);
		final View progress = detail.findViewById(R.id.detail_app_progress);
		button.performClick();
		// The download_preparing toast is checked right after the click, so it is shown while the
		// click runs.
		assertTrue(Host.toasts(app).contains(app.getString(R.string.download_preparing)));
		Host.await("the progress bar", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// While the game downloads, the progress bar takes the place of the button.
				return progress.getVisibility() == View.VISIBLE && button.getVisibility() == View.GONE;
			}
		});
		Host.release();
		Host.await("the completed download", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return item(BLOCKS).getDldState() == DldItem.DldState.COMPLETE
						&& progress.getVisibility() == View.GONE && button.getVisibility() == View.VISIBLE;
			}
		});
		// The recent entry for the package is expected to have itemType 6 once the download is
		// complete.
		assertEquals(6, RecentModel.getRecentModel(app).queryRecentInfoByPkg(app, BLOCKS_PKG).itemType);
	}

	@Test
	public void buttonResumesAPausedDownload() throws Exception {
		AppStore.instance(app).infoSource().retrieveRemoteAppItemText(BLOCKS);
		Host.hold(BLOCKS, 1, 300);
		// The download is started and paused without the page, so the page opens on a PAUSED item.
		AppStore.instance(app).appOperator().download(BLOCKS);
		awaitState(DldItem.DldState.DOWNLOADING);
		AppStore.instance(app).dldOperator().pause(BLOCKS);
		awaitState(DldItem.DldState.PAUSED);
		final Detail detail = open(BLOCKS, BLOCKS_PKG);
		// Only the click can resume the paused download, so reaching COMPLETE shows that the
		// button resumed it.
		detail.findViewById(R.id.detail_launcher_button).performClick();
		Host.release();
		awaitState(DldItem.DldState.COMPLETE);
	}

	@Test
	public void anotherGamesDownloadLeavesThisPageAlone() throws Exception {
		final Detail detail = open(RACER, RACER_PKG);
		final View button = detail.findViewById(R.id.detail_launcher_button);
		final View progress = detail.findViewById(R.id.detail_app_progress);
		AppStore.instance(app).infoSource().retrieveRemoteAppItemText(BLOCKS);
		Host.hold(BLOCKS, 1, 300);
		// The download belongs to BLOCKS while the page shows RACER, so neither the button nor the
		// progress bar may change.
		AppStore.instance(app).appOperator().download(BLOCKS);
		awaitState(DldItem.DldState.DOWNLOADING);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(View.GONE, progress.getVisibility());
		Host.release();
		awaitState(DldItem.DldState.COMPLETE);
		// No waiting_for_installing toast appears for a game this page does not show.
		assertFalse(Host.toasts(app).contains(app.getString(R.string.waiting_for_installing)));
	}

	@Test
	public void buttonInstallsACompletedDownload() throws Exception {
		// FindGames, which opens the page, has bound the store
		Host.bindStore(app);
		AppStore.instance(app).infoSource().retrieveRemoteAppItemText(BLOCKS);
		final Detail detail = open(BLOCKS, BLOCKS_PKG);
		detail.findViewById(R.id.detail_launcher_button).performClick();
		// The first click downloads the game; the wait ends once the app operator reports it as
		// INSTALLABLE.
		Host.await("the installable download", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppStore.instance(app).appOperator().getOperatingState(BLOCKS)
						== IAppOperator.OperatingState.INSTALLABLE;
			}
		});
		// Empties the started-activity queue, so later checks see only what the second click
		// starts.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// the install the store started by itself on completion
		}
		// The second click, on a downloaded game, starts the install, shown by the
		// install_preparing toast.
		detail.findViewById(R.id.detail_launcher_button).performClick();
		assertTrue(Host.toasts(app).contains(app.getString(R.string.install_preparing)));
		Host.awaitSystemInstaller(app);
	}

	@Test
	public void buttonLaunchesAnInstalledGame() throws Exception {
		// installGame gives back the game's main component, and the click is expected to start
		// exactly that component.
		ComponentName main = Host.installGame(app, BLOCKS_PKG, 1);
		Detail detail = open(BLOCKS, BLOCKS_PKG);
		detail.findViewById(R.id.detail_launcher_button).performClick();
		assertEquals(main, shadowOf(detail).getNextStartedActivity().getComponent());
		Host.await("the recent entry", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				RecentInfo info = RecentModel.getRecentModel(app).queryRecentInfoByPkg(app, BLOCKS_PKG);
				// The entry may not exist yet, so null is checked before itemType, which is
				// expected to become 3.
				return info != null && info.itemType == 3;
			}
		});
	}

	@Test
	public void upgradableGameUpgradesOnOpening() throws Exception {
		// the old version is installed while the store knows the game and its upgrade
		Host.installGame(app, RACER_PKG, 1);
		AppStore.instance(app).infoSource().retrieveRemoteAppItemText(RACER);
		AppStore.instance(app).infoSource().queryRemoteUpgradableApps();
		// The store learns of the installed version only after it is announced; only then does the
		// state become UPGRADABLE.
		Host.announce(app, RACER_PKG);
		Host.await("the upgradable state", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppStore.instance(app).appOperator().getOperatingState(RACER)
						== IAppOperator.OperatingState.UPGRADABLE;
			}
		});
		// Opening the page alone, without a click, is expected to start the upgrade: an
		// update_preparing toast and a download item.
		open(RACER, RACER_PKG);
		assertTrue(Host.toasts(app).contains(app.getString(R.string.update_preparing)));
		Host.await("the upgrade download", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return item(RACER) != null;
			}
		});
	}

	@Test
	public void backReturnsTheAppId() {
		Detail detail = open(RACER, RACER_PKG);
		detail.findViewById(R.id.detail_back_button).performClick();
		assertTrue(detail.isFinishing());
		// Back finishes with Detail.RESULT_CODE and returns the page's app id in the "app_id"
		// extra.
		assertEquals(Detail.RESULT_CODE, shadowOf(detail).getResultCode());
		assertEquals(RACER, shadowOf(detail).getResultIntent().getStringExtra("app_id"));
	}

	private Detail open(String appId, String pkg) {
		// The title, the rating and the empty icon URL are the same for every game; only the app
		// id and the package differ.
		Intent intent = new Intent(app, Detail.class).putExtra("app_id", appId).putExtra("title", "Star Racer")
				.putExtra("rating", 4).putExtra("pkg", pkg).putExtra("icon_url", "");
		return Robolectric.buildActivity(Detail.class, intent).setup().get();
	}

	private void awaitState(final DldItem.DldState state) throws Exception {
		// Always follows BLOCKS's item, whatever game the test opened.
		Host.await("the download " + state, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return item(BLOCKS) != null && item(BLOCKS).getDldState() == state;
			}
		});
	}

	/**
	 * Turns the operator's not-found exception into null, so polls can treat a missing item as not
	 * yet there.
	 */
	private DldItem item(String appId) {
		try {
			return AppStore.instance(app).dldOperator().getDownloadItem(appId);
		} catch (IDldOperator.DldItemNotFoundException e) {
			return null;
		}
	}

	private static String text(Detail detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}
}

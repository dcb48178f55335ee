/*
 * Drives DownloadManager against GateHttpServer on loopback, and checks task states and the files
 * written to a temporary download folder. The first test uses the server's gate to hold transfers
 * partway through the body, so pause, resume and queuing can be checked while bytes are still
 * owed. The second test checks a URL that cannot work and a server that ignores ranges. The
 * manager's transfers run on their own threads, so waitFor and waitForSteadyLength poll with a 5 s
 * limit.
 */
package com.talvora.sdk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	@Test
	public void queuedTaskStartsWhenOtherStops_pausedTaskResumesByRange_removeDeletesFile() throws Exception {
		// 64 KiB of seeded random bytes with the gate after 16384, so each transfer stops a
		// quarter of the way in until release().
		byte[] data = new byte[64 * 1024];
		new java.util.Random(1).nextBytes(data);
		GateHttpServer server = new GateHttpServer(data, 16384);
		File dir = Files.createTempDirectory("dld").toFile();
		DownloadConfig config = DownloadConfig.defaultConfig();
		config.setDownloadPath(dir.getAbsolutePath());
		DownloadManager manager = new DownloadManager(RuntimeEnvironment.getApplication(), config);
		// A copy-on-write list, because the listener may be called from a thread other than the
		// test's.
		final List<String> removed = new CopyOnWriteArrayList<String>();
		manager.addDownloadTaskListener(new DownloadManager.DownloadListener() {
			public void onDownloadTaskAdd(DownloadTask task) {}
			public void onDownloadTaskRemove(DownloadTask task) { removed.add(task.getDownloadProperty().getId()); }
			public void onDownloadStateChange(DownloadTask task, DownloadTask.DownloadState state, DownloadException e) {}
			public void onDownloadPropertyChange(DownloadTask task, DownloadProperty property) {}
		});
		manager.addDownloadTask(new DownloadProperty.Builder("A", server.url("a.apk")).build());
		manager.addDownloadTask(new DownloadProperty.Builder("B", server.url("b.apk")).build());
		DownloadTask a = manager.getDownloadTask("A");
		DownloadTask b = manager.getDownloadTask("B");
		// Tasks added before open() wait in QUEUING.
		assertEquals(DownloadTask.DownloadState.QUEUING, a.getDownloadStatus());

		manager.open();
		waitFor(a, DownloadTask.DownloadState.DOWNLOADING);
		// B is still QUEUING, which shows that A holds the running slot and B must wait for it.
		assertEquals(DownloadTask.DownloadState.QUEUING, b.getDownloadStatus());
		File fileA = new File(dir, "a.apk");
		waitForSteadyLength(fileA); // A has written what came before the gate

		// Pausing A hands its slot to B at once, without waiting for A's blocked read to return.
		manager.pause("A");
		assertEquals(DownloadTask.DownloadState.PAUSED, a.getDownloadStatus());
		assertEquals(DownloadTask.DownloadState.DOWNLOADING, b.getDownloadStatus());
		// A is resumed while B runs, so it goes back to the queue instead of downloading.
		manager.resume("A");
		assertEquals(DownloadTask.DownloadState.QUEUING, a.getDownloadStatus());
		manager.pause("A"); // A's old transfer, blocked in its read, is to stop, not to carry on

		// Opening the gate lets B finish. It also lets A's old, blocked transfer read on, and that
		// transfer must notice the pause and stop writing.
		server.release();
		waitFor(b, DownloadTask.DownloadState.COMPLETE);
		waitForSteadyLength(fileA); // A's old transfer has read past the gate and seen the pause
		// This resume starts a new request for A, the third request the server sees.
		manager.resume("A");
		waitFor(a, DownloadTask.DownloadState.COMPLETE);
		assertArrayEquals(data, Files.readAllBytes(fileA.toPath()));
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "b.apk").toPath()));
		// rangeStarts holds A's first request, then B's, then A's resumed one. A start above 0
		// means the resumed request asked only for the bytes after the partial file.
		assertTrue("A continued from its partial file", server.rangeStarts.get(2) > 0);

		// true also deletes the downloaded file, and the listener's list shows that the removal
		// was reported.
		manager.removeDownloadTask("A", true);
		assertNull(manager.getDownloadTask("A"));
		assertFalse(fileA.exists());
		assertEquals("A", removed.get(0));
		manager.close();
	}

	@Test
	public void badUrlEndsInErrorAndFreesTheWakeLock_serverIgnoringRangeRewritesThePartialFile() throws Exception {
		byte[] data = new byte[20000];
		new java.util.Random(4).nextBytes(data);
		// holdAfter equals the body length, so each response sends the whole body before it waits
		// at a gate that is never opened. ignoreRange makes every answer a 200 from byte 0.
		GateHttpServer server = new GateHttpServer(data, data.length);
		server.ignoreRange = true;
		File dir = Files.createTempDirectory("dld").toFile();
		DownloadConfig config = DownloadConfig.defaultConfig();
		config.setDownloadPath(dir.getAbsolutePath());
		DownloadManager manager = new DownloadManager(RuntimeEnvironment.getApplication(), config);
		manager.open();
		manager.addDownloadTask(new DownloadProperty.Builder("D", server.url("my game.apk")).build());
		waitFor(manager.getDownloadTask("D"), DownloadTask.DownloadState.ERROR); // a space makes no valid URL
		// Takes the wake lock the manager acquired last, so the test can check after C's download
		// that the lock was let go.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();

		// the part an earlier run left; the server answers 200 with the whole file
		File fileC = new File(dir, "c.apk");
		// 5000 bytes are already on disk. If the 20000-byte body were appended, the file would be
		// 25000 bytes, so equality with data shows the partial file was rewritten.
		Files.write(fileC.toPath(), Arrays.copyOf(data, 5000));
		manager.addDownloadTask(new DownloadProperty.Builder("C", server.url("c.apk")).setFilename("c.apk").build());
		waitFor(manager.getDownloadTask("C"), DownloadTask.DownloadState.COMPLETE);
		assertArrayEquals(data, Files.readAllBytes(fileC.toPath()));
		assertFalse(lock.isHeld());
		manager.close();
	}

	/** Waits until the file has bytes and has not grown for 200 ms: its transfer is held or stopped. */
	private static void waitForSteadyLength(File file) throws InterruptedException {
		// Polls every 200 ms for up to 5 s and returns without failing on timeout; the callers'
		// later assertions catch a file that never settles.
		long end = System.currentTimeMillis() + 5000;
		long length = -1;
		// The loop exits only when two samples 200 ms apart agree on a nonzero length. Starting
		// length at -1 forces at least one sample.
		while ((file.length() == 0 || file.length() != length) && System.currentTimeMillis() < end) {
			length = file.length();
			Thread.sleep(200);
		}
	}

	private static void waitFor(DownloadTask task, DownloadTask.DownloadState state) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		// Polls every 10 ms for up to 5 s, then asserts, so a timeout fails with the state the
		// task actually reached.
		while (task.getDownloadStatus() != state && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(state, task.getDownloadStatus());
	}
}

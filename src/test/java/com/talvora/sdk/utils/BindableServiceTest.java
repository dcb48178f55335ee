/*
 * Tests the bind lifecycle of InstallOperatorService with IBindable.BindResponse callbacks: state
 * 2 while binding, 1 once bound, 0 after unbind or a failed bind. serve() makes Robolectric answer
 * the service's bind intent with an in-memory AidlInstallOperator. The connection is delivered
 * only when the main looper is idled, so the tests can watch calls made before and after it.
 */
package com.talvora.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.talvora.sdk.appstore.aidl.AidlInstallListener;
import com.talvora.sdk.appstore.aidl.AidlInstallOperator;
import com.talvora.sdk.appstore.service.InstallOperatorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BindableServiceTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * These lists hold the ids the served operator installed and the bind answers, both in arrival
	 * order.
	 */
	private final List<String> mInstalled = new ArrayList<String>();
	private final List<String> mEvents = new ArrayList<String>();

	/** Answers the (explicit) intent InstallOperatorService binds with an install operator. */
	private void serve() {
		// The action and package must match the intent InstallOperatorService binds with, or the
		// shadow does not route the bind to the stub.
		Intent intent = new Intent("talvora.intent.action.APP_STORE.INSTALL_OPERATOR").setPackage(mApp.getPackageName());
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(mApp, "Daemon"), new AidlInstallOperator.Stub() {
					@Override
					public void install(String id) {
						mInstalled.add(id);
					}

					@Override
					public void addInstallListener(AidlInstallListener listener) {
					}

					@Override
					public void removeInstallListener(AidlInstallListener listener) {
					}
				});
	}

	private IBindable.BindResponse response(final String name) {
		return new IBindable.BindResponse() {
			@Override
			public void onBindSuccessful() {
				mEvents.add(name + " ok");
			}

			@Override
			public void onBindFailed() {
				mEvents.add(name + " failed");
			}
		};
	}

	@Test
	public void bindsOnceAndQueuesCallsMadeWhileBinding() {
		serve();
		InstallOperatorService service = new InstallOperatorService(mApp);
		service.bind(response("a"));
		// A second bind while the first is pending is queued instead of opening a new connection:
		// the state stays 2 and no answer has come yet.
		service.bind(response("b"));
		assertEquals(2, service.getBindState());
		assertTrue(mEvents.isEmpty());

		// Delivering the connection answers both queued requests in order, and only one connection
		// exists.
		ShadowLooper.idleMainLooper();
		assertEquals("[a ok, b ok]", mEvents.toString());
		assertEquals(1, service.getBindState());
		assertEquals(1, shadowOf(mApp).getBoundServiceConnections().size());

		// Once the service is bound, a bind answers at once, without idling the looper.
		service.bind(response("c"));
		assertEquals("[a ok, b ok, c ok]", mEvents.toString());
		service.unbind();
		assertEquals(0, service.getBindState());
	}

	@Test
	public void bindFailsWhenNothingAnswers() {
		// serve() is not called, so nothing answers the bind, and it fails when the looper runs.
		InstallOperatorService service = new InstallOperatorService(mApp);
		service.bind(response("a"));
		ShadowLooper.idleMainLooper();
		assertEquals("[a failed]", mEvents.toString());
		assertEquals(0, service.getBindState());
	}

	@Test
	public void executeDynamicallyRunsAfterConnect() {
		serve();
		InstallOperatorService service = new InstallOperatorService(mApp);
		// An install made before the connection is held until the bind completes.
		service.install("7");
		assertTrue(mInstalled.isEmpty());
		ShadowLooper.idleMainLooper();
		assertEquals("[7]", mInstalled.toString());

		// Once the service is bound, install reaches the operator directly.
		service.install("8");
		assertEquals("[7, 8]", mInstalled.toString());
	}
}

/*
 * Runs AccountDaemon under Robolectric with the test acting as host, and checks account, token and
 * profile flows against AccountStandIn's servers. The daemon's state is read both from its binder
 * and from the "ACCOUNT" shared preferences, whose ID, STATUS and BALANCE keys the tests poll.
 * Most results arrive through callbacks or other threads, so the helpers loop. await() idles the
 * main looper between checks, call() turns an operator response into a value, and ask() with
 * answer() runs a token request on its own thread. Network loss is simulated with connectivity
 * broadcasts, and AccountStandIn's refuse and hold switches are reset in finally blocks.
 */
package com.talvora.sdk.payment.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talvora.sdk.account.Account;
import com.talvora.sdk.account.AccountException;
import com.talvora.sdk.account.SingleAccountManager;
import com.talvora.sdk.account.model.PerInfo;
import com.talvora.sdk.account.service.AccountData;
import com.talvora.sdk.account.service.IAccountService;
import com.talvora.sdk.communication.IToken;
import com.talvora.sdk.communication.TokenProvider;
import com.talvora.sdk.communication.Tokens;
import com.talvora.tvplay.Host;
import com.talvora.tvplay.payment.AccountActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import standin.AccountStandIn;
import standin.StandInServer;

/**
 * The account daemon's jobs, with the tests as the host: they create AccountDaemon and hand its
 * binders to whoever binds (AccountService, TokenService). Its servers are AccountStandIn's.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountDaemonTest {
	/**
	 * These are the bind actions for the account binder and the token binder; start() registers
	 * the daemon for both.
	 */
	private static final String ACCOUNT = "talvora.intent.action.ACCOUNT";
	private static final String TOKEN = "talvora.intent.action.ACCOUNT.TOKEN";

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// INTERNET is granted up front because the daemon works over the network.
		shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
		// Both run before any daemon is created, because creating the daemon already begins
		// signing in.
		AccountStandIn.install();
		StandInServer.seedNas(app);
		// This is the daemon's store; tests read ID, STATUS, BALANCE and FIRST_REGISTER from it.
		prefs = app.getSharedPreferences("ACCOUNT", Context.MODE_PRIVATE);
	}

	/** The host's part: create the daemon, register its binders for both actions, wait for LOGINED. */
	private ServiceController<AccountDaemon> start() throws Exception {
		final ServiceController<AccountDaemon> daemon = Robolectric.buildService(AccountDaemon.class).create();
		// Binding with the app's own package makes both actions resolve to this one daemon
		// instance.
		for (String action : new String[] { ACCOUNT, TOKEN }) {
			Host.bind(app, daemon.get(), new Intent(action).setPackage(app.getPackageName()));
		}
		// The daemon counts as ready only when prefs, the binder's status and the single-account
		// manager all say LOGINED, because they update at different moments.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "LOGINED".equals(prefs.getString("STATUS", null))
						&& binder(daemon).getAccountStatus() == IAccountService.AccountStatus.LOGINED
						&& binder(daemon).getSingleAccountManager().getCurAccountStatus()
								== SingleAccountManager.SingleAccountStatus.LOGINED;
			}
		});
		return daemon;
	}

	private static AccountDaemon.AccountBinder binder(ServiceController<AccountDaemon> daemon) {
		return (AccountDaemon.AccountBinder) daemon.get().onBind(new Intent(ACCOUNT));
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			// Fails once 10 s have passed. Idling the main looper lets callbacks posted there run
			// before the next check.
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** Makes an operator call and waits for its answer: the data, "OK" for none, or the exception. */
	private static Object call(Operation operation) throws Exception {
		final AtomicReference<Object> ref = new AtomicReference<Object>();
		operation.run(new IAccountService.AccountOperatorResponse() {
			@Override
			public void onSuccessful(Object data) {
				// A success with no data becomes "OK", so the reference turns non-null and the
				// wait ends.
				ref.set(data == null ? "OK" : data);
			}

			@Override
			public void onFailed(IAccountService.AccountOperatorException e) {
				ref.set(e);
			}
		});
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ref.get() != null;
			}
		});
		return ref.get();
	}

	private interface Operation {
		void run(IAccountService.AccountOperatorResponse response);
	}

	private static String message(Object failure) {
		// This is a cast, so if the call succeeded instead, its String cannot be cast and the test
		// fails.
		return ((AccountException) failure).getMessage();
	}

	/** Asks for a token on a thread of its own, as a provider query does; answer() gives the token or the exception. */
	private static AtomicReference<Object> ask(final IToken token) {
		final AtomicReference<Object> answer = new AtomicReference<Object>();
		// requestToken runs on a new thread so the test thread can keep waiting and checking while
		// the request is pending; a Throwable is kept as the answer.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					answer.set(token.requestToken(false));
				} catch (Throwable e) {
					answer.set(e);
				}
			}
		}).start();
		return answer;
	}

	private static Object answer(final AtomicReference<Object> answer) throws Exception {
		Host.await("the answer", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return answer.get() != null;
			}
		});
		return answer.get();
	}

	/** The network goes and comes back, as the system broadcasts it. */
	private void dropNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Clearing the active network and broadcasting reads as a loss. Idling the looper delivers
		// it before the network is restored and announced again, so the daemon sees two separate
		// changes.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		shadowOf(cm).setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void firstStartRegistersFactoryAccountLogsInAndStoresProfileAndBalance() throws Exception {
		AccountDaemon.AccountBinder binder = binder(start());

		String id = prefs.getString("ID", null);
		assertNotNull(id);
		assertEquals("123456", AccountStandIn.password(id));
		assertEquals(id, binder.getSingleAccountManager().getCurAccount().getId());
		// The factory account's profile defaults are checked along with a starting balance of 0
		// and the first-register flag.
		PerInfo perInfo = binder.getPerInfo();
		assertEquals("FactoryTvUser", perInfo.getNickname());
		assertEquals(1, perInfo.getHead());
		assertEquals(PerInfo.Sex.MALE, perInfo.getSex());
		assertEquals(0, prefs.getInt("BALANCE", -1));
		assertTrue(prefs.getBoolean("FIRST_REGISTER", false));
	}

	@Test
	public void restartLogsInWithStoredAccountAndWrongPasswordIsReported() throws Exception {
		// A first daemon registers and is destroyed, which leaves the account in prefs for the
		// second start.
		start().destroy();
		final String id = prefs.getString("ID", null);
		// The balance changes only on the server, so a stored 25 shows that the restart fetched
		// it.
		AccountStandIn.setBalance(id, 25);

		final AccountDaemon.AccountBinder binder = binder(start());
		assertEquals(id, prefs.getString("ID", null));
		assertEquals(id, binder.getSingleAccountManager().getCurAccount().getId());
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return prefs.getInt("BALANCE", -1) == 25;
			}
		});

		// Logging in with the stored ID and a wrong password must fail with the server's message.
		Object failure = call(new Operation() {
			@Override
			public void run(IAccountService.AccountOperatorResponse response) {
				binder.login(id, "not-the-password", response);
			}
		});
		assertEquals("Login password error.", message(failure));
	}

	@Test
	public void aLogoutDuringTheBackgroundSignInStands() throws Exception {
		start().destroy();
		// refuse(true) makes the daemon's first sign-in fail, which leaves an account in
		// LOGIN_FAILED.
		AccountStandIn.refuse(true);
		final Account account;
		try {
			// Created without Host.bind, since only its binder is needed here.
			ServiceController<AccountDaemon> daemon = Robolectric.buildService(AccountDaemon.class).create();
			final SingleAccountManager manager = binder(daemon).getSingleAccountManager();
			Host.await("the refused sign-in", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return manager.getCurAccount() != null
							&& manager.getCurAccount().getLoginStatus() == Account.LoginStatus.LOGIN_FAILED;
				}
			});
			account = manager.getCurAccount();
			AccountStandIn.refuse(false);
			// Sign-ins are accepted again but held, so the background sign-in stays LOGINING while
			// the daemon is destroyed.
			AccountStandIn.holdLogins();
			// never signed in: the network's return starts the background sign-in at once
			dropNetwork();
			Host.await("the background sign-in", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return account.getLoginStatus() == Account.LoginStatus.LOGINING;
				}
			});
			daemon.destroy();
		} finally {
			// Reset even when an assertion above failed. Releasing the held sign-in lets it finish
			// after the destroy.
			AccountStandIn.refuse(false);
			AccountStandIn.releaseLogins();
		}
		Thread.sleep(500); // the released sign-in ends
		// LOGOUT means destroying the daemon logged out, and the released sign-in's late result
		// did not undo it.
		assertEquals(Account.LoginStatus.LOGOUT, account.getLoginStatus());
	}

	@Test
	public void tokenIsTheServersReusedUntilExpiryAndServedToOtherPackages() throws Exception {
		AccountStandIn.setTokenExpires(11); // renewed 10 s early: lives 1 s
		try {
			ServiceController<AccountDaemon> daemon = start();
			String id = prefs.getString("ID", null);
			IToken token = (IToken) daemon.get().onBind(new Intent(TOKEN));
			// Waits 1100 ms, longer than the 1 s a token is reused.
			Thread.sleep(1100);

			String first = token.requestToken(false);
			// accountOf maps a token back to its account; a second request within the second gets
			// the same token.
			assertEquals(id, AccountStandIn.accountOf(first));
			assertEquals(first, token.requestToken(false));
			Thread.sleep(1100);
			// Another 1100 ms passes the 1 s reuse window, so this request must get a new token
			// for the same account.
			String renewed = token.requestToken(false);
			assertNotEquals(first, renewed);
			assertEquals(id, AccountStandIn.accountOf(renewed));

			// another app asks the provider, which binds the token service
			Robolectric.setupContentProvider(TokenProvider.class, "talvora.app.providers.account.token");
			// The wrapper reports another package name, so the request goes through the token
			// provider as another app's request would.
			final IToken other = Tokens.allowOverdueToken(new ContextWrapper(app) {
				@Override
				public String getPackageName() {
					return "com.example.game";
				}
			});
			// The provider answers on ask()'s thread, and the token must belong to the same
			// account.
			assertEquals(id, AccountStandIn.accountOf(String.valueOf(answer(ask(other)))));
		} finally {
			// Restores the usual expiry for the tests that follow.
			AccountStandIn.setTokenExpires(600);
		}
	}

	@Test
	public void tokenRequestFailsWhenTheTokenServiceCannotBeBound() throws Exception {
		// With the token action declared unbindable, the provider has no token service to reach.
		// No daemon is started, and the request must fail with MSG_NO_TOKEN_PROVIDER.
		shadowOf(app).declareActionUnbindable(TOKEN);
		Robolectric.setupContentProvider(TokenProvider.class, "talvora.app.providers.account.token");
		Object answer = answer(ask(Tokens.notAllowOverdueToken(app)));
		assertEquals(IToken.TokenException.MSG_NO_TOKEN_PROVIDER, ((IToken.TokenException) answer).getMessage());
	}

	@Test
	public void aSignInAfterTheNetworkCameBackIsAwaitedByOtherRequestsAndTheAccountScreen() throws Exception {
		ServiceController<AccountDaemon> daemon = start();
		String id = prefs.getString("ID", null);
		final AccountDaemon.AccountBinder binder = binder(daemon);
		IToken token = (IToken) daemon.get().onBind(new Intent(TOKEN));
		dropNetwork();
		// Unlike an account that never signed in, this one does not start signing in when the
		// network returns; it stays LOGIN_FAILED until a request asks.
		assertEquals(Account.LoginStatus.LOGIN_FAILED, binder.getSingleAccountManager().getCurAccount().getLoginStatus());
		// Sign-ins are held so that the one started by the first token request stays LOGINING
		// while more requests arrive.
		AccountStandIn.holdLogins();
		try {
			AtomicReference<Object> first = ask(token);
			Host.await("the sign-in", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return binder.getAccountStatus() == IAccountService.AccountStatus.LOGINING;
				}
			});
			// The second request and the account screen both arrive while the sign-in is held; the
			// screen must wait instead of finishing.
			AtomicReference<Object> second = ask(token);
			ActivityController<AccountActivity> screen = Robolectric.buildActivity(AccountActivity.class,
					new Intent("com.talvora.action.GETACCOUNT")).setup();
			assertFalse(screen.get().isFinishing());

			// Once released, the sign-in answers both token requests and the screen.
			AccountStandIn.releaseLogins();
			assertEquals(id, AccountStandIn.accountOf(String.valueOf(answer(first))));
			assertEquals(id, AccountStandIn.accountOf(String.valueOf(answer(second))));
			final Activity activity = screen.get();
			Host.await("the account screen's answer", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return activity.isFinishing();
				}
			});
			// The screen finishes with result code 1101 and the account's ID, as it does for an
			// account that was signed in from the start.
			assertEquals(1101, shadowOf(activity).getResultCode());
			assertEquals(id, shadowOf(activity).getResultIntent().getStringExtra("ID"));
		} finally {
			// Released again in case an assertion failed before the release above.
			AccountStandIn.releaseLogins();
		}
	}

	@Test
	public void aRefusedRegistrationIsReportedAndMadeWhenTheNetworkComesBack() throws Exception {
		final AccountDaemon.AccountBinder binder = binder(start());
		final String factory = prefs.getString("ID", null);
		final PerInfo perInfo = new PerInfo(); // no birthday: the account's card has none
		perInfo.setNickname("Mia");
		perInfo.setSex(PerInfo.Sex.FEMALE);
		// While the servers refuse, register fails with the server-error message instead of
		// creating the account.
		AccountStandIn.refuse(true);
		try {
			assertEquals("Server inner error.", message(call(new Operation() {
				@Override
				public void run(IAccountService.AccountOperatorResponse response) {
					binder.register(perInfo, "secret", response);
				}
			})));
		} finally {
			AccountStandIn.refuse(false);
		}

		// The network's return makes the daemon retry the refused registration. The wait ends when
		// prefs hold an ID other than the factory one, with STATUS LOGINED.
		dropNetwork();
		Host.await("the new account's sign-in", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String id = prefs.getString("ID", null);
				return id != null && !id.equals(factory) && "LOGINED".equals(prefs.getString("STATUS", null));
			}
		});
		// The new account has the password and nickname that were given to the refused register
		// call.
		assertEquals("secret", AccountStandIn.password(prefs.getString("ID", null)));
		assertEquals("Mia", binder.getPerInfo().getNickname());
	}

	@Test
	public void accountActivityAnswersTheAccountOrNetworkError() throws Exception {
		// the factory birthday is the day of registration
		String registered = new SimpleDateFormat("yyyy-MM-dd").format(binder(start()).getPerInfo().getBirthday());
		Intent get = new Intent("com.talvora.action.GETACCOUNT");
		// setup() runs the screen's lifecycle, but the screen answers later, so the test waits for
		// it to finish.
		ActivityController<AccountActivity> screen = Robolectric.buildActivity(AccountActivity.class, get).setup();
		final Activity activity = screen.get();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertEquals(1101, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(prefs.getString("ID", null), result.getStringExtra("ID"));
		assertEquals("FactoryTvUser", result.getStringExtra("NickName"));
		// BirthDay is sent in yyyy-MM-dd form and must match the factory profile's birthday.
		assertEquals(registered, result.getStringExtra("BirthDay"));
		assertEquals("MALE", result.getStringExtra("SEX"));
		// Running the screen through to destroy must unbind its one service connection.
		screen.pause().stop().destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the screen finishes during setup() with 1107, so no wait is
		// needed.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity offline = Robolectric.buildActivity(AccountActivity.class, get).setup().get();
		assertEquals(1107, shadowOf(offline).getResultCode());
		assertTrue(offline.isFinishing());
	}

	@Test
	public void passwordChangeWhoseNewSignInIsRefusedIsAnsweredOnlyAsDone() throws Exception {
		final AccountDaemon.AccountBinder binder = binder(start());
		// Collects every answer, to show that exactly one arrives.
		final List<Object> answers = new CopyOnWriteArrayList<Object>();
		AccountStandIn.refuse(true);
		try {
			// The server accepts the change, but the sign-in with the new password is then
			// refused.
			binder.changePasswd("123456", "654321", new IAccountService.AccountOperatorResponse() {
				@Override
				public void onSuccessful(Object data) {
					answers.add("OK");
				}

				@Override
				public void onFailed(IAccountService.AccountOperatorException e) {
					answers.add(e);
				}
			});
			Host.await("the refused sign-in", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					Account account = binder.getSingleAccountManager().getCurAccount();
					return account != null && "654321".equals(account.getPasswd())
							&& account.getLoginStatus() == Account.LoginStatus.LOGIN_FAILED;
				}
			});
			Thread.sleep(200); // the operation's last answer, if any, is posted right after
			ShadowLooper.idleMainLooper();
		} finally {
			AccountStandIn.refuse(false);
		}
		// Only the success is reported; the refused sign-in adds no failure answer afterwards.
		assertEquals(Arrays.asList("OK"), answers);
	}

	@Test
	public void changePasswordProfileAndRechargeRefusedByDefault() throws Exception {
		ServiceController<AccountDaemon> daemon = start();
		final AccountDaemon.AccountBinder binder = binder(daemon);
		String id = prefs.getString("ID", null);

		// With the right old password the change answers "OK" and is stored both on the server and
		// in the daemon's AccountData.
		assertEquals("OK", call(new Operation() {
			@Override
			public void run(IAccountService.AccountOperatorResponse response) {
				binder.changePasswd("123456", "654321", response);
			}
		}));
		assertEquals("654321", AccountStandIn.password(id));
		assertEquals("654321", new AccountData(prefs).getPasswd());
		// The current account then signs in again with the new password.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Account account = binder.getSingleAccountManager().getCurAccount();
				return "654321".equals(account.getPasswd()) && account.getLoginStatus() == Account.LoginStatus.LOGINED;
			}
		});
		// The first password is now wrong, so using it as the old password fails.
		assertEquals("Old passwd error.", message(call(new Operation() {
			@Override
			public void run(IAccountService.AccountOperatorResponse response) {
				binder.changePasswd("123456", "777777", response);
			}
		})));

		PerInfo perInfo = new PerInfo();
		perInfo.setId(id);
		perInfo.setNickname("Lena");
		perInfo.setSex(PerInfo.Sex.FEMALE);
		perInfo.setHead(3);
		perInfo.setBirthday(new SimpleDateFormat("yyyy-MM-dd").parse("2001-02-03"));
		// binder.getPerInfo shows the change at once, but the account's copy updates later, so the
		// test waits for it.
		binder.setPerInfo(perInfo);
		assertEquals("Lena", binder.getPerInfo().getNickname());
		final Account account = binder.getSingleAccountManager().getCurAccount();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return "Lena".equals(account.getPerInfo().getNickname());
			}
		});
		PerInfo read = account.getPerInfo();
		assertEquals(PerInfo.Sex.FEMALE, read.getSex());
		assertEquals(3, read.getHead());
		assertEquals("2001-02-03", new SimpleDateFormat("yyyy-MM-dd").format(read.getBirthday()));
		// The account's profile carries every field set above and a positive update time.
		assertTrue(read.getUpdateTime() > 0);

		// AccountStandIn, as installed in setUp, rejects this card, so recharge fails with the
		// card error message.
		assertEquals("Card number or card password error.", message(call(new Operation() {
			@Override
			public void run(IAccountService.AccountOperatorResponse response) {
				binder.recharge("88000001", "1234", response);
			}
		})));
	}
}

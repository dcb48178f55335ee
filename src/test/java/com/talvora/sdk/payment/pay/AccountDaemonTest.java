package com.talvora.sdk.payment.pay;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import standin.AccountStandIn;
import standin.StandInServer;

/**
 * The account daemon's jobs, with the tests as the host: they create AccountDaemon and hand its
 * binders to whoever binds (AccountService, TokenService). Its servers are AccountStandIn's.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountDaemonTest {
	private static final String ACCOUNT = "talvora.intent.action.ACCOUNT";
	private static final String TOKEN = "talvora.intent.action.ACCOUNT.TOKEN";

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
		AccountStandIn.install();
		StandInServer.seedNas(app);
		prefs = app.getSharedPreferences("ACCOUNT", Context.MODE_PRIVATE);
	}

	/** The host's part: create the daemon, register its binders for both actions, wait for LOGINED. */
	private ServiceController<AccountDaemon> start() throws Exception {
		final ServiceController<AccountDaemon> daemon = Robolectric.buildService(AccountDaemon.class).create();
		for (String action : new String[] { ACCOUNT, TOKEN }) {
			Host.bind(app, daemon.get(), new Intent(action).setPackage(app.getPackageName()));
		}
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
		return ((AccountException) failure).getMessage();
	}

	@Test
	public void firstStartRegistersFactoryAccountLogsInAndStoresProfileAndBalance() throws Exception {
		AccountDaemon.AccountBinder binder = binder(start());

		String id = prefs.getString("ID", null);
		assertNotNull(id);
		assertEquals("123456", AccountStandIn.password(id));
		assertEquals(id, binder.getSingleAccountManager().getCurAccount().getId());
		PerInfo perInfo = binder.getPerInfo();
		assertEquals("FactoryTvUser", perInfo.getNickname());
		assertEquals(1, perInfo.getHead());
		assertEquals(PerInfo.Sex.MALE, perInfo.getSex());
		assertEquals(0, prefs.getInt("BALANCE", -1));
		assertTrue(prefs.getBoolean("FIRST_REGISTER", false));
	}

	@Test
	public void restartLogsInWithStoredAccountAndWrongPasswordIsReported() throws Exception {
		start().destroy();
		final String id = prefs.getString("ID", null);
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

		Object failure = call(new Operation() {
			@Override
			public void run(IAccountService.AccountOperatorResponse response) {
				binder.login(id, "not-the-password", response);
			}
		});
		assertEquals("Login password error.", message(failure));
	}

	@Test
	public void tokenIsTheServersReusedUntilExpiryAndServedToOtherPackages() throws Exception {
		AccountStandIn.setTokenExpires(11); // renewed 10 s early: lives 1 s
		try {
			ServiceController<AccountDaemon> daemon = start();
			String id = prefs.getString("ID", null);
			IToken token = (IToken) daemon.get().onBind(new Intent(TOKEN));
			Thread.sleep(1100);

			String first = token.requestToken(false);
			assertEquals(id, AccountStandIn.accountOf(first));
			assertEquals(first, token.requestToken(false));
			Thread.sleep(1100);
			String renewed = token.requestToken(false);
			assertNotEquals(first, renewed);
			assertEquals(id, AccountStandIn.accountOf(renewed));

			// another app asks the provider, which binds the token service
			Robolectric.setupContentProvider(TokenProvider.class, "talvora.app.providers.account.token");
			final IToken other = Tokens.allowOverdueToken(new ContextWrapper(app) {
				@Override
				public String getPackageName() {
					return "com.example.game";
				}
			});
			final AtomicReference<String> answer = new AtomicReference<String>();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						answer.set(other.requestToken(true));
					} catch (IToken.TokenException e) {
						answer.set(e.toString());
					}
				}
			}).start();
			await(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return answer.get() != null;
				}
			});
			assertEquals(id, AccountStandIn.accountOf(answer.get()));
		} finally {
			AccountStandIn.setTokenExpires(600);
		}
	}

	@Test
	public void accountActivityAnswersTheAccountOrNetworkError() throws Exception {
		// the factory birthday is the day of registration
		String registered = new SimpleDateFormat("yyyy-MM-dd").format(binder(start()).getPerInfo().getBirthday());
		Intent get = new Intent("com.talvora.action.GETACCOUNT");
		final Activity activity = Robolectric.buildActivity(AccountActivity.class, get).setup().get();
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
		assertEquals(registered, result.getStringExtra("BirthDay"));
		assertEquals("MALE", result.getStringExtra("SEX"));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity offline = Robolectric.buildActivity(AccountActivity.class, get).setup().get();
		assertEquals(1107, shadowOf(offline).getResultCode());
		assertTrue(offline.isFinishing());
	}

	@Test
	public void changePasswordProfileAndRechargeRefusedByDefault() throws Exception {
		ServiceController<AccountDaemon> daemon = start();
		final AccountDaemon.AccountBinder binder = binder(daemon);
		String id = prefs.getString("ID", null);

		assertEquals("OK", call(new Operation() {
			@Override
			public void run(IAccountService.AccountOperatorResponse response) {
				binder.changePasswd("123456", "654321", response);
			}
		}));
		assertEquals("654321", AccountStandIn.password(id));
		assertEquals("654321", new AccountData(prefs).getPasswd());
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Account account = binder.getSingleAccountManager().getCurAccount();
				return "654321".equals(account.getPasswd()) && account.getLoginStatus() == Account.LoginStatus.LOGINED;
			}
		});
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
		assertTrue(read.getUpdateTime() > 0);

		assertEquals("Card number or card password error.", message(call(new Operation() {
			@Override
			public void run(IAccountService.AccountOperatorResponse response) {
				binder.recharge("88000001", "1234", response);
			}
		})));
	}
}

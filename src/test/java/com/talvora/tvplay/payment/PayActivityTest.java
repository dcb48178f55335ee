/*
 * Drives PayActivity through Robolectric with an OrderInfo extra and checks the panels it shows
 * and the result code and "result" extra it finishes with. Every test first starts Host, and most
 * wait for the account daemon's sign-in through the ACCOUNT preferences. They then set a balance
 * or a paid serial through AccountStandIn and BillingStandIn and build the activity. Work that
 * happens off the click, such as the balance read, the payment answer or the QR code, is polled
 * with Host.await before asserting.
 */
package com.talvora.tvplay.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talvora.pay.model.OrderInfo;
import com.talvora.tvplay.Host;
import com.talvora.tvplay.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.Callable;

import standin.AccountStandIn;
import standin.BillingStandIn;

/**
 * PayActivity's jobs on the host (Host.start: AccountDaemon's account and token binders).
 * Accounts are AccountStandIn's, payments BillingStandIn's (unpaid unless a test lets one through).
 */
@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {
	/**
	 * The test application, which the helpers read preferences and strings from.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Each test gets a fresh application from Robolectric, so Host is started again for each
		// one.
		Host.start(app);
	}

	/** Waits until the account daemon the host started has signed in; the account's id. */
	private String signedInAccount() throws Exception {
		final android.content.SharedPreferences prefs = app.getSharedPreferences("ACCOUNT", Context.MODE_PRIVATE);
		// Polls until the STATUS preference reads "LOGINED"; a missing key gives null, which never
		// matches.
		Host.await("the sign-in", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "LOGINED".equals(prefs.getString("STATUS", null));
			}
		});
		// ID is read only after the status check has passed, so it is the signed-in account's id.
		return prefs.getString("ID", null);
	}

	/**
	 * Every field the activity checks is set here, so a test can null one of them to cause a
	 * single validation error. Credit is a String, so a value that is not a number can be passed
	 * in.
	 */
	private static OrderInfo order(String serialNo, String credit) {
		OrderInfo order = new OrderInfo();
		order.setAppSerialNo(serialNo);
		order.setParterId("P-7");
		order.setAppEncString("app-enc");
		order.setEncString("order-enc");
		order.setCredit(credit);
		order.setNoticeUrl("http://127.0.0.1/notice");
		order.setProdName("Sword");
		return order;
	}

	private static Activity pay(OrderInfo order) {
		// The activity receives the order through this action, with the order under the
		// "OrderInfo" extra.
		Intent intent = new Intent("com.talvora.app.PAYMENT").putExtra("OrderInfo", order);
		// setup() runs onCreate through onResume, so a check done during start-up has already
		// finished the activity when this returns.
		return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Waits until the balance panel shows the balance read from the account. */
	private static void awaitBalance(final Activity activity, final String balance) throws Exception {
		Host.await("the balance", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The balance text is looked up inside much_pay_pannel, for example "80 " followed
				// by the unit string MUCH_B.
				return balance.equals(text(activity.findViewById(R.id.much_pay_pannel), R.id.account_balance));
			}
		});
	}

	/** Waits until the screen has finished with its result. */
	private static void awaitFinished(final Activity activity) throws Exception {
		Host.await("the finished screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	/** The content of the QR code the offline panel shows. */
	private static JSONObject qrContent(Activity activity) throws Exception {
		// The offline panel's pay_decode image is expected to hold a BitmapDrawable; a different
		// drawable would throw ClassCastException.
		ImageView image = (ImageView) activity.findViewById(R.id.offline_pay_pannel).findViewById(R.id.pay_decode);
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		// The whole bitmap is copied row by row into one int array in ARGB order, with a stride of
		// width, which RGBLuminanceSource expects.
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		// the image is the generated code alone, which the detector for photos misses now and then
		return new JSONObject(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
				Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
	}

	@Test
	public void orderMissingRequiredFieldFinishesWithOrderError() {
		// No sign-in wait is needed here: the missing noticeUrl ends the screen during start-up.
		OrderInfo order = order("A-1", "50");
		order.setNoticeUrl(null);
		Activity activity = pay(order);
		assertTrue(activity.isFinishing());
		// The test expects result code 103, with the no_noticeUrl message as the "result" extra.
		assertEquals(103, shadowOf(activity).getResultCode());
		assertEquals(app.getString(R.string.no_noticeUrl), shadowOf(activity).getResultIntent().getStringExtra("result"));
	}

	@Test
	public void validOrderShowsAccountAndBalanceAndPaymentIsRefusedUnlessPaid() throws Exception {
		String id = signedInAccount();
		// The balance of 80 is above the order's credit of 50, so the button keeps pay_submit
		// instead of the recharge text.
		AccountStandIn.setBalance(id, 80);
		final Activity activity = pay(order("A-2", "50"));
		awaitBalance(activity, "80 " + app.getString(R.string.MUCH_B));
		View much = activity.findViewById(R.id.much_pay_pannel);
		assertEquals(id, text(much, R.id.account_no));
		assertEquals("A-2", text(much, R.id.order_no));
		assertEquals("Sword", text(much, R.id.commodity_name));
		assertEquals(app.getString(R.string.pay_submit), ((Button) activity.findViewById(R.id.confirm_pay)).getText());

		// BillingStandIn does not count A-2 as paid, so the click ends with code 101 and "Payment
		// refused.".
		activity.findViewById(R.id.confirm_pay).performClick();
		awaitFinished(activity);
		assertEquals(101, shadowOf(activity).getResultCode());
		assertEquals("Payment refused.", shadowOf(activity).getResultIntent().getStringExtra("result"));

		// The serial is marked paid before its screen is built; the same signed-in account and
		// balance then give code 100.
		BillingStandIn.paid("A-3");
		final Activity paid = pay(order("A-3", "50"));
		awaitBalance(paid, "80 " + app.getString(R.string.MUCH_B));
		paid.findViewById(R.id.confirm_pay).performClick();
		awaitFinished(paid);
		assertEquals(100, shadowOf(paid).getResultCode());
	}

	@Test
	public void creditThatIsNoNumberShowsTheBalanceAndConfirmWarnsThenPays() throws Exception {
		signedInAccount();
		// "7O" ends in a letter, so the credit does not parse as a number. No balance is set, so
		// the panel shows 0.
		final Activity activity = pay(order("A-7", "7O"));
		awaitBalance(activity, "0 " + app.getString(R.string.MUCH_B));
		assertEquals(app.getString(R.string.pay_submit), ((Button) activity.findViewById(R.id.confirm_pay)).getText());

		activity.findViewById(R.id.confirm_pay).performClick();
		// The credit_error toast is checked right after the click, before any waiting, so it is
		// shown while the click runs.
		assertEquals(app.getString(R.string.credit_error), ShadowToast.getTextOfLatestToast());
		awaitFinished(activity);
		assertEquals(101, shadowOf(activity).getResultCode());
		assertEquals("Payment refused.", shadowOf(activity).getResultIntent().getStringExtra("result"));
	}

	@Test
	public void tooLittleBalanceOpensTheRechargePage() throws Exception {
		String id = signedInAccount();
		final Activity activity = pay(order("A-4", "50"));
		awaitBalance(activity, "0 " + app.getString(R.string.MUCH_B));
		// With a balance of 0 against a credit of 50, the button shows rechare_comfirm instead of
		// pay_submit.
		assertEquals(app.getString(R.string.rechare_comfirm), ((Button) activity.findViewById(R.id.confirm_pay)).getText());

		// getNextStartedActivity removes an entry each time it is called, so this loop empties the
		// queue. The next entry is then the page the click opens.
		while (shadowOf(activity).getNextStartedActivity() != null) {
			// the key adapter's plug-in install, which the host's services started
		}
		activity.findViewById(R.id.confirm_pay).performClick();
		// A one-element array lets the anonymous Callable hand the intent it took from the queue
		// back to the test.
		final Intent[] opened = new Intent[1];
		Host.await("the recharge page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				opened[0] = shadowOf(activity).getNextStartedActivity();
				return opened[0] != null;
			}
		});
		assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
		// The opened page's data is the URL BillingStandIn gives for this account's recharge.
		assertEquals(BillingStandIn.rechargeUrl(id), opened[0].getDataString());
		// Opening the recharge page leaves the payment screen open.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void otherPayAndOfflineCodePanelsShowTheOrder() throws Exception {
		String id = signedInAccount();
		final Activity activity = pay(order("A-5", "50"));
		awaitBalance(activity, "0 " + app.getString(R.string.MUCH_B));
		// The total shows the order's credit of 50, while the balance panel shows 0.
		String total = "50 " + app.getString(R.string.MUCH_B);

		activity.findViewById(R.id.other_pay_way).performClick();
		View other = activity.findViewById(R.id.other_pay_pannel);
		assertEquals(View.VISIBLE, other.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.much_pay_pannel).getVisibility());
		assertEquals("Sword", text(other, R.id.commodity_name));
		assertEquals(total, text(other, R.id.total));
		// Back from the other-payment panel brings the balance panel back without finishing the
		// screen.
		activity.onBackPressed();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.much_pay_pannel).getVisibility());

		// online: the code carries the order and the account's token
		activity.findViewById(R.id.offline_pay_way).performClick();
		final View offline = activity.findViewById(R.id.offline_pay_pannel);
		// The offline panel is awaited because, with a network, its code holds a token that is
		// fetched first.
		Host.await("the offline panel", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return offline.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("A-5", text(offline, R.id.order_no));
		assertEquals(total, text(offline, R.id.total));
		JSONObject online = qrContent(activity);
		assertEquals("A-5", online.getString("ORDERNO"));
		assertEquals("50", online.getString("CREDIT"));
		// AccountStandIn maps the token in the code back to the signed-in account.
		assertEquals(id, AccountStandIn.accountOf(online.getString("TOKEN")));

		// no network: the offline code at once, without a token
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network info is how the ConnectivityManager shadow reports that there is
		// no network.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity noNetwork = pay(order("A-6", "50"));
		// A single idle is enough, because with no network the offline panel is shown without
		// waiting for a token.
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, noNetwork.findViewById(R.id.offline_pay_pannel).getVisibility());
		JSONObject offlineCode = qrContent(noNetwork);
		assertEquals("A-6", offlineCode.getString("ORDERNO"));
		assertFalse(offlineCode.has("TOKEN"));
	}
}

/*
 * A payment screen that reads an OrderInfo from the launching Intent and checks its required
 * fields. It then either shows an offline QR panel when there is no network, or binds the account
 * service and fetches the user's balance. Balance fetches and token requests run off the main
 * thread and post their UI changes back through main-looper Handlers. The confirm button compares
 * the cached balance mCredit with the order's credit to choose between recharge and payment. The
 * shared flag secondPannelHasShow decides whether Back returns to the balance panel or leaves, and
 * finishActivity maps internal codes to the result sent back to the caller.
 */
package com.talvora.tvplay.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talvora.pay.model.OrderInfo;
import com.talvora.sdk.account.AccountException;
import com.talvora.sdk.account.model.PerInfo;
import com.talvora.sdk.account.service.IAccountService;
import com.talvora.sdk.communication.IToken;
import com.talvora.sdk.communication.Tokens;
import com.talvora.sdk.payment.pay.AccountService;
import com.talvora.sdk.payment.pay.RGPayMent;
import com.talvora.sdk.utils.IBindable;
import com.talvora.sdk.utils.Network;
import com.talvora.tvplay.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @Description 支付界面
 */
public class PayActivity extends Activity implements View.OnClickListener {

	private static final String TAG = PayActivity.class.getSimpleName();

	private Context mContext;

	private Button muchPayBt, otherPayBt, offlinePayBt;

	private MuchPayLayout mMuchPayLayout;

	private OtherPayLayout mOtherPayLayout;

	private OffLinePayLayout mOffLinePayLayout;

	private LinearLayout mBottomLayout;

	private OrderInfo mOrderInfo;

	/**
	 * True when Back should restore the balance panel instead of leaving. showOtherPannel sets it,
	 * and each showOffLinePannel call overwrites it with its isShow argument.
	 */
	private boolean secondPannelHasShow = false;

	private RGPayMent mRGPayMent;

	private boolean isOrderInfoChecked = false;

	private AccountService mAccountService;

	/**
	 * Last balance fetched. It is written on a pool thread and read on the main thread by onClick,
	 * and it stays 0 until the first fetch succeeds.
	 */
	private int mCredit = 0;

	/**
	 * Two threads, so refreshes started by onResume, the bind callback and the status listener can
	 * overlap, and each one posts its own UI update.
	 */
	private final ExecutorService mBalanceObtainThreadPool = Executors.newFixedThreadPool(2);

	private ProgressDialog mProgressDialog;

	private Network mNetInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		this.mContext = this;
		this.mNetInfo = new Network(this);
		this.mRGPayMent = new RGPayMent(this);
		// The launching Intent must carry a Serializable extra under "OrderInfo".
		this.mOrderInfo = (OrderInfo) this.getIntent().getExtras()
				.getSerializable("OrderInfo");// 读取传进来的订单信息
		mAccountService = new AccountService(this);
		mProgressDialog = new ProgressDialog(this);
		// When a field is missing, checkOrderInfo has already set the result and called finish, so
		// neither initUI nor binding runs.
		if (this.checkOrderInfo()) {
			this.initUI();
			if (!mNetInfo.isNetworkConnected()) {
				// isShow is false, so Back on this panel leaves the activity.
				this.showOffLinePannel(false, mRGPayMent.generateOfflineCode(mOrderInfo));
			} else {
				this.doBindService();
			}
		}
	}

	/**
	 * @Description 检查传进来的订单信息数据,余额支付必选项为 １．订单序列号 ２．订单合作商
	 *              ３．APP加密串 ４．订单加密串 ５．订单Ｍｕｃｈ值（购买物品需要的Ｍｕｃｈ值）
	 *              ６.订单通知url
	 * */
	private boolean checkOrderInfo() {
		String orderId = mOrderInfo.getAppSerialNo();
		String merdId = mOrderInfo.getParterId();
		String appencStr = mOrderInfo.getAppEncString();
		String encStr = mOrderInfo.getEncString();
		String credit = mOrderInfo.getCredit();
		String noticUrl = mOrderInfo.getNoticeUrl();
		// Fields are tested in a fixed order and the first missing one picks the message. Every
		// failure returns code 1004.
		if (orderId == null || orderId.isEmpty() || orderId.equals("")) {
			this.finishActivity(1004,
					mContext.getString(R.string.no_orderId));
		} else if (merdId == null || merdId.isEmpty() || merdId.equals("")) {
			this.finishActivity(1004,
					mContext.getString(R.string.no_parterId));
		} else if (appencStr == null || appencStr.isEmpty() || appencStr.equals("")) {
			this.finishActivity(1004,
					mContext.getString(R.string.no_appEncString));
		} else if (encStr == null || encStr.isEmpty() || encStr.equals("")) {
			this.finishActivity(1004,
					mContext.getString(R.string.no_EncString));
		} else if (credit == null || credit.isEmpty() || credit.equals("")) {
			this.finishActivity(1004,
					mContext.getString(R.string.no_credit));
		} else if(noticUrl == null || noticUrl.isEmpty() || noticUrl.equals("")){
			this.finishActivity(1004,
					mContext.getString(R.string.no_noticeUrl));
		}else {
			// Only reached when all six fields are non-empty, otherwise the flag stays false.
			isOrderInfoChecked = true;
		}
		return isOrderInfoChecked;
	}

	/**
	 * 刷新余额
	 * 
	 * */
	private void refreshBalance() {
		mBalanceObtainThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				try {
					// getBalance runs on the pool thread rather than the UI thread. An
					// AccountException falls through to the offline-code panel below.
					int balance = mAccountService.getBalance();
					mCredit = balance;
					new Handler(PayActivity.this.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							// The button label depends on whether the balance covers the order.
							// For example, a balance of 30 against a credit of 50 shows the
							// recharge text. An unparseable credit counts as 0, as in onClick.
							int credit = 0;
							try {
								credit = Integer.parseInt(mOrderInfo.getCredit());
							} catch (NumberFormatException e) {
							}
							if (mCredit < credit) {
								muchPayBt.setText(getString(R.string.rechare_comfirm));
							} else {
								muchPayBt.setText(getString(R.string.pay_submit));
							}
							String balanceInfo = mCredit + " "
									+ getResources().getString(R.string.MUCH_B);
							// The account id comes from getPerInfo on the main thread, after the
							// balance has been fetched.
							mMuchPayLayout
									.setAccountInfo(mAccountService.getPerInfo().getId());
							mMuchPayLayout.setBalanceInfo(balanceInfo);
							closeProgressDialog();
						}
					});
				} catch (AccountException e) {
					new Handler(PayActivity.this.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							mProgressDialog.setMessage("NetWork Error ");
							closeProgressDialog();
							showOffLinePannel(false,
									mRGPayMent.generateOfflineCode(mOrderInfo));
						}
					});
				}
			}
		});
	}

	private void doBindService() {
		mProgressDialog.setMessage(mContext.getString(R.string.check_local_account));
		mProgressDialog.show();
		// On success the listener is registered before the first refresh, so later login or
		// registration changes also refresh the balance.
		mAccountService.bind(new IBindable.BindResponse() {

			@Override
			public void onBindSuccessful() {
				mAccountService.addAccountStatusListener(mStatusListener);
				refreshBalance();
			}

			@Override
			public void onBindFailed() {
				showOffLinePannel(false, mRGPayMent.generateOfflineCode(mOrderInfo));
				mProgressDialog.setMessage(mContext
						.getString(R.string.bind_account_service_error));
				closeProgressDialog();
			}
		});
	}

	private void closeProgressDialog() {
		// Dismissal is posted to the main looper so any thread may call this. The isShowing check
		// makes repeated calls harmless.
		new Handler(PayActivity.this.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		});
	}
	/**
	 * 初始化UI
	 * */
	private void initUI() {
		// Must run before any posted UI update, since refreshBalance and showOffLinePannel touch
		// these views.
		this.mMuchPayLayout = (MuchPayLayout) this.findViewById(R.id.much_pay_pannel);
		this.mOffLinePayLayout = (OffLinePayLayout) this.findViewById(R.id.offline_pay_pannel);
		this.mOtherPayLayout = (OtherPayLayout) this.findViewById(R.id.other_pay_pannel);
		this.mMuchPayLayout.setOrderInfo(this.mOrderInfo);
		this.muchPayBt = (Button) this.findViewById(R.id.confirm_pay);
		this.otherPayBt = (Button) this.findViewById(R.id.other_pay_way);
		this.offlinePayBt = (Button) this.findViewById(R.id.offline_pay_way);
		this.mBottomLayout = (LinearLayout) this.findViewById(R.id.bottom);
		muchPayBt.setOnClickListener(this);
		otherPayBt.setOnClickListener(this);
		offlinePayBt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.confirm_pay) {
			// Stays 0 if the credit string does not parse: a toast is shown and, with a
			// non-negative balance, the payment branch runs. For example, credit "50" with mCredit
			// 30 recharges, while mCredit 50 pays, because an equal balance is enough.
			int credit = 0;
			try {
				credit = Integer.parseInt(mOrderInfo.getCredit());
			} catch (NumberFormatException e) {
				Toast.makeText(mContext, mContext.getString(R.string.credit_error),
						Toast.LENGTH_LONG).show();
			}
			if (mCredit < credit) {
				// 余额不足（充值UI）
				this.doRecharge();
			} else {
				// 余额支付（支付UI）
				this.doPayment();
			}
		} else if (v.getId() == R.id.other_pay_way) {
			// 其他支付方式
			this.showOtherPannel();

		} else if (v.getId() == R.id.offline_pay_way) {
			// 手机端当面付
			this.readyForMobileOnlinePay();
		}
	}

	/**
	 * @Description 手机端当面付Online方式
	 * 
	 * */
	private void readyForMobileOnlinePay() {
		mProgressDialog.show();
		// requestToken(false) and QR generation run on a plain thread. showOffLinePannel posts to
		// the main looper itself.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// isShow is true here, so Back returns to the balance panel.
					showOffLinePannel(
							true,
							mRGPayMent.generateOnlineQRCode(mOrderInfo, Tokens
									.notAllowOverdueToken(mContext).requestToken(false)));
					closeProgressDialog();
				} catch (IToken.TokenException e) {
					// If the token cannot be obtained, the offline code is shown instead, with
					// isShow false, so Back leaves.
					closeProgressDialog();
					new Handler(PayActivity.this.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							showOffLinePannel(false,
									mRGPayMent.generateOfflineCode(mOrderInfo));
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 其他支付方式
	 * */
	private void showOtherPannel() {
		this.mOtherPayLayout.setOrderInfo(this.mOrderInfo);
		this.mOtherPayLayout.setVisibility(View.VISIBLE);
		this.mBottomLayout.setVisibility(View.GONE);
		this.mMuchPayLayout.setVisibility(View.GONE);
		// Lets Back undo this panel.
		this.secondPannelHasShow = true;
	}

	/**
	 * 当面付Offline方式
	 * 
	 * @param isShow
	 *            返回键是否还原到余额支付界面
	 * @param qrCode
	 *            显示在当面付界面上的二维码
	 * */
	private void showOffLinePannel(final boolean isShow, final Bitmap qrCode) {
		// Posted so that pool threads, the token thread and service callbacks can all call it.
		new Handler(PayActivity.this.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mOffLinePayLayout.setOrderInfo(mOrderInfo, qrCode);
				mOffLinePayLayout.setVisibility(View.VISIBLE);
				mMuchPayLayout.setVisibility(View.GONE);
				mBottomLayout.setVisibility(View.GONE);
				secondPannelHasShow = isShow;
			}
		});
	}

	/**
	 * 监听返回键是显示还是还原
	 * 
	 * */
	@Override
	public void onBackPressed() {
		// Restores the balance panel and hides both secondary panels, whichever one was open.
		if (this.secondPannelHasShow) {
			this.mBottomLayout.setVisibility(View.VISIBLE);
			this.mMuchPayLayout.setVisibility(View.VISIBLE);
			this.mOtherPayLayout.setVisibility(View.GONE);
			this.mOffLinePayLayout.setVisibility(View.GONE);
			this.secondPannelHasShow = false;
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 1 表示账户服务已绑定
		if (1 == mAccountService.getBindState()) {
			refreshBalance();
		}
	}

	private IAccountService.AccountStatusListener mStatusListener = new IAccountService.AccountStatusListener() {

		@Override
		public void onAccountStatusChange(IAccountService.AccountStatus status, PerInfo perInfo) {
			Log.i("HOMELESSLOG-SMACK", "ACCOUNTSTATUS: " + status);
			// States still in progress and states already completed both trigger a refresh. Either
			// failure state closes the dialog and falls back to the offline code.
			switch (status) {
			case REGISTERING:
			case REGISTERED:
				refreshBalance();
				break;
			case REGISTER_FAILED:
				closeProgressDialog();
				showOffLinePannel(false, mRGPayMent.generateOfflineCode(mOrderInfo));
				break;
			case LOGINING:
			case LOGINED:
				refreshBalance();
				break;
			case LOGIN_FAILED:
				closeProgressDialog();
				showOffLinePannel(false, mRGPayMent.generateOfflineCode(mOrderInfo));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * @Description 充值
	 * 
	 * */
	private void doRecharge() {
		mProgressDialog.setMessage(mContext.getString(R.string.paying));
		mProgressDialog.show();
		// On success, msg is treated as a URI and opened with ACTION_VIEW. The activity stays
		// open, so onResume can refresh the balance afterwards.
		mRGPayMent.Recharge(new RGPayMent.OnResponse() {

			@Override
			public void onSucceed(String msg) {
				Uri uri = Uri.parse(msg);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				mContext.startActivity(intent);
				closeProgressDialog();
			}

			@Override
			public void onFailed(String msg) {
				mProgressDialog.setMessage(mContext.getString(R.string.network_error));
				closeProgressDialog();
			}
		});
	}

	/**
	 * @Description 结算
	 * 
	 * */
	private void doPayment() {
		mProgressDialog.setMessage(mContext.getString(R.string.paying));
		mProgressDialog.show();
		// Success finishes with code 1000 and failure with 1001, passing the service's message
		// along.
		mRGPayMent.payMent(mOrderInfo, new RGPayMent.OnResponse() {

			@Override
			public void onSucceed(String msg) {
				mProgressDialog.setMessage(msg);
				mProgressDialog.show();
				closeProgressDialog();
				PayActivity.this.finishActivity(1000, msg);
			}

			@Override
			public void onFailed(String msg) {
				mProgressDialog.setMessage(msg);
				mProgressDialog.show();
				closeProgressDialog();
				PayActivity.this.finishActivity(1001, msg);
			}
		});
	}

	/**
	 * @Description 将结果返回给调用方并finish掉自己
	 * @param resultCode
	 *            返回码 1000，成功；1001，失败；1003，其他；1004，订单信息错误；
	 * @param msg
	 *            返回给调用方的提示信息
	 * 
	 * */
	public void finishActivity(int resultCode, String msg) {
		// Maps internal codes to Activity results: 1000 to 100, 1001 to 101, and both 1003 and
		// 1004 to 103. The message travels under the "result" extra, and any other code leaves the
		// activity open.
		switch (resultCode) {
		case 1000:
			this.setResult(100, new Intent().putExtra("result", msg));
			this.finish();
			break;

		case 1001:
			this.setResult(101, new Intent().putExtra("result", msg));
			this.finish();
			break;
		case 1003:
			this.setResult(103, new Intent().putExtra("result", msg));
			this.finish();
			break;
		case 1004:
			this.setResult(103, new Intent().putExtra("result", msg));
			this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The listener is removed first so status changes cannot start refreshes during teardown.
		// Unbinding happens only when the bound state is 1.
		this.mAccountService.removeAccountStatusListener(mStatusListener);
		closeProgressDialog();
		if (1 == mAccountService.getBindState()) {
			this.mAccountService.unbind();
		}
		super.onDestroy();
	}
}

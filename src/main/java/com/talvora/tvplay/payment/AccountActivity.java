/*
 * Answers another app's request for the current account. Started with the GETACCOUNT action, it
 * shows a progress dialog, checks the network, binds the account service, and returns the outcome
 * through setResult and an extras Intent before finishing. Control runs from onCreate through
 * switchAction and doActionResult to getAccountInfo. It then moves asynchronously through the bind
 * callback to getAccountStatus, which either finishes with a result code or waits in LOGINING for
 * the status listener to call it again. The service, listener and dialog are shared across these
 * steps and released in onDestroy.
 */
package com.talvora.tvplay.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talvora.sdk.account.model.PerInfo;
import com.talvora.sdk.account.service.IAccountService;
import com.talvora.sdk.payment.pay.AccountService;
import com.talvora.sdk.utils.BindableService;
import com.talvora.sdk.utils.IBindable;
import com.talvora.sdk.utils.Network;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AccountActivity extends Activity {
    private static final String TAG = AccountActivity.class.getSimpleName();
    /**
     * Internal request code chosen by switchAction; it is separate from the 11xx result codes.
     */
    private static final int GET_ACCOUNT_INFO = 10001;

    private Context mContext;
    private AccountService mAccountService;
    
    private ProgressDialog mProgressDialog;
    /**
     * Formats the birthday extra as year-month-day.
     */
    private final SimpleDateFormat mBDayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       mContext = this;
       mAccountService = new AccountService(mContext);
       
       mProgressDialog = new ProgressDialog(mContext);
       mProgressDialog.setMessage("Check Location AccountInfo");
       mProgressDialog.show();
      
       String action = getIntent().getAction();
       // An intent without an action leaves the dialog showing and the activity open.
       if (action != null) {
           switchAction(action);
       }
    }

    private void switchAction(String action) {
        if (action.equals("com.talvora.action.GETACCOUNT")) {
        	doActionResult(GET_ACCOUNT_INFO);
        } else {
            // The activity finishes right away, so this message is replaced almost at once. No
            // result is set, so the caller gets RESULT_CANCELED.
            mProgressDialog.setMessage("UNKONW ACTION");
            finish();
        }
    }

    private void closeProgressDialog() {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void doActionResult(int action) {
        switch (action) {
            case GET_ACCOUNT_INFO:
                getAccountInfo();
                break;

            default:
                break;

        }
    }

    private void getAccountInfo() {
        // Without a connection the service is never bound, and the caller gets code 1107 with an
        // empty PerInfo.
        if (isNetWorkConnect()) {
            bindAccountService();
        } else {
            // network error
            finishActivity(1107, new PerInfo());
        }
    }

    private boolean isNetWorkConnect() {
        return new Network(mContext).isNetworkConnected();
    }

    private void bindAccountService(){
        mAccountService.bind(new IBindable.BindResponse() {
            
            @Override
            public void onBindSuccessful() {
                // The listener is registered before the first status read, so a change that
                // happens after the read still reaches it.
                mAccountService.addAccountStatusListener(listener);
                getAccountStatus();
            }
            
            @Override
            public void onBindFailed() {
                // bind failed
                finishActivity(1105, new PerInfo());
            }
        });
    }

    /**
     * Every login-related change re-reads the status through getAccountStatus instead of using the
     * status passed in; any other status is ignored.
     */
    private IAccountService.AccountStatusListener listener = new IAccountService.AccountStatusListener() {
        
        @Override
        public void onAccountStatusChange(IAccountService.AccountStatus status, PerInfo perInfo) {
        switch (status) {
            case LOGINING:
            case LOGINED:
                getAccountStatus();
                break;

            case LOGIN_FAILED:
                getAccountStatus();
                break;

            default:
                break;
        }
        }
    };
    @Override
    protected void onResume() {
		super.onResume();
        // Reads the status only once binding has completed; before that, the bind callback does
        // the first read.
        if(BindableService.STATE_BOUND == mAccountService.getBindState()){
        	getAccountStatus();
        }

	}

	private void getAccountStatus() {
        IAccountService.AccountStatus status = mAccountService.getAccountStatus();
        switch (status) {
            // Every register-stage state, REGISTERED included, ends the request with code 1104.
            case FACTORY:
            case REGISTERING:
            case REGISTERED:
            case REGISTER_FAILED:
                setMessage("Login failed......");
                // register failed
                finishActivity(1104, mAccountService.getPerInfo());
                break;

            case LOGINING:
                // answered when the listener hears LOGINED or LOGIN_FAILED
                setMessage("Logining......");
                break;
            case LOGINED:
                setMessage("Logined......");
                // login successful
                finishActivity(1101, mAccountService.getPerInfo());
                break;

            case LOGIN_FAILED:
                setMessage("Login failed......");
                // login failed
                finishActivity(1102, mAccountService.getPerInfo());
                break;
            default:
                break;
        }

    }
    /**
     * Updates the dialog text, then blocks the calling thread for 500 ms; an interrupt only cuts
     * the wait short.
     */
    private void setMessage(String msg) {
        mProgressDialog.setMessage(msg);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }

    }
    

    /**
     * Maps a result code to a Result extra and finishes. Only the success codes 1101 and 1103 add
     * the account extras, and any unlisted code gives UNKNOW ERROR. data must be a PerInfo because
     * it is cast and logged before the switch: another type throws ClassCastException, and null
     * throws when logged.
     */
    public void finishActivity(int resultCode,Object data) {
        Intent intent = new Intent();
        PerInfo perInfo = (PerInfo)data;
        Log.i(TAG,"PERINFO" + perInfo.toString());
        switch(resultCode) {
            case 1101: // login successful
                intent.putExtra("Result","SUCCESS");
                putAccountInfoExtra(intent, perInfo);
                break;
            case 1102: // login failed
                intent.putExtra("Result","LOGIN FAILED");
                break;
            case 1104: // register failed
                intent.putExtra("Result","REGISTER FAILED");
                break;
            case 1103: // register successful
                intent.putExtra("Result","SUCCESS");
                putAccountInfoExtra(intent, perInfo);
                break;
            case 1100: // unknown action
                intent.putExtra("Result","UNKNOW ACTION");
                break;
           
            case 1107: // network error
                intent.putExtra("Result","NETWORK ERROR");
                break;
            default :
                intent.putExtra("Result","UNKNOW ERROR");
                break;
        }
        // The numeric code itself becomes the activity result, so the caller sees 1101 and so on
        // rather than RESULT_OK.
        setResult(resultCode, intent);
        finish();
    }
    
    private void putAccountInfoExtra(Intent intent, PerInfo perInfo) {
        intent.putExtra("ID", perInfo.getId());
        intent.putExtra("NickName", perInfo.getNickname());
        intent.putExtra("BirthDay",mBDayFormat.format(perInfo.getBirthday()));
        // Any sex value other than MALE, null included, is reported as FEMALE.
        intent.putExtra("SEX",perInfo.getSex() == PerInfo.Sex.MALE ?  "MALE" : "FEMALE");
    }

    @Override
    protected void onDestroy() {
        closeProgressDialog();
        // Only a bound service has the listener to remove. The status is read once more before the
        // listener is dropped and the service unbound.
        if(BindableService.STATE_BOUND == mAccountService.getBindState()){
        	getAccountStatus();
        	mAccountService.removeAccountStatusListener(listener);
        	mAccountService.unbind();
        }

        super.onDestroy();
    }
}

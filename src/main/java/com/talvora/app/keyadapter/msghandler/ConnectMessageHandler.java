/*
 * Reacts to crank connection messages: each connect or disconnect shows a toast, a disconnect
 * stores its time in the private "user_info" preferences, and a later connect relaunches the app's
 * launch activity once that stored time is at least TIME_OF_CONNECT old. The very first connect
 * only clears the stored "isFirst" flag. Toasts are posted to a main-looper handler, so
 * handleMessage may be called from another thread. Other message codes are ignored.
 */
package com.talvora.app.keyadapter.msghandler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.talvora.app.keyadapter.Const;
import com.talvora.app.keyadapter.ModeManager;
import com.talvora.app.keyadapter.R;

public class ConnectMessageHandler implements IMsgHandler {
    /**
     * Milliseconds in 24 hours: 24 × 60 × 60 × 1000 = 86400000.
     */
    public static final long TIME_OF_CONNECT = 86400000;
    private Context mContext;
    private Handler mHandler;
    private ModeManager modeManager;
    private PackageManager pm;
    private SharedPreferences userInfo;
    /**
     * Zero means no disconnect time has been stored; on connect it is reloaded from preferences
     * before use.
     */
    private long lastDisConnectTime = 0;

    public ConnectMessageHandler(Context c, ModeManager modeManager) {
        this.mContext = c;
        this.modeManager = modeManager;
        // Bound to the main looper so toasts posted by showText run on the UI thread.
        this.mHandler = new Handler(c.getMainLooper());
        this.pm = this.mContext.getPackageManager();
        this.userInfo = this.mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case Const.MSG_CRANK_CONNECTED:
                showText(this.mContext.getString(R.string.crank_connected));
                this.lastDisConnectTime = this.userInfo.getLong("lastDisConnectTime", 0L);
                boolean isFirst = this.userInfo.getBoolean("isFirst", true);
                Log.d("test", "lastDisConnectTime=" + this.lastDisConnectTime + "isFirst=" + isFirst);
                // Seeds the stored time on the first connect that finds none, so later connects
                // have a baseline.
                if (this.lastDisConnectTime == 0) {
                    this.userInfo.edit().putLong("lastDisConnectTime", System.currentTimeMillis()).commit();
                }
                if (isFirst) {
                    this.userInfo.edit().putBoolean("isFirst", false).commit();
                    return;
                } else if (System.currentTimeMillis() - this.lastDisConnectTime >= TIME_OF_CONNECT) {
                    // Relaunch the app as a new task when the last disconnect was at least a day ago
                    Intent startIntent = this.pm.getLaunchIntentForPackage(this.mContext.getPackageName());
                    // Clears RESET_TASK_IF_NEEDED from the launch intent's flags and sets NEW_TASK,
                    // which startActivity needs from a non-activity context.
                    startIntent.setFlags((startIntent.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) | Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.mContext.startActivity(startIntent);
                    return;
                } else {
                    return;
                }
            case Const.MSG_CRANK_DISCONNECTED:
                showText(this.mContext.getString(R.string.crank_disconnected));
                // Kept in the field and written with commit, which saves it to preferences before
                // returning, so the next connect check can read it even after the process
                // restarts.
                this.lastDisConnectTime = System.currentTimeMillis();
                this.userInfo.edit().putLong("lastDisConnectTime", this.lastDisConnectTime).commit();
                return;
            default:
                return;
        }
    }

    private void showText(final String tx) {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ConnectMessageHandler.this.mContext, tx, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

/*
 * Starts KeyAdapterService for every broadcast it gets, then reacts to two actions: boot
 * completion sends a startup message and sets the isFirst preference, and a package install sends
 * an app-added message carrying the package name. Each message goes through its own
 * KeyAdapterBinder, which binds, runs the send, then unbinds.
 */
package com.talvora.app.keyadapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;

import com.talvora.sdk.utils.BindableService;

public class KeyAdapterReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// Runs before the action check, so any delivered intent starts the service.
		context.startService(new Intent(context, KeyAdapterService.class));
		// 开机广播
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Log.e("TAG", "boot complete");
			sendMessage(context, msg(Const.MSG_STARTUP));
			SharedPreferences prefs = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
			// commit() writes synchronously, so the flag is stored before onReceive returns.
			prefs.edit().putBoolean("isFirst", true).commit();
			// 安装
		} else if(Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			// Drops the eight-character scheme prefix, so "package:com.example.app" becomes
			// "com.example.app".
			String appPackage = intent.getDataString().substring(8);
			Log.e("TAG", "installed " + appPackage);
			sendMessage(context, msg(Const.MSG_APP_ADD, appPackage));
		}
	}
	
	private void sendMessage(Context context, final Message msg) {
		// Uses the application context because a receiver's own context cannot bind to services.
		final KeyAdapterBinder binder = new KeyAdapterBinder(context.getApplicationContext());
		binder.executeDynamically(new Runnable() {
			@Override
			public void run() {
				boolean ret = binder.sendMessage(msg);
				if (!ret) {
					Log.e("TAG", "SEND MESSAGE FAILED.");
				}
			}
		}, new BindableService.ExecuteResponse() {
			@Override
			public void onExecuteSuccessful() {
				// Reached after the runnable even when the send failed, so the binding is released.
				binder.unbind();
			}
			@Override
			public void onExecuteFailed() {
				// Binding failed (BindableService has ended it); the message is dropped.
				Log.e("TAG", "SEND MESSAGE FAILED.");
			}
		});
	}
	
	private Message msg(int what) {
		Message msg = Message.obtain();
		msg.what = what;
		return msg;
	}
	
	private Message msg(int what, Object obj) {
		Message msg = msg(what);
		msg.obj = obj;
		return msg;
	}
	
}

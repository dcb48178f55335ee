/*
 * Binds to KeyAdapterService through BindableService and keeps the KeyAdapter binder it receives,
 * so messages can be forwarded to the service. sendMessage returns false whenever the bind state
 * is not bound.
 */
package com.talvora.app.keyadapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.talvora.sdk.utils.BindableService;

public class KeyAdapterBinder extends BindableService{

	private KeyAdapterService.KeyAdapter mKeyAdapter;
	private Context mContext;
	
	protected KeyAdapterBinder(Context context) {
		super(context);
		mContext = context;
	}
	
	@Override
	protected void onServiceConnected(ComponentName cn, IBinder iBinder) {
		Log.e("RRRR", iBinder.getClass().getName());
		// The cast holds only when the binder is the service's own KeyAdapter object, as when the
		// service runs in the same process.
		mKeyAdapter = (KeyAdapterService.KeyAdapter) iBinder;
	}

	@Override
	protected void onServiceDisconnected(ComponentName cn) {
		mKeyAdapter = null;
	}

	@Override
	protected Intent serviceIntent() {
		return new Intent(mContext,KeyAdapterService.class);
	}
	
	public boolean sendMessage(Message msg){
		// bind state 1 means the service is bound
		if(STATE_BOUND == getBindState()){
			// Returns whatever the service's KeyAdapter reports for the message.
			return mKeyAdapter.sendMessage(msg);
		}
		return false;
	}
	
}

package com.talvora.app.keyadapter;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

public class MessageDialog extends Dialog{

	public MessageDialog(Context context) {
		super(context, R.style.dialogAdapter);
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	}

	public MessageDialog(Context context, int theme) {
		super(context, theme);
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	}
}

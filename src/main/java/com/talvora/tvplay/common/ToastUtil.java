/*
 * Builds each toast from the inflated layout and shows it at once; both methods must run on a
 * thread with a looper, normally the main one.
 */
package com.talvora.tvplay.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talvora.tvplay.R;

/**
 * Long toasts in the app's own look: layout toast, whose message view is R.id.message.
 */
public class ToastUtil {

	public static void showLongToast(Context context, int resId) {
		showLongToast(context, context.getString(resId));
	}

	public static void showLongToast(Context context, String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.toast, null);
		TextView message = (TextView) view.findViewById(R.id.message);
		message.setText(text);
		// The toast is tied to the application context, while the view is inflated with the given
		// context and so takes that context's theme.
		Toast toast = new Toast(context.getApplicationContext());
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
}

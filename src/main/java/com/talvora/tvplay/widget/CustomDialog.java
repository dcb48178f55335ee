/*
 * Builds two-button dialogs in the app's look: the Builder stores title, message, button texts and
 * listeners, and create inflates the cus_dialog layout, fills its views and wires both buttons to
 * the new dialog. Values set on the Builder after create do not change a dialog already built.
 */
package com.talvora.tvplay.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvora.tvplay.R;

/**
 * A dialog in the app's own look (layout cus_dialog, style Dialog), built with its Builder. A
 * button with a listener calls it with this dialog and the button's DialogInterface constant.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private final Context context;
		private CharSequence title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int title) {
			// The title comes from a string resource id and is read at once; the message takes a
			// plain String.
			this.title = context.getText(title);
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			// With no parent given, the root's own layout_width and layout_height are not applied
			// as layout params.
			View layout = LayoutInflater.from(context).inflate(R.layout.cus_dialog, null);
			((TextView) layout.findViewById(R.id.title)).setText(title);
			((TextView) layout.findViewById(R.id.message)).setText(message);
			// Neither button is hidden here, whether or not it was configured.
			bindButton(dialog, (Button) layout.findViewById(R.id.positiveButton),
					positiveButtonText, positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, (Button) layout.findViewById(R.id.negativeButton),
					negativeButtonText, negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		private void bindButton(final CustomDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// An empty text keeps the label the layout gives the button.
			if (!TextUtils.isEmpty(text)) {
				button.setText(text);
			}
			// Without a listener the button does nothing when clicked.
			if (listener != null) {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only the listener runs; the dialog stays open unless the listener
						// dismisses it.
						listener.onClick(dialog, which);
					}
				});
			}
		}
	}
}

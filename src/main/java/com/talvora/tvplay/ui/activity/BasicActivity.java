package com.talvora.tvplay.ui.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens. It sets no content, so a subclass may still request window features
 * after calling super.onCreate and before its own setContentView.
 */
public class BasicActivity extends FragmentActivity {
}

/*
 * A tab fragment that only inflates the error layout; it keeps no state and does nothing else.
 */
package com.talvora.tvplay.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvora.tvplay.R;

/**
 * The only tab left when the categories could not be loaded: it tells of the network error.
 */
public class ErrorFragment extends Fragment {

	public ErrorFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.error, container, false);
	}
}

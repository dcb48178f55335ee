/*
 * A stateless placeholder fragment that inflates the empty layout and nothing more.
 */
package com.talvora.tvplay.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvora.tvplay.R;

/**
 * Content of the placeholder tab shown while the categories load.
 */
public class TabContentProgress extends Fragment {

	public TabContentProgress() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is not attached here; the fragment manager places it in the container.
		return inflater.inflate(R.layout.empty_layout, container, false);
	}
}

/*
 * Full-screen screen that shows one large picture over a background resource. The picture is
 * chosen by the Tcl type and decoded once into mBG. onDestroy detaches both drawables before
 * recycling mBG.
 */
package com.talvora.tvplay.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talvora.tvplay.AppManager;
import com.talvora.tvplay.R;

import java.io.InputStream;

public class MyTrack extends BasicActivity {
	/**
	 * Owned by this activity: set in loadBigPicture and recycled in onDestroy.
	 */
	Bitmap mBG = null;
	ImageView mImageView;
	RelativeLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.track);
		layout = (RelativeLayout)findViewById(R.id.root);
		if(AppManager.getAppManager().isTypeTcl()){
			loadBigPicture(R.drawable.track_bg_tcl);
		}else{
			loadBigPicture(R.drawable.mytrack_tmp);
		}
		layout.setBackgroundResource(R.drawable.bg);
		mImageView = (ImageView) findViewById(R.id.content);
		// Passing the resources lets the drawable take their display density.
		mImageView.setBackgroundDrawable(new BitmapDrawable(getResources(), mBG));
	}

	void loadBigPicture(int resIn) {
		InputStream is = getResources().openRawResource(resIn);

		Options options = new Options();
		options.inJustDecodeBounds = false;
		// A sample size of 1 decodes at full resolution, with no downscaling.
		options.inSampleSize = 1;
		mBG = BitmapFactory.decodeStream(is, null, options);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drawables are detached first, so no view still draws the bitmap once it is recycled.
		layout.setBackgroundDrawable(null);
		mImageView.setBackgroundDrawable(null);
		mBG.recycle();
	}
}

/*
 * Gallery of recently played games, five to a page, with a page indicator, a scale animation on
 * the selected item, and click actions that launch, download, resume, pause or install each game.
 * onCreate sets up the image fetcher and adapter and starts DataAsyncTask to load the list in the
 * background. It then registers the app store download and install listeners and a receiver for
 * Tcl download broadcasts, and onDestroy undoes each of these. Progress callbacks show a bar on
 * the matching item. Install completion launches the game and records it through saveRecentInfo
 * and RecentModel.
 */
package com.talvora.tvplay.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvora.sdk.appstore.AppStore;
import com.talvora.sdk.appstore.IDldOperator;
import com.talvora.sdk.appstore.IInfoSource;
import com.talvora.sdk.appstore.IInstallOperator;
import com.talvora.sdk.appstore.node.App;
import com.talvora.sdk.appstore.node.DldItem;
import com.talvora.sdk.async.DEResponse;
import com.talvora.sdk.install.InstallException;
import com.talvora.tvplay.AppManager;
import com.talvora.tvplay.R;
import com.talvora.tvplay.common.ToastUtil;
import com.talvora.tvplay.model.RecentInfo;
import com.talvora.tvplay.provider.RecentModel;
import com.talvora.tvplay.tcl.TclDownloadManager;
import com.talvora.tvplay.ui.adapter.RecentAdapter;
import com.talvora.tvplay.util.AsyncTask;
import com.talvora.tvplay.util.ImageCache;
import com.talvora.tvplay.util.ImageFetcher;
import com.talvora.tvplay.widget.CustomProgressBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Recent extends BasicActivity {

	/**
	 * Background loader started in onCreate and cancelled in onDestroy.
	 */
	private DataAsyncTask mDataAsyncTask;
	private RecentAdapter mAdapter;
	private Gallery mGalleryFlow;
	private ImageView mSelectedView;
	private IDldOperator mDldOperator;
	private IInstallOperator mInstallOperator;
	private TextView mIndicator;
	private ImageFetcher mImageFetcher;
	/**
	 * Set when a Tcl download starts, so handleDownload starts no second one. mReceiver clears it
	 * when a Tcl broadcast ends that download.
	 */
	private boolean mIsTclDownloading = false;
	/**
	 * Item that carries the last selection animation, so the next selection can clear it.
	 */
	private View mLastSelectedView = null;
	/**
	 * Number of loaded items, set in onPostExecute. While it is 0 the selection listener leaves
	 * the indicator alone.
	 */
	private int mChildCount = 0;
	/**
	 * Name of the directory passed to the image cache parameters.
	 */
	private static final String IMAGE_CACHE_DIR = "images";

	/**
	 * 接收tcl下载安装信息的动作
	 */
	public static final String TCL_DOWNLOAD_INSTALL_RECEIVER = "tv.huan.gamecenter.tcl.DOWNLOAD_INSTALL";

	/**
	 * tcl找不到匹配的包名action
	 */
	public static final String TCL_DOWNLOAD_INSTALL_NO_MATCH_APP = "tv.huan.gamecenter.tcl.NO_MATCH_APP";

	/**
	 * 下载成功的常量值
	 */
	protected static final int DOWNLOAD_SUCCESSFUL = 1;

	/**
	 * 安装成功后的常量值用于广播
	 */
	protected static final int INSTALL_SUCCESSFUL = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.recent_activity);
		// Both operators must exist before startListening, which is called at the end of onCreate.
		mDldOperator = AppStore.instance(this).dldOperator();
		mInstallOperator = AppStore.instance(this).installOperator();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;
		// Half of the longer screen side, passed to ImageFetcher as its size. For example, 1920 by
		// 1080 gives 960.
		int longest = (height > width ? height : width) / 2;
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this,
				IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(this, 0.1f);
		mImageFetcher = new ImageFetcher(this, longest);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		mImageFetcher.setImageFadeIn(false);

		// The adapter starts empty; DataAsyncTask fills it through setData.
		mAdapter = new RecentAdapter(this, new ArrayList<RecentInfo>());
		mGalleryFlow = (Gallery) findViewById(R.id.Gallery01);
		mSelectedView = (ImageView) findViewById(R.id.selected_view);
		mGalleryFlow.setGravity(Gravity.BOTTOM);
		mIndicator = (TextView) findViewById(R.id.recent_games_pager_indicator);
		mGalleryFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View item,
					int position, long id) {
				// Each item view carries its RecentInfo as its tag. handleClick returns at once on
				// a null tag.
				RecentInfo info = (RecentInfo) item.getTag();
				handleClick(info);
			}
		});

		mGalleryFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent,
					View selectedView, int position, long id) {
				new Throwable().printStackTrace();
				if (mChildCount > 0) {
					// Pages hold five items. For example, position 7 of 12 items gives 7/5+1 = 2
					// and 11/5+1 = 3, so the text is "2 / 3".
					String text = (position / 5 + 1) + " / " + ((mChildCount - 1) / 5 + 1);
					mIndicator.setText(text);
				}
				
				// Because the animation keeps its end state, the previous item stays scaled until
				// its animation is cleared here.
				if(mLastSelectedView != null)
				{
					mLastSelectedView.clearAnimation();
				}
				
				// makeAnima does not use its argument. Its end listener clears mSelectedView's
				// animation, while fillAfter keeps this item scaled until the next selection
				// clears it.
				selectedView.startAnimation(makeAnima(mSelectedView));
				mLastSelectedView = selectedView;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		mSelectedView.setBackgroundResource(R.drawable.recent_item_01);
		mGalleryFlow.setAdapter(mAdapter);
		// The task is given only weak references to the gallery and indicator. The string argument
		// is not read by doInBackground.
		mDataAsyncTask = new DataAsyncTask(mGalleryFlow, mIndicator);
		mDataAsyncTask.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR,
				"haha");
		// Each registration here is paired with a removal in onDestroy.
		startListening();
		registerReceiver();
	}

	/**
	 * Returns a new scale animation on each call: an accelerating 400 ms run that keeps its final
	 * state.
	 */
	Animation makeAnima(final View view) {
		final View selectedView = mSelectedView;
		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.recent_item_scale);
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setDuration(400);
		anim.setFillAfter(true);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				selectedView.clearAnimation();
			}
		});
		return anim;
	}

	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the load if it is not already cancelled, so a finished load does not refill the
		// adapter after the activity is gone.
		if (!mDataAsyncTask.isCancelled()) {
			mDataAsyncTask.cancel(true);
			mDataAsyncTask = null;
		}
		// Drops the icon bitmaps of the child views that exist now. Each child is expected to be a
		// RelativeLayout holding an itemIcon view.
		int count = mGalleryFlow.getChildCount();
		for (int i = 0; i < count; i++) {
			ImageView img = (ImageView) ((RelativeLayout) mGalleryFlow
					.getChildAt(i)).findViewById(R.id.itemIcon);
			img.setImageBitmap(null);
		}
		mSelectedView.setBackgroundDrawable(null);
		// Resets the shared recent model and closes the image cache before the listeners and
		// receiver are detached.
		RecentModel.resetRecentModel();
		mImageFetcher.closeCache();
		mAdapter.release();
		removeListener();
		unregisterReceiver();
	}

	/**
	 * Loads the recent list off the main thread. The weak references let the views be collected if
	 * the activity goes away first.
	 */
	class DataAsyncTask extends AsyncTask<String, Void, List<RecentInfo>> {

		private final WeakReference<Gallery> galleryReference;
		private final WeakReference<TextView> textViewReference;

		public DataAsyncTask(Gallery galleryFlow, TextView textView) {
			super();
			galleryReference = new WeakReference<Gallery>(galleryFlow);
			textViewReference = new WeakReference<TextView>(textView);
		}

		@Override
		protected List<RecentInfo> doInBackground(String... params) {
			return AppManager.getAppManager().loadRecentApps(Recent.this);
		}

		@Override
		protected void onPostExecute(List<RecentInfo> result) {
			Gallery galleryFlow = galleryReference.get();
			TextView indicator = textViewReference.get();
			// A collected gallery or a null result leaves the screen unchanged.
			if (galleryFlow != null && result != null) {
				int size = result.size();
				if (indicator != null && size > 0) {
					// Sets the first page of the indicator. For example, 12 items give (12-1)/5+1
					// = 3, so the text is "1 /  3". mChildCount is set only here, and only when
					// the indicator is still alive and the list is not empty.
					indicator.setText("1" + " /  " + ((size - 1) / 5 + 1));
					mChildCount = size;
				}
				RecentAdapter adapter = (RecentAdapter) galleryFlow
						.getAdapter();
				adapter.setData(result);
				adapter.notifyDataSetChanged();
				// Any non-empty list selects position 1, which fires the selection listener and
				// its animation.
				if(adapter.getCount() >= 1)
				{
					galleryFlow.setSelection(1);
				}
				
			}
		}
	}

	/**
	 * Resolves the package's launcher activities through a MAIN plus LAUNCHER intent limited to
	 * that package. A null result becomes an empty list, so callers never receive null.
	 */
	protected static List<ResolveInfo> findActivitiesForPackage(Context context,
			String packageName) {
		final PackageManager packageManager = context.getPackageManager();

		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.setPackage(packageName);

		final List<ResolveInfo> apps = packageManager.queryIntentActivities(
				mainIntent, 0);
		return apps != null ? apps : new ArrayList<ResolveInfo>();
	}

	/**
	 * Dispatch on itemType. Type 5 launches the installed package, or starts a download when it
	 * has no launch intent. Type 6 resumes, pauses or installs, depending on the download state.
	 * Type 3 starts the stored intent; an item stored without one (a package with no launcher
	 * activity) does nothing.
	 */
	private void handleClick(RecentInfo recent) {
		if (recent == null) {
			return;
		}
		if (recent.itemType == 5) {
			Intent intent = getPackageManager().getLaunchIntentForPackage(
					recent.pkg);
			if (intent != null) {
				// The launch runs in the game's own task and brings an existing task to the front,
				// as a home launcher does.
				final int flags = Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
				intent.setFlags(flags);
				recent.intent = intent;
				startActivity(recent.intent);
				// Records the game as type 3 with this launch intent, so later clicks take the
				// type 3 path.
				saveRecentInfo(intent, recent, 3);
				return;
			} else {
				handleDownload(recent);
			}
		}
		if (recent.itemType == 6) {
			DldItem dldItem = null;
			// A missing download item leaves dldItem null, so nothing happens. Any state other
			// than the three checked below is also ignored.
			try {
				dldItem = AppStore.instance(this).dldOperator().getDownloadItem(recent.appId);
			} catch (IDldOperator.DldItemNotFoundException e) {
				// no download item for this app
			}
			if (dldItem != null
					&& dldItem.getDldState() == DldItem.DldState.PAUSED) {
				 AppStore.instance(this).dldOperator().resume(recent.appId);
			} else if (dldItem != null
					&& dldItem.getDldState() == DldItem.DldState.DOWNLOADING) {
				 AppStore.instance(this).dldOperator().pause(recent.appId);
			} else if (dldItem != null
					&& dldItem.getDldState() == DldItem.DldState.COMPLETE) {
				 AppStore.instance(this).appOperator().install(recent.appId);
			}
		}
		if (recent.itemType == 3 && recent.intent != null) {
			try {
				startActivity(recent.intent);
				saveRecentInfo(recent.intent, recent, 3);
			} catch (ActivityNotFoundException e) {
				// The stored intent no longer resolves, so a fresh launch intent is tried. If the
				// package has none, the click does nothing.
				Intent intent = getPackageManager()
						.getLaunchIntentForPackage(recent.pkg);
				if (intent != null) {
					final int flags = Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
					intent.setFlags(flags);
					recent.intent = intent;
					startActivity(recent.intent);
					saveRecentInfo(intent, recent, 3);
				}
			}
		}
	}

	public void startListening() {
		mDldOperator.addDldListener(mDldListener);
		mInstallOperator.addInstallListener(mInstallListener);
	}

	public void removeListener() {
		mDldOperator.removeDldListener(mDldListener);
		mInstallOperator.removeInstallListener(mInstallListener);
	}

	/**
	 * Only progress changes are acted on; item additions, removals and state changes are ignored.
	 */
	private IDldOperator.DldListener mDldListener = new IDldOperator.DldListener() {

		@Override
		public void onDldItemAdd(DldItem dldItem) {
		}

		@Override
		public void onDldItemRemove(DldItem dldItem) {
		}

		@Override
		public void onDldStateChange(DldItem dldItem,
				IDldOperator.DldException e) {
		}

		@Override
		public void onDldProgressChange(DldItem dldItem) {
			setProgress(dldItem);
		}

	};

	/**
	 * Converts bytes to a percentage. For example, 30 of 120 gives 3000/120 = 25. A total of 0
	 * gives 0 instead of dividing by zero. At 100 the bar is left as it is, and the install
	 * listener hides it later.
	 */
	private void setProgress(DldItem dldItem) {
		int progress = 0;
		if (dldItem.getTotalSize() == 0) {
			progress = 0;
		} else {
			progress = (int) ((dldItem.getDldedSize() * 100) / dldItem
					.getTotalSize());
		}

		if (progress != 100) {
			// A bar is tagged with its package name the first time it is found, so later updates
			// find it by tag without scanning.
			CustomProgressBar cpBar = (CustomProgressBar) mGalleryFlow
                    .findViewWithTag(dldItem.getPkgName());
			
			if (cpBar == null) {
				// The loop is bounded by the adapter count, while getChildAt covers only existing
				// child views. The scan therefore ends at the first index with no child view.
				for (int i = 0; i < mGalleryFlow.getCount(); i++) {
                    RelativeLayout item = (RelativeLayout) mGalleryFlow.getChildAt(i);

                    if (item ==null) {// 还没有显示到图标，不用添加下载进度
                        return;
                    }

                    RecentInfo info = (RecentInfo) item.getTag();
                    // A bar is shown only for a matching item whose download is running or paused.
                    if (info.pkg.equals(dldItem.getPkgName())&&(dldItem.getDldState() == DldItem.DldState.DOWNLOADING
                            ||dldItem.getDldState() == DldItem.DldState.PAUSED)) {
                        cpBar = (CustomProgressBar) item.findViewById(R.id.recent_app_progress);
                        cpBar.setVisibility(View.VISIBLE);
                        cpBar.setTag(info.pkg);
                    }
				}
			}else{
				cpBar.setVisibility(View.VISIBLE);
			}

			// The bar stays null when no item matched, and the progress is then dropped.
			if (cpBar != null) {
				cpBar.setProgress(progress);
			}
		}
	}

	/**
	 * The Tcl path starts a download only when none is flagged as running. The other path first
	 * looks the app up, then downloads it and records it as type 6 with an empty intent. A failed
	 * lookup is ignored.
	 */
	private void handleDownload(final RecentInfo recent) {
		if (AppManager.getAppManager().isTypeTcl()) {
			if (!mIsTclDownloading) {
				TclDownloadManager dm = new TclDownloadManager(this, recent.pkg);
				dm.download();
				mIsTclDownloading = true;
				ToastUtil.showLongToast(this, R.string.download_preparing);
			}
		} else {
			ToastUtil.showLongToast(this, R.string.download_preparing);
			AppStore.instance(this).infoSource().retrieveRemoteAppItemText(recent.appId, new DEResponse<App, IInfoSource.InfoSourceException>(){
				@Override
				public void onSuccessful(App data) {
					AppStore.instance(Recent.this).appOperator().download(recent.appId);
					saveRecentInfo(new Intent(), recent, 6);
				}
				@Override
				public void onFailed(IInfoSource.InfoSourceException e) {
				}
			});
		}
	}

	/**
	 * Only completion is acted on: the installed game is launched, its bar is hidden and it is
	 * recorded as type 3.
	 */
	private IInstallOperator.InstallListener mInstallListener = new IInstallOperator.InstallListener() {

		@Override
		public void onStepStart(String pkgId, String pkgName, String step) {
		}

		@Override
		public void onProgressChange(String pkgId, String pkgName,
				String step, int percent) {
		}

		@Override
		public void onComplete(String id, String pkgName) {
			// The launch intent may be null. It is still passed to saveRecentInfo below and stored
			// as is.
			Intent intent = getPackageManager().getLaunchIntentForPackage(pkgName);
			if (intent != null) {
				startActivity(intent);
			}

			CustomProgressBar cpBar = (CustomProgressBar)mGalleryFlow.findViewWithTag(pkgName);

			if (cpBar == null) {
				for (int i = 0; i < mGalleryFlow.getCount(); i++) {
                    RelativeLayout item = (RelativeLayout) mGalleryFlow.getChildAt(i);

                    if (item ==null) {// 还没有显示到图标
                        return;
                    }

                    RecentInfo info = (RecentInfo) item.getTag();
                    if (info.pkg.equals(pkgName)) {
                        cpBar = (CustomProgressBar) item.findViewById(R.id.recent_app_progress);
                        cpBar.setVisibility(View.GONE);
                        saveRecentInfo(intent, info, 3);
                    }
				}
			}else{
				// The bar's grandparent is the item view that carries the RecentInfo tag, so this
				// depends on the item layout's nesting.
				RecentInfo recent = (RecentInfo) ((View) cpBar.getParent().getParent()).getTag();
				cpBar.setVisibility(View.GONE);
				saveRecentInfo(intent, recent, 3);
			}

		}

		@Override
		public void onFailed(String pkgId, String pkgName, InstallException e) {
		}

	};

	/**
	 * Changes the given RecentInfo in place, setting the current time, the type and the intent,
	 * and then inserts or updates its stored row.
	 */
	private void saveRecentInfo(Intent intent, RecentInfo recent, int itemType) {
		RecentModel rm = RecentModel.getRecentModel(this);
		recent.lastPlayTime = (new Date()).getTime();
		recent.itemType = itemType;
		recent.intent = intent;
		rm.insertOrUpdate(this, recent);
	}

	private void registerReceiver() {
		// Listens for both Tcl actions; mReceiver tells them apart by action.
		IntentFilter filter = new IntentFilter(TCL_DOWNLOAD_INSTALL_RECEIVER);
		filter.addAction(TCL_DOWNLOAD_INSTALL_NO_MATCH_APP);
		registerReceiver(mReceiver, filter);
	}

	private void unregisterReceiver() {
		unregisterReceiver(mReceiver);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing state reads as 0. On the install action, every state except
			// DOWNLOAD_SUCCESSFUL (1) clears the flag, so only a finished download keeps it set
			// while the install is pending.
			int state = intent.getIntExtra("state", 0);
			// A package with no match always ends the Tcl download, whatever the state.
			if (TCL_DOWNLOAD_INSTALL_NO_MATCH_APP.equals(intent.getAction())) {
				mIsTclDownloading = false;
			} else if (TCL_DOWNLOAD_INSTALL_RECEIVER.equals(intent.getAction())) {
				if (state == INSTALL_SUCCESSFUL) {
					mIsTclDownloading = false;
				} else if (state != DOWNLOAD_SUCCESSFUL) {
					mIsTclDownloading = false;
				}
			}
		}
	};
}

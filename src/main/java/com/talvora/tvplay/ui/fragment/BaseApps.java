/*
 * Shows a paged grid of app items and moves each one through the app store SDK's download, install
 * and launch steps. onCreate takes the app, download and install operators from the AppStore
 * instance, and onCreateView builds the pager and has NetDataModel load its pages. onResume
 * registers three SDK listeners and onPause removes them. A click on an item either launches the
 * installed package or acts on the SDK's operating state, and state, progress and unzip callbacks
 * redraw the current page's CellLayoutAdapter.
 */
package com.talvora.tvplay.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvora.app.keyadapter.Utils;
import com.talvora.sdk.appstore.AppStore;
import com.talvora.sdk.appstore.IAppOperator;
import com.talvora.sdk.appstore.IAppOperator.OperatingException;
import com.talvora.sdk.appstore.IAppOperator.OperatingState;
import com.talvora.sdk.appstore.IAppOperator.OperatingStateListener;
import com.talvora.sdk.appstore.IDldOperator;
import com.talvora.sdk.appstore.IDldOperator.DldException;
import com.talvora.sdk.appstore.IDldOperator.DldItemNotFoundException;
import com.talvora.sdk.appstore.IDldOperator.DldListener;
import com.talvora.sdk.appstore.IInstallOperator;
import com.talvora.sdk.appstore.IInstallOperator.InstallListener;
import com.talvora.sdk.appstore.node.DldItem;
import com.talvora.sdk.appstore.node.DldItem.DldState;
import com.talvora.sdk.appstore.node.DldItem.PkgType;
import com.talvora.sdk.install.InstallException;
import com.talvora.tvplay.AppManager;
import com.talvora.tvplay.R;
import com.talvora.tvplay.common.ToastUtil;
import com.talvora.tvplay.common.Utilities;
import com.talvora.tvplay.model.ItemInfo;
import com.talvora.tvplay.model.RecentInfo;
import com.talvora.tvplay.provider.NetDataModel;
import com.talvora.tvplay.provider.RecentModel;
import com.talvora.tvplay.ui.adapter.BasePagerAdapter;
import com.talvora.tvplay.ui.adapter.CellLayoutAdapter;
import com.talvora.tvplay.widget.PagerAdapter;
import com.talvora.tvplay.widget.ViewPager;
import com.talvora.tvplay.widget.ViewPager.OnPageChangeListener;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseApps extends Fragment implements
		OnPageChangeListener,
		OnClickListener,
		OnFocusChangeListener,
		OnKeyListener {

	private static final String TAG = BaseApps.class.getName();
	
	public static final String TCL_DOWNLOAD_INSTALL_NO_MATCH_APP = "tv.huan.gamecenter.tcl.NO_MATCH_APP";
	public static final String TCL_DOWNLOAD_INSTALL_RECEIVER = "tv.huan.gamecenter.tcl.DOWNLOAD_INSTALL";
	protected static final boolean DEBUG = true;
	protected static final int DOWNLOAD_SUCCESSFUL = 0X01;
	protected static final int INSTALL_SUCCESSFUL = 0X05;
	public static final int REQUEST_CODE = 0x01;

	private ViewPager mPager;
	private IAppOperator mAppOperator;
	private IDldOperator mDldOperator;
	private TextView mPagerIndicator;
	
	private NetDataModel mNetDataModel;
	private String mFragmentTag;
	private PagerAdapter mPreAdapter;
	/**
	 * Holds the pager's tag, saved in onDestroyView, so that refreshPager can put it back on the
	 * rebuilt pager when it reuses a cached adapter.
	 */
	private Object mLastAppInfo;
	/**
	 * Starts true and is set again in onCreate. refreshPager passes it to loadData and then clears
	 * it, so only the first load after creation passes true.
	 */
	private boolean mPagerDataDirty = true;
	/**
	 * Last selected page, or -1 before any page is selected. onPageSelected compares the new
	 * position against it to detect paging backward.
	 */
	private int mPrePagerPosition = -1;
	private IInstallOperator mInstallOperator;
	/**
	 * One instance is held in a field so that startListening and removeListening add and remove
	 * the same listener object.
	 */
	private InnerInstallListener mInnerInstallListener = new InnerInstallListener();
	private AppStore mAppStore;
	/**
	 * Item of the last focused cell. onFocusChange sets it, paging backward sets it to the new
	 * page's last item, and the up key clears it.
	 */
	private ItemInfo mCurrentFocusViewInfo;
	
	
	public ItemInfo getCurrentFocusViewInfo() {
		return mCurrentFocusViewInfo;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppOperator = AppStore.instance(getActivity()).appOperator();
		mDldOperator = AppStore.instance(getActivity()).dldOperator();
		mInstallOperator = AppStore.instance(getActivity()).installOperator();
		mFragmentTag = getTag();
		mPagerDataDirty = true;
		mAppStore = AppStore.instance(getActivity());
	}
	
	/**
	 * Handles the arrow buttons. Previous moves back one page unless the pager is on page 0. Next
	 * moves forward while a later page exists; on the last page of the "Hot" tab it asks
	 * NetDataModel to load "Toplist_1" from the current page with false as the last flag.
	 */
	private View.OnClickListener mPageClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id == R.id.pager_pre) {
				if(mPager.getCurrentItem() != 0)
					mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
			} else if(id == R.id.pager_next) {
				if(mPager.getCurrentItem() < (mPager.getAdapter().getCount() - 1)) {
					mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
				}else {
					// mNetDataModel is set to null in onDestroyView, so this check keeps a click
					// that arrives after teardown from using it.
					if(mNetDataModel != null && mFragmentTag.equals("Hot")) {
						mNetDataModel.loadData("Toplist_1",
								mPager,
								mPagerIndicator,
								mPager.getCurrentItem(),
								false);
					}
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment returns this view and the fragment manager
		// adds it to the container.
		RelativeLayout pager=(RelativeLayout)inflater.inflate(R.layout.pager, container,false);	
		mPager=(ViewPager)pager.findViewById(R.id.pager);
		mPager.setOffscreenPageLimit(6);
		BasePagerAdapter adapter=new BasePagerAdapter(getActivity(), mFragmentTag);
		mPager.setAdapter(adapter);
		mPager.setOnPageChangeListener(this);
		ImageView pre_pager = (ImageView) pager.findViewById(R.id.pager_pre);
		ImageView next_pager = (ImageView) pager.findViewById(R.id.pager_next);
		pre_pager.setOnClickListener(mPageClickListener);
		next_pager.setOnClickListener(mPageClickListener);
		// The indicator is in the activity's layout, not this fragment's, so it is found through
		// getActivity(). That layout must already be inflated when onCreateView runs.
		mPagerIndicator=(TextView) getActivity().findViewById(R.id.find_games_pager_indicator);
		mNetDataModel=new NetDataModel(getActivity());
		// refreshPager uses both mPager and mNetDataModel, so it must run after both are assigned.
		refreshPager();
		return pager;
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Listeners are active only between onResume and onPause, so SDK callbacks reach this
        // fragment only while it is resumed.
        startListening();
        setIndicator();
        // Reapplies unzip progress kept in the AppStore shared objects while the fragment was
        // paused, then redraws the current page.
        refreshZipProgress();
        notifyDataSetChanged();
    }
	
	@Override
    public void onPause() {
		// Must remove exactly the three listeners that startListening added.
		removeListening();
        super.onPause();
    }


	/**
	 * Either reloads the pages through NetDataModel or reattaches the cached adapter and restores
	 * the saved pager tag and indicator.
	 */
	private void refreshPager(){
		if(mPagerDataDirty || mPreAdapter == null || mPreAdapter.getCount() <= 0) { //没有数据源，每次都从网络获取
			((View)mPager.getParent()).findViewById(R.id.tabcontent_progress).setVisibility(View.INVISIBLE);
			if(mPreAdapter == null || mPreAdapter.getCount() > 0)
				((View)mPager.getParent()).findViewById(R.id.tabcontent_progress).setVisibility(View.VISIBLE);
			// The "Hot" tag is requested as "Toplist_1"; any other tag is passed as the request
			// type unchanged.
			String type = mFragmentTag.equals("Hot") ? "Toplist_1" : mFragmentTag;
			mNetDataModel.loadData(type,
					mPager,
					mPagerIndicator,
					0,
					mPagerDataDirty);
		} else {
			//有数据源，重置数据源
			mPager.setAdapter(mPreAdapter);
			mPager.setTag(mLastAppInfo);
			setIndicator();
		}
		
		// Cleared after either branch, so every later call passes false.
		mPagerDataDirty = false;
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mNetDataModel = null;
		// super.onDestroyView does not clear the mPager field, so the old pager's tag can still be
		// read here.
		mLastAppInfo = mPager.getTag();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Resets the indicator for this fragment's tag to position 0.
	 */
	private void setIndicator(){
		int position = 0;
		mNetDataModel.setIndicator(mFragmentTag, position, mPagerIndicator);
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Runs on every scroll state change, so a newly shown page picks up the current unzip
		// progress.
		refreshZipProgress();
	}

	@Override
	public void onPageSelected(int position) {
		// Runs only when paging backward. For example, going from page 2 to page 1 makes page 1's
		// last ItemInfo the focus info. The first selection never enters this branch because
		// mPrePagerPosition starts at -1. It assumes the new page already has an adapter in the
		// map with at least one item.
		if(mPrePagerPosition > position) {
			Map<Integer, CellLayoutAdapter> listAdapter = ((BasePagerAdapter) mPager.getAdapter()).getAdapterMap();
			CellLayoutAdapter adapter = listAdapter.get(position);
			List<ItemInfo> items = adapter.getItems();
			mCurrentFocusViewInfo = items.get(items.size() - 1);
		}
		notifyDataSetChanged();
		mPrePagerPosition = position;
	}

	/**
	 * Starts the SDK download, then records a recent entry with item type 6. Items that are
	 * already RecentInfo are not recorded again.
	 */
	private void handleDownload(ItemInfo info) {
		mAppOperator.download(info.appId);
		if(!(info instanceof RecentInfo)) {
			saveRecentInfo(new Intent(), 6, info);
		}
	}

	/**
	 * Records a recent entry with item type 3 holding the launch intent whenever the package has
	 * one. The activity is started only when isLauncher is true. A package with no launch intent
	 * only gets a failure toast.
	 */
	private void startActivity(boolean isLauncher, ItemInfo info) {
		Intent intent=getActivity().getPackageManager().getLaunchIntentForPackage(info.pkg);
		if(intent!=null){
			// Launches the app in its own task and resets that task if it is being brought
			// forward.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			saveRecentInfo(intent, 3, info);
			if(isLauncher)
				startActivity(intent);
		}else{
			ToastUtil.showLongToast(getActivity(), getString(R.string.launcher_fail));
		}
	}
	/**
	 * Builds a RecentInfo from the item with a play count of 1 and the current time in
	 * milliseconds, then lets RecentModel insert it or update the existing entry.
	 */
	private void saveRecentInfo(Intent intent, int itemType,
			ItemInfo info) {
		RecentModel rm = RecentModel.getRecentModel(getActivity());
		RecentInfo recent = new RecentInfo();
		recent.appId = info.appId;
		recent.lastPlayTime = new Date().getTime();
		recent.pkg = info.pkg;
		recent.playCount = 1;
		recent.setRating(info.getRating());
		recent.title = info.title;
		recent.appSize = info.appSize;
		recent.itemType = itemType;
		recent.intent = intent;
		recent.iconUrl = info.iconUrl;
		rm.insertOrUpdate(getActivity(), recent);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus) {
			//Store the current focus view info .
			mCurrentFocusViewInfo = (ItemInfo) v.getTag();
			if(v != null) {
				// Compares by reference. When the focused cell carries the pager's own tag on the
				// "Hot" tab, more "Toplist_1" data is loaded from the current page.
				if(v.getTag() == mPager.getTag() && mNetDataModel !=null
						&& mFragmentTag.equals("Hot")) {
					mNetDataModel.loadData("Toplist_1",
						mPager, mPagerIndicator, mPager.getCurrentItem(), false);
				}
				if(v.getTag(R.id.position) != null) {
					// The 1-based overall position is the cell index plus the items on earlier
					// pages. For example, cell 2 on page 1 gives PAGE_COUNT + 3.
					int position = (Integer)v.getTag(R.id.position) + mPager.getCurrentItem()*Utilities.PAGE_COUNT + 1;
					mNetDataModel.setIndicator(mFragmentTag, position, mPagerIndicator);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Views whose tag is not an ItemInfo are ignored. An installed package is launched
		// directly; otherwise the SDK state decides the action.
		Object tag = v.getTag();
		if (tag != null && tag instanceof ItemInfo) {
			ItemInfo info = (ItemInfo) tag;
			boolean isInstalled = AppManager.getAppManager().isInstalled(
					getActivity(), info.pkg);
			if (isInstalled) {
				startActivity(true, info);
			} else {
				handleClick(info);
			}
		}
	}

	private void handleClick(ItemInfo info) {
		// If no download item exists, the not-found exception is printed and dldItem stays null.
		// The branches below check for that before using it.
		OperatingState action = mAppOperator.getOperatingState(info.appId);
		DldItem dldItem = null;
		try {
			dldItem = mDldOperator.getDownloadItem(info.appId);
		} catch (DldItemNotFoundException e) {
			e.printStackTrace();
		}
		switch (action) {
		case DOWNLOADABLE:
			if (!isNetWorkAvailable()) {
				ToastUtil.showLongToast(getActivity(), getString(R.string.no_network));
				return;
			}
			// Storage rule: when Utils.isTcl is true, the SD card must be mounted and writable.
			// Otherwise only a card that is mounted but not writable blocks the download, so
			// having no card is allowed.
			if (Utils.isTcl(getActivity())) {
				if (!Utilities.isSdcardMounted() || !Utilities.isSdcardCanWrite()) {
					ToastUtil.showLongToast(getActivity(), getString(R.string.download_failed_sdcard_cannot_write));
					return;
				}
			} else {
				if (Utilities.isSdcardMounted() && !Utilities.isSdcardCanWrite()) {
					ToastUtil.showLongToast(getActivity(), getString(R.string.download_failed_sdcard_cannot_write));
					return;
				}
			}
			
			ToastUtil.showLongToast(getActivity(),
					getString(R.string.download_preparing));
			handleDownload(info);
			break;
		case DOWNLOADING:
			if (!isNetWorkAvailable()) {
				ToastUtil.showLongToast(getActivity(), getString(R.string.no_network));
				return;
			}
			if (Utils.isTcl(getActivity())) {
				if (!Utilities.isSdcardMounted() || !Utilities.isSdcardCanWrite()) {
					ToastUtil.showLongToast(getActivity(), getString(R.string.download_failed_sdcard_cannot_write));
					return;
				}
			} else {
				if (Utilities.isSdcardMounted() && !Utilities.isSdcardCanWrite()) {
					ToastUtil.showLongToast(getActivity(), getString(R.string.download_failed_sdcard_cannot_write));
					return;
				}
			}
			
			// A queued download shows the preparing message and any other state shows the waiting
			// message. Both then go through resumeDownload.
			if (dldItem != null
					&& DldState.QUEUING.equals(dldItem.getDldState())) {
				ToastUtil.showLongToast(getActivity(), getString(R.string.download_preparing));
			} else {
				ToastUtil.showLongToast(getActivity(), getString(R.string.waiting_for_download));
			}
			resumeDownload(info);
			break;
		case INSTALLABLE:
			ToastUtil.showLongToast(getActivity(), getString(R.string.install_preparing));
			mAppOperator.install(info.appId);
			break;
		case INSTALLING:
			if (dldItem != null && PkgType.ZIP.equals(dldItem.getPkgType())) {
				ToastUtil.showLongToast(getActivity(), getString(R.string.unzip_preparing));
			} else if (dldItem != null){
				ToastUtil.showLongToast(getActivity(), getString(R.string.installing_app)+dldItem.getName());
			}
			break;
		case UPGRADABLE:
			ToastUtil.showLongToast(getActivity(), getString(R.string.launcher_preparing));
			// This state launches the installed package rather than upgrading it.
			startActivity(true, info);
			break;
		default:
			break;
		}
		// Runs after every branch except the early returns, so the cell shows the new state at
		// once.
		notifyDataSetChanged();
	}
	
	/**
	 * True only when there is an active network and it reports itself available.
	 */
	private boolean isNetWorkAvailable(){
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Activity.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable())
        	return true;
        return false;
	}

	private void notifyDataSetChanged() {
		CellLayoutAdapter adapter = getCurrentCellLayoutAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Assumes the pager's adapter is a BasePagerAdapter. Returns null when the current page has no
	 * entry in its map yet, and every caller checks for that.
	 */
	private CellLayoutAdapter getCurrentCellLayoutAdapter() {
		Map<Integer, CellLayoutAdapter> listAdapter = ((BasePagerAdapter) mPager
				.getAdapter()).getAdapterMap();
		return listAdapter.get(mPager.getCurrentItem());
	}

	/**
	 * Callbacks that arrive after the view is destroyed are ignored. When Utils.isTcl is true and
	 * the SD card is missing or not writable, a download that is starting or running is paused and
	 * handling stops. The listed states redraw the page, INSTALLING shows an unzip or install
	 * message, and LAUNCHABLE shows a success toast.
	 */
	private OperatingStateListener mOperatingStateListener = new OperatingStateListener() {

		@Override
		public void onOperatingStateChange(String appId,
				OperatingState state, OperatingException e) {
			if (getView() != null) {
				if (Utils.isTcl(getActivity())
						&& (OperatingState.DOWNLOADABLE == state || OperatingState.DOWNLOADING == state)) {
					if (!Utilities.isSdcardMounted() || !Utilities.isSdcardCanWrite()) {
						ToastUtil.showLongToast(getActivity(),
								getString(R.string.download_failed_sdcard_cannot_write));
						mDldOperator.pause(appId);
						return;
					}
				}
				if (OperatingState.INSTALLING == state
						|| OperatingState.INSTALLABLE == state
						|| OperatingState.LAUNCHABLE == state
						|| OperatingState.DOWNLOADING == state
						|| OperatingState.DOWNLOADABLE == state) {
					notifyDataSetChanged();
				}
				if (OperatingState.INSTALLING == state) {
					try {
						DldItem dldItem = mDldOperator.getDownloadItem(appId);
						if (dldItem != null && PkgType.ZIP.equals(dldItem.getPkgType())) {
							ToastUtil.showLongToast(getActivity(), getString(R.string.unzip_preparing));
						} else if (dldItem != null){
							ToastUtil.showLongToast(getActivity(), getString(R.string.installing_app)+dldItem.getName());
						}
					} catch (DldItemNotFoundException e1) {
						e1.printStackTrace();
					}
					
				}
				if (OperatingState.LAUNCHABLE == state) {
					ToastUtil.showLongToast(getActivity(), getString(R.string.tcl_install_sucessful));
				}
			}
		}
	};

	private void startListening() {
		mAppOperator.addOperatingStateListener(mOperatingStateListener);
		mDldOperator.addDldListener(mDldListener);
		mInstallOperator.addInstallListener(mInnerInstallListener);
	}

	private void removeListening() {
		mAppOperator.removeOperatingStateListener(mOperatingStateListener);
		mDldOperator.removeDldListener(mDldListener);
		mInstallOperator.removeInstallListener(mInnerInstallListener);

	}

	/**
	 * With no network, every state change only shows the no-network toast. On ERROR, the exception
	 * message is matched exactly against four texts, each with its own toast, and any other
	 * message gets the general error toast.
	 */
	private DldListener mDldListener = new DldListener() {
		
		@Override
		public void onDldStateChange(DldItem dldItem, DldException e){
			if (!isNetWorkAvailable()) {
				ToastUtil.showLongToast(getActivity(), getString(R.string.no_network));
				return;
			}
			if (DldState.ERROR.equals(dldItem.getDldState())) {
				if (e.getMessage().toString().equals("Can't create download path.")) {
					ToastUtil.showLongToast(getActivity(), getString(R.string.download_failed_unmount));
				} else if (e.getMessage().toString().equals("Download path can't write.")) {
					ToastUtil.showLongToast(getActivity(), getString(R.string.download_failed_sdcard_cannot_write));
				} else if (e.getMessage().toString().equals("Not enough storage space.")) {
					ToastUtil.showLongToast(getActivity(), getString(R.string.download_failed_nostorage));
				} else if (e.getMessage().toString().equals("Server error.")) {
					ToastUtil.showLongToast(getActivity(), getString(R.string.download_failed_server_error));
				} else {
					ToastUtil.showLongToast(getActivity(), getString(R.string.get_down_info_error));
				}
			}
		}
		
		@Override
		public void onDldProgressChange(DldItem dldItem) {
			Log.d(TAG, "--->onDldProgressChange--->"+dldItem.getDldState()
					+"  "+dldItem.getPkgName()+"  "+dldItem.getId());
			// Each progress tick redraws the whole current page so the item's progress display
			// updates.
			notifyDataSetChanged();
		}
		
		@Override
		public void onDldItemRemove(DldItem dldItem) {
			
		}
		
		@Override
		public void onDldItemAdd(DldItem dldItem) {
			
		}
	};

	private void resumeDownload(ItemInfo info) {
		// The recent entry is written before the lookup, so it is recorded even if the download
		// item turns out to be missing.
		saveRecentInfo(new Intent(), 6, info);
		try {
			DldItem dldItem = mDldOperator.getDownloadItem(info.appId);
			// An errored or paused download is resumed; any other state just records the recent entry.
			if (dldItem.getDldState() == DldState.ERROR || dldItem.getDldState() == DldState.PAUSED) {
				mDldOperator.resume(info.appId);
			}
		} catch (DldItemNotFoundException e) {
			e.printStackTrace();
			ToastUtil.showLongToast(getActivity(), getString(R.string.get_down_info_error));
		}
	}

	/**
	 * Only the right key can be consumed. The up key clears the focus info but returns false, so
	 * focus still moves as usual.
	 */
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean flag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			flag = handleRightKey(view);
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			mCurrentFocusViewInfo = null;
			break;

		default:
			flag = false;
			break;
		}
		return flag;
	}
	
	/**
	 * For every download item that is installing a ZIP package, passes the whole AppStore
	 * shared-object map to the adapter. Since the same map is passed each time, one match is
	 * enough to restore all stored progress.
	 */
	private void refreshZipProgress() {
		CellLayoutAdapter adapter = getCurrentCellLayoutAdapter(); 
		if (adapter == null) {
			return;
		}
		List<DldItem> dldItems = mDldOperator.getDownloadItems();
		if (dldItems.size() > 0) {
			for (DldItem dldItem : dldItems) {
				if(mAppOperator.getOperatingState(dldItem.getId()) == OperatingState.INSTALLING
						&& PkgType.ZIP.equals(dldItem.getPkgType())) {
					adapter.setZipProgress(mAppStore.getSharedObjects());
				}
			}
		}
	}
	
	// Consumes the right key on the last item of a page that is not full.
	private boolean handleRightKey(View view) {
		boolean flag = false;
		Object position = view.getTag(R.id.position);
		Object size = view.getTag(R.id.size);
		if(position !=null && size != null) {
			// For example, with size 5 and PAGE_COUNT not equal to 5, the key on position 4 is
			// consumed. On a full page the key is not consumed.
			if((Integer)position == ((Integer)size - 1) && (Integer)size != Utilities.PAGE_COUNT) {
				flag =true;
			}
		}
		
		return flag;
	}
	
	/**
	 * Keeps its own map from package name to unzip progress and copies each value into the
	 * AppStore shared objects. refreshZipProgress reads those shared objects back after the
	 * fragment resumes.
	 */
	private class InnerInstallListener implements InstallListener {
		private final HashMap<String, Object> mZipProgress = new HashMap<String, Object>();
		@Override
		public void onStepStart(String id, String pkgName, String step) {
			//nothing
		}

		@Override
		public void onProgressChange(String id, String pkgName,
				String step, int progress) {
			// Both maps are keyed by package name, so a later progress value replaces the earlier
			// one for the same package.
			mZipProgress.put(pkgName, progress);
			mAppStore.setSharedObject(pkgName, progress);
			// Progress is still stored when no adapter is available, so a later refresh can show
			// it.
			CellLayoutAdapter adapter = getCurrentCellLayoutAdapter();
			if (adapter != null) {
				adapter.setZipProgress(mZipProgress);
				notifyDataSetChanged();
			}
		}

		@Override
		public void onComplete(String id, String pkgName) {
			try {
				// Only ZIP packages have their progress entries removed. If the download item
				// can't be found, the entries are kept and the exception is printed.
				PkgType pkgType = mDldOperator.getDownloadItem(id).getPkgType();
				if (PkgType.ZIP.equals(pkgType)) {
					mAppStore.removeSharedObject(pkgName);
					mZipProgress.remove(pkgName);
				}
			} catch (DldItemNotFoundException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailed(String id, String pkgName, InstallException e) {
			try {
				// Same cleanup as onComplete, so a failed unzip does not leave stale progress on
				// the cell.
				PkgType pkgType = mDldOperator.getDownloadItem(id).getPkgType();
				if (PkgType.ZIP.equals(pkgType)) {
					mAppStore.removeSharedObject(pkgName);
					mZipProgress.remove(pkgName);
				}
			} catch (DldItemNotFoundException e1) {
				e1.printStackTrace();
			}
		}
	}
}

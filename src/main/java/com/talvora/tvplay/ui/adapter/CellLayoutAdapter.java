/*
 * Supplies the grid cells for a fragment's list of app items, each showing an icon, title,
 * formatted size, rating and a state badge with an optional progress bar. getView inflates or
 * reuses a cell, caches its child views in a ViewHolder, tags the cell and icon with the current
 * item, and routes the icon's click, key and focus events to the fragment. The fragment must be a
 * BaseApps hosted in a FindGames activity, since both are cast without checks. bindState asks the
 * app store for each app's operating state, then fills download progress from the download item,
 * or unzip progress from the map passed to setZipProgress. The list passed in is kept by
 * reference, not copied.
 */
package com.talvora.tvplay.ui.adapter;

import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talvora.sdk.appstore.AppStore;
import com.talvora.sdk.appstore.IAppOperator;
import com.talvora.sdk.appstore.IDldOperator;
import com.talvora.sdk.appstore.node.DldItem;
import com.talvora.tvplay.AppManager;
import com.talvora.tvplay.R;
import com.talvora.tvplay.model.ItemInfo;
import com.talvora.tvplay.ui.activity.FindGames;
import com.talvora.tvplay.ui.fragment.BaseApps;
import com.talvora.tvplay.util.ImageFetcher;

import java.util.HashMap;
import java.util.List;

public class CellLayoutAdapter extends BaseAdapter {
	
	private static final boolean DEBUG = true;

	private List<ItemInfo> mItems;
	private Fragment mFragment;
	private ImageFetcher mImageFetcher;
	private IAppOperator mAppOperator;
	private IDldOperator mDldOperator;
	
	/**
	 * Maps package name to an Integer unzip percentage; while it is null, unzip progress is simply
	 * not filled in.
	 */
	private HashMap<String,Object> mZipProgress;
	
	public void setZipProgress(HashMap<String, Object> zipProgress) {
		mZipProgress = zipProgress;
	}

	/**
	 * The fragment must already be attached, because its activity is needed to obtain the store's
	 * app and download operators.
	 */
	CellLayoutAdapter(Fragment fragment, List<ItemInfo> items) {
		this.mFragment = fragment;
		this.mItems = items;
		mAppOperator = AppStore.instance(mFragment.getActivity()).appOperator();
		mDldOperator = AppStore.instance(mFragment.getActivity()).dldOperator();
	}
	
	public List<ItemInfo> getItems() {
		return mItems;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if (getCount() == 0) {
			return view;
		}
		final ItemInfo item = mItems.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mFragment.getActivity()).inflate(R.layout.item, null);
			holder.rating = (RatingBar) convertView.findViewById(R.id.itemRatingBar);
			holder.title = (TextView) convertView.findViewById(R.id.itemTitle);
			holder.size = (TextView) convertView.findViewById(R.id.itemSize);
			holder.img = (ImageView) convertView.findViewById(R.id.cell_item_img);
			holder.progress = (ProgressBar)convertView.findViewById(R.id.app_progress);
			holder.state = (ImageView)convertView.findViewById(R.id.itemState);
			// The holder goes under a keyed tag because the plain tag is overwritten with the
			// ItemInfo on every bind.
			convertView.setTag(R.id.holder,holder);
			holder.img.setOnClickListener((BaseApps)mFragment);
			holder.img.setOnKeyListener((BaseApps)mFragment);
			holder.img.setOnFocusChangeListener((BaseApps)mFragment);
			
		} else {
			holder = (ViewHolder) convertView.getTag(R.id.holder);
		}
		// Tagged on every bind, so a reused cell's click, key and focus handlers read its new item.
		holder.position = position;
		convertView.setTag(item);
		
		convertView.setTag(R.id.position,holder.position);
		
		holder.img.setTag(item);
		holder.img.setTag(R.id.position,holder.position);
		// The icon carries its item, position and the list size under separate tag keys for the
		// listeners set on it above.
		holder.img.setTag(R.id.size,mItems.size());
		holder.title.setText(item.title);
		// Builds the localized size label, then a space, then the byte count formatted in readable
		// units by Formatter.
		holder.size.setText(mFragment.getActivity().getResources().getString(R.string.app_size)+" "+Formatter.formatFileSize(mFragment.getActivity(), item.getAppSize()));
		holder.rating.setProgress(item.getRating());
		// Fetched from the activity on each bind, so the cast to FindGames runs for every cell.
		mImageFetcher = ((FindGames) mFragment.getActivity()).getImageFetcher();
		mImageFetcher.loadImage(item.iconUrl, holder.img);
		bindState(item,holder);
		// Re-requests focus on the cell whose appId matches the fragment's remembered focus item,
		// so focus follows that app when cells are rebound.
		ItemInfo currentFocusViewInfo = ((BaseApps)mFragment).getCurrentFocusViewInfo();
		if(currentFocusViewInfo != null && currentFocusViewInfo.appId.equals(item.appId)) {
			Log.d(getClass().getSimpleName(), "currentFocusViewInfo.appId = "+currentFocusViewInfo.appId);
			Log.d(getClass().getSimpleName(), "currentFocusViewInfo.title = "+currentFocusViewInfo.title);
			convertView.requestFocus();
			holder.img.requestFocus();
		}
		view = convertView;
		return view;
	}
		
	/**
	 * Only DOWNLOADING and INSTALLING can show progress. The other named states hide the bar, and
	 * the default branch picks the badge by checking whether the package is installed.
	 */
	private void bindState(ItemInfo itemInfo,ViewHolder holder) {
		IAppOperator.OperatingState action = mAppOperator.getOperatingState(itemInfo.appId);
		switch(action) {
		case PURCHASABLE:
			holder.progress.setVisibility(View.GONE);
			holder.state.setImageResource(R.drawable.item_download_state);
			break;
		case DOWNLOADABLE:
			holder.progress.setVisibility(View.GONE);
			holder.state.setImageResource(R.drawable.item_download_state);
			break;
		case DOWNLOADING:
			bindDownloadState(itemInfo,holder);
			holder.state.setImageResource(R.drawable.item_download_state);
			break;
		case INSTALLABLE:
			holder.progress.setVisibility(View.GONE);
			holder.state.setImageResource(R.drawable.item_download_state);
			break;
		case INSTALLING:
			bindUnzipState(itemInfo, holder);
			holder.state.setImageResource(R.drawable.item_download_state);
			break;
		case UPGRADABLE:
			holder.progress.setVisibility(View.GONE);
			holder.state.setImageResource(R.drawable.item_installed_state);
			break;
		case LAUNCHABLE:
			holder.progress.setVisibility(View.GONE);
			holder.state.setImageResource(R.drawable.item_installed_state);
			break;
		default:
			if(AppManager.getAppManager().isInstalled(mFragment.getActivity(), itemInfo.pkg)) {
				holder.state.setImageResource(R.drawable.item_installed_state);
			} else {
				holder.state.setImageResource(R.drawable.item_download_state);
			}
			break;
		}
	}
	
	private void bindUnzipState(ItemInfo itemInfo,ViewHolder holder) {
		try {
			DldItem dldItem = mDldOperator.getDownloadItem(itemInfo.appId);
			if(DldItem.PkgType.ZIP.equals(dldItem.getPkgType())) {
				// The same bar also shows download progress, so its drawable is swapped to the
				// unzip style here.
				holder.progress.setProgressDrawable(mFragment.getActivity().getResources().getDrawable(R.drawable.progress_horizontal_unzip));
				holder.progress.setVisibility(View.VISIBLE);
				//判断进度是否有保存，如果有就显示
				if(mZipProgress != null) {
					if(mZipProgress.containsKey(dldItem.getPkgName())) {
						// Values in the map must be Integer, or this cast throws
						// ClassCastException.
						holder.progress.setProgress((Integer)mZipProgress.get(dldItem.getPkgName()));
					}
				}
			}
		} catch (IDldOperator.DldItemNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private void bindDownloadState(ItemInfo itemInfo,ViewHolder holder) {
		try {
			int progress = 0;
			DldItem.DldState state = mDldOperator.getDownloadItem(itemInfo.appId).getDldState();
			DldItem dldItem = mDldOperator.getDownloadItem(itemInfo.appId);
			switch(state) {
			case QUEUING:
			case DOWNLOADING:
			case PAUSED:
				// The multiplication comes before the division so integer math keeps precision.
				// For example, 30 of 120 units gives 30*100/120 = 25. A zero total leaves the
				// progress at 0.
				if(dldItem.getTotalSize() != 0) {
					progress = (int) (dldItem.getDldedSize()*100/dldItem.getTotalSize());
				}
				holder.progress.setProgressDrawable(mFragment.getActivity().getResources().getDrawable(R.drawable.progress_bg));
				holder.progress.setVisibility(View.VISIBLE);
				holder.progress.setProgress(progress);
				break;
			// An ERROR state leaves the bar's visibility and value unchanged.
			case ERROR:
				break;
			default:
				holder.progress.setVisibility(View.GONE);
				break;
			}
		} catch (IDldOperator.DldItemNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Caches one inflated cell's child views so findViewById runs only once per cell. The position
	 * field is rewritten on every bind.
	 */
	static class ViewHolder {
		RatingBar rating;
		TextView title;
		TextView size;
		ImageView img;
		ProgressBar progress;
		ImageView state;
		int position;
	}
}

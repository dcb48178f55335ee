/*
 * Builds the rows of a list of recent apps from RecentInfo items. Each row gets the item's title
 * and rating, a default image that the hosting Recent activity's ImageFetcher then replaces with
 * the icon, and a progress bar shown only for a downloading or paused item below 100%. The list
 * passed to the constructor is kept and appended to by setData. The Context must be a Recent
 * activity.
 */
package com.talvora.tvplay.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvora.sdk.appstore.AppStore;
import com.talvora.sdk.appstore.IDldOperator;
import com.talvora.sdk.appstore.node.DldItem;
import com.talvora.tvplay.R;
import com.talvora.tvplay.model.RecentInfo;
import com.talvora.tvplay.ui.activity.Recent;
import com.talvora.tvplay.util.ImageFetcher;
import com.talvora.tvplay.widget.CustomProgressBar;

import java.util.List;

public class RecentAdapter extends BaseAdapter {
	private List<RecentInfo> mData;
	private Context mContext;
	int mGalleryItemBackground;

	private ImageFetcher mImageFetcher;
	
	private Bitmap mDefaultBg;

	public RecentAdapter(Context c, List<RecentInfo> list) {
		mContext = c;
		mData = list;
	}
	
	/**
	 * 增加数据
	 * @param list
	 */
	public void setData(List<RecentInfo> list) {
	    // Appends to the same list the constructor received, so earlier rows stay and the caller's
	    // list grows too.
	    mData.addAll(list);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private Bitmap makeSource(int resIn) {
		return BitmapFactory.decodeResource(mContext.getResources(), resIn);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup root) {
		RecentInfo info = mData.get(position);
		RelativeLayout rl;
		if(convertView == null) {
			// Inflated with no parent. A reused convertView is assumed to come from the same
			// layout.
			rl = (RelativeLayout) View.inflate(mContext, R.layout.recent_item, null);
		}else {
			rl = (RelativeLayout) convertView;
		}
		
		ImageView img = (ImageView) rl.findViewById(R.id.itemIcon);
		RatingBar rb = (RatingBar) rl.findViewById(R.id.itemRatingBar);
		TextView tv = (TextView) rl.findViewById(R.id.itemTitle);
		tv.setText(info.title);
		rb.setProgress(info.getRating());
		
		// Sets the default image before the fetcher loads the icon, so a reused row does not keep
		// the previous item's icon.
		img.setImageBitmap(makeSource(R.drawable.recent_dedualt_bg));
		// 设置下载进度条
		// Hidden first, so a reused row keeps no bar of the item it showed before.
		rl.findViewById(R.id.recent_app_progress).setVisibility(View.GONE);
		try {
            DldItem dldItem = AppStore.instance(mContext).dldOperator().getDownloadItem(info.appId);
            if (dldItem != null&&(dldItem.getDldState() == DldItem.DldState.DOWNLOADING||dldItem.getDldState()==DldItem.DldState.PAUSED)) {
                // Gives whole percent. For example, 30 of 120 bytes gives 3000 / 120 = 25. A total
                // of 0 gives 0 instead of dividing by zero.
                int progress = dldItem.getTotalSize() == 0 ? 0 : (int) ((dldItem.getDldedSize() * 100) / dldItem.getTotalSize());
                // At exactly 100 the bar stays hidden.
                if (progress != 100) {
                    CustomProgressBar cpBar = (CustomProgressBar) rl.findViewById(R.id.recent_app_progress);
                    cpBar.setProgress(progress);
                    cpBar.setVisibility(View.VISIBLE);
                }
            }
        } catch (IDldOperator.DldItemNotFoundException e) {
            e.printStackTrace();
        }
		
		int paddingLeft = mContext.getResources().getDimensionPixelSize(R.dimen.recent_adapter_padding_left);
		int paddingTop = mContext.getResources().getDimensionPixelSize(R.dimen.recent_adapter_padding_top);
		int paddingRight = mContext.getResources().getDimensionPixelSize(R.dimen.recent_adapter_padding_right);
		int paddingBottom = mContext.getResources().getDimensionPixelSize(R.dimen.recent_adapter_padding_bottom);
		rl.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		// Lets code holding the row view get back its RecentInfo.
		rl.setTag(info);

        // Throws ClassCastException unless the context is a Recent activity.
        mImageFetcher = ((Recent) mContext).getImageFetcher();
		
		mImageFetcher.loadImage(info.iconUrl, img);
		return rl;
	}
	
	/**
	 * 释放图片缓存
	 */
	public void release() {
		// Recycles only a present, unrecycled bitmap, and clears the field so it cannot be used or
		// recycled again.
		if (mDefaultBg != null && !mDefaultBg.isRecycled()) {
			mDefaultBg.recycle();
			mDefaultBg = null;
		}
	}

}

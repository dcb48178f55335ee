/*
 * Builds one cell view per ItemInfo for a BaseApps fragment, which also acts as the click, key and
 * focus listener for each cell's image. The app and download operators are taken from AppStore at
 * construction and queried for each cell to set two indicators. One is a progress bar shown only
 * while a download runs, the other a state icon that tells downloadable items from installed ones.
 * Images load through the shared ImageFetcher only when the host activity is FindGames.
 */
package com.talvora.tvplay.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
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

import java.util.List;

public class CellAdapter implements BaseCellAdapter{

    private BaseApps mBaseApps;
    private List<ItemInfo> mItems;
    private IAppOperator mAppOperator;
    private IDldOperator mDldOperator;
    private ImageFetcher mImageFetcher;

    public CellAdapter(BaseApps baseApps, List<ItemInfo> items) {
        mBaseApps = baseApps;
        mItems = items;
        // Both operators are fetched once from the fragment's activity and reused for every cell.
        mAppOperator = AppStore.instance(mBaseApps.getActivity()).appOperator();
        mDldOperator = AppStore.instance(mBaseApps.getActivity()).dldOperator();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public View getView(int position) {
        // Positions outside 0 to size-1 throw; with five items, position 5 is rejected.
        if (position < 0 || position >= mItems.size()){
            throw new IllegalStateException("Out of index");
        }
        View v = null;
        ItemInfo info = mItems.get(position);
        // item type -1 is an invisible placeholder cell
        if (info.itemType == -1) {
            v = new View(mBaseApps.getActivity());
            v.setVisibility(View.INVISIBLE);
        } else {
            FrameLayout rl = (FrameLayout) LayoutInflater.from(
                    mBaseApps.getActivity()).inflate(R.layout.item, null);
            RatingBar rb = (RatingBar) rl.findViewById(R.id.itemRatingBar);
            TextView tv = (TextView) rl.findViewById(R.id.itemTitle);

            ImageView img_bg = (ImageView) rl
                    .findViewById(R.id.cell_item_img);
            ProgressBar pb = (ProgressBar) rl.findViewById(R.id.app_progress);
            ImageView item_state = (ImageView) rl
                    .findViewById(R.id.itemState);
            // Under any other activity there is no fetcher, so the cell keeps the image from its
            // layout.
            if (FindGames.class.isInstance(mBaseApps.getActivity())) {
                mImageFetcher = ((FindGames) mBaseApps.getActivity()).getImageFetcher();
                mImageFetcher.loadImage(info.iconUrl, img_bg);
            }
            tv.setText(info.title);
            rb.setProgress(info.getRating());
            rl.setTag(info);
            img_bg.setTag(info);
            // The image carries both the item and, under R.id.item_position, its index, so the
            // fragment's listeners can tell which cell fired.
            img_bg.setTag(R.id.item_position, position);
            img_bg.setOnClickListener(mBaseApps);
            img_bg.setOnKeyListener(mBaseApps);
            img_bg.setOnFocusChangeListener(mBaseApps);
            v = rl;
            bindStateDownloadProgress(info.appId, pb);
            bindStateIsInstall(info, item_state);
        }
        return v;
    }

    /**
     * Every settled state hides the bar, DOWNLOADING defers to the download operator, and any
     * other state leaves the bar as inflated.
     */
    private void bindStateDownloadProgress(String appId, View v) {
        IAppOperator.OperatingState action = mAppOperator.getOperatingState(appId);
        switch (action) {
            case PURCHASABLE:
            case DOWNLOADABLE:
            case INSTALLABLE:
            case UPGRADABLE:
            case LAUNCHABLE:
                v.setVisibility(View.GONE);
                break;
            case DOWNLOADING:
                bindDownloadState(appId, v);
                break;
            default:
                break;
        }
    }

    /**
     * Not-yet-installed states get the download icon and upgradable or launchable ones the
     * installed icon. For any other state the package is checked directly with
     * AppManager.isInstalled.
     */
    private void bindStateIsInstall(ItemInfo info, ImageView v) {
        IAppOperator.OperatingState action = mAppOperator.getOperatingState(info.appId);
        switch (action) {
            case PURCHASABLE:
            case DOWNLOADABLE:
            case DOWNLOADING:
            case INSTALLABLE:
                v.setImageResource(R.drawable.item_download_state);
                break;
            case UPGRADABLE:
            case LAUNCHABLE:
                v.setImageResource(R.drawable.item_installed_state);
                break;
            default:
                if (AppManager.getAppManager().isInstalled(
                        mBaseApps.getActivity(), info.pkg)) {
                    v.setImageResource(R.drawable.item_installed_state);
                } else {
                    v.setImageResource(R.drawable.item_download_state);
                }
                break;
        }
    }

    /**
     * Shows the bar only while the download item itself reports DOWNLOADING and hides it for any
     * other download state. If the operator has no item for appId, the exception is printed and
     * the visibility is left unchanged.
     */
    public void bindDownloadState(String appId, final View v) {
        try {
            DldItem.DldState state = mDldOperator.getDownloadItem(appId)
                    .getDldState();
            switch (state) {
                case DOWNLOADING:
                    v.setVisibility(View.VISIBLE);
                    break;
                default:
                    v.setVisibility(View.GONE);
                    break;
            }
        } catch (IDldOperator.DldItemNotFoundException e) {
            e.printStackTrace();
        }
    }

}

/*
 * Shows a detail page for one app, whose id, title, rating, package and icon URL arrive as intent
 * extras, and drives one button that launches, installs, downloads or resumes it depending on the
 * state the app store SDK reports. onCreate builds the views and image fetcher, starts the detail
 * load through AppManager, registers the SDK listeners and a broadcast receiver, then sets the
 * starting button state; onDestroy undoes each of these. Download callbacks swap the button for a
 * progress bar, and later state changes swap them back. Launches and downloads are written to
 * RecentModel with item types 3 and 6.
 */
package com.talvora.tvplay.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvora.sdk.appstore.AppStore;
import com.talvora.sdk.appstore.IAppOperator;
import com.talvora.sdk.appstore.IDldOperator;
import com.talvora.sdk.appstore.node.DldItem;
import com.talvora.tvplay.AppManager;
import com.talvora.tvplay.R;
import com.talvora.tvplay.common.ToastUtil;
import com.talvora.tvplay.model.RecentInfo;
import com.talvora.tvplay.provider.RecentModel;
import com.talvora.tvplay.tcl.TclDownloadManager;
import com.talvora.tvplay.util.ImageCache;
import com.talvora.tvplay.util.ImageFetcher;

import java.util.Date;

/**
 * 详细页面
 */
public class Detail extends BasicActivity implements View.OnClickListener {

    protected static final boolean DEBUG = true;
    private static final String TAG = "Detail";
    private static final String IMAGE_CACHE_DIR = "thumbs";
    /**
     * Compared with the "state" extra of the install broadcast: 1 leaves the download flag set
     * because installing is still to come, 5 ends the cycle.
     */
    protected static final int DOWNLOAD_SUCCESSFUL = 1;
    protected static final int INSTALL_SUCCESSFUL = 5;
    /**
     * Sent with an "app_id" extra when the back button closes the page.
     */
    public static final int RESULT_CODE = 1000;

    /**
     * Both actions are registered in registerReceiver, and each can clear mIsTclDownloading in
     * mReceiver.
     */
    public static final String TCL_DOWNLOAD_INSTALL_RECEIVER = "tv.huan.gamecenter.tcl.DOWNLOAD_INSTALL";
    public static final String TCL_DOWNLOAD_INSTALL_NO_MATCH_APP = "tv.huan.gamecenter.tcl.NO_MATCH_APP";

    private Button mLauncherBtn;

    private Button mBackBtn;

    private TextView mImgIndicator;
    private TextView mDetailTitle;
    private Gallery mGallery;
    private RelativeLayout mLayout;
    private ProgressBar mProgress;

    private ImageFetcher mImageFetcher;

    /**
     * Key for every SDK operator call, and the filter that keeps other apps' callbacks away from
     * this page's views.
     */
    private String mAppId;

    private IAppOperator mAppOperator;

    private String mTitle;
    private int mRating;
    private String mIconUrl;
    private String mPkg;
    /**
     * Set when a download starts through TclDownloadManager and cleared only by mReceiver, so
     * repeated clicks start no second download until a broadcast reports an end.
     */
    private boolean mIsTclDownloading = false;
    private IDldOperator mDldOperator;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Thread policy only logs disk and network access on this thread; the VM policy below
        // kills the process on a leaked SQLite or closeable object.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
            .detectDiskReads()
            .detectDiskWrites()
            .detectNetwork()
            .penaltyLog()
            .build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
            .detectLeakedSqlLiteObjects()
            .detectLeakedClosableObjects()
            .penaltyLog()
            .penaltyDeath()
            .build());
        setContentView(R.layout.detail);

        Intent intent = getIntent();
        mAppId = intent.getStringExtra("app_id");
        mTitle = intent.getStringExtra("title");
        // A missing rating becomes 3, and setupView also shows a stored 0 as 3.
        mRating = intent.getIntExtra("rating", 3);
        mPkg = intent.getStringExtra("pkg");
        mIconUrl = intent.getStringExtra("icon_url");

        mLayout = (RelativeLayout) findViewById(R.id.detail);
        // Both operators must exist before startListening and bindBtnState use them.
        mAppOperator = AppStore.instance(this).appOperator();
        mDldOperator = AppStore.instance(this).dldOperator();

        // setupView runs first because it finds the views and creates mImageFetcher; listeners go
        // in before bindBtnState so that a state change caused by its upgrade call reaches this
        // page.
        setupView();
        bindContent();
        startListening();
        registerReceiver();
        bindBtnState();
    }

    /**
     * Returns null until setupView has run.
     */
    public ImageFetcher getImageFetcher(){
        return mImageFetcher;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Starts the home screen in a new task, then still hands the key to the superclass.
        if(keyCode == KeyEvent.KEYCODE_HOME){
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        return super.onKeyUp(keyCode, event);
    }
    /**
     * 开始绑定view
     */
    private void bindContent() {
        // cancelTask later reads mLayout's tag as the DetailWorkerTask, so the layout passed here
        // is where that task is looked for.
        new AppManager().loadAppDetail(this, mAppId, mLayout);
    }

    /**
     * 设置了view的一些属性
     */
    private void setupView() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Half of the larger screen side is the fetcher's size; a 1920x1080 display gives 960.
        int maxSize = metrics.heightPixels > metrics.widthPixels ? metrics.heightPixels / 2 : metrics.widthPixels / 2;
        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        params.setMemCacheSizePercent(this, 0.1f);
        mImageFetcher = new ImageFetcher(this, maxSize);
        mImageFetcher.addImageCache(getSupportFragmentManager(), params);

        mImgIndicator = (TextView) findViewById(R.id.detail_img_indicator);
        mGallery = (Gallery) findViewById(R.id.detail_img_container);
        mDetailTitle = (TextView) findViewById(R.id.detail_dec_title);
        RatingBar rate = (RatingBar) findViewById(R.id.detail_item_rating);
        TextView appTitle = (TextView) findViewById(R.id.detail_app_title);

        rate.setRating(mRating == 0 ? 3 : mRating);
        appTitle.setText(mTitle);

        mLauncherBtn = (Button) findViewById(R.id.detail_launcher_button);
        mProgress = (ProgressBar) findViewById(R.id.detail_app_progress);
        mBackBtn = (Button) findViewById(R.id.detail_back_button);

        mBackBtn.setOnClickListener(this);
        mLauncherBtn.setOnClickListener(this);
        mDetailTitle.setText(getString(R.string.app_desc));

        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Shows the one-based position over whatever the gallery's tag holds; position 0
                // with tag 5 reads "1/5".
                mImgIndicator.setText(new StringBuilder().append(position + 1).append("/").append(mGallery.getTag()).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The button is hidden while a download runs, so focus goes to it only when it is shown.
        if (mLauncherBtn.getVisibility() == View.VISIBLE) {
            mLauncherBtn.requestFocus();
        }
    }

    @Override
    protected void onDestroy() {
        // Tears down in the reverse sense of onCreate: listeners, receiver, loading task, image
        // cache, then the shared recent model.
        super.onDestroy();
        removeListening();
        unregisterReceiver();
        cancelTask();
        mImageFetcher.closeCache();
        RecentModel.resetRecentModel();
    }

    private void cancelTask() {
        // A null tag means no task was stored, and a task already cancelled is not cancelled
        // again.
        AppManager.DetailWorkerTask task = (AppManager.DetailWorkerTask) mLayout.getTag();
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
        // Clears the tag so the layout no longer holds the task.
        mLayout.setTag(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.detail_launcher_button:
            handleLauncher();
            break;
        case R.id.detail_back_button:
            setResultAndFinish();
            break;
        }
    }

    private void bindBtnState() {
        // Runs once on creation: an upgradable app starts its upgrade at once, a running download
        // puts the progress bar back, and other states leave the layout as it is.
        IAppOperator.OperatingState action = mAppOperator.getOperatingState(mAppId);
        Log.d(TAG, "--->handleLauncher::OperatingState-->" + action);
        switch (action) {
        case UPGRADABLE:
            ToastUtil.showLongToast(this, R.string.update_preparing);
            mAppOperator.upgrade(mAppId);
            break;
        case DOWNLOADING:
            bindDownloadState();
            break;
        default:
            break;
        }
    }
    private void handleLauncher() {
        // An installed package is launched without asking the SDK for its state.
        if(AppManager.getAppManager().isInstalled(this, mPkg)){
            ToastUtil.showLongToast(this, R.string.launcher_preparing);
            startActivity(true);
        }else{
            IAppOperator.OperatingState action = mAppOperator.getOperatingState(mAppId);
            Log.d(TAG, "--->handleLauncher::OperatingState-->" + action);
            switch (action) {
            case LAUNCHABLE:
                ToastUtil.showLongToast(this, R.string.launcher_preparing);
                startActivity(true);
                break;
            // Upgradable apps are launched as installed here; the upgrade itself is only started
            // by bindBtnState.
            case UPGRADABLE:
                ToastUtil.showLongToast(this, R.string.launcher_preparing);
                startActivity(true);
                break;
            case INSTALLABLE:
                ToastUtil.showLongToast(this, R.string.install_preparing);
                mAppOperator.install(mAppId);
                break;
            case DOWNLOADABLE:
                ToastUtil.showLongToast(this, R.string.download_preparing);
                handleDownload();
                break;
            case DOWNLOADING:
                ToastUtil.showLongToast(this, R.string.download_preparing);
                // A paused download goes on; resume leaves a running one as it is.
                mDldOperator.resume(mAppId);
                bindDownloadState();
                break;
            default:
                break;
            }
        }

    }
    /**
     * QUEUING also shows the progress bar; ERROR resumes the download, and a missing item only
     * logs and shows an error toast.
     */
    public void bindDownloadState() {
        try {
            DldItem dldItem = mDldOperator.getDownloadItem(mAppId);
            DldItem.DldState dldState = dldItem.getDldState();
            switch (dldState) {
            case DOWNLOADING:
            case QUEUING:
                setProgress(dldItem);
                break;
            case ERROR:
                mDldOperator.resume(mAppId);
                break;
            }
        } catch (IDldOperator.DldItemNotFoundException e) {
            e.printStackTrace();
            ToastUtil.showLongToast(this, R.string.get_down_info_error);
        }
    }

    private void handleDownload() {
        // One download path goes through TclDownloadManager guarded by the flag, the other through
        // the SDK operator; the recent entry with an empty intent and type 6 is written after
        // either, even when the flag blocked a new download.
        if (AppManager.getAppManager().isTypeTcl()) {
            if (!mIsTclDownloading) {
                TclDownloadManager dm = new TclDownloadManager(this, mPkg);
                dm.download();// 调用下载
                mIsTclDownloading = true;
                ToastUtil.showLongToast(this, R.string.download_preparing);
            }
        }else{
            mAppOperator.download(mAppId);
        }
        saveRecentInfo(new Intent(), 6);
    }

    private void setResultAndFinish() {
        Intent intent = new Intent();
        intent.putExtra("app_id", mAppId);
        setResult(RESULT_CODE, intent);
        finish();
    }

    /**
     * Records the launch intent as type 3 before starting it; a false argument would only record.
     * No launch intent means the package has no launchable activity, and a toast reports failure.
     */
    private void startActivity(boolean isLauncher) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(mPkg);
        if (intent != null) {
            int flags = Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK;
            intent.setFlags(flags);
            saveRecentInfo(intent, 3);
            if (isLauncher)
                startActivity(intent);
        } else {
            ToastUtil.showLongToast(this, R.string.launcher_fail);
        }
    }

    /**
     * Each call writes playCount 1 and the current time in milliseconds, and leaves merging with
     * an older entry to insertOrUpdate.
     */
    private void saveRecentInfo(Intent intent, int type) {
        RecentModel rm = RecentModel.getRecentModel(this);
        RecentInfo recent = new RecentInfo();
        recent.appId = mAppId;
        recent.lastPlayTime = new Date().getTime();
        recent.pkg = mPkg;
        recent.playCount = 1;
        recent.setRating(mRating);
        recent.title = mTitle;
        recent.itemType = type;
        recent.intent = intent;
        recent.iconUrl = mIconUrl;
        rm.insertOrUpdate(this, recent);
    }

    /**
     * Keeps exactly one of button and progress bar visible: DOWNLOADING shows progress, the four
     * ready states show the button, others change nothing.
     */
    private IAppOperator.OperatingStateListener mOperatingStateListener = new IAppOperator.OperatingStateListener() {
        @Override
        public void onOperatingStateChange(String appId, IAppOperator.OperatingState state, IAppOperator.OperatingException operatingException) {
            Log.d(TAG, "--->onOperatingStateChange::" + state);
            // Changes of other apps are reported here too; only this page's app moves the button.
            if (!appId.equals(mAppId)) {
                return;
            }
            switch (state) {
            case DOWNLOADING:
                mLauncherBtn.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);
                break;
            case LAUNCHABLE:
            case INSTALLABLE:
            case DOWNLOADABLE:
            case UPGRADABLE:
                mLauncherBtn.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.GONE);
                break;
            default:
                break;
            }
        }
    };
    /**
     * Additions and removals change nothing; state and progress callbacks both go through
     * handleDownloadState.
     */
    private IDldOperator.DldListener mDldListener = new IDldOperator.DldListener() {
        @Override
        public void onDldItemAdd(DldItem dldItem) {
            Log.d(TAG, "--->onDldItemAdd::" + dldItem.getDldState());
        }

        @Override
        public void onDldItemRemove(DldItem dldItem) {
        }

        @Override
        public void onDldStateChange(DldItem dldItem, IDldOperator.DldException dldException) {
            Log.v(TAG, "--->onDldStateChange::" + dldItem.getDldState());
            handleDownloadState(dldItem);
        }

        @Override
        public void onDldProgressChange(DldItem dldItem) {
            Log.v(TAG, "--->onDldProgressChange::" + dldItem.getDldState());
            handleDownloadState(dldItem);
        }
    };

    /**
     * The same listener instances must be passed to removeListening, or the operators would keep
     * calling this destroyed page.
     */
    private void startListening() {
        mAppOperator.addOperatingStateListener(mOperatingStateListener);
        mDldOperator.addDldListener(mDldListener);
    }

    private void removeListening() {
        mAppOperator.removeOperatingStateListener(mOperatingStateListener);
        mDldOperator.removeDldListener(mDldListener);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, which matches neither constant.
            int state = intent.getIntExtra("state", 0);
            if (TCL_DOWNLOAD_INSTALL_NO_MATCH_APP.equals(intent.getAction())) {
                mIsTclDownloading = false;
            } else if (TCL_DOWNLOAD_INSTALL_RECEIVER.equals(intent.getAction())) {
                // State 5 clears the flag, state 1 keeps it, and any other value, such as 0 or a
                // failure code, clears it.
                if (state == INSTALL_SUCCESSFUL) {
                    mIsTclDownloading = false;
                } else if (state != DOWNLOAD_SUCCESSFUL) { // 当安装失败或下载失败时
                    mIsTclDownloading = false;
                }
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy, so the flag can only be cleared while
     * the page exists.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter(TCL_DOWNLOAD_INSTALL_RECEIVER);
        intentFilter.addAction(TCL_DOWNLOAD_INSTALL_NO_MATCH_APP);
        registerReceiver(mReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        unregisterReceiver(mReceiver);
    }

    private void handleDownloadState(DldItem dldItem) {
        // Downloads of other apps are reported here too; their end leaves this page alone.
        if (!dldItem.getId().equals(mAppId)) {
            return;
        }
        // QUEUING is ignored here, unlike bindDownloadState; COMPLETE and ERROR both restore the
        // button with a toast.
        switch (dldItem.getDldState()) {
        case DOWNLOADING:
            setProgress(dldItem);
            break;
        case COMPLETE:
            ToastUtil.showLongToast(this, R.string.waiting_for_installing);
            mLauncherBtn.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
            break;
        case ERROR:
            ToastUtil.showLongToast(this, R.string.get_down_info_error);
            mLauncherBtn.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }
    
    private void setProgress(DldItem dldItem){
        // A second filter by package name, so an item with a matching id but another package
        // leaves the bar alone.
        if(mPkg.equals(dldItem.getPkgName())){
            // The views are swapped only when the bar is hidden, so repeated progress calls just
            // update the value.
            if(mProgress.getVisibility() == View.GONE ){
                mLauncherBtn.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);
            }
            // Multiplying before dividing keeps the percent exact in whole numbers; 30 of 120
            // gives 25, and a total of 0 shows 0 instead of dividing by zero.
            int progress = dldItem.getTotalSize() == 0 ? 0 :(int)(dldItem.getDldedSize() * 100 / dldItem.getTotalSize()) ;
            mProgress.setProgress(progress);
        }
    }
}

/*
 * Hosts the game-browsing screen. onCreate starts two in-package services, registers a
 * SharedTvPlay object with AppStore and binds to it, then builds a full-screen layout, the tab
 * host and the image fetcher that cell adapters later borrow through getImageFetcher. Checks from
 * Utils decide how the bottom key-hint bar and the store icon look. The update agent is asked for
 * a newer build; when one is reported, the APK is downloaded into a storage-dependent folder. Its
 * package name and signatures are then compared with the running app, and only a match is handed
 * to InstallManager.
 */
package com.talvora.tvplay.ui.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.talvora.app.keyadapter.Utils;
import com.talvora.sdk.appstore.AppStore;
import com.talvora.sdk.download.DownloadConfig;
import com.talvora.sdk.download.DownloadException;
import com.talvora.sdk.download.DownloadProperty;
import com.talvora.sdk.download.DownloadTask;
import com.talvora.sdk.install.IInstaller;
import com.talvora.sdk.install.InstallConfig;
import com.talvora.sdk.install.InstallException;
import com.talvora.sdk.install.InstallManager;
import com.talvora.sdk.install.InstallType;
import com.talvora.sdk.utils.IBindable;
import com.talvora.tvplay.R;
import com.talvora.tvplay.SharedTvPlay;
import com.talvora.tvplay.common.ToastUtil;
import com.talvora.tvplay.common.Utilities;
import com.talvora.tvplay.provider.NetDataModel;
import com.talvora.tvplay.ui.fragment.TabContentProgress;
import com.talvora.tvplay.util.ImageCache;
import com.talvora.tvplay.util.ImageFetcher;
import com.talvora.tvplay.widget.FragmentTabHost;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.util.Arrays;

public class FindGames extends BasicActivity implements
        TabHost.OnTabChangeListener {

    protected static final boolean DEBUG = true;
    private static final String TAG = FindGames.class.getSimpleName();

    public static final String EXTRA_IMAGE = "extra_image";

    private static final String IMAGE_CACHE_DIR = "images";
    /**
     * Action for the key adapter service; onCreate pins it to this package with setPackage, since
     * newer Android releases reject implicit intents passed to startService.
     */
    private static final String KEY_ADAPTER_SERVICE = "talvora.intent.action.KEY_ADAPTER_SERVICE";

    public static final String HOT = "Hot";
    public static final String CAT = "Cat";
    public static final String RECENT = "Recent";
    public static final String SPORT = "Sport";
    public static final String LEISURE = "Leisure";

    private FragmentTabHost mTabHost;
    /**
     * Built in setupView with half the longer screen side as its requested image size, lent to
     * cell adapters through getImageFetcher, and its cache is closed in onDestroy.
     */
    private ImageFetcher mImageFetcher;

    private NetDataModel mNetDataModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.updateOnlineConfig(this);
        startAccountService();

        // SharedTvPlay wraps the store's app and download operators and is stored under the key
        // "SHAREDTVPLAY" before bind is called.
        SharedTvPlay shared = new SharedTvPlay(this,
                AppStore.instance(this).appOperator(),
                AppStore.instance(this).dldOperator());
        AppStore.instance(this).setSharedObject("SHAREDTVPLAY", shared);
        AppStore.instance(this).bind(new IBindable.BindResponse() {

            @Override
            public void onBindSuccessful() {
            }

            // A failed bind is raised as an unchecked exception from this callback; a successful
            // bind needs no action.
            @Override
            public void onBindFailed() {
                throw new RuntimeException();
            }
        });

        // Must run before setContentView, because Android throws if a window feature is requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        startService(new Intent(KEY_ADAPTER_SERVICE).setPackage(getPackageName()));

        setContentView(R.layout.find_games);

        TextView tv_ver = (TextView) findViewById(R.id.tvplay_version);
        // Appends the installed versionName after the version label; if the lookup fails, the
        // trace is printed and the view keeps its layout text.
        try {
            tv_ver.append(getString(R.string.version)
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView tv = (TextView) findViewById(R.id.rocker_discreption);
        // Joins three string resources into one styled text, with only the middle piece wrapped in
        // a font tag so it alone renders green.
        Spanned discri = Html.fromHtml(getString(R.string.hand_handle_rock_shake)
                + "<font color='#00FF00'>" + getString(R.string.hand_handle_rock) + "</font>"
                + getString(R.string.hand_handle_show));
        tv.setText(discri);

        // setupView and setHandlePrompt look up views in the inflated layout, so they have to
        // follow setContentView.
        setupView();
        setHandlePrompt();
        registerUpdateListener();
    }

    /**
     * When Utils.isQvod holds, four hint views drop their image background and show text instead,
     * and the store icon switches to its alternate drawable. When Utils.isHisense holds, the whole
     * bottom bar is hidden; otherwise only the default store icon is set.
     */
    public void setHandlePrompt() {
        if (Utils.isQvod(this)) {
            TextView key_A = (TextView) findViewById(R.id.three_img);
            key_A.setBackgroundDrawable(null);
            key_A.setText(getString(R.string.key_A));

            TextView key_back = (TextView) findViewById(R.id.nine_img);
            key_back.setBackgroundDrawable(null);
            key_back.setText(getString(R.string.key_back));

            TextView key_home = (TextView) findViewById(R.id.ten_img);
            key_home.setBackgroundDrawable(null);
            key_home.setText(getString(R.string.key_start));

            TextView click_A = (TextView) findViewById(R.id.click_confirm);
            click_A.setBackgroundDrawable(null);
            click_A.setText(getString(R.string.key_A));

            ImageView appstore_icon = (ImageView) findViewById(R.id.appstore_crank_icon);
            appstore_icon.setBackgroundDrawable(null);
            appstore_icon.setBackgroundResource(R.drawable.appstore_qvod_icon);
        } else if (Utils.isHisense(this)) {
            LinearLayout bottom_bar = (LinearLayout) findViewById(R.id.home_bottom_bar);
            bottom_bar.setVisibility(View.GONE);
        } else {
            ImageView appstore_icon = (ImageView) findViewById(R.id.appstore_crank_icon);
            appstore_icon.setBackgroundDrawable(null);
            appstore_icon.setBackgroundResource(R.drawable.appstore_icon);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    private void startAccountService() {
        Intent intent = new Intent("talvora.intent.action.ACCOUNT").setPackage(getPackageName());
        startService(intent);
    }

    /**
     * Uses a hidden Download directory on external storage when it is both mounted and writable,
     * else the app's internal data path. The update flow calls this twice, so both calls agree
     * unless the storage state changes in between.
     */
    private String getUpdateAppFilePath() {
        return Utilities.isSdcardMounted() && Utilities.isSdcardCanWrite() ? Utilities
                .getSdcardAbsolutePath() + File.separator + ".talvora" + File.separator + "Download"
                : "/data/data/com.talvora.tvplay";
    }

    private void registerUpdateListener() {
        // With auto popup off, the response goes only to the listener below, and checks are
        // allowed on any network, not just Wi-Fi.
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                if (updateStatus == 0) { // has update
                    Toast.makeText(FindGames.this, getString(R.string.update_promt),
                            Toast.LENGTH_LONG).show();
                    // Any earlier TvPlay.apk in the target folder is removed first; the delete
                    // result is only logged, so a missing file (false) does not stop the download.
                    File file = new File(getUpdateAppFilePath(), "TvPlay.apk");
                    boolean dt = file.delete();
                    Log.i(TAG, "Delete: result-->" + dt);
                    // The download is keyed "UPDATE_PKG" and saved under the fixed name TvPlay.apk
                    // in the same folder the delete targeted.
                    DownloadProperty updateProperty = new DownloadProperty.Builder(
                            "UPDATE_PKG", updateInfo.path).setFilename("TvPlay.apk").build();
                    DownloadConfig config = DownloadConfig.defaultConfig();
                    config.setDownloadPath(getUpdateAppFilePath());
                    final DownloadTask task = new DownloadTask(FindGames.this,
                            config, updateProperty);
                    task.addDownloadTaskListener(new DownloadTask.DownloadTaskListener() {

                        @Override
                        public void onDownloadStateChange(DownloadTask dt,
                                DownloadTask.DownloadState state, DownloadException de) {
                            Log.i(TAG, "DLD_STATE: " + state);
                            if (DownloadTask.DownloadState.COMPLETE == state) {
                                Log.d(TAG, "Download complete...");
                                // Passing false for ownerOnly makes the file readable by every
                                // user, so another process such as the installer can open it when
                                // it sits in internal storage.
                                file.setReadable(true, false);
                                // The path is rebuilt from the task's own download property
                                // instead of reusing file.
                                final File apk = new File(dt.getDownloadProperty().getDownloadPath()
                                        + File.separator
                                        + dt.getDownloadProperty().getFilename());
                                // Download callbacks come on a worker thread; toasts need the
                                // main thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        procUpgrade(apk);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onDownloadPropertyChange(DownloadTask dt,
                                DownloadProperty property) {
                        }
                    });
                    task.download();
                }
            }
        });
    }

    /**
     * Returns true only when the archive parses, carries at least one signature, declares this
     * app's package name, and has a signature array equal to the installed app's; any lookup
     * failure yields false.
     */
    private boolean isSignedLikeThisApp(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Arrays.equals needs the same length and order, so an archive with an extra or
            // reordered signature is refused.
            return installed.signatures != null
                    && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reached through runOnUiThread. A package that fails the signature check is logged and
     * reported with a toast, and it never reaches InstallManager.
     */
    private void procUpgrade(File file) {
        if (!isSignedLikeThisApp(file)) {
            Log.w(TAG, "Update package signature does not match: " + file);
            ToastUtil.showLongToast(FindGames.this, getString(R.string.update_failed));
            return;
        }
        InstallManager im = new InstallManager(this, new InstallConfig());
        im.install(file, getPackageName(), InstallType.APK, new IInstaller.InstallResponse() {

            @Override
            public void onStepStart(String step) {

            }

            @Override
            public void onProgressChange(String step, int percent) {

            }

            @Override
            public void onFailed(InstallException ie) {
                // Only a failure is shown to the user; the step, progress and completion callbacks
                // do nothing.
                ToastUtil.showLongToast(FindGames.this, getString(R.string.update_failed));
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void setupView() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Takes the longer side whatever the rotation, e.g. 1920x1080 gives height 1920 and
        // reqSize 960.
        int height = dm.heightPixels > dm.widthPixels ? dm.heightPixels : dm.widthPixels;
        int reqSize = height / 2;
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        FrameLayout ll = (FrameLayout) LayoutInflater.from(this).inflate(
                R.layout.tab_progressbar, null);
        // Starts with a single tab that has an empty tag, the inflated progress layout as its
        // indicator and TabContentProgress as its content.
        mTabHost.addTab(mTabHost.newTabSpec("").setIndicator(ll), TabContentProgress.class, null);

        mNetDataModel = new NetDataModel(this);
        // Hands the tab host to NetDataModel together with the key "Special_-1" and the arguments
        // 0 and 100.
        mNetDataModel.loadCategoryAndTitle("Special_-1", 0, 100, mTabHost);
        mTabHost.setOnTabChangedListener(this);

        final ImageCache.ImageCacheParams imageCacheParams = new ImageCache.ImageCacheParams(
                this, IMAGE_CACHE_DIR);
        imageCacheParams.setMemCacheSizePercent(this, 0.10f);
        mImageFetcher = new ImageFetcher(this, reqSize);
        mImageFetcher.addImageCache(getSupportFragmentManager(),
                imageCacheParams);
        mImageFetcher.setImageFadeIn(false);
    }

    @Override
    public void onTabChanged(String tabId) {

    }

    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // setupView, which onCreate calls, always assigns mImageFetcher, so the cache can be
        // closed here.
        mImageFetcher.closeCache();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the root frame's background once the window detaches, dropping its drawable
        // reference.
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.parent);
        frameLayout.setBackgroundDrawable(null);
    }

}

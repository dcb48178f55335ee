/*
 * Loads and shows one ad per manager inside an Android Activity. Setup comes from init or from the
 * manifest meta-data read by onLoadConfig, and goes into static state that every instance shares:
 * the Activity reference, SysConfig, screen size, text size and user-agent strings. sendRequest
 * starts an AdServerConnectionTask, which is given this manager. notifyAdReceived builds the view
 * and starts a worker thread that downloads the image; the worker hands the image to mHandler, and
 * showAdView displays it, arms the cover-ad timer and uploads PV logs. Failures go through
 * notifyAdFailedToReceiveAd, which posts GET_ADS_ERROR so the cover listener is told the ad was
 * not shown.
 */
package tv.huan.sdk.ad.dataprocessing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dalvik.system.VMRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import tv.huan.sdk.ad.javabean.AdRequest;
import tv.huan.sdk.ad.javabean.AdType;
import tv.huan.sdk.ad.javabean.AdsInformation;
import tv.huan.sdk.ad.javabean.ClickUrlModel;
import tv.huan.sdk.ad.javabean.ContentModel;
import tv.huan.sdk.ad.javabean.SysConfig;
import tv.huan.sdk.ad.log.AdsLog;
import tv.huan.sdk.ad.log.AdsUploadPVLog;
import tv.huan.sdk.ad.network.AdServerConnectionTask;
import tv.huan.sdk.ad.network.FlushedInputStream;
import tv.huan.sdk.ad.network.HttpConnection;
import tv.huan.sdk.ad.utils.AdsUtils;
import tv.huan.sdk.ad.view.AdImageView;
import tv.huan.sdk.ad.view.AdView;
import tv.huan.sdk.ad.view.AdsShowTimer;
import tv.huan.sdk.ad.view.VideoDialog;
import tv.huan.sdk.ad.view.gif.GifMovieView;
import tv.huan.sdk.auth.HuanUserAuth;
import tv.huan.sdk.auth.UserAuth;

/**
 * @func: 广告管理类，主要负责广告资源的处理．
 */
@SuppressLint("NewApi")
public class AdManager {

	/**
	 * 广告点击类型
	 */
	public enum AdClickType {
		NO_ACTION, ENLARGE_IMGAE, LAUNCH_APPLICATION, LAUNCH_BROWSER, INSTALL_APPLICATION, PLAY_VIDEO
	};

	/**
	 * 广告展示时长回调
	 */
	public interface OnCoverAdCompletionListener {
		/**
		 * shown is true when dismissAdView closes a cover ad and false when a cover ad fails
		 * through GET_ADS_ERROR.
		 */
		void onAdCompletion(boolean shown);
	}

	/**
	 * 广告视频播放完成回调
	 */
	public interface OnVideoCompletionListener {
		void onCompletion();
	}

	// AdServerConnectionTask类的引用
	private AdServerConnectionTask mAdTask = null;
	// 广告发生错误现在的引用
	private AdRequest.ErrorCode mErrorCode = null;
	// 渲染好的广告要添加的父视图
	private View parentView = null;
	/**
	 * Static and shared by all instances; it is never reset to false, so setup runs at most once
	 * per process.
	 */
	private static boolean configLoaded = false;

	/**
	 * 广告初始化
	 * 
	 * @param context
	 */
	public static void init(Context context, String app_id, String c1) {
		// Setting configLoaded here makes onLoadConfig skip the manifest lookup. The context must be an
		// Activity.
		configLoaded = true;
		// The Activity reference is static, so this call, and every constructor after it, replaces
		// the Activity that all managers use.
		mActivityRef = new WeakReference<Activity>((Activity) context);
		sc = new SysConfig(context, app_id, c1);
		// Fills the WebView UA, screen size, text size and the custom UA before any request is
		// sent.
		getdevicesinfo(context);
		AdsUtils.setPackegeInstallFlag(context);
	}

	/**
	 * 加载配置项
	 */
	public final synchronized boolean onLoadConfig() {
		
		// configLoaded is set only once the config is built, so a failed read is tried again by the
		// next call.
		synchronized (AdView.mylock) {
			if (!configLoaded) {
				Activity activity = getActivity();
				if (activity == null) {
					return false;
				}
				String pname = activity.getPackageName();
				ApplicationInfo ai = null;
				try {
					// GET_META_DATA is required; without it ApplicationInfo.metaData is not filled
					// in and the key lookup below would fail.
					ai = activity.getPackageManager().getApplicationInfo(pname, PackageManager.GET_META_DATA);
				} catch (PackageManager.NameNotFoundException e) {
					AdsLog.errorLog("NameNotFoundException:没有找到该包名的系统配置文件！");
					return false;
				}
				if (ai == null) {
					AdsLog.errorLog("广告初始化失败！");
					return false;
				}
				Bundle bundle = ai.metaData;

				if (bundle == null) {
					AdsLog.errorLog("广告初始化失败！");
					return false;
				}

				// The app key comes from a meta-data entry of the manifest's application element;
				// any missing step logs and returns false.
				Object appKey = bundle.get("HUAN_AD_MY_APP_KEY");

				if (appKey == null) {
					AdsLog.errorLog("广告初始化失败！");
					return false;
				}

				// Unlike init, the c1 value is empty on this path.
				sc = new SysConfig(mActivityRef.get(), appKey.toString(), "");
				// getdevicesinfo locks AdView.mylock again; Java locks are reentrant, so nesting
				// it inside this block cannot deadlock.
				getdevicesinfo(activity);
				AdsUtils.setPackegeInstallFlag(activity);
				configLoaded = true;
			}
		}
		return configLoaded;
	}

	/* 展示类型 */
	private AdType mAdType = null;
	// 获取广告信息
	private AdsInformation mAdsInformation;
	//广告类型
	public AdType getmAdType() {
		return mAdType;
	}

	/**
	 * Casts the context to Activity and overwrites the shared static reference, so the newest
	 * manager's Activity is used by every instance.
	 */
	public AdManager(AdType adtype, Context context) {
		mActivityRef = new WeakReference<Activity>((Activity) context);
		mAdType = adtype;
	}

	// 系统配置信息
	private static SysConfig sc = null;

	public SysConfig getSc() {
		return sc;
	}

	private OnVideoCompletionListener onVideoCompletionListener;

	/**
	 * Reports whether setup has run, through either init or onLoadConfig.
	 */
	public static boolean isPattern() {
		return configLoaded;
	}
	// 一般情况下WebView的标示字符串
	private static String WebViewUA = null;

	// 获取屏幕的宽
	private static int screenWidth = 0;
	// 获取屏幕的高
	private static int screenHeight = 0;

	// 请求服务器时自定义的 UserAgent
	private static String HuanUserAgentString = null;
	/**
	 * Stays 0 until getdevicesinfo has read the default display.
	 */
	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * Double-checked locking on WebViewUA: the unlocked test skips the lock once setup is done,
	 * and the locked test stops two threads from both running it.
	 */
	private static void getdevicesinfo(Context context) {
		if (WebViewUA == null) {
			synchronized (AdView.mylock) {
				if (WebViewUA == null) {
					// 1.UA
					WebView m_webView = new WebView(context);
					WebSettings set = m_webView.getSettings();
					// The platform user-agent is read once from a WebView built only for this
					// purpose.
					WebViewUA = set.getUserAgentString();
					// 2.屏幕尺寸

					Display dis = ((Activity) context).getWindowManager().getDefaultDisplay();
					// Returning here leaves WebViewUA set, so later calls skip this block and the
					// screen size stays 0.
					if (dis == null)
						return;

					screenWidth = dis.getWidth();
					screenHeight = dis.getHeight();
					// Any height above 720 (1080 included) raises textSize from 24 to 36; a 720
					// display keeps 24.
					if(screenHeight == 1080 || screenHeight > 720){
						textSize = 36;
					}

					// 构造UA字符串
					UserAuth userAuth = HuanUserAuth.getdevicesinfo(context, null);
					// 没有设备号时不构造UA
					if (userAuth.getDeviceNum() != null
							&& !userAuth.getDeviceNum().equalsIgnoreCase("")) {
						// The string takes the form
						// #2.0#TM/DevModel/MODELRELEASE/webkit1.0.2/1920*1080(deviceNum,didtoken;,huanId,huanToken)
						// for a 1920×1080 screen; it stays null when no device number exists.
						try {
							StringBuffer UserAgent = new StringBuffer();
							UserAgent.append("#2.0#");
							UserAgent.append(userAuth.getTM() + "/");
							UserAgent.append(userAuth.getDevModel() + "/");
							UserAgent.append(Build.MODEL + Build.VERSION.RELEASE
									+ "/");
							UserAgent.append("webkit1.0.2/");
							UserAgent.append(screenWidth + "*" + screenHeight + "(");
							UserAgent.append(userAuth.getDeviceNum() + ","
									+ userAuth.getDidtoken() + ";");
							UserAgent.append(",");
							UserAgent.append(userAuth.getHuanId() + "," + userAuth.getHuanToken() + ")");
							HuanUserAgentString = UserAgent.toString();
						} catch (Exception e) {
							AdsLog.errorLog(e.toString());
						}
					}

				}
			}
			// Logs "null" when the custom UA was not built.
			AdsLog.debugLog("" + HuanUserAgentString);
		}
	}

	// 预处理广告
	public final synchronized void sendRequest(AdRequest adRequest, AdView av) {
		// getActivity is not checked for null here, so the Activity must still be alive when this
		// is called.
		Activity activity = getActivity();
		if (activity.isFinishing() || !AdsUtils.isRootActivity(activity)) {
			AdsLog.errorLog("Send advertising request failed！ ");
			return;
		}
		if (mAdType == null) {
			AdsLog.errorLog("Advertising id cannot be the null");
		} else {
			AdsLog.debugLog("The height of the equipment is " + screenHeight);
			// On displays taller than 720 px, four ad types are switched to their 1080 ad-space
			// ids; other types keep their current id.
			if (screenHeight == 1080 || screenHeight > 720) {
				String adstypeid = null;

				if (mAdType == AdType.BOTTOM_BANNER_ADS) {
					adstypeid = "HUAN-SDK-DBTLGGX-1080";
				} else if (mAdType == AdType.BUTTON_ADS) {
					adstypeid = "HUAN-SDK-ANGG-1080";
				} else if (mAdType == AdType.IMGAE_BUFFER_ADS) {
					adstypeid = "HUAN-SDK-FMGG-1080";
				} else if (mAdType == AdType.TOP_ADS) {
					adstypeid = "HUAN-SDK-DBTLGGS-1080";
				}
				if (adstypeid != null) {
					// AdType is an enum, so the id is set on the shared constant and stays for
					// every later use of that type.
					mAdType.setADS_TYPE_ID(adstypeid);
				}
			}
			// Asks the Dalvik runtime for a 4 MB (1024*1024*4) minimum heap and a 0.75 target
			// utilization before images are decoded.
			int newSize = 1024 * 1024 * 4;
			VMRuntime.getRuntime().setMinimumHeapSize(newSize);
			VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);
			// A new load starts without the error of an earlier one.
			mErrorCode = null;
			// A fresh task is made for each request, since an AsyncTask can be executed only once.
			mAdTask = new AdServerConnectionTask(this);
			mAdTask.execute(adRequest);
			// The target view is stored for createView; the cover path passes null here.
			adView = av;
		}

	}

	/**
	 * The reference is weak, so this returns null once the Activity has been collected.
	 */
	public final synchronized Activity getActivity() {
		return mActivityRef.get();
	}

	//创建wedgit的根布局页面
	private static WeakReference<Activity> mActivityRef = null;

	// 通知广告失败的信息
	public synchronized void notifyAdFailedToReceiveAd(
			AdRequest.ErrorCode errorCode) {
		Activity activity = getActivity();
		// Nothing is reported when the Activity is gone, finishing or not the root Activity.
		if (activity == null || activity.isFinishing() || !AdsUtils.isRootActivity(activity)) {
			AdsLog.errorLog("The AD showed page has been shut down !");
			return;
		}
		// A null error code is ignored.
		if (errorCode != null) {
			AdsLog.errorLog("Advertising for failure!");
			// Clearing the ad data drops the failed ad, and GET_ADS_ERROR tells the handler's
			// thread to report it.
			setmAdsInformation(null);
			mHandler.sendEmptyMessage(GET_ADS_ERROR);
		}
	}

	// 当收到广告的回调信息
	public synchronized void notifyAdReceived() {
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing() || !AdsUtils.isRootActivity(activity)) {
			AdsLog.errorLog("In the refresh the AD showed that when advertising has been shut down the page!");
			return;
		}
		// Builds the view only while the Activity is still a live root Activity.
		createView(adView);
	}

	// 广告视图对像
	private View mAdInnerView = null;

	/**
	 * Cover ads reuse the content root as the surface; other types get a GifMovieView or an
	 * AdImageView. Then the download runs on a new thread.
	 */
	private final synchronized void createView(AdView av) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		switch (mAdType) {
		case IMGAE_BUFFER_ADS:
			ViewGroup vg = (ViewGroup) activity.findViewById(android.R.id.content);
			if (vg == null) {
				mErrorCode = AdRequest.ErrorCode.INTERNAL_ERROR;
				notifyAdFailedToReceiveAd(mErrorCode);
				break;
			}
			// The first child of android.R.id.content is the layout the app set, and its
			// background later shows the cover image.
			parentView = vg.getChildAt(0);
			break;
		default:
			String path = this.mAdsInformation.getAdsPath();
			// The choice between GIF and bitmap rests only on the path ending in ".gif";
			// isOrNotGif then steers ShowAds and showAdView.
			if (path != null && path.endsWith(".gif")) {
				isOrNotGif = true;
				mAdInnerView = new GifMovieView(activity, this);
			} else {
				isOrNotGif = false;
				mAdInnerView = new AdImageView(activity, mAdType, this);
			}
			break;
		}
		if (av != null && mAdInnerView != null) {
			// 广告出现时飞入的动画效果
			if (mAdType == AdType.IMGAE_BUFFER_ADS) {
				AnimationSet animationSet = new AnimationSet(true);
				// Scales X from 0 to 1 while Y stays at 1, pivoting on the view's centre, so the
				// ad widens in from the middle over 1000 ms.
				ScaleAnimation sa = new ScaleAnimation(0f, 1.0f, 1.0f, 1.0f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				sa.setDuration(1000);
				animationSet.addAnimation(sa);
				mAdInnerView.startAnimation(animationSet);
			}
			// A GIF view is added in showAdView after its bytes are set, not here.
			if (!isOrNotGif) {
				av.addView(mAdInnerView);
			}

		}

		// The download runs off the calling thread; results come back through mHandler.
		new Thread(new ShowAds()).start();
	}

	// 转换后的图片
	private WeakReference<Bitmap> bm = null;
	// Gif类型的byte[]对象
	private byte[] gifBytes = null;
	// 需要显示的drawable
	private WeakReference<Drawable> drawable = null;
	// 是否是GIF
	private Boolean isOrNotGif = false;

	/**
	 * Worker that fetches the ad image over HTTP and posts REFRESH_VIEW_UI. Every failure goes to
	 * notifyAdFailedToReceiveAd with INTERNAL_ERROR, and the stream is closed in each case.
	 */
	private final class ShowAds implements Runnable {
		@Override
		public void run() {
			AdType adType = getmAdType();
			if (mAdsInformation == null) {
				mErrorCode = AdRequest.ErrorCode.INTERNAL_ERROR;
				notifyAdFailedToReceiveAd(mErrorCode);
				return;
			}
			InputStream in = null;
			Drawable back = null;
			switch (adType) {

			case IMGAE_BUFFER_ADS:

				try {
					in = HttpConnection.getInputStream(mAdsInformation
							.getAdsPath());
					if (in == null) {
						// A null stream is turned into an exception so that it shares the failure
						// path below.
						throw new Exception();
					}
					// "background.jpg" is only the source name given to Drawable.createFromStream.
					back = Drawable.createFromStream(new FlushedInputStream(
							in), "background.jpg");
					// The field keeps only a weak reference; the message holds the image until the
					// handler has run showAdView.
					drawable = new WeakReference<Drawable>(back);
					mHandler.sendMessage(mHandler.obtainMessage(REFRESH_VIEW_UI, back));

				} catch (Exception e) {
					mErrorCode = AdRequest.ErrorCode.INTERNAL_ERROR;
					notifyAdFailedToReceiveAd(mErrorCode);
					AdsLog.errorLog("Exception:BACKGROUND_ADS "
							+ e.getMessage());
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				break;
			default:
				Bitmap b = null;
				try {
					in = HttpConnection.getInputStream(mAdsInformation
							.getAdsPath());
					if (in == null) {
						throw new Exception();
					}
					if (isOrNotGif) {
						// GIF bytes are kept in a field, so b stays null and the message carries
						// no object; showAdView reads gifBytes.
						gifBytes = AdsUtils.streamToBytes(in);
					} else {
						b = BitmapFactory
								.decodeStream(new FlushedInputStream(in));
						// Same handoff as the cover path: the message holds the bitmap. A null from
						// decodeStream ends in showAdView's failure branch.
						bm = new WeakReference<Bitmap>(b);
					}
					mHandler.sendMessage(mHandler.obtainMessage(REFRESH_VIEW_UI, b));
				} catch (Exception e) {
					mErrorCode = AdRequest.ErrorCode.INTERNAL_ERROR;
					notifyAdFailedToReceiveAd(mErrorCode);
					AdsLog.errorLog("Exception" + e.getMessage());
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
		}
	}

	// 关闭廣告界面
	public final synchronized void dismissAdView() {
		if (mAdType == AdType.IMGAE_BUFFER_ADS) {
			// The cover listener must be set before this runs, or the call throws
			// NullPointerException.
			onCoverAdCompletionListener.onAdCompletion(true);
			mAdInnerView = null;
		}
		// 关闭动态广告的视图
		if (adView != null && mAdType == AdType.BOTTOM_BANNER_ADS) {
			adView.removeAllViews();
		}
	}

	private final void uploadPVLog() {
		// Sends two PV records, one for the exposure URL set and one for the second-hop exposure
		// set, under the lock shared with setup.
		synchronized (AdView.mylock) {
			// 记录广播曝光消息
			new AdsUploadPVLog.Builder(mAdsInformation.getSpotPvm(), this)
					.build();
			// 记录广播二跳曝光消息
			new AdsUploadPVLog.Builder(mAdsInformation.getSpotPvtpm(), this)
					.build();
		}
	}

	public Boolean getIsOrNotGif() {
		return isOrNotGif;
	}

	// 复写该类的所有Handler中对信息的处理
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_ADVIEW_NUM:
				sendMessageDelayed(mHandler.obtainMessage(REFRESH_ADVIEW_NUM), 10010L);
				break;
			case GET_ADS_ERROR:
				// Only cover ads report failure to the listener.
				if(mAdType == AdType.IMGAE_BUFFER_ADS)
					onCoverAdCompletionListener.onAdCompletion(false);
				break;
			case REFRESH_VIEW_UI:
				showAdView();
				break;
			case REFRESH_LUNSHUA_VIEW_UI:
				showAdView();
				break;
			}
			super.handleMessage(msg);
		}

	};

	// 封面广告展示完成回调
	private OnCoverAdCompletionListener onCoverAdCompletionListener;

	// 展示广告
	private final synchronized void showAdView() {
		// Runs from mHandler after ShowAds has finished. It returns early with no PV log when the
		// Activity is gone or the image was not kept.
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		if (activity.isFinishing() || !AdsUtils.isRootActivity(activity)) {
			AdsLog.errorLog("Advertising pages in display advertising is closed!");
			return;
		}
		switch (mAdType) {
		case IMGAE_BUFFER_ADS:
			if (drawable == null) {
				mErrorCode = AdRequest.ErrorCode.INTERNAL_ERROR;
				notifyAdFailedToReceiveAd(mErrorCode);
				AdsLog.errorLog("Cover advertising for failure !");
				return;
			}
			// A weak reference can be cleared before this runs, so an empty reference counts as a
			// failed load.
			if (drawable.get() == null) {
				AdsLog.errorLog("Cover advertising for failure !");
				mErrorCode = AdRequest.ErrorCode.INTERNAL_ERROR;
				notifyAdFailedToReceiveAd(mErrorCode);
				return;
			}
			// 检测父布局是否为空
			if (parentView != null) {
				parentView.setBackgroundDrawable(drawable.get());
				// The posted task runs after this message, once the background has been set; it
				// then drops the field's reference to the drawable.
				parentView.post(new Runnable() {
					@Override
					public void run() {
						System.gc();
						drawable.clear();
						drawable = null;
					}
				});

			}
			break;
		default:
			// The view was made as a GifMovieView in createView, since isOrNotGif was already true
			// there.
			if (isOrNotGif) {
				((GifMovieView) mAdInnerView).setGifImage(gifBytes);
			} else {
				if (bm == null) {
					mErrorCode = AdRequest.ErrorCode.INTERNAL_ERROR;
					notifyAdFailedToReceiveAd(mErrorCode);
					return;
				}
				if (bm.get() == null) {
					mErrorCode = AdRequest.ErrorCode.INTERNAL_ERROR;
					notifyAdFailedToReceiveAd(mErrorCode);
					return;
				}
				AdImageView adImageView = (AdImageView) mAdInnerView;
				adImageView.setImageBitmap(bm.get());
			}
			break;
		}
		if (isOrNotGif) {
			// The flag is reset after the GIF view is added, so this add happens once per shown
			// GIF.
			isOrNotGif = !isOrNotGif;
			if (adView != null && mAdInnerView != null) {
				Log.e("ss", "添加视图了");
				adView.addView(mAdInnerView);
			}

		}
		int showTime = mAdsInformation.getAdsShowTime();
		// 封面广告按展示时长定时关闭
		if (getmAdType() == AdType.IMGAE_BUFFER_ADS && showTime > 0) {
			mTimer = new AdsShowTimer(this);
			// showTime is in seconds; for example, 5 arms AdsShowTimer after 5000 ms on the
			// handler's thread.
			mHandler.postDelayed(mTimer, showTime * 1000L);
		}
		// PV logs are uploaded only while mErrorCode is null; sendRequest clears it for each load.
		if(mErrorCode == null){
			// Marks the ad as shown before its PV records are sent.
			mAdsInformation.setHasLoaded(true);
			// 上传PV记录
			uploadPVLog();
		}
	}

	public void setImageData(Drawable[] data) {
		// Only a weak reference is kept, so the caller must hold the array for as long as it is
		// needed.
		imageData = new WeakReference<Drawable[]>(data);
	}

	private WeakReference<Drawable[]> imageData = null;

	/**
	 * Entry point for cover ads. It stores the listener, loads config if needed and reuses one
	 * AdRequest. For a cover ad it adds a bold loading label to the content root and sends the
	 * request. Whenever config is loaded, r runs on a new thread for every ad type.
	 */
	public void setOnCoverAdCompletionListener(OnCoverAdCompletionListener cdl,
			Runnable r) {
		this.onCoverAdCompletionListener = cdl;
		boolean loaded = true;
		if (!configLoaded) {
			loaded = onLoadConfig();
		}

		if (loaded) {
			// The request object is made once and reused on later calls.
			if (mAdRequest == null) {
				mAdRequest = new AdRequest();
			}
			if (mAdType == AdType.IMGAE_BUFFER_ADS) {
				// getActivity must be non-null here, or this call throws.
				ViewGroup vg = (ViewGroup) getActivity().findViewById(android.R.id.content);
				if (null != vg) {
					parentView = vg.getChildAt(0);
					TextView tv1;
					// How the label is placed depends on the root layout type; any other layout
					// type gets no label.
					if(parentView instanceof LinearLayout){
						((LinearLayout)parentView).setOrientation(LinearLayout.HORIZONTAL);
						((LinearLayout)parentView).setGravity(Gravity.RIGHT);
						tv1 = new TextView(getActivity());
						tv1.setPadding(0, 20, 45, 0);
						tv1.setGravity(Gravity.CENTER);
						tv1.setTextColor(Color.argb(150, 255, 255, 255));
						tv1.setTextSize(textSize);
						tv1.setText(Html.fromHtml ( "<B>加载中......</B>" ));
						((LinearLayout)parentView).addView(tv1);
					}else if(parentView instanceof FrameLayout){
						FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);
						p1.gravity = Gravity.RIGHT;
						tv1 = new TextView(getActivity());
						tv1.setGravity(Gravity.CENTER);
						tv1.setTextColor(Color.argb(150, 255, 255, 255));
						tv1.setPadding(0, 20, 45, 0);
						tv1.setTextSize(textSize);
						tv1.setText(Html.fromHtml ( "<B>加载中......</B>" ));
						((FrameLayout)parentView).addView(tv1, p1);
					}else if(parentView instanceof AbsoluteLayout){
						// Places the label at x = screenWidth - 220, y = 20; for a 1920 px screen
						// that is x = 1700.
						AbsoluteLayout.LayoutParams p1 = new AbsoluteLayout.LayoutParams(
								AbsoluteLayout.LayoutParams.WRAP_CONTENT,
								AbsoluteLayout.LayoutParams.WRAP_CONTENT, screenWidth-220, 20);
						tv1 = new TextView(getActivity());
						tv1.setGravity(Gravity.CENTER);
						tv1.setTextColor(Color.argb(150, 255, 255, 255));
						tv1.setTextSize(textSize);
						tv1.setText(Html.fromHtml ( "<B>加载中......</B>" ));
						((AbsoluteLayout)parentView).addView(tv1,p1);
					}else if(parentView instanceof RelativeLayout){
						((RelativeLayout)parentView).setGravity(Gravity.RIGHT);
						tv1 = new TextView(getActivity());
						tv1.setGravity(Gravity.CENTER);
						tv1.setPadding(0, 20, 45, 0);
						tv1.setTextColor(Color.argb(150, 255, 255, 255));
						tv1.setTextSize(textSize);
						tv1.setText(Html.fromHtml ( "<B>加载中......</B>" ));
						((RelativeLayout)parentView).addView(tv1);
					}
					
				}
				// Passing a null AdView leaves createView with no target view, so the cover image
				// is shown only as parentView's background.
				sendRequest(mAdRequest, null);
			}
			// Runs even for ad types other than cover, whenever config is loaded.
			new Thread(r).start();
		}

	}

	private void startVideoAds(Activity activity) {
		ClickUrlModel clickUrlModel = mAdsInformation.getAdsLink();
		if (clickUrlModel != null) {
			String url = clickUrlModel.getClickUrl();
			if (url != null && url.startsWith("http://")) {
				VideoDialog videoDialog = new VideoDialog(activity,
						AdsUtils.getResourcesId(activity), url,
						onVideoCompletionListener, textSize);
				videoDialog.setCancelable(false);
				videoDialog.show();
			}
		}
	}

	/**
	 * Cancels any request in flight and recycles the decoded bitmap. GIF bytes and the cover
	 * drawable are not freed here.
	 */
	public synchronized void removeAllValue() {
		System.gc();
		stopAdServerConnectionTask();
		// 回收图片所在内存存储
		if (null != bm) {
			if (bm.get() != null && !bm.get().isRecycled()) {
				bm.get().recycle();
			}
			bm = null;
		}
	}

	private AdsShowTimer mTimer;
	// 在这里设置轮刷的时间
	private final int timeLun = 15000;

	// 关闭广告请求任务
	private synchronized void stopAdServerConnectionTask() {
		// cancel(true) may interrupt the running task; a task that was already cancelled keeps its
		// reference.
		if (mAdTask != null && !mAdTask.isCancelled()) {
			mAdTask.cancel(true);
			mAdTask = null;
		}
	}


	// 广告请求对象
	private AdRequest mAdRequest = null;
	/**
	 * These codes are the what values of messages that handleMessage handles; codes 3 and 5 both
	 * lead to showAdView.
	 */
	private final static int REFRESH_ADVIEW_NUM = 1;
	private final static int REFRESH_VIEW_UI = 3;
	private final static int GET_ADS_ERROR = 4;
	private final static int REFRESH_LUNSHUA_VIEW_UI = 5;

	// 是否是第一次加载
	private Boolean onload = false;
	private int lunIndex = 0;
	private long nowTime = 0;

	public AdsInformation getmAdsInformation() {
		return mAdsInformation;
	}

	public void setmAdsInformation(AdsInformation mAdsInformation) {
		this.mAdsInformation = mAdsInformation;
	}

	private AdView adView = null;

	private void computeImage() {
		ArrayList<ContentModel> list = mAdsInformation.getAdLunModel().getContent();
		if (null != list && list.size() > 0) {
			if (imageData == null) {
				mErrorCode = AdRequest.ErrorCode.INTERNAL_ERROR;
				notifyAdFailedToReceiveAd(mErrorCode);
			} else {
				Drawable[] data = imageData.get();
				if (data == null) {
					mErrorCode = AdRequest.ErrorCode.INTERNAL_ERROR;
					notifyAdFailedToReceiveAd(mErrorCode);
					Log.i("ss", "db数据为空！");
				} else {
					Drawable drawable = data[lunIndex];
					if (null == drawable) {
						InputStream in = null;
						Drawable lunDrawable = null;
						String url = list.get(lunIndex).getSrc();
						try {
							in = HttpConnection.getInputStream(url);
							if (in == null) {
								throw new Exception();
							}
							lunDrawable = Drawable.createFromStream(in, "lunbo");
							Log.e("mine", "set Drawable is " + lunDrawable);
							data[lunIndex] = lunDrawable;
							if (lunIndex == 0) {
								mHandler.sendEmptyMessage(REFRESH_LUNSHUA_VIEW_UI);
							} else {
								long elapsed = System.currentTimeMillis() - nowTime;
								if (elapsed > timeLun) {
									mHandler.sendEmptyMessage(REFRESH_LUNSHUA_VIEW_UI);
								} else {
									mHandler.sendEmptyMessageDelayed(REFRESH_LUNSHUA_VIEW_UI, timeLun - elapsed);
								}
							}
						} catch (SocketTimeoutException e) {
							mErrorCode = AdRequest.ErrorCode.INTERNAL_ERROR;
							notifyAdFailedToReceiveAd(mErrorCode);
							AdsLog.errorLog("Exception" + e.getMessage());
						} catch (Exception e) {
							if (lunIndex == 0) {
								mErrorCode = AdRequest.ErrorCode.INTERNAL_ERROR;
								notifyAdFailedToReceiveAd(mErrorCode);
								AdsLog.errorLog("Exception" + e.getMessage());
							}
						}
					} else {
						mHandler.sendEmptyMessage(REFRESH_LUNSHUA_VIEW_UI);
					}
				}
			}

		}
	}

	/**
	 * Shared label and video-dialog text size: 24 by default, raised to 36 in getdevicesinfo for
	 * screens taller than 720 px.
	 */
	private static int textSize = 24;

	public static int getTextSize() {
		return textSize;
	}

	/**
	 * Null until getdevicesinfo has built it, and it stays null when the device has no number.
	 */
	public static String getHuanUserAgentString() {
		return HuanUserAgentString;
	}

	/**
	 * The WebView's own user-agent, which stays null until getdevicesinfo has run.
	 */
	public static String getWebViewUA() {
		return WebViewUA;
	}
}

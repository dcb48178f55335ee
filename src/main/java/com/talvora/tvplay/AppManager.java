/*
 * Serves the recent-apps list and the app detail page. It filters stored recent entries by type
 * and install state, and loads store icons from the cache or the network into image views. It also
 * answers package queries, deletes paths and fills a detail page in the background. One lazily
 * created instance is shared through getAppManager. The store info source it needs is fetched on
 * the first icon load and reused after that. The detail task calls back into that shared instance
 * for default images.
 */
package com.talvora.tvplay;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvora.app.keyadapter.Utils;
import com.talvora.sdk.appstore.AppStore;
import com.talvora.sdk.appstore.IInfoSource;
import com.talvora.sdk.appstore.node.App;
import com.talvora.sdk.async.DEResponse;
import com.talvora.tvplay.model.RecentInfo;
import com.talvora.tvplay.provider.RecentModel;
import com.talvora.tvplay.ui.activity.Detail;
import com.talvora.tvplay.util.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class AppManager {
	private static AppManager appManager;
	private IInfoSource  mInfoSource;
	/**
	 * Creation happens under the class lock with a second null check, so callers that race on
	 * first use see the instance made inside the lock.
	 */
	public static AppManager getAppManager(){
		if(appManager==null){
			synchronized (AppManager.class) {
				if(appManager==null){
					appManager=new AppManager();
				}
			}
		}
		return appManager;
	}
	/**
	 * Entries keep the order that queryAllByPlayTime returns. Type 3 stays only while its package
	 * is installed, and types 5 and 6 always stay. Every other type is dropped, including the 7
	 * that SharedTvPlay writes when a package is removed.
	 */
	public List<RecentInfo> loadRecentApps(Context context) {
		List<RecentInfo> recentApps = new ArrayList<RecentInfo>();
	
		List<RecentInfo> apps = RecentModel.getRecentModel(context)
				.queryAllByPlayTime(context);
		for (RecentInfo info : apps) {
			if (info.itemType == 3&&isInstalled(context, info.pkg)) {
				recentApps.add(info);
			}
			if (info.itemType == 5) {
				recentApps.add(info);
			}
			if (info.itemType == 6) {
				recentApps.add(info);
			}
		}
		return recentApps;
	}
	public void setDefaultImage(ImageView img){;
		img.setImageResource(R.drawable.detail_default_img);
	}
	public void setDefaultIcon(ImageView imageView){
		imageView.setImageResource(R.drawable.translucent);
	}
	/**
	 * data must be a String app id, since it is cast without a check, and null data does nothing.
	 * A cached icon is used when present. Otherwise the remote icon is requested and set in the
	 * callback, and a failed request leaves the view as it was.
	 */
	public void loadImage(Context context, Object data
			, final ImageView imageView,RelativeLayout relativeLayout){
		if (data != null) {
			// The info source is looked up once under the class lock and kept for later calls.
			if(mInfoSource == null) {
				synchronized (AppManager.class) {
					if(mInfoSource == null) {
						mInfoSource = AppStore.instance(context).infoSource();
					}
				}
			}
			
			final String appId = (String) data;
			try {
				Bitmap icon = mInfoSource.retrieveCachedAppIcon(appId);
				
				imageView.setImageBitmap(makeSource(icon));
				// The remote callback below uses the same padding, so both ways of loading place
				// the icon alike.
				imageView.setPadding(15, 124, 15, 0);

			} catch (IInfoSource.CacheNotFoundException e) {
				mInfoSource.retrieveRemoteAppIcon(appId, new DEResponse<Bitmap, IInfoSource.InfoSourceException>() {

					@Override
					public void onSuccessful(final Bitmap data) {
						
						imageView.setImageBitmap(makeSource(data));
						imageView.setPadding(15, 124, 15, 0);

					}

					@Override
					public void onFailed(final IInfoSource.InfoSourceException e) {
					}
				});
			}
		}
	
	}
	   /**
	    * Returns a new bitmap half again as tall as the icon, with the icon drawn a quarter of its
	    * height down. Example: a 200x200 icon gives a 200x300 bitmap with the icon from y=50 to
	    * y=250, leaving 50 transparent rows above and below.
	    */
	   private   Bitmap   makeSource(Bitmap originalImage)   {  
           int   width   =   originalImage.getWidth();  
           int   height   =   originalImage.getHeight();  
           Matrix   matrix   =   new   Matrix();  
         
           matrix.preScale(1   ,   -1);
           Bitmap   paddedImage   =   Bitmap.createBitmap(width   ,   (height   +   height   /   2)   ,   Bitmap.Config.ARGB_8888);  
           Canvas   canvas   =   new   Canvas(paddedImage);  
         
           canvas.drawBitmap(originalImage,   0   ,   height   /   4   ,   null);  //将源图画到上1/4处
  
           return     paddedImage;  
       }  
	
	/**
	 * Returns null instead of throwing when pkg is not installed, and isInstalled relies on that
	 * null.
	 */
	public PackageInfo  getPackageInfo(Context context,String pkg){
		PackageInfo info=null;
		 try {
		 info = context.getPackageManager().getPackageInfo(pkg, 0);  
		} catch (PackageManager.NameNotFoundException e) {			
			info=null;
		}
		 return info;
	}
	/**
	 * 判断应用是否安装
	 * @param pkg
	 * @return
	 */
	public boolean isInstalled(Context context,String pkg){
		return getPackageInfo(context, pkg)!=null;
	}
	
	/**
	 * A directory is removed with all its contents and a file is deleted. A path that is neither,
	 * such as one that does not exist, is left alone. A failed directory delete only prints its
	 * stack trace.
	 */
	public void deleteFile(String sPath) {
		// 删除文件夹或文件
		// param sPath 完整绝对路径

		File targetFile = new File(sPath);
		if (targetFile.isDirectory()) {
			try {
				FileUtils.deleteDirectory(targetFile);
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else if (targetFile.isFile()) {
			targetFile.delete();
		}
	}

	/**
	 * A TCL build, by the key adapter's brand rule (the UMENG_CHANNEL meta-data of this app).
	 */
	public boolean isTypeTcl() {
		return Utils.isTcl(ActivityThread.currentApplication());
	}

	/**
	 * Starts the task that fills the detail page with the app's description and screenshots from
	 * the store. The task is kept as the layout's tag, so the page can cancel it.
	 */
	public void loadAppDetail(Detail detail, String appId, RelativeLayout layout) {
		DetailWorkerTask task = new DetailWorkerTask(detail, layout);
		// The tag is set before execution because onPostExecute fills the layout only while its
		// tag is still this task. If the layout is tagged with a newer task, this one's result is
		// dropped.
		layout.setTag(task);
		task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, appId);
	}

	/**
	 * Reads the app's full text from the store off the main thread. On the main thread it hides the
	 * loading view, shows the description and gives the screenshots gallery its images, with the
	 * screenshot count as the gallery's tag (the page's indicator reads it). A failed lookup leaves
	 * the page without description and screenshots.
	 */
	public static class DetailWorkerTask extends AsyncTask<String, Void, App> {
		/**
		 * Weak references let the page and its layout be collected while the request runs, and
		 * both steps check them before use.
		 */
		private final WeakReference<Detail> detailReference;
		private final WeakReference<RelativeLayout> layoutReference;

		public DetailWorkerTask(Detail detail, RelativeLayout layout) {
			detailReference = new WeakReference<Detail>(detail);
			layoutReference = new WeakReference<RelativeLayout>(layout);
		}

		@Override
		protected App doInBackground(String... params) {
			Detail detail = detailReference.get();
			if (detail == null) {
				return null;
			}
			try {
				return AppStore.instance(detail).infoSource().retrieveRemoteAppText(params[0]);
			} catch (IInfoSource.InfoSourceException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(App app) {
			final Detail detail = detailReference.get();
			RelativeLayout layout = layoutReference.get();
			// Only the task the layout still holds may fill it.
			if (detail == null || layout == null || layout.getTag() != this) {
				return;
			}
			layout.findViewById(R.id.detail_tabcontent_progress).setVisibility(View.GONE);
			if (app == null) {
				return;
			}
			((TextView) layout.findViewById(R.id.detail_dec_content)).setText(app.getDesc());
			// Copied so the adapter works from its own list.
			final List<String> urls = new ArrayList<String>(app.getScreenshotsUrls());
			Gallery gallery = (Gallery) layout.findViewById(R.id.detail_img_container);
			gallery.setTag(urls.size());
			gallery.setAdapter(new BaseAdapter() {
				@Override
				public int getCount() {
					return urls.size();
				}

				@Override
				public Object getItem(int position) {
					return urls.get(position);
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// A reused view gets the default image first, so it does not show the previous
					// screenshot while the new one loads.
					View view = convertView != null ? convertView
							: View.inflate(detail, R.layout.detail_image, null);
					ImageView img = (ImageView) view.findViewById(R.id.detail_img_item);
					getAppManager().setDefaultImage(img);
					detail.getImageFetcher().loadImage(urls.get(position), img);
					return view;
				}
			});
		}
	}
}

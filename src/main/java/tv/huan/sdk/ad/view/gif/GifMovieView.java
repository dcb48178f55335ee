/*
 * Shows an animated GIF decoded into an Android Movie and loops it by elapsed uptime, calling
 * invalidate on every draw so it keeps redrawing. It paints a grey background and, while focused,
 * a yellow border. The view measures itself to the movie plus padding. A key press on enter or
 * centre, or a touch-down, opens the ad click view through AdsUtils. This happens only when the
 * AdManager's ad information has loaded and its click type is not NO_ACTION. onMeasure reads the
 * movie's size, so a movie set after layout does not change the measured size by itself.
 */
package tv.huan.sdk.ad.view.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import tv.huan.sdk.ad.dataprocessing.AdManager;
import tv.huan.sdk.ad.javabean.AdsInformation;
import tv.huan.sdk.ad.utils.AdsUtils;

public class GifMovieView extends View {
	private Movie mMovie = null;
	/**
	 * Uptime in milliseconds of the first draw. 0 means not started yet, and onDraw sets it on its
	 * first call.
	 */
	private long mMovieStart = 0;
	private AdManager mAdManager = null;

	public void setGifImage(byte[] gif) {
		// The whole array is decoded. If no Movie is produced, onDraw draws only the background
		// and the border.
		mMovie = Movie.decodeByteArray(gif, 0, gif.length);
	}

	public GifMovieView(Context context,AdManager adManager) {
		super(context);
		mAdManager = adManager;
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 设置一个背景色
		canvas.drawColor(0xffCCCCCC);

		// 画gif时控制时间
		long now = SystemClock.uptimeMillis();
		if (mMovieStart == 0) { // first time
			mMovieStart = now;
		}

		if (mMovie != null) {

			int dur = mMovie.duration();
			// A movie that reports zero duration is looped on a 1000 ms period, so the modulo
			// below never divides by zero.
			if (dur == 0) {
				dur = 1000;
			}

			// Position inside the loop: for example, 2500 ms elapsed with dur 1000 gives frame
			// time 500.
			int relTime = (int) ((now - mMovieStart) % dur);

			mMovie.setTime(relTime);

			// Anchors the movie to the bottom-right corner: left and top are the view size minus
			// the movie size, which is negative when the movie is larger.
			mMovie.draw(canvas, this.getWidth() - mMovie.width(),
					this.getHeight() - mMovie.height());

			// Asks for another draw at once, so the animation keeps running for as long as a movie
			// is set.
			this.invalidate();
		}
		//自定义监听焦点
		if (hasFocus()) {
			// A new Paint is built on every draw while the view has focus.
			Paint paint = new Paint();
			paint.setStrokeWidth(5);
			paint.setColor(Color.parseColor("#FFCC00"));

			// 画上边线
			canvas.drawLine(0, 0, this.getWidth() - 1, 0, paint);
			// 画左边线
			canvas.drawLine(0, 0, 0, this.getHeight() - 1, paint);
			// 画右边线
			canvas.drawLine(this.getWidth() - 1, 0, this.getWidth() - 1,
					this.getHeight() - 1, paint);
			// 画下边线
			canvas.drawLine(0, this.getHeight() - 1, this.getWidth() - 1,
					this.getHeight() - 1, paint);
		}
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int pleft = getPaddingLeft();
		int pright = getPaddingRight();
		int ptop = getPaddingTop();
		int pbottom = getPaddingBottom();

		int widthSize;
		int heightSize;

		int w;
		int h;

		// Without a movie the content size is 1x1 before padding is added.
		if (mMovie == null) {
			w = h = 1;
		} else {
			w = mMovie.width();
			h = mMovie.height();
		}

		w += pleft + pright;
		h += ptop + pbottom;

		w = Math.max(w, getSuggestedMinimumWidth());
		h = Math.max(h, getSuggestedMinimumHeight());

		// resolveSize lets an EXACTLY or AT_MOST spec from the parent override or cap the wanted
		// size.
		widthSize = resolveSize(w, widthMeasureSpec);
		heightSize = resolveSize(h, heightMeasureSpec);

		setMeasuredDimension(widthSize, heightSize);
	}
	/**
	 *  接受键盘点击事件
	 *  
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (mAdManager != null) {
			AdsInformation adsInformation = mAdManager.getmAdsInformation();
			if (adsInformation != null) {
				if (adsInformation.getHasLoaded()) {
					int cType = adsInformation.getAdsClickType();
					int NO = AdManager.AdClickType.NO_ACTION.ordinal();
					// NO_ACTION ads skip click handling; the check compares against the enum's
					// ordinal.
					if (cType != NO) {
						if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
							// Only ACTION_DOWN opens the click view. Every key still reaches the
							// superclass handler.
							if(event.getAction() == KeyEvent.ACTION_DOWN){
								AdsUtils.showClickView(mAdManager);
							}
						}
					}
					
				}
			}
		}
		return super.onKeyDown(keyCode,event);
	}

	/**
	 * 接受点击事件
	 * 
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mAdManager != null) {
			AdsInformation adsInformation = mAdManager.getmAdsInformation();
			if (adsInformation != null) {
				boolean hasLoaded = adsInformation.getHasLoaded();
				int cType = adsInformation.getAdsClickType();
				int NO = AdManager.AdClickType.NO_ACTION.ordinal();
				boolean click = event.getAction() == MotionEvent.ACTION_DOWN;
				// All three conditions must hold. The event always goes on to super.onTouchEvent,
				// whose return value is passed back.
				if (hasLoaded && cType != NO && click) {
						AdsUtils.showClickView(mAdManager);
				}
			}
		}
		return super.onTouchEvent(event);
	}
	
}

/*
 * Holds one decoded animation frame with its display delay, plus a link to the following frame, so
 * frames form a singly linked chain.
 */
package tv.huan.sdk.ad.view.gif;

import android.graphics.Bitmap;

/**
 * 动画的帧类
 */
public class GifFrame {
	public Bitmap image;		//存储图片
	public int delay;			//存储延迟时间
	public GifFrame nextFrame = null;		//存储下一帧的地址
	public GifFrame(Bitmap im, int del) {
		image = im;
		delay = del;
	}
}

/*
 * Defines the callback through which a parser reports whether decoding succeeded and which frame
 * index it reached.
 */
package tv.huan.sdk.ad.view.gif;

/**
 * 动画处理接口，通过该接口返回线处理结果
 */
public interface GifAction {
	public void parseOk(boolean parseStatus, int frameIndex);		//作为返回结果函数
}

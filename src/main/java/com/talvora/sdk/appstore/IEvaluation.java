/*
 * Declares app evaluations: paged evaluation lists for an app, head images, and submitting a
 * rating with text. The reads come as blocking calls throwing EvaluationException or as DEResponse
 * callbacks. evaluate is only asynchronous and reports through an EResponse that carries no result
 * value, only a possible exception.
 */
package com.talvora.sdk.appstore;

import android.graphics.Bitmap;

import com.talvora.sdk.appstore.node.EvaluationItem;
import com.talvora.sdk.async.DEResponse;
import com.talvora.sdk.async.EResponse;

import java.util.List;

/**
 * IEvaluation.java
 * 
 * @desc • 获得应用评价列表 • 新增一条应用评价 • 获取头像
 *
 */
public interface IEvaluation {

	/**
	 * offset and count select one page of the evaluations for appId.
	 */
	List<EvaluationItem> retrieveAppEvaluationList(String appId, int offset, int count) throws EvaluationException;
	void retrieveAppEvaluationList(String appId, int offset, int count, DEResponse<List<EvaluationItem>, EvaluationException> callback);
	
	/**
	 * 获取头像
	 * 
	 */
	Bitmap retrieveHead(String headId) throws EvaluationException;

	/**
	 * 异步获取头像
	 *
	 */
	void retrieveHead(String headId, DEResponse<Bitmap, EvaluationException> callback);

	public class EvaluationException extends Exception {

		private static final long serialVersionUID = 675882753559657686L;

		public EvaluationException() {
			super();
		}

		public EvaluationException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public EvaluationException(String detailMessage) {
			super(detailMessage);
		}

		public EvaluationException(Throwable throwable) {
			super(throwable);
		}
	}

	void evaluate(String appId, float rating, String evaluationInfo, EResponse<EvaluationException> callback);
}

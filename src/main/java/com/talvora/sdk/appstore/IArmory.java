/*
 * Declares the armory ranking list for a given type and the retrieval of head images by id. Each
 * comes as a blocking form that throws ArmoryException and as a DEResponse callback form that
 * delivers the result or that exception.
 */
package com.talvora.sdk.appstore;

import android.graphics.Bitmap;

import com.talvora.sdk.appstore.node.ArmoryItem;
import com.talvora.sdk.async.DEResponse;

import java.util.List;

public interface IArmory {
	
	List<ArmoryItem> retrieveAppArmoryList(String type) throws ArmoryException;
	void retrieveAppArmoryList(String type, DEResponse<List<ArmoryItem>, ArmoryException> callback);
	
	Bitmap retrieveHead(String id) throws ArmoryException;
	void retrieveHead(String id, DEResponse<Bitmap, ArmoryException> callback);
	
	public class ArmoryException extends Exception {

		private static final long serialVersionUID = -1383822835191650931L;

		public ArmoryException() {
			super();
		}

		public ArmoryException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public ArmoryException(String detailMessage) {
			super(detailMessage);
		}

		public ArmoryException(Throwable throwable) {
			super(throwable);
		}
	}
}

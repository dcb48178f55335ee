/*
 * Stand-in for the Umeng update SDK (com.umeng.update.UpdateResponse), which is not served: the
 * answer of an update check, with the fields the app reads.
 */
package com.umeng.update;

public class UpdateResponse {
	/** Text describing the new version. */
	public String updateLog;
	/** Where the new package is downloaded from (a URL). */
	public String path;

	public UpdateResponse(String updateLog, String path) {
		this.updateLog = updateLog;
		this.path = path;
	}
}

/*
 * Checks that ServerException.createByServerCode picks its message from a code's offset within
 * each of four code families, and that a code outside those families falls back to the
 * unknown-error message.
 */
package com.talvora.sdk.communication;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServerExceptionTest {

	@Test
	public void serverCodeFamiliesMapToTheirMessages() {
		// Each family is tried with offsets 5 to 9, for example 40005 through 40009, and each
		// offset has its own message.
		for (int family : new int[] { 10000, 40000, 50000, 70000 }) {
			assertEquals(ServerException.MSG_CLIENT_REQUEST_FORMAT_ERROR, ServerException.createByServerCode(family + 5).getMessage());
			assertEquals(ServerException.MSG_CLIENT_REQUEST_CONTENT_ERROR, ServerException.createByServerCode(family + 6).getMessage());
			assertEquals(ServerException.CLIENT_REQUEST_UNDEFINED_CMD, ServerException.createByServerCode(family + 7).getMessage());
			assertEquals(ServerException.SERVER_DB_ERROR, ServerException.createByServerCode(family + 8).getMessage());
			assertEquals(ServerException.SERVER_OTHER_ERROR, ServerException.createByServerCode(family + 9).getMessage());
		}
		// 20005 has a listed offset but is in no listed family, so it gets SERVER_UNKNOW_ERROR.
		assertEquals(ServerException.SERVER_UNKNOW_ERROR, ServerException.createByServerCode(20005).getMessage());
	}
}

/*
 * Builds errors from server JSON with HTTP code 400 and checks the numeric code, the message and
 * the HTTP code that each error keeps.
 */
package com.daltenix;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Server error codes map to DalteNixCloudRecognitionError's codes.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudRecognitionErrorTest {

	private static DalteNixCloudRecognitionError error(String json) throws Exception {
		return new DalteNixCloudRecognitionError(new JSONObject(json), 400);
	}

	@Test
	public void eachServerCodeMapsToItsNumber() throws Exception {
		String[] codes = {"SERVER_ERROR", "TOKEN_WRONG", "TOKEN_INVALID", "IMAGE_NOT_LOADED",
				"IMAGE_NO_DETAILS", "IMAGE_TOO_LARGE", "IMAGE_TOO_SMALL", "IMAGE_TRANSPARENCY",
				"TOKEN_MISSING", "IMAGE_MISSING", "CONNECTION_ERROR", "INVALID_SERVER_RESPONSE",
				"INVALID_DALTENIX_JSON"};
		for (int i = 0; i < codes.length; i++) {
			DalteNixCloudRecognitionError e = error("{\"code\":\"" + codes[i] + "\",\"message\":\"m\"}");
			// Codes are numbered 1 to 13 in the order of the array; for example, TOKEN_WRONG is 2.
			assertEquals(codes[i], i + 1, e.getErrorCode());
			assertEquals("m", e.getErrorMessage());
			assertEquals(400, e.getHttpResponseCode());
		}
	}

	@Test
	public void unknownOrMissingFieldsGiveUnknown() throws Exception {
		// 14 is the unknown code. A partial name, a lower-case name, a missing message or a
		// missing code all give it.
		assertEquals(14, error("{\"code\":\"TOKEN\",\"message\":\"m\"}").getErrorCode());
		assertEquals(14, error("{\"code\":\"token_wrong\",\"message\":\"m\"}").getErrorCode());
		DalteNixCloudRecognitionError noMessage = error("{\"code\":\"TOKEN_WRONG\"}");
		assertEquals(14, noMessage.getErrorCode());
		// Without a message, even a valid code becomes unknown and the message is empty. A message
		// without a code is kept.
		assertEquals("", noMessage.getErrorMessage());
		DalteNixCloudRecognitionError noCode = error("{\"message\":\"kept\"}");
		assertEquals(14, noCode.getErrorCode());
		assertEquals("kept", noCode.getErrorMessage());
	}
}

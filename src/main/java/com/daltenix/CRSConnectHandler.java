/*
 * A request either completes with its status code and JSON body or fails with an exception.
 */
package com.daltenix;

import org.json.JSONObject;

/**
 * Receives the answers of CRSConnect's requests (CRSConnect.Request codes).
 */
public interface CRSConnectHandler {
	void requestCompletedResponse(int requestType, int statusCode, JSONObject response);
	void requestFailedResponse(int requestType, Exception e);
}

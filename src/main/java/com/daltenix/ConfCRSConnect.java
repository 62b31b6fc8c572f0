/*
 * Holds the fixed strings that the cloud recognition client shares: the endpoint addresses
 * CRSConnect posts to, the log tag it passes to CLog, the JSON keys of server replies and the form
 * field names of outgoing requests. CRSConnect copies SEARCH_URL and CONNECT_URL into its own
 * fields, so setSearchUrl and setConnectUrl change the target without touching these values.
 */
package com.daltenix;

/**
 * Project confidential parameters
 */
public class ConfCRSConnect {

    /**
     * Both endpoint constants below append a path to this base, so it must keep its trailing
     * slash.
     */
    public static final String BASE_URL =  "https://search.daltenix.net/v1/";

    public static final String SEARCH_URL = BASE_URL + "search";

    public static final String CONNECT_URL = BASE_URL + "timestamp";

    /**
     * CRSConnect passes this tag explicitly in some calls, while CLog's one-argument methods use
     * their own default tag, so one request's logs can appear under two tags.
     */
    public static final String TAG = "DalteNix SDK";

    public static final String KEY_ERROR = "error";

    public static final String KEY_RESULTS = "results";

    public static final String KEY_TIMESTAMP = "timestamp";

    public static final String KEY_ITEM = "item";

    public static final String KEY_IMAGE = "image";

    public static final String KEY_SCORE = "score";

    public static final String KEY_BBOX = "bbox";

    public static final String KEY_TRACKING = "tracking";

    // ERROR KEYS
    public static final String KEY_ERROR_MESSAGE = "message";

    public static final String KEY_ERROR_CODE = "code";

    // ITEM KEYS
    public static final String KEY_ITEM_UUID = "uuid";

    public static final String KEY_ITEM_NAME = "name";

    public static final String KEY_ITEM_URL = "url";

    public static final String KEY_ITEM_CUSTOM = "custom";

    public static final String KEY_ITEM_CONTENT = "content";

    public static final String KEY_ITEM_CONTENT_VERSION = "version";

    public static final String KEY_ITEM_CONTENTS_FIELD = "contents";

    // IMAGE KEYS
    public static final String KEY_IMAGE_UUID = "uuid";

    public static final String KEY_IMAGE_THUMBNAIL = "thumb_120";

    // TRACKING KEYS
    public static final String KEY_TRACKING_DATA = "data";

    public static final String KEY_TRACKING_VERSION = "version";

    /**
     * PARAMETERS THAT ARE SENT TO THE ENDPOINT
     */
    public static final String REQUEST_TOKEN_PARAM = "token";
    public static final String REQUEST_IMAGE_PARAM = "image";
    /**
     * searchSync adds each of these as a multipart part with the value "true" only when its flag
     * is set; bboxes is off by default.
     */
    public static final String REQUEST_BBOX_PARAM = "bboxes";
    public static final String REQUEST_CUSTOM_PARAM = "custom";
    public static final String REQUEST_EMBED_CUSTOM = "embed_custom";
    public static final String REQUEST_EMBED_TRACKING = "embed_tracking";
}

package com.daltenix;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * This class communicates with the DalteNix API over the internet to run item searches and check for token validity.
 */

public class CRSConnect {

    /**
     * Values for the request codes to {@link #search(String, Object search)} and {@link #connect(String)}.
     */
    public static final class Request {

        /**
         * Code for connection request ( {@link #connect(String)} )
         */
        public static final int CONNECT_REQUEST = 0;

        /**
         * Code for the search request ( {@link #search(String, Object search)} )
         */
        public static final int SEARCH_REQUEST = 1;
    }

    /**
     * IMPORTANT NOTE:
     * All behaviour in this class is asynchronous.
     * The only exception is <code> onPostExecuteSync</code>, which
     * is always executed synchronously in the {@link #mNetworkThread} HandlerThread.
     */
    private HandlerThread mNetworkThread;

    /**
     * Handler to {@link #mNetworkThread}
     */
    private Handler mNetworkThreadHandler;

    /**
     * The url to which the search petition will be redirected, this URL can be changed for testing purposes
     */
    String searchUrl = ConfCRSConnect.SEARCH_URL;

    /**
     * The url to which the timestamp petition will be redirected, this URL can be changed for testing purposes
     */
    String connectUrl = ConfCRSConnect.CONNECT_URL;

    /**
     * Number of search requests actually sent to the server
     */
    int numSearchesDone = 0;

    /**
     * Number of search attempts that passed the parameter checks
     */
    int numSearchesTried = 0;

    /**
     * indicates that a response from a previous search has been received
     */
    protected boolean hasReceivedPreviousResponse = true;

    /**
     * Maximum time a queued search petition may wait before it is discarded as expired
     */
    protected static long EXPIRATION_TIME_MILLIS = 4000;

    /**
     * Indicates whether the request parameter 'bboxes' is added to the http search request.
     * Flag is false by default.
     */
    protected boolean crsRequestBBoxes = false;

    /**
     * Indicates whether the request parameter 'embed_custom' is added to the http search request.
     * Flag is true by default
     */
    protected boolean crsEmbedCustom = true;

    /**
     * Indicates whether the request parameter 'embed_tracking' is added to the http search request.
     * Flag is true by default
     */
    protected boolean crsEmbedTrackingData = true;


    /**
     * This is the http client that is used to process the search and timestamp requests
     */
    protected DefaultHttpClient mHttpClient = null;

    /**
     * This is the CRSConnectHandler that the developer from tha App sets in order to receive all server error/responses
     */
    protected CRSConnectHandler mCrsConnectHandler = null;

    /**
     * Constructor. It initializes {@link #mHttpClient}
     */
    public CRSConnect() {

        // ThreadSafeClientConnManager lets this one DefaultHttpClient be used from more than one
        // thread. Both schemes are registered, so searchUrl and connectUrl may use http or https
        // on their default ports.
        BasicHttpParams httpParams = new BasicHttpParams();

        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

        final ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        mHttpClient = new DefaultHttpClient(connectionManager, httpParams);

        // The network thread exists once the constructor returns. Requests are still posted only
        // while a CRSConnectHandler is set.
        setupNetworkThread();
    }

    /**
     * Sets up the network thread to support queue-based processing of the network queries
     */
    void setupNetworkThread() {
        // A HandlerThread runs posted runnables one at a time in posting order, so a search waits
        // behind any earlier connect or search.
        mNetworkThread = new HandlerThread("NetworkThread");
        mNetworkThread.start();
        mNetworkThreadHandler = new Handler(mNetworkThread.getLooper());
    }


    /**
     * Sets the url to which the search petition will be redirected, this URL can be changed for testing purposes.
     * <p/>
     * <b>IMPORTANT: change the url only for testing purposes</b> Otherwise it can generate undefined behaviour
     *
     * @param url the url to which the search petition will be redirected
     */
    public void setSearchUrl(String url) {
        searchUrl = url;
    }


    /**
     * Sets the url to which the timestamp petition will be redirected, this URL can be changed for testing purposes.
     * <p/>
     * <b>IMPORTANT: change the url only for testing purposes</b> Otherwise it can generate undefined behaviour
     *
     * @param url the url to which the timestamp petition will be redirected
     */
    public void setConnectUrl(String url) {
        connectUrl = url;
    }

    /**
     * Sets the response handler for this search engine
     *
     * @param connectHandler the response handler
     */
    public void setCRSConnectHandler(CRSConnectHandler connectHandler) {
        // Runnables already queued on the previous handler stay on the previous thread, which ends
        // once it has run them. Only requests posted after this call go to the new thread.
        mCrsConnectHandler = connectHandler;

        // Starts a fresh network thread for the new handler.
        mNetworkThread.quitSafely();
        setupNetworkThread();
    }


    /**
     * Sends a connection (timestamp) request to the server using the parameter token when this method is called.
     * It automatically calls {@link #connectSync(String)} in a worker thread
     *
     * @param token token string for the connection to the cloud recognition service.
     */
    public void connect(final String token) {
        if (mNetworkThreadHandler == null) {
            CLog.e("CRSConnect is not fully initialized. Probably setCRSConnectHandler() has not been called.");
            return;
        }
        // With no response handler, the connect request is dropped without any log.
        if (mCrsConnectHandler != null) {
            mNetworkThreadHandler.post(new ConnectRunnable(token));
        }
    }

    /**
     * Search for an image in the DalteNix servers.
     *
     * @param token    token string for the connection to the cloud recognition service.
     * @param imageFile the image file that will be used to make the search query
     */
    private void search(String token, File imageFile) {
        // Process picture
        ByteArrayOutputStream processedImage = UtilsImage.processPicture(imageFile.getPath());

        // checks if the image exists, and if it does it main be also valid
        if (isImageValid(processedImage)) {
            searchProcessedImage(token, processedImage);
        }
    }

    /**
     * Searches for an image in a Daltenix Servers.
     * Calls {@link CRSConnect#searchProcessedImage(String, ByteArrayOutputStream)} which creates a runnable to be run to the {@link mNetworkThread}.
     *
     * @param token        the token that will be used for the pattern recognition process
     * @param craftARimage the image that will be used to make the search query
     */
    private void search(String token, DalteNixImage craftARimage) {

        // Process picture
        ByteArrayOutputStream processedImage = craftARimage.getByteArrayOutputStream();

        // checks if the image exists, and if it does it main be also valid
        if (isImageValid(processedImage)) {
            searchProcessedImage(token, processedImage);
        }

    }

    /**
     * Search for an image in the DalteNix servers.
     *
     * @param token    token string for the connection to the cloud recognition service.
     * @param image the image that will be used to make the search query
     */
    private void search(String token, Bitmap image) {
        // Process picture
        ByteArrayOutputStream processedImage = UtilsImage.processPicture(image);

        // checks if the image exists, and if it does it main be also valid
        if (isImageValid(processedImage)) {
            searchProcessedImage(token, processedImage);
        }
    }

    /**
     * Search for an image in the DalteNix servers.
     *
     * @param token    token string for the connection to the cloud recognition service.
     * @param image the image that will be searched (DalteNixImage, File or Bitmap)
     */
    public void search(String token, Object image) {

        if (mNetworkThreadHandler == null) {
            CLog.e("CRSConnect is not fully initialized. Probably setCRSConnectHandler() has not been called.");
            return;
        }

        // Image and token cannot be null + a DalteNixResponseHandler must be setup
        if (objectsNotNull(mCrsConnectHandler, image, token)) {

            // indicates another query to the counters, has been tried
            numSearchesTried++;

            // numSearchesTried has already been incremented here, even if the type turns out to be
            // unsupported or the image fails processing.
            if (image instanceof DalteNixImage) {
                search(token, (DalteNixImage)image);
            }
            else if (image instanceof File) {
                search(token, (File)image);
            } else if (image instanceof Bitmap) {
                search(token, (Bitmap)image);
            }
            else {
                // An unsupported type is only logged; the response handler is not notified.
                CLog.e("Search with invalid object type. Accepts DalteNixImage, Bitmap or File");
            }

        }
    }

    /**
     * Posts a runnable to the {@link #mNetworkThread} that searches the processed image in the Daltenix Servers.
     *
     * @param token        the token that will be used for the pattern recognition process
     * @param processedImage the image that will be used to make the search query
     */
    private void searchProcessedImage(String token, ByteArrayOutputStream processedImage) {
        // The timestamp is taken at enqueue time, so time spent waiting in the queue counts toward
        // EXPIRATION_TIME_MILLIS.
        mNetworkThreadHandler.post(
                new SearchRunnable(token, processedImage, System.currentTimeMillis()));
    }


    /**
     * Checks if the pointers to the object are null.
     * <p/>
     * Also sends an exception to the {@link com.daltenix.CRSConnectHandler} in the case that the image passed as param is null
     *
     * @param mCrsConnectHandler reference to the response handler
     * @param object             reference to the object of which the retrieved data will be used to be processed by the response handler
     * @param token              the token that will be used for the pattern recognition process
     * @return TRUE if non of the input parameters are null, FALSE otherwise
     */
    private boolean objectsNotNull(CRSConnectHandler mCrsConnectHandler, Object object, String token) {
        if (this.mCrsConnectHandler == null) {
            CLog.e(ConfCRSConnect.TAG, "You need to setup a DalteNixResponseHandler before performing search");
            return false;
        } else if (object == null) {
            // Only a null image notifies the handler. A missing handler or a null token is only
            // logged.
            CLog.e(ConfCRSConnect.TAG, "Unable to search because image param is null");
            Exception e = new Exception("Image cannto be null for search");
            this.mCrsConnectHandler.requestFailedResponse(CRSConnect.Request.SEARCH_REQUEST, e);
            return false;
        } else if (token == null) {
            CLog.e(ConfCRSConnect.TAG, "Unable to search because token param is null");
            return false;
        }
        return true;
    }

    /**
     * Checks if image returned by the image processor exists.
     * <p/>
     * Also sends an exception to the {@link CRSConnectHandler} in the case that the image passed as param is invalid
     *
     * @param image the image that will checked for validity
     * @return TRUE if image is valid, FALSE otherwise
     */
    private boolean isImageValid(ByteArrayOutputStream image) {
        // Only a null stream is rejected and reported as a SEARCH_REQUEST failure. An empty but
        // non-null stream is sent.
        if (image == null) {
            Exception exception = new Exception("Invalid or empty image received");
            mCrsConnectHandler.requestFailedResponse(CRSConnect.Request.SEARCH_REQUEST, exception);
            return false;
        }
        return true;
    }


    /**
     * This is a Runnable instance that will perform the search
     */
    class SearchRunnable implements Runnable {
        private String mToken;
        private ByteArrayOutputStream mProcessedImage;
        private long mTimestamp;

        SearchRunnable(String token, ByteArrayOutputStream processedImage, long timestamp) {
            mToken = token;
            mProcessedImage = processedImage;
            mTimestamp = timestamp;
        }

        @Override
        public void run() {
            // For example, a search queued at t=1000 and run at t=5500 has waited 4500 ms, more
            // than 4000, so it is dropped. At exactly 4000 ms it is still sent. A dropped search
            // does not call the handler.
            long millisPassed = System.currentTimeMillis() - mTimestamp;
            if (millisPassed <= EXPIRATION_TIME_MILLIS) {
                searchSync(mToken, mProcessedImage);
            } else {
                CLog.d("Search petition expired");
            }
        }
    }

    /**
     * This is a Runnable instance that will perform the connection
     */
    class ConnectRunnable implements Runnable {
        private String mToken;

        ConnectRunnable(String token) {
            mToken = token;
        }

        @Override
        public void run() {
            connectSync(mToken);
        }
    }

    /**
     * Must be executed in the network thread
     *
     * @param token token string for the connection to the cloud recognition service.
     */
    protected void connectSync(String token) {
        CLog.d(ConfCRSConnect.TAG, "Connecting to the server...");

        // Only the token is added as a form field.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair(ConfCRSConnect.REQUEST_TOKEN_PARAM, token));

        HttpPost request = new HttpPost(connectUrl);
        String stringResponse = null;
        try {
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = mHttpClient.execute(request);
            if (response != null) {

                StatusLine status = response.getStatusLine();

                // A body that is not valid JSON makes the JSONObject constructor throw. The catch
                // block then delivers it as a CONNECT_REQUEST failure.
                stringResponse = EntityUtils.toString(response.getEntity());

                CLog.i(ConfCRSConnect.TAG, "Received response: '" + stringResponse + "'");

                JSONObject jsonResponse = new JSONObject(stringResponse);
                // Any status code, including error codes, arrives as a completed response as long
                // as the body parses as JSON.
                onPostExecuteSync(Request.CONNECT_REQUEST, new Pair<Integer, JSONObject>(status.getStatusCode(), jsonResponse));

            }
        } catch (Exception e) {
            onPostExecuteSync(Request.CONNECT_REQUEST, e);
        }
    }

    /**
     * must be executed in a worker thread
     *
     * @param token   the token that will be used for the pattern recognition process
     * @param picture the image file converted into a byte array that will be used to make the search query
     */
    protected void searchSync(String token, ByteArrayOutputStream picture) {

        String stringResponse = null;
        try {
            MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntity.addPart(ConfCRSConnect.REQUEST_TOKEN_PARAM, new StringBody(token));
            // The image part is always sent under the file name "query.img".
            multipartEntity.addPart(ConfCRSConnect.REQUEST_IMAGE_PARAM, new ByteArrayBody(picture.toByteArray(), "query.img"));

            /** Configurations for the CRS Server **/
            if (crsRequestBBoxes) {
                    multipartEntity.addPart(ConfCRSConnect.REQUEST_BBOX_PARAM, new StringBody("true"));
            }
            if (crsEmbedCustom) {
                multipartEntity.addPart(ConfCRSConnect.REQUEST_EMBED_CUSTOM, new StringBody("true"));
            }
            if (crsEmbedTrackingData) {
                multipartEntity.addPart(ConfCRSConnect.REQUEST_EMBED_TRACKING, new StringBody("true"));
            }

            HttpPost request = new HttpPost(searchUrl);
            request.setEntity(multipartEntity);

            // Only one search may wait for a response at a time. The flag is cleared here and set
            // again in onPostExecuteSync, which connect responses also reach. A search that finds
            // the flag cleared is dropped with only an info log, after its entity has been built.
            if (hasReceivedPreviousResponse) {
                hasReceivedPreviousResponse = false;
            } else {
                CLog.i("Unable to search the given image: DalteNix is busy");
                return;
            }

            // numSearchesDone counts only requests that reach execute. The gap to numSearchesTried
            // covers invalid, expired and busy-dropped searches.
            numSearchesDone++;
            CLog.i("Searching image in the server...");

            HttpResponse response = mHttpClient.execute(request);
            if (response == null) {
                return;
            }

            StatusLine status = response.getStatusLine();

            stringResponse = EntityUtils.toString(response.getEntity());

            /**
             * Server responses are always interpreted as JSONObjects
             */
            JSONObject jsonResponse = new JSONObject(stringResponse);

            onPostExecuteSync(Request.SEARCH_REQUEST, new Pair<Integer, JSONObject>(status.getStatusCode(), jsonResponse));

        } catch (Exception e) {
            // I/O, encoding and JSON parse errors all arrive here and are delivered as failures.
            // This path also sets the busy flag again.
            onPostExecuteSync(Request.SEARCH_REQUEST, e);
        }
    }


    /**
     * Delivers the response or the exception to the response handler
     *
     * @param requestCode Request code (connect or search request)
     * @param messageObj  Response Message or exception
     */
    protected void onPostExecuteSync(int requestCode, Object messageObj) {
        // The flag is set before the handler check, so later searches are not blocked even when no
        // handler is set.
        hasReceivedPreviousResponse = true;
        if (mCrsConnectHandler != null) {
            if (messageObj instanceof Pair) {
                // message received
                int statusCode = (Integer) ((Pair) messageObj).first; // contains the response code
                // Both fields are cast without checks. A Pair must carry an Integer status and a
                // JSONObject body, and any non-Pair message must be an Exception.
                JSONObject jsonResponse = ((JSONObject) ((Pair) messageObj).second); /* contains the body of the response
                                                                                        server/client intercommunication is done only using JSON Objects */
                mCrsConnectHandler.requestCompletedResponse(requestCode, statusCode, jsonResponse);
            } else {
                // exception raised
                mCrsConnectHandler.requestFailedResponse(requestCode, (Exception) messageObj);
            }
        }
    }

    /**
     * Clears the pending requests when the app is paused
     */
    protected void onAppPause() {
        clearPendingRequests();
    }

    /**
     * Nothing to do when the app is resumed
     */
    protected void onAppResume() {
    }

    /**
     * Removes all pending search and connect requests. Called when the app is paused
     */
    void clearPendingRequests() {
        if (mNetworkThreadHandler != null) {
            // A null token removes every queued search and connect runnable. A request that is
            // already running still completes and is delivered.
            mNetworkThreadHandler.removeCallbacksAndMessages(null);
        }
    }
}

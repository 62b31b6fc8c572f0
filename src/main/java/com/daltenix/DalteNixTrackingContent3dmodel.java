/*
 * Represents a 3D model for tracking, backed by a native content object. It is built either from
 * local files or from a JSON description whose model, textures and optional materials file are
 * downloaded into a per-content cache folder. The JSON path fills two parallel lists, files to
 * fetch and the names used when preloading, in the order model, textures, materials, so the list
 * index doubles as the downloader id. Each file gets its own downloader thread, which reports
 * size, progress and completion back through the callbacks here. Finished files are handed to one
 * shared static thread that preloads them into the native content, and the model preload waits for
 * the materials file when one is listed.
 */
package com.daltenix;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class DalteNixTrackingContent3dmodel extends DalteNixTrackingContent implements ResourceDownloader.DownloadProgressHandler {

    //the preloaded model is stored at this location if preloaded content
    protected String mContentUri;
    /**
     * Each entry holds the source URL, the local destination path and a ResourceType code; its
     * position in the list is the id later given to its downloader.
     */
    private ArrayList<Pair3<URL, String, Integer>> mFilesToDownload;
    /**
     * Kept parallel to mFilesToDownload. For a texture it holds the original JSON key, which is
     * passed as the texture name on preload; for the model and materials entries it holds the
     * model's local path.
     */
    private ArrayList<String> mOriginalFilenames;
    private int mNumFilesToDownload; //files that must be downloaded before everything has finished downloading
    private int mNumFilesDownloaded; //files that has been downloaded
    /**
     * These totals are changed only under the object lock in the size and progress callbacks.
     * Progress is posted only once every listed file has reported its size, so the total is
     * complete.
     */
    private int mNumFilesWithSizeDetermined = 0;
    private int mTotalBytesToDownload = 0;
    private int mTotalBytesDownloaded = 0;
    /**
     * Set when a materials file is listed. Whichever of the model and the materials finishes
     * second triggers the model preload.
     */
    private boolean mWaitForMTL = false;
    /**
     * Set when the model finished downloading while the materials file was still pending, so its
     * preload was put off.
     */
    private boolean mIsModelAvailable = false;
    /**
     * Index of the model entry in both lists. The model is added first to fresh lists, so this is
     * 0.
     */
    private int mModelID;
    /**
     * Starts at -1.0 so that any first percentage from 0 upward clears the 0.005 step.
     */
    private double mLastPostedPercent = -1.0;
    private DalteNixContentDownloadProgressHandler mProgressHandler;

    /**
     * Per-instance preloader thread. Its looper is quit after a failed download or once every file
     * is done.
     */
    private HandlerThread mHandlerThread;
    private Handler mModelDownloadHandler;
    /**
     * Shared by every 3D model instance and started once when the class loads, so preloads from
     * all instances run one at a time on this thread.
     */
    private static  HandlerThread modelLoadHandlerThread = new HandlerThread("ModelLoadHandler");
    private static  Handler modelLoadHandler;
    static {
        modelLoadHandlerThread.start();

    }
    /**
     * Codes carried in Pair3.third and passed to ResourceDownloader; onDownloadFinished switches
     * on them.
     */
    class ResourceType{
        static final int TYPE_TEXTURE = 0;
        static final int TYPE_MTL = 1;
        static final int TYPE_MODEL = 2;
        static final int TYPE_UNKNOWN = -1;
    }
    class Pair3<A, B, C> {
        A first;
        B second;
        C third;

        public Pair3(A first, B second, C third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }
    /**
     * Downloads begin inside the JSON constructor, so any event that arrives before a handler is
     * set here is dropped by the null checks.
     */
    public void setDownloadPercentHandler(DalteNixContentDownloadProgressHandler handler){
        mProgressHandler=handler;
    }
    /**
     * Builds content from a local model path with no textures and starts no downloads.
     */
    public DalteNixTrackingContent3dmodel(String contentPath){
        super();
        mStatus = ContentStatus.STATUS_INIT;
        createContentFromPath(contentPath, new HashMap<String, String>());

    }
    /**
     * textures maps texture name to local path; each entry is preloaded right after the native
     * content is created.
     */
    public DalteNixTrackingContent3dmodel(String contentPath,HashMap<String, String> textures){
        super();
        mStatus = ContentStatus.STATUS_INIT;
        createContentFromPath(contentPath,textures);
    }

    /**
     * Downloads start before this constructor returns, and their callbacks arrive on downloader
     * threads.
     */
    public DalteNixTrackingContent3dmodel(JSONObject jsonObj) throws CraftARSDKException {
        super(jsonObj);
        createContentFromJSONObject(jsonObj);
    }
    /**
     * Local-file path. Nothing is downloaded, so both counters stay at zero and the status moves
     * straight to STATUS_NOT_READY after the texture preloads.
     */
    private void createContentFromPath(String contentPath, HashMap<String, String> textures) {

        CLog.d("Creating content3dmodel from path"+contentPath);

        mContentUri = contentPath;
        mType = ContentType.CONTENT_TYPE_3DMODEL;

        //Create the native content
        mNativeContentPtr = createNative3dmodelContent();
        for (Map.Entry<String, String> entry : textures.entrySet())
        {
            // The key is the texture name and the value its path, matching the (path, name) order
            // of preloadModelTexture.
            preloadModelTexture(entry.getValue(), entry.getKey());
        }

        mStatus = ContentStatus.STATUS_NOT_READY;

        mNumFilesToDownload = 0;
        mNumFilesDownloaded = 0;
    }

    /**
     * The order matters: lists and handlers must exist before entries are added. The model entry
     * must come before the materials entry, which reuses mContentUri, and the native content must
     * exist before downloadResources starts any thread.
     */
    private void createContentFromJSONObject(JSONObject jsonObj) throws CraftARSDKException {
        CLog.d("Creating content from json object");
        mStatus = ContentStatus.STATUS_INIT;

        //the preloading is done in different thread
        mHandlerThread = new HandlerThread("preloader");
        mHandlerThread.start();
        mModelDownloadHandler = new Handler(mHandlerThread.getLooper());

        // Created on the first JSON-built instance and reused by all later ones.
        if(modelLoadHandler==null) modelLoadHandler=new Handler(modelLoadHandlerThread.getLooper());


        mNumFilesToDownload = 0;
        mNumFilesDownloaded = 0;
        mFilesToDownload = new ArrayList<Pair3<URL, String, Integer>>();
        mOriginalFilenames = new ArrayList<String>();

        String dataDirectory = CraftARSDK.mActivity.getAppDataDirectory();
        // A null data directory aborts construction with an exception after the preloader thread
        // has started but before any download starts.
        if (dataDirectory == null) {
            CLog.e("Unable to access to the data directory. Please, check that you don't have the SDCard mounted somewhere else!");
            throw new CraftARSDKException(0, "Cannot download content: SD Card is mounted to another device.");
        }
        else CLog.i("Base dir is : " + dataDirectory);
        // Each content gets its own cache folder named after its UUID, so same-named files of
        // different contents land in separate folders.
        final String dstDirectory = dataDirectory + "/cache/" + mUUID;

        //create directory if needed
        File dest = new File(dstDirectory);
        if (!dest.exists()) {
            dest.mkdirs();
        }

        addModelToDownloadList(dstDirectory,jsonObj);

        addTexturesToDownloadList(dstDirectory,jsonObj);


        addMtlToDownloadList(dstDirectory,jsonObj);

        //the content is created before the downloads start, since a finished file is preloaded into it
        mNativeContentPtr = createNative3dmodelContent();

        downloadResources();
    }

    /**
     * A non-empty model_url is required; optString yields an empty string when the key is missing.
     * Any URL or parsing failure is rethrown as a CraftARSDKException.
     */
    private void addModelToDownloadList(String dstDirectory, JSONObject jsonObj) throws CraftARSDKException {

        String modelURLString = jsonObj.optString("model_url");
        if (modelURLString.isEmpty()) {
            throw new CraftARSDKException(0, "3Dmodel content has no model_url field");
        }
        try {
            URL modelUrl = new URL(modelURLString);
            // Example: a URL ending in /car.obj.gz gives car.obj.gz, trimmed to car.obj, so the
            // model path is the cache folder plus /car.obj. Only the last .gz or .zip suffix is
            // removed.
            String modelFilename = modelURLString.substring(modelURLString.lastIndexOf("/") + 1, modelURLString.length());
            if (modelFilename.endsWith(".gz") || modelFilename.endsWith(".zip")) {
                modelFilename = modelFilename.substring(0, modelFilename.lastIndexOf("."));
            }

            // mContentUri now points into the cache folder, and this path is what preloadModel
            // later receives.
            mContentUri = dstDirectory + "/" + modelFilename;
            mIsModelAvailable = false;
            mFilesToDownload.add(new Pair3<URL, String, Integer>(modelUrl, mContentUri,ResourceType.TYPE_MODEL));
            mOriginalFilenames.add(mContentUri);//for model it's correct, here it won't rename
            mModelID = mFilesToDownload.size() - 1;
            mNumFilesToDownload++;
        } catch (Exception e) {
            throw new CraftARSDKException(0, "3Dmodel could not be loaded : " + e.getMessage());
        }
    }


    /**
     * A missing textures object is logged and skipped without failing. A texture that throws while
     * being parsed is printed and left out of both lists and the count, so the lists stay aligned.
     */
    private void addTexturesToDownloadList(String dstDirectory, JSONObject jsonObj) throws CraftARSDKException {

        //parse and prepare the textures
        CLog.i("Parsing textures");
        JSONObject texturesJSON = jsonObj.optJSONObject("textures");
        if (texturesJSON == null) {
            CLog.e("Unable to parse 3dmodel content textures");
            return;
        }

        for (Iterator<String> keys=texturesJSON.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                //the local file is named after the MD5 of the original name, keeping its extension
                String oldFilename = key;
                // Example: key wood.png gives extension .png and bare name wood, and the file is
                // saved as the MD5 hex of wood plus .png. A key without a dot makes substring
                // throw, so that texture is skipped.
                String extname = key.substring(key.lastIndexOf("."), key.length());
                String bareFilename = key.substring(0,key.lastIndexOf("."));
                String newFilename = this.getMD5(bareFilename)+extname;
                CLog.i("md5 of" + key +  ": " + newFilename);
                // A malformed URL throws here, before anything is added for this key.
                URL textureUrl = new URL(texturesJSON.getString(key));
                Pair3<URL, String, Integer> f = new Pair3<URL, String, Integer>(textureUrl, dstDirectory + "/" + newFilename, ResourceType.TYPE_TEXTURE);
                // maintain the original filename in order to replace in the model file
                mFilesToDownload.add(f);
                mOriginalFilenames.add(oldFilename);
                mNumFilesToDownload++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        CLog.i("Finished adding textures to list");
    }

    /**
     * The materials file is optional. When mtl is present, mWaitForMTL makes the model preload
     * wait for it, and a malformed URL fails construction.
     */
    private void addMtlToDownloadList(String dstDirectory, JSONObject jsonObj) throws CraftARSDKException {
        String mtlURLString = jsonObj.optString("mtl");
        if (mtlURLString != null && !mtlURLString.isEmpty()) {

            try {
                URL mtlUrl = new URL(mtlURLString);
                // The materials file keeps its remote file name; for example, a URL ending in
                // /car.mtl is saved as car.mtl in the cache folder.
                String mtlFilename = mtlURLString.substring(mtlURLString.lastIndexOf("/") + 1, mtlURLString.length());
                final String mtlFilepath = dstDirectory + "/" + mtlFilename;

                mFilesToDownload.add(new Pair3<URL, String, Integer>(mtlUrl, mtlFilepath, ResourceType.TYPE_MTL));
                mOriginalFilenames.add(mContentUri);//for mtl and model it's correct, here it won't rename
                mWaitForMTL = true;
                mNumFilesToDownload++;

            } catch (Exception e) {
                e.printStackTrace();
                throw new CraftARSDKException(0, "Materials file could not be loaded:" + e.getMessage());
            }
        }
    }


    /**
     * Phase one starts a looper thread per file and queues computeSize on it, and phase two queues
     * startDownloading on the same threads. Each thread runs its queue in order, so a file's size
     * is computed before its own download starts, while different files proceed in parallel.
     * Failures in either step are only printed.
     */
    private void downloadResources() {
        ArrayList<Pair<ResourceDownloader,Handler>> threadsList= new ArrayList<Pair<ResourceDownloader,Handler>>();
        //start all the threads and have each one compute the size of its file first
        int id=0;
        for (final Pair3<URL, String, Integer> f: mFilesToDownload) {
            try {
                URL fileurl = f.first;
                String fileOutPath = f.second;
                final int resourceType=f.third;
                // id counts up from 0 in list order, and the callbacks use it as an index into
                // both lists.
                final ResourceDownloader downloader = new ResourceDownloader(resourceType,id, fileurl, fileOutPath, this);

                downloader.start();
                // The handler is bound to the downloader's own looper, so everything posted to it
                // runs on that downloader's thread.
                final Handler downloaderHandler = new Handler(downloader.getLooper());
                threadsList.add(new Pair<ResourceDownloader,Handler>(downloader,downloaderHandler));
                downloaderHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            downloader.computeSize();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                id++;


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //start all the downloads
        for (final Pair<ResourceDownloader,Handler> p:threadsList){
            try {
                final Handler downloaderHandler = p.second;
                downloaderHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            p.first.startDownloading();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    @Override
    protected void updateContentAttributes() {
        updateNativeContent3dmodelAttribs();
    }

    /**
     * onContentLoaded is called for both outcomes, so the handler must read the status to tell
     * success from failure.
     */
    @Override
    protected void contentLoadFinalized(boolean success) {
        CLog.i("Content load finalized with result : " + success);
        mStatus = success ? ContentStatus.STATUS_READY : ContentStatus.STATUS_ERROR;
        if (mProgressHandler != null)
            mProgressHandler.onContentLoaded(this);
    }

    @Override
    protected void drawWithItemPose(float[] itemTranslation, float[] itemRotation, int drawMode) {
        drawNative3dmodelContentWithItemPose(itemTranslation, itemRotation, drawMode);
    }

    @Override
    protected void trackingStarted() {
    }

    @Override
    protected void trackingLost() {
    }

    @Override
    public void update() {
        updateNative3dmodelContent();
    }

    /**
     * Zeroing the pointer keeps the native object from being destroyed a second time.
     */
    @Override
    protected void finalize() {
        if (mNativeContentPtr != 0) {
            destroyNative3dmodelContent();
            mNativeContentPtr = 0;
        }
    }

    @Override
    void setTouchEvent(int touchEvent) {
        // The native side receives the event before the base class handles it.
        setNativeTouchEvent(touchEvent);
        super.setTouchEvent(touchEvent);
    }

    private native void updateNativeContent3dmodelAttribs();
    private native long createNative3dmodelContent();
    private native void destroyNative3dmodelContent();
    private native void drawNative3dmodelContentWithItemPose(float[] itemTranslation, float[] itemRotation,
                                                            int drawMode);
    private native void updateNative3dmodelContent();
    private native void setNativeTouchEvent(int touchEvent);

    private native void preloadModel(String modelURL);
    private native void preloadModelTexture(String textureURL, String textureName);

    /**
     * May be called from several downloader threads, so the totals are updated under the lock.
     * onDownloadProgress holds it while it reads them and posts.
     */
    @Override
    public void onFileSizeDetermined(int id,long size){
        synchronized(this){
            mTotalBytesToDownload+=(int)size;
            mNumFilesWithSizeDetermined++;
            CLog.i("File size determined for id:"+id+", size="+size);
        }
    }

    @Override
    public synchronized void onDownloadProgress(int id,int numberOfBytes) {
        mTotalBytesDownloaded+=numberOfBytes;
        // Bytes are always added to the total, but nothing is posted until every listed file has
        // reported its size.
        if(mNumFilesWithSizeDetermined<mNumFilesToDownload) return;
        if (mProgressHandler != null) {
            double percentDownloaded = ((double) mTotalBytesDownloaded / (double) mTotalBytesToDownload);
            // Example: 1234 of 200000 bytes gives 0.00617, rounded to four places as 0.0062. It is
            // posted only if it is above the last posted value plus 0.005, so the next post needs
            // more than 0.0112.
            percentDownloaded = Math.round(percentDownloaded * 10000.0) / 10000.0;

            if(mLastPostedPercent +0.005 < percentDownloaded){
                mProgressHandler.onDownloadProgress(this,percentDownloaded);
                mLastPostedPercent = percentDownloaded;
            }
        }

    }

    /**
     * Called once per file from its downloader thread. resourceType is the ResourceType, and id
     * is the index into the download lists.
     */
    @Override
    public void onDownloadFinished(final int resourceType,final int id,final URL resourceURL,boolean success) {

        // After a failure, mStatus stays STATUS_ERROR, so every later completion also takes this
        // branch and reports the load as failed again.
        if (!success || mStatus == ContentStatus.STATUS_ERROR) {
            //error
            CLog.e("Downloaded FAILED for " + resourceURL.toString());
            mStatus = ContentStatus.STATUS_ERROR;
            if (mProgressHandler != null)
                mProgressHandler.onContentLoadFailed(this);
            // The null check means only the first failure quits the preloader looper; the handler
            // is dropped after that.
            if (mModelDownloadHandler != null) {
                mModelDownloadHandler.getLooper().quit();
                mModelDownloadHandler = null;
            }
        } else {
            CLog.i("Downloaded finished for " + resourceURL.toString());
            boolean justFinishedDownloadingMTL = false;
            switch(resourceType){
                case ResourceType.TYPE_TEXTURE:
                    // The texture preload runs on the shared thread and passes the MD5-named local
                    // path together with the original JSON key as the texture name.
                    modelLoadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            String texKey = mOriginalFilenames.get(id);
                            String texPath = mFilesToDownload.get(id).second;
                            CLog.i("Preloading texture with key : " + texKey
                                    + " from : "
                                    + texPath);
                            preloadModelTexture(texPath, texKey);
                        }
                    });

                    break;
                case ResourceType.TYPE_MTL:
                    //preload the model if it was already downloaded and waiting for the materials file
                    synchronized(this) {
                        if( mWaitForMTL) {
                            mWaitForMTL = false;
                            justFinishedDownloadingMTL = true;
                        }
                    }
                    if (justFinishedDownloadingMTL && mIsModelAvailable) {
                        modelLoadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // mModelID selects the model entry, since id here belongs to the
                                // materials entry.
                                preloadModel(mOriginalFilenames
                                        .get(mModelID));
                            }
                        });
                    }
                    break;
                case ResourceType.TYPE_MODEL:
                    //wait for the materials file to be downloaded
                    synchronized(this) {
                        if( mWaitForMTL) {
                            mIsModelAvailable = true;
                            // This break leaves the switch, not just the lock, so the preload is
                            // skipped but the file is still counted below.
                            break;
                        }
                    }
                    modelLoadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            CLog.i("Preloading model from : "
                                    + mOriginalFilenames
                                    .get(id));
                            preloadModel(mOriginalFilenames
                                    .get(id));
                        }
                    });

                    break;
            }


                    // The listener is notified on the downloader thread. The final cleanup is
                    // queued behind the preloads already posted, so it runs after them. Each file
                    // is counted under the lock once its preload is posted, so only the thread of
                    // the last file finishes, after every preload.
                    final boolean allDownloaded;
                    synchronized(this) {
                        allDownloaded = ++mNumFilesDownloaded >= mNumFilesToDownload;
                    }
                    if (allDownloaded) {
                        if (mProgressHandler != null) {
                            mProgressHandler.onDownloadFinished(this);
                        }
                        modelLoadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                CLog.i("ALL THE FILES (" +
                                        mNumFilesToDownload +
                                        ") FROM THE 3DMODEL HAD BEEN DOWNLOADED!");
                                // Within this class, READY or ERROR after this point is set only
                                // by contentLoadFinalized or a later failed completion.
                                mStatus = ContentStatus.STATUS_NOT_READY;

                                if (mModelDownloadHandler != null) {

                                    mModelDownloadHandler.getLooper().quit();
                                    mModelDownloadHandler = null;

                                }
                            }
                        });
                    }
        }
    }

    /**
     * Hashes the UTF-8 bytes with MD5 and formats the digest as zero-padded lowercase hex; it
     * supplies the local texture file names.
     */
    private String getMD5(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {

        byte[] bytesOfMessage = text.getBytes("UTF-8");

        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] thedigest = md.digest(bytesOfMessage);

        return String.format("%040x", new BigInteger(1, thedigest));
    }
    /**
     * Resets the download bookkeeping to a fresh instance's values, except that mModelID becomes
     * -1.
     */
    private void clearContentMembers(){
        if(mFilesToDownload!=null){
            mFilesToDownload.clear();
            mFilesToDownload=null;
        }
        if(mOriginalFilenames!=null){
            mOriginalFilenames.clear();
            mOriginalFilenames=null;
        }

        mNumFilesToDownload=0;
        mNumFilesDownloaded=0;
        mNumFilesWithSizeDetermined=0 ;
        mTotalBytesToDownload=0 ;
        mTotalBytesDownloaded=0 ;

        mWaitForMTL=false ;
        mIsModelAvailable=false ;
        mModelID=-1 ;
        mLastPostedPercent=-1.0 ;
    }
}

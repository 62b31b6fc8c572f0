package com.daltenix;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import cc.midevia.OFAndroid;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content whose 3D model and textures come either from local paths, loaded at once, or from URLs
 * in JSON, downloaded into a per-content cache directory and preloaded as each file arrives.
 */
public class DalteNixContent3dmodel extends DalteNixContent {
	protected String mContentUri;				/** Name of the file containing the 3dmodel */
	/**
	 * Kept parallel with mOriginalFilenames: every add to one is paired with an add to the other,
	 * because download ids index both lists.
	 */
	private ArrayList<Pair3<URL, String, Integer>> mFilesToDownload;	/** List containing info about the url, its destination and the type of the file to download*/
	private ArrayList<String> mOriginalFilenames;				/** List containing the names of the files to download */	
	
	private int mNumFilesToDownload;			/** Number of files to download */
	private int mNumFilesDownloaded;			/** Number of files actually downloaded */
	private int mNumFilesWithSizeDetermined = 0;		/*  Number of files of which we determined the size*/
	private int mTotalBytesToDownload = 0;			/* Total expected size to download*/
	private int mTotalBytesDownloaded = 0;			/* Number of bytes downloaded*/
	private boolean mWaitForMTL = false;			/* Boolean used to draw the model once MTL file downloaded*/
	private boolean mIsModelAvailable = false;
	
	private int mModelID; 					/* id of the model in the resources lists */
	/**
	 * Starts at -1.0 so the first computed percentage always passes the posting threshold.
	 */
	private double mLastPostedPercent = -1.0;	/** Latest percentage that was posted to the listener */ 

	private DalteNixContentDownloadProgressHandler mProgressHandler;	/** Handler for downloading progress*/
	private HandlerThread mHandlerThread;
	private Handler mModelDownloadHandler;
		
	/**
	 * Values stored as the third element of each download entry and handed back as resourceType in
	 * onDownloadFinished.
	 */
	class ResourceType{
		static final int TYPE_TEXTURE=0;
		static final int TYPE_MTL=1;
		static final int TYPE_MODEL=2;
		static final int TYPE_UNKNOWN=-1;
	}
	
	class Pair3<A,B,C>{
		A first;
		B second;
		C third;

		public Pair3(A a, B b, C c){
			first = a;
			second = b;
			third = c;
		}
	}
	
	/**
	 * One thread shared by all instances, so every preload from every model runs serially in
	 * posting order.
	 */
	private static HandlerThread modelLoadHandlerThread = new HandlerThread("ModelLoadHandler");

	static{ 
		modelLoadHandlerThread.start();
	}
	
	static private Handler modelLoadHandler;
	
	public DalteNixContent3dmodel(String modelUri) {
		super();
		mStatus=ContentStatus.STATUS_INIT;
		createContentFromPath(modelUri, new HashMap<String, String>());
	}
	
	public DalteNixContent3dmodel(String modelUri, HashMap<String, String> textures) {
		super();
		mStatus=ContentStatus.STATUS_INIT;
		createContentFromPath(modelUri, textures);
	}
	
	public void setDownloadPercentHandler(DalteNixContentDownloadProgressHandler handler){
		mProgressHandler=handler;
	}
	
	
	/**
	 * Paths starting with "media" are resolved against the on-device collections root and loaded
	 * without downloading; any other model_url goes through the download path.
	 */
	public DalteNixContent3dmodel(JSONObject json) throws CraftARSDKException{
		super( json);
		String modelUri=json.optString("model_url");
		//Check if we are importing a local file
		boolean islocal = modelUri.startsWith("media");
		
		if(islocal)
		{
			modelUri= DalteNixOnDeviceCollectionManager.Instance().collectionsRoot + "/" +modelUri;
			//Now we need to translate the textures to local files
			HashMap<String, String> textureMap = new HashMap<String, String>();
			JSONObject textures=json.optJSONObject("textures");
			if(textures != null)
			{
				Iterator<String> textureKeys=textures.keys();
				
				while (textureKeys.hasNext()) {
					String textureName = textureKeys.next();
					
					//try to get the relative file
					try {
						String texuri = textures.getString(textureName);
						
						//Check if we are importing a local file
						boolean islocaltex = texuri.startsWith("media");
						
						// Non-local texture values are put in the map unchanged.
						if (islocaltex)
						{
							texuri= DalteNixOnDeviceCollectionManager.Instance().collectionsRoot + "/" +texuri;
						}
					
						//Add the texture to the texture map
						textureMap.put(textureName, texuri);
						
					} catch (JSONException e) {
						CLog.e("Error loading texture " + textureName);
						e.printStackTrace();
					}
				}
				CLog.i("Finished adding textures to list");
			}
			else{
				// A missing textures object is logged only; the model is still created with an
				// empty texture map.
				CLog.e("Unable to parse 3dmodel content textures");
			}

			createContentFromPath(modelUri, textureMap);
			
			
		}
		else{
			createContentFromJSONObject(json);
		}
	}
		
	private void createContentFromPath(String modelUri, HashMap<String, String> textures) {
		CLog.d("Creating content3dmodel from path"+modelUri);
		mContentUri=modelUri;
		// Matches the type value the factory maps to this class.
		mType=ContentType.CONTENT_TYPE_3DMODEL;
		mNativeContentPtr = createNative3dmodelContent();
		
		for(Map.Entry<String, String> entry : textures.entrySet())
		{
			preloadModelTexture(entry.getValue(), entry.getKey());
		}
		
		// Nothing is downloaded on this path, so both counters stay at zero.
		mStatus=ContentStatus.STATUS_NOT_READY;
		mNumFilesToDownload=0;
		mNumFilesDownloaded=0;
	}

	
	private void createContentFromJSONObject(JSONObject json) throws CraftARSDKException{
		CLog.d("Creating content from json object");
		mStatus=ContentStatus.STATUS_INIT;
		mHandlerThread = new HandlerThread("preloader");
		
		mHandlerThread.start();
		mModelDownloadHandler = new Handler(mHandlerThread.getLooper()); 
		
		if(modelLoadHandler == null)
		{
			modelLoadHandler = new Handler(modelLoadHandlerThread.getLooper());
		}
		
		mNumFilesToDownload=0;
		mNumFilesDownloaded=0;
		mFilesToDownload = new ArrayList<Pair3<URL,String, Integer>>();
		mOriginalFilenames = new ArrayList<String>();
		
		String base= OFAndroid.getAppDataDirectory();
		if(base==null)
		{
			CLog.e("Unable to access to the data directory. Please, check that you don't have the SDCard mounted somewhere else!");
			throw( new CraftARSDKException(0, "Cannot download content: SD Card is mounted to another device."));
		}
		CLog.i("Base dir is : " + base);
		
		// A cache directory per mUUID keeps files of different contents apart.
		String dataDirPath=base+"/cache/"+mUUID; 
		File dataDir = new File(dataDirPath);
		
		if(!(dataDir.exists()))
		{
			dataDir.mkdirs();
		}
		
		// Order matters: the MTL entry reuses mContentUri, which the model entry sets, and the
		// model entry's index becomes mModelID.
		addModelToDownloadList(dataDirPath, json);	
		addTexturesToDownloadList(dataDirPath, json);
		addMtlToDownloadList(dataDirPath, json);
		// Created before the downloads start, because a finished file is preloaded into it.
		mNativeContentPtr = createNative3dmodelContent();
		downloadResources();

	}
	
	private void addModelToDownloadList(String dstDirectory, JSONObject jobject) throws CraftARSDKException{
		String modelString=jobject.optString("model_url");
		if(modelString.length()>0)
		{
			try{
				URL contentURL = new URL(modelString);
	
				// Example: ".../model.obj.gz" is stored as "model.obj" after the compression
				// suffix is dropped.
				String filename = modelString.substring(modelString.lastIndexOf("/")+1,modelString.length());
				//Check if it is a compressed file
				if(filename.endsWith(".gz") || filename.endsWith(".zip") )
				{
					filename = filename.substring(0, filename.lastIndexOf("."));
				}
				
				String outpath = dstDirectory + "/" + filename;
				mContentUri = outpath;
				mIsModelAvailable=false;
				mFilesToDownload.add(new Pair3<URL, String, Integer>(contentURL, outpath, ResourceType.TYPE_MODEL));	
				mOriginalFilenames.add(outpath);
				mModelID = mFilesToDownload.size()-1;
				mNumFilesToDownload++;
			}
			catch(Exception ex)
			{
				throw( new CraftARSDKException(0, "3Dmodel could not be loaded : " + ex.getMessage()));
			}
		}
		else{
			throw( new CraftARSDKException(0, "3Dmodel content has no model_url field"));
		}	
	}
	
	private void addTexturesToDownloadList(String dstDirectory, JSONObject jobject) throws CraftARSDKException{
		//Iterate through textures and add to download list
		CLog.i("Parsing textures");

		JSONObject textures=jobject.optJSONObject("textures");
		if(textures!=null)
		{
			Iterator<String> textureKeys=textures.keys();
			while (textureKeys.hasNext()) {
				String textureName = textureKeys.next();
				
				//try to get the relative file
				try {
					// Example: key "wood.png" is stored as the MD5 hex of "wood" plus ".png". A
					// key with no dot throws here, and the catch below skips that texture.
					String extension = textureName.substring(textureName.lastIndexOf("."),textureName.length());
					
					String filename = textureName.substring(0, textureName.lastIndexOf("."));
					
					String texFilename = getMD5(filename) + extension;
					CLog.i("md5 of" + textureName + ": " + texFilename);
					String textureURI=textures.getString(textureName);
					//Add the texture to the list
					URL texUrl = new URL(textureURI);
					Pair3<URL, String, Integer> p = new Pair3<URL, String, Integer>(texUrl,
							dstDirectory + "/" + texFilename, ResourceType.TYPE_TEXTURE);
					mFilesToDownload.add(p);
					// Added only after every step that can throw, so both lists stay aligned when
					// a texture is skipped.
					mOriginalFilenames.add(textureName);
					mNumFilesToDownload++;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			CLog.i("Finished adding textures to list");
		}
		else{
			CLog.e("Unable to parse 3dmodel content textures");
		}
	}
	
	private void addMtlToDownloadList(String dstDirectory, JSONObject jobject) throws CraftARSDKException{
		String mtlURLString=jobject.optString("mtl");
		if(mtlURLString != null && mtlURLString.length()>0)
		{	
			try {
				URL mtlURL = new URL(mtlURLString);
				
				//Define where to download the file
				String mtlFilename = mtlURLString.substring(mtlURLString.lastIndexOf("/")+1,mtlURLString.length());
				
				String mtlFilepath = dstDirectory + "/" + mtlFilename;
				
				mFilesToDownload.add(new Pair3<URL, String, Integer>(mtlURL, mtlFilepath, ResourceType.TYPE_MTL));	
				// Pairs the MTL entry with the model path, keeping the lists aligned; the model
				// preload later uses mModelID, not this entry.
				mOriginalFilenames.add(mContentUri);
				// Defers the model preload until the MTL file has arrived as well.
				mWaitForMTL = true;
				mNumFilesToDownload++;
			} catch (Exception e) {
				e.printStackTrace();
				throw( new CraftARSDKException(0, "Materials file could not be loaded:" + e.getMessage()));
			}
		}
	}
	
	private void downloadResources(){
		int id = 0;
		int resourceType;
		ArrayList<Pair<ResourceDownloader,Handler>> threadsList = new ArrayList<Pair<ResourceDownloader,Handler>>();
	
		// First pass queues computeSize on each downloader's own handler; the second pass queues
		// startDownloading behind it, so for each file its size is requested before its download
		// starts.
		for(Pair3<URL, String, Integer> file : mFilesToDownload)
		{	
			try {
			URL fileurl = file.first;
			String fileOutPath = file.second;
			resourceType = file.third;
			
			ModelDownloadProgressHandler downloadProgressHandler = new ModelDownloadProgressHandler(this);
			final ResourceDownloader downloader = new ResourceDownloader(resourceType, id, fileurl, fileOutPath, downloadProgressHandler);
			downloader.start();
			
			final Handler downloaderHandler = new Handler(downloader.getLooper());
			threadsList.add(new Pair<ResourceDownloader, Handler>(downloader, downloaderHandler));
			
			downloaderHandler.post(new Runnable(){
				public void run() {
					try {
						downloader.computeSize();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
            });
			id++;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		for(final Pair<ResourceDownloader,Handler> pair : threadsList)
		{
			try {
				final Handler downloaderHandler = pair.second;
				downloaderHandler.post(new Runnable(){
					public void run() {
						try {
							pair.first.startDownloading();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
	            });
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	class ModelDownloadProgressHandler implements ResourceDownloader.DownloadProgressHandler{

		DalteNixContent3dmodel mParentContent;
		
		ModelDownloadProgressHandler(DalteNixContent3dmodel parentContent)
		{
			mParentContent = parentContent;
		}
		
		/**
		 * Progress is withheld until every file has reported its size; see onDownloadProgress. Each
		 * file has its own handler on its own thread, so they all lock the content they share.
		 */
		@Override
		public void onFileSizeDetermined(int fileid, long sizeInBytes) {
			synchronized(mParentContent)
			{
				mTotalBytesToDownload += sizeInBytes;
				mNumFilesWithSizeDetermined++;
				CLog.d("File size determined for id:" + fileid + ", size="+sizeInBytes);
			}
		}
		

		@Override
		public void onDownloadProgress(int fileid, int numberOfBytes) {
			synchronized(mParentContent)
			{
				mTotalBytesDownloaded += numberOfBytes;
			
				//We have no reference about the total load yet
				if(mNumFilesWithSizeDetermined < mNumFilesToDownload)
					return;
			
				if(mProgressHandler != null)
				{
					// Fraction in 0..1 rounded to four decimals, e.g. 0.123456 becomes 0.1235.
					double percent = (double)mTotalBytesDownloaded / (double) mTotalBytesToDownload;
					percent = (double) Math.round(percent * 10000) / 10000;
					
					//We give a mechanism to limit the number of postings
					if(mLastPostedPercent+0.005 < percent)
					{
						
						mProgressHandler.onDownloadProgress(mParentContent, percent);
						mLastPostedPercent = percent;
					}	
				}
			}
		}
		

		@Override
		public void onDownloadFinished(int resourceType, final int id, URL resourceURL, boolean success) {

			// Once any failure has set STATUS_ERROR, every later completion also takes the failure
			// branch.
			if(success && mStatus != ContentStatus.STATUS_ERROR){	
				CLog.i("Finished downloading " + resourceURL.toString());
				
				//The preloadModel and preloadModelTexture calls are posted to a separate thread
				//so that preloading does not block the downloads of the other files.
				switch(resourceType){
					case ResourceType.TYPE_MODEL:
						boolean preLoadModel = false;
						synchronized(mParentContent)
						{
							if(mWaitForMTL)
							{
								mIsModelAvailable = true;
							}
							else
								preLoadModel = true;
						}
						
						if(preLoadModel)
						{
							
							modelLoadHandler.post(new Runnable(){
								@Override 
								public void run() {
					                CLog.i("Preloading model from : " + mOriginalFilenames.get(id));  
									preloadModel(mOriginalFilenames.get(id));
								}
				            });
						}
						break;
						
					case ResourceType.TYPE_MTL:
						preLoadModel = false;
						
						synchronized(mParentContent)
						{
							if(mWaitForMTL){
								mWaitForMTL = false;
								preLoadModel = true;
							}
						}
						
						if(preLoadModel && mIsModelAvailable)
						{
							modelLoadHandler.post(new Runnable(){
								@Override 
								public void run() {
									preloadModel(mOriginalFilenames.get(mModelID)); 
								}
				            });
						}
						break;
					case ResourceType.TYPE_TEXTURE:
						modelLoadHandler.post(new Runnable(){
							 @Override
				             public void run() {
								 String texKey = mOriginalFilenames.get(id);
								 String texPath = mFilesToDownload.get(id).second;
								 CLog.i("Preloading texture with key : " + texKey + " from : " + texPath);
								 preloadModelTexture(texPath, texKey);
				             }
				         });
						break;
						
					default:
						break;
				}
				

				
				// Each file is counted under the lock once its preload is posted, so only the thread
				// of the last file finishes, after every preload.
				final boolean allDownloaded;
				synchronized(mParentContent)
				{
					allDownloaded = ++mNumFilesDownloaded >= mNumFilesToDownload;
				}
				if(allDownloaded){
					
					if(mProgressHandler != null)
						mProgressHandler.onDownloadFinished(mParentContent);
					
					// Posted on the same thread as the preloads, so STATUS_NOT_READY is set only after
					// the preloads already queued have run.
					modelLoadHandler.post(new Runnable(){
				         public void run() {
				           CLog.i("All the files ("+ mNumFilesToDownload +") from the 3dmodel have been downloaded.");	     
				           mStatus = ContentStatus.STATUS_NOT_READY;

							if(mModelDownloadHandler != null)
							{
								mModelDownloadHandler.getLooper().quit();
								mModelDownloadHandler = null;
							}
				         }
				     });	
				}
			}
			else{
				CLog.e("Downloaded FAILED for " + resourceURL.toString());
				mStatus = ContentStatus.STATUS_ERROR;
				
				if(mProgressHandler != null)
					mProgressHandler.onContentLoadFailed(mParentContent);
				
				if(mModelDownloadHandler != null)
				{
					mModelDownloadHandler.getLooper().quit();
					mModelDownloadHandler = null;
				}
			}
		}
	}
	

	@Override
	protected void updateContentAttributes() {
		updateNativeContent3dmodelAttribs();		
	}
	
	@Override
	protected void contentLoadFinalized(boolean success){
		CLog.i("Content load finalized with result : " + success);
		// The listener is notified on both success and failure.
		mStatus=(success)?ContentStatus.STATUS_READY:ContentStatus.STATUS_ERROR;
		if(mProgressHandler != null)
			mProgressHandler.onContentLoaded(this);
	}

	@Override
	protected void drawWithItemPose(float[] translation, float[] rotation, int alphaPercent) {
		drawNative3dmodelContentWithItemPose(translation, rotation, alphaPercent);
	}
	
	@Override
	public void update() {
		updateNative3dmodelContent();
	}

	
	@Override
	protected void finalize(){
		//We check if finalize has been called previously
		if(mNativeContentPtr!=0){
			destroyNative3dmodelContent();	
			mNativeContentPtr=0;
		}
	}
	
	void setTouchEvent(int event) {
		setNativeTouchEvent(event);
		
		super.setTouchEvent(event);
	}

	/**
	 * Returns 40 hex digits: a 16-byte MD5 gives 32, so the format adds 8 leading zeros.
	 */
	private String getMD5(String s) throws UnsupportedEncodingException, NoSuchAlgorithmException
	{
		byte[] bytesOfMessage = s.getBytes("UTF-8");

		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] thedigest = md.digest(bytesOfMessage);

		return String.format("%040x", new BigInteger(1, thedigest));
	}
	
	private void clearContentMembers(){
		if(mFilesToDownload != null){
			mFilesToDownload.clear();
			mFilesToDownload= null;
		}
		if(mOriginalFilenames!=null){
			mOriginalFilenames.clear();
			mOriginalFilenames=null;
		}
		// Resets every download field to its initial value; mModelID becomes -1 rather than 0.
		mNumFilesToDownload= 0 ;			/** Number of files to download */
		mNumFilesDownloaded= 0 ;			/** Number of files actually downloaded */
		mNumFilesWithSizeDetermined= 0 ;		/*  Number of files of which we determined the size*/
		mTotalBytesToDownload= 0 ;			/* Total expected size to download*/
		mTotalBytesDownloaded= 0 ;			/* Number of bytes downloaded*/
		mWaitForMTL= false ;			/* Boolean used to draw the model once MTL file downloaded*/
		mIsModelAvailable = false; 
		mModelID = -1; 
		mLastPostedPercent = -1.0;
		
	}
	
	private native void updateNativeContent3dmodelAttribs();
	private native long createNative3dmodelContent();
	private native void destroyNative3dmodelContent();
	private native void drawNative3dmodelContentWithItemPose(float[] translation, float[] rotation, int alphaPercent);
	private native void updateNative3dmodelContent();
	private native void setNativeTouchEvent(int event);
	private native  void preloadModel(String uri);
	private native  void preloadModelTexture(String path, String textureName);
}

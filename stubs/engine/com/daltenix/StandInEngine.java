/*
 * STAND-IN for the vendor's native engine (the libraries "track", "CraftARSDK" and
 * "DalteNixTracking": tracker, renderer, content loader), which is not rebuilt here. Robolectric
 * shadows of the SDK classes that declare native methods do the engine's part plainly: they keep
 * the registered modules, give references and contents ids, report every added reference as
 * tracked on each camera frame, feed the finder, load contents, hit-test touches, tell the app
 * activity that the preview started and answer scene captures. The engine accepts no licence key,
 * so the free tracking trial always applies.
 * Listed in src/test/resources/robolectric.properties; see README.md.
 */
package com.daltenix;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cc.midevia.OFAndroid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Holds the engine's whole state in static fields that the nested Robolectric shadows write and
 * read, so the state outlives a test unless reset is called. A frame passed to
 * ShadowRenderer.newFrame runs onFrame, which does four things in order. While tracking runs and
 * the trial lasts, every reference gets a result, and the renderer updates and draws. What was
 * drawn then replaces drawnContents, a requested scene capture is answered, and cloud recognition
 * receives the frame size and average rate. Touches forwarded by ShadowOFAndroid.onTouch hit the
 * content in drawnContents, and loads end through finalizeLoad, a video's only after videoLoaded
 * has given its size.
 */
public class StandInEngine {
	/** Free tracking time of the trial: the engine knows no licence key */
	static final long FREE_TRIAL_MS = 90000;

	// Registered modules
	static ImplDalteNixCloudRecognition cloudRecognition;
	static ImplDalteNixCameraOF camera;
	static ImplDalteNixTracking tracking;
	static ContentRenderer contentRenderer;

	// Tracker
	static final Map<Integer, byte[]> references = new LinkedHashMap<Integer, byte[]>();
	static int nextReferenceId;
	static boolean trackingRunning;
	static long trackingStartedAt;
	static long trackedMillis;

	// Camera frames
	static byte[] lastFrame;
	static int frameWidth, frameHeight;
	static int framesReceived;
	static long lastFrameNanos;
	static float averageFramerate;

	// Contents and events
	static int nextContentId;
	/** The contents drawn in the last completed frame, in order; touches hit the last one */
	static final List<Object> drawnContents = new ArrayList<Object>();
	/** The same while a frame is being drawn */
	static final List<Object> drawingContents = new ArrayList<Object>();
	static float[] lastDrawnTranslation, lastDrawnRotation;
	static final Set<Object> loadedVideos = new HashSet<Object>();
	static final Set<Object> pendingVideoLoads = new HashSet<Object>();
	static final List<String> preloaded = new ArrayList<String>();
	static final List<String> events = new ArrayList<String>();
	static int interfaceRotation;
	static boolean sceneCaptureRequested;

	/** Forgets everything; shadow state survives between test classes. */
	public static synchronized void reset() {
		cloudRecognition = null;
		camera = null;
		tracking = null;
		contentRenderer = null;
		references.clear();
		nextReferenceId = 0;
		trackingRunning = false;
		trackedMillis = 0;
		lastFrame = null;
		framesReceived = 0;
		lastFrameNanos = 0;
		averageFramerate = 0;
		nextContentId = 0;
		sceneCaptureRequested = false;
		lastDrawnTranslation = lastDrawnRotation = null;
		drawnContents.clear();
		drawingContents.clear();
		loadedVideos.clear();
		pendingVideoLoads.clear();
		preloaded.clear();
		events.clear();
	}

	static synchronized void event(String event) {
		events.add(event);
	}

	public static synchronized List<String> events() {
		return new ArrayList<String>(events);
	}

	/** One camera frame: tracking, drawing and the finder run on it. */
	static void onFrame(byte[] rgba) {
		ImplDalteNixTracking trackingModule;
		ContentRenderer renderer;
		synchronized (StandInEngine.class) {
			lastFrame = rgba;
			framesReceived++;
			// Measured on the wall clock: Robolectric's System.nanoTime only moves when a test moves it.
			long now = wallNanos();
			if (lastFrameNanos != 0) {
				float fps = 1e9f / Math.max(1, now - lastFrameNanos);
				averageFramerate = (averageFramerate == 0) ? fps : 0.8f * averageFramerate + 0.2f * fps;
			}
			lastFrameNanos = now;
			trackingModule = tracking;
			renderer = contentRenderer;
		}
		if (trackingRunning && trackingModule != null) {
			// Tracked time adds up over stop and start. With 60000 ms stored by
			// stopTrackingInternal and 30000 ms since the last start, the sum reaches
			// FREE_TRIAL_MS, so expiry is reported instead of results, and again on every later
			// frame unless tracking is stopped.
			if (trackedMillis + SystemClock.elapsedRealtime() - trackingStartedAt >= FREE_TRIAL_MS) {
				ReflectionHelpers.callStaticMethod(CraftARSDK.class, "onTrackingFreeTrialExpired");
			} else {
				trackingModule.resetFrameResults();
				for (int id : referenceIds()) {
					trackingModule.addFrameResult(id, trackingResult(id));
				}
				trackingModule.updateTrackedItems();
				if (renderer != null) {
					ReflectionHelpers.callInstanceMethod(renderer, "updateTrackedContents");
					synchronized (StandInEngine.class) {
						drawingContents.clear();
					}
					ReflectionHelpers.callInstanceMethod(renderer, "drawTrackingResults",
							ClassParameter.from(int.class, 0));
					synchronized (StandInEngine.class) {
						drawnContents.clear();
						drawnContents.addAll(drawingContents);
					}
				}
			}
		}
		if (sceneCaptureRequested) {
			sceneCaptureRequested = false;
			sceneCapture();
		}
		if (cloudRecognition != null) {
			cloudRecognition.receiveNewFrame(frameWidth, frameHeight, averageFramerate);
		}
	}

	private static long wallNanos() {
		Instant now = Instant.now();
		return now.getEpochSecond() * 1000000000L + now.getNano();
	}

	private static synchronized List<Integer> referenceIds() {
		return new ArrayList<Integer>(references.keySet());
	}

	/**
	 * A 100-byte result as TrackingResult reads it: the reference covers the whole frame, with
	 * identity rotation and zero translation.
	 */
	static byte[] trackingResult(int id) {
		ByteBuffer b = ByteBuffer.allocate(100).order(ByteOrder.nativeOrder());
		b.putInt(id).putInt(frameWidth).putInt(frameHeight).putInt(0);
		b.putChar((char) 1).putChar((char) 1);
		float w = frameWidth, h = frameHeight;
		b.putFloat(h).putFloat(0).putFloat(h).putFloat(w).putFloat(0).putFloat(w).putFloat(0).putFloat(0);
		float[] identity = {1, 0, 0, 0, 1, 0, 0, 0, 1};
		for (float f : identity) b.putFloat(f);
		b.putFloat(0).putFloat(0).putFloat(0);
		return b.array();
	}

	static void drawn(Object content, float[] translation, float[] rotation) {
		synchronized (StandInEngine.class) {
			drawingContents.add(content);
			lastDrawnTranslation = translation;
			lastDrawnRotation = rotation;
		}
	}

	public static synchronized List<Object> drawnContents() {
		return new ArrayList<Object>(drawnContents);
	}

	static synchronized void preload(String file) {
		preloaded.add(file);
	}

	static void finalizeLoad(Object content, boolean success) {
		ReflectionHelpers.callInstanceMethod(content, "contentLoadFinalized",
				ClassParameter.from(boolean.class, success));
	}

	/** Loads a content: a video once its size is known, a 3D model if its file exists. */
	static void loadContent(Object content) {
		event("load " + content.getClass().getSimpleName());
		if (content instanceof DalteNixTrackingContentVideo || content instanceof DalteNixContentVideo) {
			// A video load stays pending until videoLoaded reports its size; if the size came
			// first, the load finishes at once.
			synchronized (StandInEngine.class) {
				if (!loadedVideos.contains(content)) {
					pendingVideoLoads.add(content);
					return;
				}
			}
			finalizeLoad(content, true);
		} else if (content instanceof DalteNixTrackingContent3dmodel || content instanceof DalteNixContent3dmodel) {
			String model = ReflectionHelpers.getField(content, "mContentUri");
			// Only checks that the model path names an existing file; the file is never read, so
			// any existing file loads successfully.
			finalizeLoad(content, model != null && new File(model).isFile());
		} else {
			finalizeLoad(content, true);
		}
	}

	static void videoLoaded(Object content, int width, int height) {
		boolean pending;
		synchronized (StandInEngine.class) {
			event("video " + width + "x" + height);
			loadedVideos.add(content);
			pending = pendingVideoLoads.remove(content);
		}
		if (pending) {
			finalizeLoad(content, true);
		}
	}

	/** A touch inside the GL view hits the content drawn last; one outside hits nothing. */
	static void touch(int action, float x, float y) {
		int touchEvent;
		switch (action) {
		case MotionEvent.ACTION_DOWN: touchEvent = 2; break;
		case MotionEvent.ACTION_UP: touchEvent = 1; break;
		case MotionEvent.ACTION_MOVE: touchEvent = 3; break;
		default: return;
		}
		event("touch " + action);
		if (action == MotionEvent.ACTION_DOWN && camera != null) {
			ReflectionHelpers.callInstanceMethod(camera, "onTouchDown");
		}
		View view = OFAndroid.getGLView();
		boolean inside = view != null && x >= 0 && y >= 0 && x < view.getWidth() && y < view.getHeight();
		// Coordinates only decide inside or outside the view, and any point inside hits the last
		// drawn content. 0 means no hit, an id that generateContentID does not give after reset
		// because it counts from 1.
		int hit = 0;
		synchronized (StandInEngine.class) {
			if (inside && !drawnContents.isEmpty()) {
				hit = ((DalteNixTrackingContent) drawnContents.get(drawnContents.size() - 1)).mContentID;
			}
		}
		if (contentRenderer != null) {
			ReflectionHelpers.callInstanceMethod(contentRenderer, "testReferences",
					ClassParameter.from(int.class, touchEvent), ClassParameter.from(int.class, hit));
		}
	}

	/** The last RGBA frame as ARGB ints */
	static void argbFrame(int[] argb) {
		byte[] frame = lastFrame;
		for (int i = 0; i < argb.length && frame != null && 4 * i + 3 < frame.length; i++) {
			argb[i] = ((frame[4 * i + 3] & 0xff) << 24) | ((frame[4 * i] & 0xff) << 16)
					| ((frame[4 * i + 1] & 0xff) << 8) | (frame[4 * i + 2] & 0xff);
		}
	}

	/** The frame of a requested capture, encoded, through CraftARSDK.sceneCaptureCallback. */
	static void sceneCapture() {
		int[] argb = new int[frameWidth * frameHeight];
		argbFrame(argb);
		Bitmap scene = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
		scene.setPixels(argb, 0, frameWidth, 0, 0, frameWidth, frameHeight);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		scene.compress(Bitmap.CompressFormat.PNG, 100, png);
		ReflectionHelpers.callStaticMethod(CraftARSDK.class, "sceneCaptureCallback",
				ClassParameter.from(byte[].class, png.toByteArray()));
	}

	@Implements(CraftARSDK.class)
	public static class ShadowCraftARSDK {
		@Implementation
		protected static void registerCloudRecognition(Object module) {
			cloudRecognition = (ImplDalteNixCloudRecognition) module;
			event("register cloud recognition");
		}

		@Implementation
		protected static void registerCamera(Object module) {
			camera = (ImplDalteNixCameraOF) module;
			event("register camera");
		}

		@Implementation
		protected static void registerTracking(Object module) {
			tracking = (ImplDalteNixTracking) module;
			event("register tracking");
			ReflectionHelpers.callInstanceMethod(module, "onTrackingReady");
		}

		@Implementation
		protected static void registerContentRenderer(Object module) {
			contentRenderer = (ContentRenderer) module;
			event("register renderer");
		}

		@Implementation
		protected static void handleInterfaceRotation(int rotation) {
			interfaceRotation = rotation;
			event("interface rotation " + rotation);
		}

		/** Answered with the next frame that the engine draws */
		@Implementation
		protected static void takeSceneCapture() {
			sceneCaptureRequested = true;
		}
	}

	@Implements(ImplDalteNixTracking.class)
	public static class ShadowTracking {
		@Implementation
		protected boolean startTrackingInternal() {
			synchronized (StandInEngine.class) {
				if (!trackingRunning) {
					trackingRunning = true;
					trackingStartedAt = SystemClock.elapsedRealtime();
				}
			}
			return true;
		}

		@Implementation
		protected boolean stopTrackingInternal() {
			synchronized (StandInEngine.class) {
				if (trackingRunning) {
					trackingRunning = false;
					trackedMillis += SystemClock.elapsedRealtime() - trackingStartedAt;
				}
			}
			return true;
		}

		@Implementation
		protected void clearTrackingInternal() {
			synchronized (StandInEngine.class) {
				references.clear();
			}
		}

		@Implementation
		protected int addReference(byte[] trackingData, int length) {
			synchronized (StandInEngine.class) {
				int id = nextReferenceId++;
				references.put(id, trackingData);
				return id;
			}
		}

		@Implementation
		protected void removeReference(int id) {
			synchronized (StandInEngine.class) {
				references.remove(id);
			}
		}
	}

	@Implements(ImplDalteNixCloudRecognition.class)
	public static class ShadowCloudRecognition {
		@Implementation
		protected void getARGBFrame(int[] argb) {
			argbFrame(argb);
		}
	}

	@Implements(ContentRenderer.class)
	public static class ShadowContentRenderer {
		@Implementation
		protected int generateContentID() {
			synchronized (StandInEngine.class) {
				return ++nextContentId;
			}
		}
	}

	@Implements(DalteNixRenderer.class)
	public static class ShadowRenderer {
		@Implementation
		protected int newFrame(byte[] rgba) {
			onFrame(rgba);
			return 0;
		}

		@Implementation
		protected void onPreviewStartedNative(int width, int height, int rotation) {
			frameWidth = width;
			frameHeight = height;
			event("preview " + width + "x" + height);
			// The engine tells the app activity, on its UI thread, that the preview started.
			final android.app.Activity activity = OFAndroid.getActivity();
			if (activity instanceof DalteNixActivity) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						((DalteNixActivity) activity).onCameraPreviewStarted();
					}
				});
			}
		}

		@Implementation
		protected void nativeOrientationChanged() {
			// Only records an event; the stub keeps no orientation state here.
			event("orientation changed");
		}

		@Implementation
		protected void onActivityDestroyedForOrientationChangeNative() {
			event("destroyed for orientation change");
		}
	}

	@Implements(OFAndroid.class)
	public static class ShadowOFAndroid {
		@Implementation
		protected static void onResume() {
			event("app resume");
			ReflectionHelpers.callStaticMethod(CraftARSDK.class, "onAppResume");
		}

		@Implementation
		protected static void onPause() {
			event("app pause");
			ReflectionHelpers.callStaticMethod(CraftARSDK.class, "onAppPause");
		}

		@Implementation
		protected static void onStop() {
			event("app stop");
			if (tracking != null) {
				ReflectionHelpers.callInstanceMethod(tracking, "onAppStop");
			}
		}

		/** The engine's app uses no keys or menu items: it records them and leaves them. */
		@Implementation
		protected static boolean onKeyDown(int keyCode, int unicodeChar) {
			event("key down " + keyCode);
			return false;
		}

		@Implementation
		protected static boolean onKeyUp(int keyCode, int unicodeChar) {
			event("key up " + keyCode);
			return false;
		}

		@Implementation
		protected static boolean onMenuItemSelected(int id) {
			event("menu " + id);
			return false;
		}

		@Implementation
		protected static void onTouch(int action, float x, float y) {
			touch(action, x, y);
		}

		@Implementation
		protected static void onClick() {
			event("click");
		}
	}

	/**
	 * Loading and drawing of the contents of both families. Robolectric wants the shadows to
	 * follow the class hierarchy, so each content shadow extends the shadow of its base class.
	 */
	@Implements(DalteNixTrackingContent.class)
	public static class ShadowTrackingContent {
		@RealObject DalteNixTrackingContent content;

		@Implementation
		protected void loadContentNative(float width, float height, int contentID) {
			loadContent(content);
		}
	}

	@Implements(DalteNixContent.class)
	public static class ShadowContent extends ShadowTrackingContent {

		@Implementation
		protected void loadContentNative(float width, float height, int contentID) {
			loadContent(content);
		}
	}

	@Implements(DalteNixTrackingContentImage.class)
	public static class ShadowTrackingContentImage extends ShadowTrackingContent {

		@Implementation
		protected void drawNativeImageContentWithItemPose(float[] t, float[] r, int mode) {
			drawn(content, t, r);
		}
	}

	@Implements(DalteNixTrackingContentImageButton.class)
	public static class ShadowTrackingContentImageButton extends ShadowTrackingContent {

		@Implementation
		protected void drawNativeButtonContentWithItemPose(float[] t, float[] r, int mode) {
			drawn(content, t, r);
		}
	}

	@Implements(DalteNixTrackingContentVideo.class)
	public static class ShadowTrackingContentVideo extends ShadowTrackingContent {

		@Implementation
		protected void drawNativeVideoContentWithItemPose(float[] t, float[] r, int mode) {
			drawn(content, t, r);
		}

		@Implementation
		protected void onVideoLoadedNative(int contentId, int width, int height) {
			videoLoaded(content, width, height);
		}
	}

	@Implements(DalteNixTrackingContent3dmodel.class)
	public static class ShadowTrackingContent3dmodel extends ShadowTrackingContent {

		@Implementation
		protected void drawNative3dmodelContentWithItemPose(float[] t, float[] r, int mode) {
			drawn(content, t, r);
		}

		@Implementation
		protected void preloadModel(String model) {
			preload(model);
		}

		@Implementation
		protected void preloadModelTexture(String texture, String name) {
			// The texture name is ignored and no file is read; the path is only added to
			// preloaded.
			preload(texture);
		}
	}

	@Implements(DalteNixContentImage.class)
	public static class ShadowContentImage extends ShadowContent {

		@Implementation
		protected void drawNativeImageContentWithItemPose(float[] t, float[] r, int mode) {
			drawn(content, t, r);
		}
	}

	@Implements(DalteNixContentImageButton.class)
	public static class ShadowContentImageButton extends ShadowContent {

		@Implementation
		protected void drawNativeButtonContentWithItemPose(float[] t, float[] r, int mode) {
			drawn(content, t, r);
		}
	}

	@Implements(DalteNixContentVideo.class)
	public static class ShadowContentVideo extends ShadowContent {

		@Implementation
		protected void drawNativeVideoContentWithItemPose(float[] t, float[] r, int mode) {
			drawn(content, t, r);
		}

		@Implementation
		protected void onVideoLoadedNative(int contentId, int width, int height) {
			videoLoaded(content, width, height);
		}
	}

	@Implements(DalteNixContent3dmodel.class)
	public static class ShadowContent3dmodel extends ShadowContent {

		@Implementation
		protected void drawNative3dmodelContentWithItemPose(float[] t, float[] r, int mode) {
			drawn(content, t, r);
		}

		@Implementation
		protected void preloadModel(String model) {
			preload(model);
		}

		@Implementation
		protected void preloadModelTexture(String texture, String name) {
			preload(texture);
		}
	}
}

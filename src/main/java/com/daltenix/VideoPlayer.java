/*
 * Drives a MediaPlayer whose frames go into a SurfaceTexture built on the engine's texture, and
 * reports the loaded size and the end of playback to the owning content. loadMovie prepares
 * asynchronously, and every playback control waits for mPrepared, which also keeps calls off a
 * null player after appStop. onFrameAvailable only raises a flag; the render thread calls update
 * to latch the frame and getTextureMatrix to get its transform. appPause releases the surface,
 * appResume rebuilds it from the remembered texture id, and appStop releases the player.
 */
package com.daltenix;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.Matrix;
import android.view.Surface;

/**
 * Plays the video of a video content (either content family) with a MediaPlayer onto the
 * texture that the engine gives, and reports the loaded video size and the end of playback to the
 * content.
 */
class VideoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		SurfaceTexture.OnFrameAvailableListener {

	private final DalteNixTrackingContent mContent;
	private MediaPlayer mMediaPlayer;
	private boolean mPrepared = false;
	private int mTextureID = 0;
	private SurfaceTexture mSurfaceTexture;
	private Surface mSurface;
	private volatile boolean mFrameAvailable = false;
	private boolean mHasValidFrame = false;

	VideoPlayer(DalteNixTrackingContent content) {
		mContent = content;
	}

	void loadMovie(String videoUri) {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		try {
			mMediaPlayer.setDataSource(videoUri);
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			// A failed setDataSource leaves the player unprepared, so later playback controls do
			// nothing.
			CLog.e("Could not load video " + videoUri + ": " + e);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		// Any content that is not a DalteNixTrackingContentVideo is cast to DalteNixContentVideo;
		// completion uses the same split.
		if (mContent instanceof DalteNixTrackingContentVideo) {
			((DalteNixTrackingContentVideo) mContent).onVideoLoaded(mp.getVideoWidth(), mp.getVideoHeight());
		} else {
			((DalteNixContentVideo) mContent).onVideoLoaded(mp.getVideoWidth(), mp.getVideoHeight());
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mContent instanceof DalteNixTrackingContentVideo) {
			((DalteNixTrackingContentVideo) mContent).playbackFinished();
		} else {
			((DalteNixContentVideo) mContent).playbackFinished();
		}
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// This callback may arrive on another thread, hence the volatile flag; updateTexImage
		// itself is left to update, on the thread that owns the texture.
		mFrameAvailable = true;
	}

	/** The engine's texture, which receives the video frames */
	void setTexture(int textureID) {
		mTextureID = textureID;
		// The old surface and texture are released first, which also resets mHasValidFrame.
		releaseSurface();
		mSurfaceTexture = new SurfaceTexture(textureID);
		mSurfaceTexture.setOnFrameAvailableListener(this);
		mSurface = new Surface(mSurfaceTexture);
		if (mMediaPlayer != null) {
			mMediaPlayer.setSurface(mSurface);
		}
	}

	/** Latches the newest video frame into the texture; called on the render thread */
	void update() {
		// Several frame callbacks between two updates cause only one latch. mHasValidFrame stays
		// false until the first latch after each new surface.
		if (mFrameAvailable && mSurfaceTexture != null) {
			mFrameAvailable = false;
			mSurfaceTexture.updateTexImage();
			mHasValidFrame = true;
		}
	}

	void getTextureMatrix(float[] texMatrix) {
		if (mSurfaceTexture != null) {
			mSurfaceTexture.getTransformMatrix(texMatrix);
		} else {
			// Without a surface the identity matrix is used, so texture coordinates pass through
			// unchanged.
			Matrix.setIdentityM(texMatrix, 0);
		}
	}

	boolean hasValidFrame() {
		return mHasValidFrame;
	}

	void playVideo() {
		if (mPrepared && !mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
		}
	}

	void pauseVideo(boolean pause) {
		if (mPrepared && pause && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		} else if (mPrepared && !pause) {
			mMediaPlayer.start();
		}
	}

	void stopVideo() {
		if (mPrepared) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}
			// The player stays prepared, at position 0, so playVideo can start it again without
			// reloading.
			mMediaPlayer.seekTo(0);
		}
	}

	void setVolume(float volume) {
		if (mMediaPlayer != null) {
			mMediaPlayer.setVolume(volume, volume);
		}
	}

	/** @param percent the position as a fraction of the video's length */
	void setPosition(float percent) {
		if (mPrepared) {
			// Example: 0.5 of a 60000 ms video seeks to 30000 ms.
			mMediaPlayer.seekTo((int) (percent * mMediaPlayer.getDuration()));
		}
	}

	void setPosition(int ms) {
		if (mPrepared) {
			mMediaPlayer.seekTo(ms);
		}
	}

	int getPositionMS() {
		return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
	}

	/** The app goes to the background: playback pauses and the texture is given up */
	void appPause() {
		pauseVideo(true);
		releaseSurface();
	}

	/** The app comes back: the video is drawn again into the engine's texture */
	void appResume() {
		// Rebuilds only when a texture was given earlier and the surface has been released, so a
		// second resume does nothing.
		if (mTextureID != 0 && mSurfaceTexture == null) {
			setTexture(mTextureID);
		}
	}

	/** The app stops: the player is released */
	void appStop() {
		releaseSurface();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		// With mPrepared false, every control is a no-op until a new load is prepared.
		mPrepared = false;
	}

	/** A video still loading is given up */
	void cancelContentLoad() {
		// A prepared video is kept; only one that is still loading is released.
		if (!mPrepared) {
			appStop();
		}
	}

	private void releaseSurface() {
		if (mMediaPlayer != null) {
			mMediaPlayer.setSurface(null);
		}
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}
		if (mSurfaceTexture != null) {
			mSurfaceTexture.release();
			mSurfaceTexture = null;
		}
		mHasValidFrame = false;
	}
}

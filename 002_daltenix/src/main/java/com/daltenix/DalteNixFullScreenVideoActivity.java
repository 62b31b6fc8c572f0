package com.daltenix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Full-screen player started with EXTRA_URI and EXTRA_RESUME_TIME. It returns the playback
 * position in EXTRA_RESUME_TIME.
 */
public class DalteNixFullScreenVideoActivity extends Activity implements MediaPlayer.OnPreparedListener, android.view.SurfaceHolder.Callback
{
    public static final String EXTRA_URI = "videoUri";
    public static final String EXTRA_RESUME_TIME = "resumeTimeMs";
    ProgressDialog pDialog;
    VideoView videoview;
    int resumeTimeMS = 0;
    MediaPlayer mMediaPlayer;
    int mVideoWidth = 0;
    int mVideoHeight = 0;
    float mVideoAspect = 0.f;
    int mViewWidth = 0;
    int mViewHeight = 0;
    float mViewAspect = 0.f;

    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.videoview_main);

        // Set up only once per instance.
        if(videoview == null) {
        	videoview = (VideoView)findViewById(R.id.VideoView);
        	videoview.getHolder().addCallback(this);
        	
        	Bundle extra = getIntent().getExtras();
        	String videourl = extra.getString(EXTRA_URI);
        	// getInt gives 0 when the extra is absent, so playback then starts from the beginning.
        	resumeTimeMS = extra.getInt(EXTRA_RESUME_TIME);
        	
        	
        	pDialog = new ProgressDialog(this);
            pDialog.setMessage("Loading video...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            // Not cancelable. It is dismissed in onPrepared.
            pDialog.show();
        	
        	// Parse or setup failures are logged, and onCreate carries on.
        	try 
            {
    	        MediaController mediacontroller = new MediaController(this);
    	        mediacontroller.setAnchorView(videoview);
                
                Uri video = Uri.parse(videourl);
                videoview.setMediaController(mediacontroller);
                videoview.setVideoURI(video);
                
            } 
            catch (Exception e) 
            {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            videoview.requestFocus();
            videoview.setOnPreparedListener(this);
    	
        }
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	videoview.pause();
    	// The position saved here is where onResume seeks back to.
    	resumeTimeMS = videoview.getCurrentPosition();
    	CLog.d("resumeTimeMS:  " + resumeTimeMS);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	videoview.seekTo(resumeTimeMS);
    	videoview.start();
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    @Override
    public void finish() {
    	
    	// Prepare data intent
        Intent returnIntent = new Intent();
        if (videoview != null) {
        	int msec = videoview.getCurrentPosition();
        	// A position of 0 or less falls back to the last saved or passed-in time.
        	if (msec > 0) {
            	returnIntent.putExtra(EXTRA_RESUME_TIME, msec);
        	} else {
            	returnIntent.putExtra(EXTRA_RESUME_TIME, resumeTimeMS);        		
        	}
        } else {
        	returnIntent.putExtra(EXTRA_RESUME_TIME, resumeTimeMS);
        }
        setResult(RESULT_OK,returnIntent);
        super.finish();
    }

	@Override
	public void onPrepared(MediaPlayer mp) {
		mMediaPlayer = mp;
		
		mVideoWidth = mp.getVideoWidth();
		mVideoHeight = mp.getVideoHeight();
		// The float cast avoids integer division: 1920 by 1080 gives about 1.78, not 1. A zero
		// height yields Infinity or NaN rather than an exception.
		mVideoAspect = (float)mVideoWidth / mVideoHeight;
		pDialog.dismiss();
		
		// Once the video is prepared, playback starts at resumeTimeMS.
		videoview.seekTo(resumeTimeMS);
		videoview.start();
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
	    	int height) {
		    	CLog.d("Surface width = " + width + ", height=" + height);
		    }

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
}

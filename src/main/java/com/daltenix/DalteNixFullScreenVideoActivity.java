/*
 * Plays a video URI from the launching intent full screen in landscape, starting at a given
 * millisecond offset. onCreate builds a VideoView with media controls and shows a progress dialog
 * that cannot be cancelled. onPrepared records the video size, dismisses the dialog, seeks to the
 * resume time and starts playback. onPause saves the current position and onResume seeks back to
 * it. finish returns the latest position in the result intent under the same key used for input,
 * so the caller can continue from there.
 */
package com.daltenix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class DalteNixFullScreenVideoActivity extends Activity implements
        MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {
	/**
	 * Both keys are shared with the caller; the resume-time key serves for the launch offset and
	 * the returned position.
	 */
	public static final String EXTRA_URI = "videoUri";
	public static final String EXTRA_RESUME_TIME = "resumeTimeMs";
    ProgressDialog pDialog;
    VideoView videoview;
    int resumeTimeMS = 0;
    MediaPlayer mMediaPlayer;
    int mVideoWidth = 0;
    int mVideoHeight = 0;
    float mVideoAspect = 0;

    int mViewWidth = 0;
    int mViewHeight = 0;
    float mViewAspect = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, so this precedes building the
        // layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        RelativeLayout mainLayout = new RelativeLayout(getApplicationContext());
        LayoutParams params = new RelativeLayout.LayoutParams(
        		LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        mainLayout.setLayoutParams(params);
        setContentView(mainLayout);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        if (videoview == null){
            videoview = new VideoView(getApplicationContext());

            params = new RelativeLayout.LayoutParams(
            		LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            
            videoview.setLayoutParams(params);
            videoview.layout(10, 10, 10, 10);
            mainLayout.addView(videoview);
            
            // This activity is registered for surface events, but its surface callbacks only log
            // or do nothing.
            videoview.getHolder().addCallback(this);

            Bundle extras = getIntent().getExtras();
            String videourl = extras.getString(EXTRA_URI);
            // getInt returns 0 when the extra is absent, so playback then starts at the beginning.
            resumeTimeMS = extras.getInt(EXTRA_RESUME_TIME);
            
            
            // The dialog cannot be cancelled and is dismissed in onPrepared, or in onDestroy.
            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Loading video...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();

            try {
                // Start the MediaController
                MediaController mediacontroller = new MediaController(this);
                mediacontroller.setAnchorView(videoview);
                // Parse the video URI passed in the intent
                Uri video = Uri.parse(videourl);
                videoview.setMediaController(mediacontroller);
                videoview.setVideoURI(video);

            } catch (Exception e) {
                // Parse or setup failures are only logged.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            videoview.requestFocus();
            videoview.setOnPreparedListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed here.
        if (pDialog != null) pDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        videoview.pause();
        // Saved after pausing so that onResume restarts at this position.
        resumeTimeMS = videoview.getCurrentPosition();
        CLog.d("resumeTimeMS:  " + resumeTimeMS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, when resumeTimeMS still holds the launch offset.
        videoview.seekTo(resumeTimeMS);
        videoview.start();

    }
    
    public void onBackPressed() { 
    	super.onBackPressed();
        	    
    }
    
    public void finish() {
    	Intent returnIntent = new Intent();
    	if (videoview != null) {
    		int msec = videoview.getCurrentPosition();
    		// A position of 0, as when finishing before playback began, falls back to
    		// resumeTimeMS. For example, leaving during loading returns the launch offset.
    		if(msec > 0)
    			returnIntent.putExtra(EXTRA_RESUME_TIME, msec);
    		else
    			returnIntent.putExtra(EXTRA_RESUME_TIME, resumeTimeMS);
    	} else
    		returnIntent.putExtra(EXTRA_RESUME_TIME, resumeTimeMS);
    	    // The result code is always RESULT_OK; only the resume-time extra varies.
    	    setResult(Activity.RESULT_OK, returnIntent);    
    	    super.finish();
	}
  

    public void onPrepared(MediaPlayer mp) {
    	mMediaPlayer = mp;
    	mVideoWidth = mp.getVideoWidth();
    	mVideoHeight = mp.getVideoHeight();
        // The float cast avoids integer division: 1920 by 1080 gives about 1.78 instead of 1.
        mVideoAspect = (float) mVideoWidth / mVideoHeight;

        pDialog.dismiss();
        // Continues from the offset the caller passed, or from a position saved in onPause.
        videoview.seekTo(resumeTimeMS);
        videoview.start();


    }

    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
        // Surface size changes are only logged; the layout is not adjusted.
        CLog.d("Surface width = " + width + ", height=" + height);

    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
    }
    
    
}

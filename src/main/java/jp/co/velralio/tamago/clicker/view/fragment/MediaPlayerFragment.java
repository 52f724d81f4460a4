package jp.co.velralio.tamago.clicker.view.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import jp.co.velralio.tamago.clicker.util.AppUtils;

/**
 * This fragment provides the layout and behavior of the media playback screen,
 * which plays back video and audio clips.
 */
public final class MediaPlayerFragment extends Fragment 
    implements MediaPlayer.OnErrorListener, 
    MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {

    // VIDEO URI
    Uri videoUri;
    
    // MEDIA PLAYER OBJECT
    MediaPlayer mediaPlayer;
    
    // MEDIA CONTROLLER
    MediaController mediaController;
    
    // ALBUM ART DISPLAY
    ImageView albumArt;
    
    // VIDEO VIEW OBJECT
    VideoView videoView;
    
    // LOADING INDICATOR
    ProgressBar loadingIndicator;
    
    // MEDIA PLAYER SAVED POSITION
    int savedPosition;
    
    // MEDIA PLAYER STATUS
    boolean ready;
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getActivity().getIntent();
        // The activity's intent data is the media to play. If it is null, loadVideo sets nothing.
        videoUri = intent.getData();
    }

    @Override
    public final void onResume() {
        super.onResume();
        
        // SHOW THE LOADING INDICATOR AND CALL LOADVIDEO        
        albumArt.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        loadingIndicator.setVisibility(View.VISIBLE);
        // onPause stopped playback, which releases the player, so the URI has to be set again
        // here.
        loadVideo();
        
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            // IF THE TITLE HAS A CUSTOM TITLE, USE THAT INSTEAD
            if (intent.getStringExtra("KEY_CUSTOM_TITLE") 
                    != null) {
                getActivity().setTitle(
                        intent.getStringExtra("KEY_CUSTOM_TITLE")); 
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        
        // IF THE MEDIA PLAYER STATE IS READY, GET THE POSITION
        if (ready) {
            // The position is only meaningful once prepared. Otherwise savedPosition keeps its
            // pending value, such as one restored from the bundle.
            savedPosition = videoView.getCurrentPosition();
        }
        
        // SET MEDIA PLAYER STATUS TO NOT READY AND STOP PLAYBACK
        ready = false;
        // ready is cleared first so a later onSaveInstanceState saves savedPosition instead of
        // querying a stopped view.
        videoView.stopPlayback();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // May run before or after onPause. The live position is saved only while playing; the
        // value is in milliseconds.
        if (ready) {
            outState.putInt("pos", videoView.getCurrentPosition());
        } else {
            outState.putInt("pos", savedPosition);
        }
        
    }
    
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        if (this.mediaPlayer != null) {
            if (this.ready) {
                // Refits the video to the new display size. This is skipped for audio, which has 0
                // video dimensions.
                if (this.mediaPlayer.getVideoHeight() > 0 && 
                        this.mediaPlayer.getVideoWidth() > 0) {
                    onVideoSizeChanged(this.mediaPlayer, 
                            this.mediaPlayer.getVideoWidth(),
                            this.mediaPlayer.getVideoHeight());
                }
            }
        }
    }
    
    @Override
    public final View onCreateView(LayoutInflater inflater, 
            ViewGroup container, Bundle savedInstanceState) {
        
        View rootView = inflater.inflate(AppUtils.getLayoutId(getActivity(), 
                "zclicker_fragment_mediaplayer"), container, false);
        
        // INITIATE MEDIA CONTROLLER
        mediaController = new MediaController(getActivity());
        
        // IDENTIFY ALBUM ART IMAGE VIEW
        albumArt = (ImageView)rootView.findViewById(
                AppUtils.getViewId(getActivity(), "zclicker_imageViewAlbumArt"));
        
        // IDENTIFY VIDEO VIEW
        videoView = (VideoView)rootView.findViewById(
                AppUtils.getViewId(getActivity(), "zclicker_videoViewMediaPlayer"));
        
        // SET THE MEDIA CONTROLLER
        videoView.setMediaController(mediaController);
        
        // SET VIDEO VIEW LISTENERS
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);
        videoView.requestFocus();
        
        // ATTACH MEDIA CONTROLLER TO VIDEO VIEW
        mediaController.setAnchorView(videoView);
        
        // IDENTIFY THE LOADING INDICATOR
        loadingIndicator = (ProgressBar)rootView.findViewById(
                AppUtils.getViewId(getActivity(), "zclicker_loadingIndicator"));
        
        // Reset on every new view so an older position does not leak into a fresh start.
        savedPosition = 0;
        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getInt("pos");
        }
        
        // SHOW THE LOADING INDICATOR AND CALL LOADVIDEO
        albumArt.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        loadingIndicator.setVisibility(View.VISIBLE);
        loadVideo();
        
        return rootView;
    }
    
    /**
     * Sets the video URI on the video view.
     */
    private void loadVideo() {
        
         ready = false;
        
        // LOAD VIDEO
        if (videoView != null && videoUri != null) {
            videoView.setVideoURI(videoUri);
        }
        
    }
    
    @Override
    public final void onPrepared(MediaPlayer mp) {
        // HIDE THE LOADING INDICATOR
        videoView.setVisibility(View.VISIBLE);
        loadingIndicator.setVisibility(View.GONE);
        
        if (videoView != null) {
            // MARK READY AND START VIDEO VIEW
            ready = true;
            videoView.start();
            
            // SEEK TO SAVED POSITION AND RESET IT
            // Cleared after seeking so a later prepare without an intervening pause starts from 0.
            videoView.seekTo(savedPosition);
            savedPosition = 0;
            
            // GET MEDIA PLAYER
            this.mediaPlayer = mp;
            
            // Zero dimensions mean there is no video track, so the album art is shown instead.
            if (mediaPlayer.getVideoHeight() != 0 
                    && mediaPlayer.getVideoWidth() != 0) {
                onVideoSizeChanged(mediaPlayer, mediaPlayer.getVideoWidth(),
                        mediaPlayer.getVideoHeight());
            } else {
                albumArt.setVisibility(View.VISIBLE);
            }
            
            // Registered after the first fit, so later size changes are handled too.
            this.mediaPlayer.setOnVideoSizeChangedListener(this);
        }
    }
    
    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        // HIDE THE LOADING INDICATOR
        loadingIndicator.setVisibility(View.GONE);
        
        // Returning false lets VideoView run its default error handling.
        return false;
        
    }
    
    @Override
    public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (mp.getVideoHeight() != 0 && mp.getVideoWidth() != 0) {
            albumArt.setVisibility(View.GONE);
        }
        
        Point displaySize = AppUtils.getDisplaySize(getActivity());
        int titleBarHeight = getActivity().getResources().getDimensionPixelSize(
                AppUtils.getDimenId(this.getActivity(), "zclicker_titlebar_height"));
        titleBarHeight = titleBarHeight + 
                AppUtils.getStatusBarHeight(getActivity());
        
        int newVideoWidth = 0;
        int newVideoHeight = 0;
        
        // Callers pass only nonzero sizes; a height of 0 would make the ratio infinite.
        double videoRatio = (double)width/height;
        // The usable height excludes the title bar and status bar. For example, a 1080x1920
        // display with 200 px of bars gives 1080/1720 = 0.63.
        double screenRatio = (double)displaySize.x/(displaySize.y - titleBarHeight);
        
        // IF SCREEN RATIO IS GREATER THAN THE VIDEO RATIO, BASE THE VIDEO
        // DISPLAY SIZE ON SCALING GAINED FROM THE HEIGHT
        if (screenRatio > videoRatio) {
            // The height fills the space. For example, with 1920x1080 and 200 px of bars, a
            // 1280x720 video is scaled by 720/880 to 1564x880.
            double heightScale = 
                    (double)height/(displaySize.y - titleBarHeight);
            newVideoWidth = (int)(width/heightScale);
            newVideoHeight = (int)(height/heightScale);
        // IF SCREEN RATIO IS LESS THAN OR EQUAL TO VIDEO RATIO, BASE THE 
        // VIDEO DISPLAY SIZE ON SCALING GAINED FROM THE WIDTH
        } else {
            // The width fills the screen. For example, a 1280x720 video on a 1080 px wide screen
            // gets 1080 / 1.78 = 607 px of height.
            newVideoWidth = displaySize.x;
            newVideoHeight = (int)((double)displaySize.x/videoRatio);
        }
            
        // The cast requires the VideoView's parent to be a FrameLayout.
        FrameLayout.LayoutParams videoLp = 
                (FrameLayout.LayoutParams)videoView.getLayoutParams();
        videoLp.width = newVideoWidth;
        videoLp.height = newVideoHeight;
        
        videoView.setLayoutParams(videoLp);
        
    }
}

package jp.co.velralio.tamago.clicker.view.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.ClickerApplication;
import jp.co.velralio.tamago.clicker.camera.CameraPreview;
import jp.co.velralio.tamago.clicker.camera.ErrorListener;
import jp.co.velralio.tamago.clicker.camera.ScaleType;
import jp.co.velralio.tamago.clicker.category.PageHelper;
import jp.co.velralio.tamago.clicker.location.GpsLocator;
import jp.co.velralio.tamago.clicker.location.LocationResultListener;
import jp.co.velralio.tamago.clicker.location.LocationPermissionStatus;
import jp.co.velralio.tamago.clicker.rvs.SearchCallback;
import jp.co.velralio.tamago.clicker.rvs.SearchTask;
import jp.co.velralio.tamago.clicker.sound.SoundManager;
import jp.co.velralio.tamago.clicker.util.ActivityTracker;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.util.DebugLogger;
import jp.co.velralio.tamago.clicker.util.ImageUtils;
import jp.co.velralio.tamago.clicker.util.NetworkUtils;
import jp.co.velralio.tamago.clicker.util.apprater.AppRater;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.model.PageCaptureLocation;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;
import jp.co.velralio.tamago.clicker.view.custom.OnIndexSelectedListener;
import jp.co.velralio.tamago.clicker.view.dialog.ErrorDialogListener;
import jp.co.velralio.tamago.clicker.view.dialog.ProcessErrorDialog;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Camera mode handler.
 */
@SuppressWarnings("PMD.TooManyFields")
public final class CameraCaptureFragment extends Fragment implements
        DialogInterface.OnCancelListener, DialogInterface.OnClickListener, Camera.AutoFocusCallback,
        Camera.PreviewCallback, Handler.Callback, GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener, ErrorListener, LocationResultListener, SearchCallback,
        OnIndexSelectedListener, ErrorDialogListener {

    /** Message id of the location timeout. */
    public static int                    LOCATION_TIMEOUT_MSG               = (1 << 20) + 1;

    /** Message id of the process timeout. */
    public static int                    PROCESS_TIMEOUT_MSG                = (1 << 20) + 2;

    /** Camera preview surface. */
    SurfaceView                          surfaceView;

    /** Camera preview helper. */
    CameraPreview                        cameraPreview;

    /** JPEG data of the captured preview frame, cached until it is sent. */
    byte[]                               frameJpeg;

    /** Indicates whether or not image capture was requested. */
    boolean                              captureRequested                   = false;
    
    /** Time stamp of when the image capture process began. */
    long                                 captureStartTime;

    /** Indicates whether or not screen touch tracking is currently in progress. */
    boolean                              touchActive                        = false;

    /** Indicates whether or not location seek bar is enabled. */
    boolean                              locationSeekEnabled                = false;

    /** Indicates whether or not the current page object was successfully saved to db. */
    boolean                              saveSucceeded                      = false;

    /** Indicates whether or not network error dialog is currently on display. */
    boolean                              connectionErrorShown               = false;

    /** Camera capture overall state. */
    ProcessStatus                        captureState;

    /** Page object for display after database save. */
    Page                                 currentPage;

    /** Asynchronous task for image upload and search result retrieval. */
    SearchTask                           uploadTask;

    /** The last encountered error during the image capture process. */
    Exception                            lastError;

    /** Maximum time in seconds to attempt image upload to RVS. */
    float                                retryDurationLimit;

    /** Maximum number of times to attempt image upload to RVS. */
    int                                  maxRetryCount;

    /** Number of times image upload was attempted. */
    int                                  retryCount;

    /** Timer for auto-update (periodic location update) check. */
    double                               gpsAutoUpdate;

    /** Timeout for location retrieval. */
    double                               gpsRetrievalTimeout;

    /** Minimum acceptable accuracy of location info for RVS upload. */
    double                               gpsMinAccuracy;

    /** Maximum allowable difference in time stamps between an older location info and a newer one. */
    double                               gpsTimeStampThreshold;

    /** Time to wait for location info before sending data to RVS. */
    double                               gpsInfoWaitBeforeRvsSend;

    /** Number of location updates to take before determining the best location info. */
    double                               gpsInfoCount;

    /** Current value of the current zoom level. */
    float                                zoomLevel;

    /** Seek bar for manual adjustment of the current zoom factor. */
    SeekBar                              locationSeekBar;

    /** Geo positioning/tracker object. */
    GpsLocator                           locationTracker;

    /** Takes note of the latest location from GPS/Network. */
    Location                             lastLocation;

    /** Location information of the current page being processed. */
    PageCaptureLocation                  pageCaptureLocation                = null;

    /** Tells whether GPS is enabled on the settings page or not. */
    boolean                              gpsEnabled                         = false;

    /** Dialog message for disabled/inaccessible location services. */
    AlertDialog                          locationDialog                     = null;

    /** Handler for the delayed timeout messages. */
    Handler                              handler;

    /** Scale gesture detector, performs tracking off of touch events. */
    ScaleGestureDetector                 scaleDetector                      = null;

    /** Gesture detector, performs tracking off of touch events. */
    GestureDetector                      gestureDetector                    = null;

    /** Tells if tap tracking leads to a tap event or if another gesture was done. */
    boolean                              tapCandidate                       = false;

    /** Indicates that a scale gesture has ended while touch tracking is still active. */
    boolean                              scaleEnded                         = false;

    /** Indicates that camera auto focus request is in progress. */
    boolean                              autoFocusPending                   = false;

    /** Flag to avoid repeated location error popups. */
    boolean                              errorDisplayed                     = false;

    /** Capture screen views. */
    ImageView                            processingIndicator;
    TextView                             processingIndicatorText;
    TextView                             tapGuideText;
    ImageView                            tapGuideImage;
    ViewGroup                            controlFrame;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Indicates that this fragment should be retained.
        setRetainInstance(true);

        // Retrieves capture and location parameters from the settings.
        String settingsJson = (String) AppUtils.readRawResource(getActivity(), "zclicker_settings");
        // If the resource is empty or fails to parse, the remaining fields keep Java's default 0
        // rather than the fallbacks listed below. A parse error partway through keeps only the
        // values already read.
        if (settingsJson != null && settingsJson.length() > 0) {
            try {
                JSONObject rvsSettings = (JSONObject) new JSONTokener(settingsJson).nextValue();
                retryDurationLimit = AppUtils.getFloatInRange(rvsSettings, "AutoCaptureRetryDurationLimit", 10.0f, 0, 180);
                maxRetryCount = (int) AppUtils.getFloatInRange(rvsSettings, "AutoCaptureRetryMaxCount", 4.0f, 1, 10);
                gpsAutoUpdate = AppUtils.getFloatInRange(rvsSettings, "GPSAutoUpdate", 15.0f, 5, 60);
                gpsRetrievalTimeout = AppUtils.getFloatInRange(rvsSettings, "GPSRetrievalTimeout", 90.0f, 30, 180);
                gpsInfoWaitBeforeRvsSend = AppUtils.getFloatInRange(rvsSettings, "GPSInfoWaitBeforeRVSSend", 2.0f, 2, 10);
                gpsTimeStampThreshold = AppUtils.getFloatInRange(rvsSettings, "GPSTimeStampThreshold", 10.0f, 5, 60);
                gpsMinAccuracy = AppUtils.getFloatInRange(rvsSettings, "GPSMinAccuracy", 100.0f, 10, 500);
                gpsInfoCount = AppUtils.getFloatInRange(rvsSettings, "GPSInfoCount", 3.0f, 1, 10);
            } catch (JSONException ex) {
                Log.e(AppConstants.TAG, ex.getLocalizedMessage(), ex);
            } catch (ClassCastException ex) {
                Log.e(AppConstants.TAG, ex.getLocalizedMessage(), ex);
            }
        }

        // Creates a location provider to hold GPS recording values and timeout setting.
        locationTracker = new GpsLocator(getActivity(), gpsRetrievalTimeout, gpsMinAccuracy, gpsTimeStampThreshold, gpsAutoUpdate, gpsInfoWaitBeforeRvsSend, gpsInfoCount);
        lastLocation = null;
        
        // Initializes message processing handler.
        handler = new Handler(this);

        // Restores the error display flag to its previous state to prevent repeated popups.
        errorDisplayed = false;
        if (savedInstanceState != null) {
            errorDisplayed = savedInstanceState.getBoolean("errorWasDisplayed", errorDisplayed);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("errorWasDisplayed", errorDisplayed);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        // Begins tracking of the view creation.
        ActivityTracker.begin();

        // Initializes the fragment view.
        View cameraCaptureView = inflater.inflate(
                AppUtils.getLayoutId(getActivity(), "zclicker_fragment_cameracapture"), container,
                false);

        // Locates the camera preview surface.
        surfaceView = (SurfaceView) cameraCaptureView
                .findViewById(AppUtils.getViewId(getActivity(), "zclicker_surfaceView"));

        tapGuideImage = (ImageView) cameraCaptureView
                .findViewById(AppUtils.getViewId(getActivity(), "zclicker_tapGuideImageView"));

        // Locates the capture state indicator views.
        tapGuideText = (TextView) cameraCaptureView
                .findViewById(AppUtils.getViewId(getActivity(), "zclicker_tapGuideText"));

        // Locates the location seek bar and set the change listener to this fragment.
        locationSeekBar = (SeekBar) cameraCaptureView
                .findViewById(AppUtils.getViewId(getActivity(), "zclicker_locationSeekBar"));
        locationSeekBar.setOnSeekBarChangeListener(this);

        // Locates the overlay control frame and sets the event touch listener to this fragment.
        controlFrame = (ViewGroup) cameraCaptureView
                .findViewById(AppUtils.getViewId(getActivity(), "zclicker_controlFrame"));
        controlFrame.setOnTouchListener(this);

        // Initializes a camera preview helper for surface view management.
        cameraPreview = new CameraPreview(getActivity(), surfaceView, ScaleType.FILL);

        // Sets this camera fragment as the observer for the camera preview events.
        cameraPreview.setPreviewCallback(this);
        cameraPreview.setErrorListener(this);
        cameraPreview.setZoomListener(this);

        // Locates the capture state indicator views.
        processingIndicator = (ImageView) cameraCaptureView.findViewById(AppUtils.getViewId(
                getActivity(), "zclicker_processingIndicator"));
        processingIndicatorText = (TextView) cameraCaptureView.findViewById(AppUtils.getViewId(
                getActivity(), "zclicker_processingIndicatorText"));

        // Initializes scale and zoom gesture trackers.
        scaleDetector = new ScaleGestureDetector(getActivity(), this);
        gestureDetector = new GestureDetector(getActivity(), this);

        // Ends tracking of the view creation.
        ActivityTracker.end();

        return cameraCaptureView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Changes activity title to indicate current mode.
        getActivity().setTitle(
                getActivity().getString(
                        AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_title_camera")));

        // Resets the capture state.
        captureState = ProcessStatus.STARTED;

        // Initializes preview display and overlays.
        resetPreview();
        surfaceView.setVisibility(View.VISIBLE);

        // Resets the location seek range indicator.
        locationSeekBar.setProgress(0);
        // The zoom is set directly because setProgress(0) does not notify the listener when
        // progress is already 0.
        cameraPreview.setZoom(0);

        // Checks if location tracking is enabled and available at the beginning.
        checkLocationStatus();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Releases the camera while the fragment is paused.
        if (cameraPreview != null) {
            // The camera is released on pause.
            cameraPreview.releaseCamera();
        }

        // Reset current capture request flags.
        resetCaptureState();

        // Detaches the current upload/search task.
        if (uploadTask != null) {
            uploadTask.detach();
        }

        // Stops any in-progress location tracking and schedule timeouts.
        cancelLocationTimeout();
        stopLocationUpdates();
        // This also discards a frame that was still waiting for location, so nothing is uploaded
        // after the fragment resumes.
        cancelProcessTimeout();

        // Hides the location indicator.
        ImageView locationIndicator = (ImageView) getActivity().getParent().getWindow()
                .findViewById(AppUtils.getViewId(getActivity(), "zclicker_locationIndicator"));
        if (locationIndicator != null) {
            locationIndicator.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        surfaceView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {

        // Begins tracking of the stop.
        ActivityTracker.begin();
        // The preview surface is hidden while stopped; onStart shows it again.
        surfaceView.setVisibility(View.GONE);
        super.onStop();

        // Ends tracking of the stop.
        ActivityTracker.end();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Determines whether sound feedback was enabled on settings or not.
     * 
     * @return true if sound is enabled; false otherwise.
     */
    private boolean isSoundEnabled() {

        // Gets the shared preferences from the application's file store.
        SharedPreferences settingPrefs = AppUtils.getPreferences(getActivity());

        // Missing preferences count as sound enabled.
        return settingPrefs != null ? settingPrefs.getBoolean("pref_key_item_sounds", true) : true;
    }

    private void resetPreview() {

        // Resets image processing indicator widgets.
        processingIndicator.setAnimation(null);
        tapGuideImage.setVisibility(View.VISIBLE);
        tapGuideText.setVisibility(View.VISIBLE);
        processingIndicator.setVisibility(View.INVISIBLE);
        processingIndicatorText.setVisibility(View.INVISIBLE);

        // Resets camera focus state.
        cameraPreview.resetFocus();

        // Ensures that overall capture state indicators have been properly reset.
        resetCaptureState();
    }

    private void resetCaptureState() {

        // Clears all capture request-related flags.
        captureRequested = false;
        touchActive = false;
        autoFocusPending = false;
        retryCount = 0;

        // Stops the processing indicator.
        PausableSpinAnimation spinAnimation = (PausableSpinAnimation) processingIndicator
                .getAnimation();
        if (spinAnimation != null) {
            spinAnimation.pause();
        }
    }

    /**
     * Cleanly finalizes findings from RVS.
     */
    private void handleCaptureResult() {

        // Whole seconds, truncated by integer division, so it compares directly with
        // retryDurationLimit. For example, 10.9 s elapsed gives 10, and with the fallback limit of
        // 10 the check 10 < 10 fails, so there is no retry.
        long totalElapsed = (System.currentTimeMillis() - captureStartTime) / 1000;
        // This counts every result, successes included, and only resetCaptureState sets it back to
        // 0. With maxRetryCount 4, results one to three allow a retry and the fourth does not, so
        // at most four uploads are made, fewer if the time limit runs out first.
        retryCount++;

        ActivityTracker.checkpoint();

        // Results that arrive while the state is STARTED or PROCESSING are ignored. Only
        // onPageLoaded and onError move the state to SUCCESSFUL or FAILED before calling here.
        if (captureState == ProcessStatus.STARTED || captureState == ProcessStatus.PROCESSING) {
            // Ignores any other response when entry on the page has been started/processing.
            return;
        }

        if (captureState == ProcessStatus.SUCCESSFUL) {
            if (saveSucceeded) {

                // Counts the capture toward the app rating prompt when enabled.
                if (AppUtils.isAppiraterEnabled(getActivity())) {
                    AppRater.getInstance().userDidSignificantEvent(getActivity());
                }

                // Plays a "success" sound when allowed to, vibrates otherwise.
                if (isSoundEnabled()) {
                    SoundManager.getInstance().playSound(1);
                } else {
                    Vibrator vibrator = (Vibrator) getActivity().getSystemService(
                            Context.VIBRATOR_SERVICE);
                    // Vibrates for 400 ms in place of the success sound.
                    vibrator.vibrate(400);
                }

                // Launches the page display activity.
                Intent processIntent = new Intent(getActivity(), PageDisplayActivity.class);
                processIntent.putExtra("dbPageId", currentPage.getId());
                startActivityForResult(processIntent, 4);

            } else {

                // Marks the capture as failed when the page could not be saved.
                captureState = ProcessStatus.FAILED;

                // Displays the corresponding error message when the save operation has failed.
                Log.e(AppConstants.TAG, String.format("(%s) Cannot save page: %s",
                        CameraCaptureFragment.class.getSimpleName(), PageHelper.getLastMessage()));

                // If free storage is below 1024 * 1024 (1,048,576), the failed save is reported as
                // a lack of space; otherwise it is reported as a database write failure.
                if (AppUtils.getAvailableDataBytes() < (1024 * 1024)) {
                    AppUtils.showOkDialogWithCancel(
                            getActivity(),
                            this,
                            this,
                            getString(AppUtils.getStringId(getActivity(),
                                    "zclicker_ids_err_msg_no_disk_space")));

                } else {
                    AppUtils.showOkDialogWithCancel(
                            getActivity(),
                            this,
                            this,
                            getString(AppUtils.getStringId(getActivity(),
                                    "zclicker_ids_err_msg_cannot_write_db")));
                }
            }

            // Ends the RVS debug session.
            DebugLogger.getInstance().endSession("RVS");

        } else if ("invalid response from rvs server".equals(lastError.getMessage())
                && retryCount < maxRetryCount && totalElapsed < retryDurationLimit) {

            // Ends the debug session before retrying.
            DebugLogger.getInstance().endSession("RVS");

            // Attempts to auto-focus the camera preview once more.
            autoFocusPending = true;
            cameraPreview.autoFocus(this);

        } else {

            Exception error = lastError;
            
            // Plays associated sound when allowed to.
            if (isSoundEnabled()) {
                SoundManager.getInstance().playSound(2);
            }

            // Displays the corresponding error message to give user feedback.
            ProcessErrorDialog errorDialog;
            if ("invalid response from rvs server".equals(error.getMessage())) {
                errorDialog = ProcessErrorDialog.newInstance(false);
            } else {
                errorDialog = ProcessErrorDialog.newInstance(true);
            }
            errorDialog.setTargetFragment(this, 0);
            errorDialog.show(getFragmentManager(), "ProcessingErrorDialog");

            // Ends the RVS debug session.
            DebugLogger.getInstance().endSession("RVS");
        }
    }

    @Override
    public void onPageLoaded(final Page page) {

        ActivityTracker.end();

        // Marks process completion and displays results.
        currentPage = page;
        captureState = ProcessStatus.SUCCESSFUL;
        // The finished task is cleared so onPause no longer detaches it.
        uploadTask = null;

        // Tracks location information for the given page and record on the database.
        page.setGpsEnabled(gpsEnabled);
        page.setCaptureLocation(pageCaptureLocation);

        // Tracks the page save.
        ActivityTracker.begin();
        // The save result decides whether handleCaptureResult shows the page or a save error.
        saveSucceeded = PageHelper.savePage(getActivity(), page);

        handleCaptureResult();

        ActivityTracker.end();
    }

    @Override
    public void onError(final Exception error) {

        ActivityTracker.end();

        // Marks process completion and displays results.
        lastError = error;
        captureState = ProcessStatus.FAILED;

        handleCaptureResult();
    }

    @Override
    public boolean isNetworkAvailable() {

        ActivityTracker.end();

        // Determines if current network is available or not.
        return NetworkUtils.isNetworkAvailable(getActivity());
    }

    @Override
    public UUID getUuid() {
        return ClickerApplication.getUuid();
    }

    @Override
    public String getAppName() {

        // An empty name is returned if encoding fails. UTF-8 is a charset every Java runtime
        // supports.
        String appName = "";
        try {
            appName = URLEncoder.encode(
                    AppUtils.getAppShortName(getActivity().getApplicationContext()), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Log.e(AppConstants.TAG, ex.getLocalizedMessage(), ex);
        }
        return appName;
    }

    @Override
    public String getAppVersion() {

        // "Unknown" is returned when the package lookup fails.
        String appVersion = "Unknown";
        try {
            PackageInfo pi = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0);
            appVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(AppConstants.TAG, ex.getLocalizedMessage(), ex);
        }
        return appVersion;
    }

    @Override
    public String getGpsLocation() {

        String recordedLocation = "";

        // Resets the location info (whether GPS location info is enabled or not).
        pageCaptureLocation = null;

        // Gets the shared preferences from the application's file store.
        SharedPreferences settingPrefs = AppUtils.getPreferences(getActivity());

        // Retrieves user option indicating whether GPS support in enabled or not.
        this.gpsEnabled = settingPrefs != null && locationTracker != null
                && settingPrefs.getBoolean("pref_key_gps", false) && locationTracker.isEnabled();

        // Gets the location info into the correct format for RVS.
        if (this.gpsEnabled && lastLocation != null) {
            pageCaptureLocation = new PageCaptureLocation(lastLocation.getLatitude(),
                    lastLocation.getLongitude(), lastLocation.getAccuracy());
            recordedLocation = pageCaptureLocation.toString();
        }

        return recordedLocation;
    }

    /**
     * Increments the location seek bar progress indicator.
     */
    public void incrementLocationProgress() {
        // SeekBar clamps the progress, so stepping past max or below 0 has no effect.
        locationSeekBar.setProgress(locationSeekBar.getProgress() + 1);
    }

    /**
     * Decrements the location seek bar progress indicator.
     */
    public void decrementLocationProgress() {
        locationSeekBar.setProgress(locationSeekBar.getProgress() - 1);
    }

    /**
     * Current camera capture screen handles touch event relayed by the activity class.
     * 
     * @param ev
     *            Touch event being passed.
     * @return true if the event was properly processed; false otherwise.
     */
    public boolean handleTouchEvent(final MotionEvent ev) {

        if (ev == null) {
            return false;
        }

        // Handles the event when it actually takes place on the capture screen fragment.
        boolean eventHandled = false;
        if (scaleDetector != null) {
            eventHandled = scaleDetector.onTouchEvent(ev);
        }
        if (gestureDetector != null) {
            // onTouchEvent is on the left of the || so the gesture detector sees every event even
            // when the scale detector has already handled it.
            if (gestureDetector.onTouchEvent(ev) || eventHandled) {
                eventHandled = true;
            }
        }

        // ACTION_MASK removes the pointer index bits. Only the final ACTION_UP matches, not
        // ACTION_POINTER_UP, so tracking ends once the last finger lifts after a scale.
        if (((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) && touchActive
                && scaleEnded) {
            scaleEnded = false;
            endTouchTracking();
        }

        return eventHandled;
    }

    /**
     * Retrieves an error message from the camera mode and displays it to the user.
     * 
     * @param message
     *            Error message from the camera mode.
     */
    @Override
    public void onError(final String message) {

        Log.e(AppConstants.TAG,
                String.format("(%s) %s", CameraCaptureFragment.class.getSimpleName(), message));

        // Shows the camera initialization error to the user.
        AppUtils.showToast(
                getActivity(),
                getString(AppUtils.getStringId(getActivity(),
                        "zclicker_ids_err_msg_camera_initialization_failed")));
    }

    /**
     * Retrieves frame data for the current camera preview, and attempts to upload the result to
     * RVS.
     * 
     * @param previewFrame
     *            Image data from camera frame.
     * @param camera
     *            Camera object.
     */
    @Override
    public void onPreviewFrame(final byte[] previewFrame, final Camera camera) {

        // Sends the current frame for RVS processing when auto-focused.
        if (captureRequested && !touchActive && captureState == ProcessStatus.STARTED
                && !connectionErrorShown) {
            
            // Clearing captureRequested and setting connectionErrorShown stops further frames from
            // being sent until onClick or onCancel closes the dialog.
            if (!isNetworkAvailable()) {

                // Prevents multiple network errors during capture retries.
                captureRequested = false;
                connectionErrorShown = true;

                // Alerts user that network connection is needed to perform image search.
                AppUtils.showOkDialogWithCancel(
                        getActivity(),
                        this,
                        this,
                        getString(AppUtils.getStringId(getActivity(),
                                "zclicker_ids_err_msg_failed_to_connect_to_server")));

            } else {

                // Begins tracking of the frame processing.
                ActivityTracker.begin();

                // Gets the current UNIX time if this is the first send attempt.
                if (retryCount == 0) {
                    // The start time is taken only on the first attempt, so the elapsed time
                    // covers all retries of one capture.
                    captureStartTime = System.currentTimeMillis();
                }

                // Starts debug session for this RVS query.
                DebugLogger.getInstance().startSession("RVS");

                // Indicates processing state and show spinner for user action feedback.
                captureState = ProcessStatus.PROCESSING;

                tapGuideImage.setVisibility(View.INVISIBLE);
                tapGuideText.setVisibility(View.INVISIBLE);
                processingIndicator.setVisibility(View.VISIBLE);
                processingIndicatorText.setVisibility(View.VISIBLE);

                // The spin animation is created once and reused. resetCaptureState pauses it and
                // later captures resume it.
                if (processingIndicator.getAnimation() == null) {

                    // Sets up the processing indicator animation (spin).
                    LinearInterpolator interpolator = new LinearInterpolator();
                    PausableSpinAnimation spinAnimation = new PausableSpinAnimation(this);
                    spinAnimation.setDuration(2000L);
                    spinAnimation.setRepeatCount(Animation.INFINITE);
                    spinAnimation.setInterpolator(interpolator);
                    processingIndicator.setAnimation(spinAnimation);

                } else {
                    // Resumes existing spinning animation.
                    ((PausableSpinAnimation) processingIndicator.getAnimation()).resume();
                }

                // Gets the size of the preview frame.
                Camera.Size cameraFrameSize = camera.getParameters().getPreviewSize();

                // Converts the frame data to a bitmap.
                Bitmap previewFrameBitmap = ImageUtils.decodePreviewFrame(previewFrame, cameraFrameSize.width,
                        cameraFrameSize.height, camera.getParameters().getJpegQuality(),
                        cameraPreview.getCameraOrientation());

                // Resizes the bitmap to the required RVS dimensions.
                previewFrameBitmap = ImageUtils.scaleBitmap(previewFrameBitmap, 240, 320, true);

                ByteArrayOutputStream previewFrameStream = new ByteArrayOutputStream();
                try {

                    // Retrieves the new JPEG data from the bitmap.
                    previewFrameBitmap.compress(Bitmap.CompressFormat.JPEG,
                            60, previewFrameStream);
                    // The bitmap is recycled right after compressing and must not be used again.
                    previewFrameBitmap.recycle();
                    frameJpeg = previewFrameStream.toByteArray();

                    // Ends tracking of the frame processing.
                    ActivityTracker.end();

                    // Waits for location info before sending on the first attempt when needed.
                    if (retryCount == 0 && locationTracker.isAwaitingFix()) {

                        ActivityTracker.begin();
                        handler.sendEmptyMessageDelayed(PROCESS_TIMEOUT_MSG,
                                locationTracker.getWaitDuration());

                    } else {

                        // Immediately attempts to send for RVS.
                        sendCaptureFrame();
                    }

                } finally {
                    try {
                        previewFrameStream.close();
                    } catch (IOException ex) {
                        Log.e(AppConstants.TAG, ex.getLocalizedMessage(), ex);
                    }
                }
            }
        }
    }

    // Common dialog listener.
    @Override
    public void onClick(final DialogInterface dialog, final int which) {

        // Clears all processing status before acknowledging the fault.
        captureState = ProcessStatus.STARTED;
        connectionErrorShown = false;

        // Ensures that user interface elements are clean and ready for the next capture.
        resetPreview();

        dialog.dismiss();

        // Every dialog uses this listener. Only the location dialog's negative button opens the
        // system location settings.
        if (dialog == locationDialog && which == DialogInterface.BUTTON_NEGATIVE) {

            // Launches location settings menu using the Android common interface.
            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {

        // Clears all processing status before acknowledging the fault.
        captureState = ProcessStatus.STARTED;
        connectionErrorShown = false;

        // Ensures that user interface elements are clean and ready for the next capture.
        resetPreview();

        dialog.dismiss();
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress,
            final boolean fromUser) {
        // Changes the current camera zoom level to the given progress value.
        cameraPreview.setZoom(progress);
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
        // Suppresses auto-focus taps on the capture screen while the seek bar is touched.
        touchActive = true;
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // Ends touch tracking and requests focus when idle.
        endTouchTracking();
    }

    @Override
    public void onIndexSelected(final int maxIndex) {

        // Enables use of zoom/location seek bar and indicate its new maximum index.
        locationSeekEnabled = true;
        // The progress is reset before the new maximum is set, so the new range starts at 0.
        locationSeekBar.setProgress(0);
        locationSeekBar.setMax(maxIndex);
        controlFrame.setVisibility(View.VISIBLE);
    }

    public void beginTouchTracking() {
        touchActive = true;
    }

    public void endTouchTracking() {

        // Requests auto-focus when idle; capture starts after the focus result.
        touchActive = false;
        // Focus is requested only when idle, so autoFocus calls cannot stack while a capture or
        // focus is already in flight.
        if (!captureRequested && captureState == ProcessStatus.STARTED && !autoFocusPending) {
            autoFocusPending = true;
            cameraPreview.autoFocus(this);
        }

        tapCandidate = false;
    }

    @Override
    public void onErrorAcknowledged() {

        // Clears error processing status to allow capture processing to continue.
        captureState = ProcessStatus.STARTED;

        // Reset the screen UI parameters for the next attempt
        resetPreview();
    }

    /**
     * Gets a value indicating whether location seek is enabled.
     * 
     * @return true if the zoom/location panel is currently active; false otherwise.
     */
    public boolean isLocationSeekEnabled() {
        return locationSeekEnabled;
    }

    public void hideCameraPreview() {

        ActivityTracker.begin();

        surfaceView.setVisibility(View.GONE);
        cancelLocationTimeout();

        ActivityTracker.end();
    }
    
    public static void clearStaticState() {}

    /**
     * Verifies if location is permitted by OS then checks for "On"/"Off" state of the selection
     * box.
     * 
     * @return True if access has been permitted
     **/
    public boolean checkLocationPermission() {
        boolean statePromptFlag = ClickerApplication.isGpsPermDialogEnabled() && locationTracker.isEnabled()
                && GpsLocator.getGpsStatus(getActivity()) == LocationPermissionStatus.STATUS_INDETERMINATE;

        boolean settingsAllowFlag = locationTracker.isEnabled()
                && GpsLocator.getGpsStatus(getActivity()) == LocationPermissionStatus.STATUS_AUTHORIZED;
        boolean settingsForbidFlag = !errorDisplayed
                && !locationTracker.isEnabled()
                && GpsLocator.getGpsStatus(getActivity()) != LocationPermissionStatus.STATUS_UNAUTHORIZED;
        // This mirrors the branches of checkLocationStatus. It is true exactly when that method
        // would neither request authorization nor show the location-services dialog.
        return !statePromptFlag && (settingsAllowFlag || !settingsForbidFlag);
    }

    private void updateLocationIndicator() {
        ImageView locationIndicator = (ImageView) getActivity().getParent().getWindow()
                .findViewById(AppUtils.getViewId(getActivity(), "zclicker_locationIndicator"));
        if (locationIndicator != null) {
            if (lastLocation != null) {
                locationIndicator.setVisibility(View.VISIBLE);
            } else {
                locationIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Checks the state of the location services, then starts location tracking or prompts the
     * user as needed.
     **/
    private void checkLocationStatus() {

        if (locationTracker.isEnabled()) {
            // A stale disabled-location dialog is closed once location is available again.
            if (locationDialog != null && locationDialog.isShowing()) {
                locationDialog.dismiss();
            }
        } else {
            locationTracker.dismissPermissionDialog();
        }

        // The timeout is cancelled before it may be rescheduled, so at most one
        // LOCATION_TIMEOUT_MSG is pending. Since handleMessage calls back into this method, the
        // check repeats every getAutoUpdateDuration while access stays authorized.
        cancelLocationTimeout();

        // Checks if location services are "On" in settings, and prompts for their enablement if
        // otherwise.
        boolean statePromptFlag = false;
        boolean settingsAllowFlag = false;

        // The old fix is forgotten so the indicator lights only for a fix received after this
        // check.
        lastLocation = null;
        updateLocationIndicator();

        // The host application decides whether the permission dialog may be shown.
        statePromptFlag = ClickerApplication.isGpsPermDialogEnabled() && locationTracker.isEnabled()
                && GpsLocator.getGpsStatus(getActivity()) == LocationPermissionStatus.STATUS_INDETERMINATE;

        settingsAllowFlag = locationTracker.isEnabled()
                && GpsLocator.getGpsStatus(getActivity()) == LocationPermissionStatus.STATUS_AUTHORIZED;

        if (statePromptFlag) {

            // Requests location authorization.
            locationTracker.showPermissionDialog(this);

        } else if (settingsAllowFlag) {

            // Location access is authorized: schedules the next check and starts updates.
            scheduleLocationTimeout();
            startLocationUpdates();

        } else if (!errorDisplayed && !locationTracker.isEnabled()) {

            // Location services are disabled: shows a dialog unless location is unauthorized.
            if (locationDialog != null && locationDialog.isShowing()) {
                locationDialog.dismiss();
            }

            // No dialog is shown when the permission status is UNAUTHORIZED.
            if (GpsLocator.getGpsStatus(getActivity()) != LocationPermissionStatus.STATUS_UNAUTHORIZED) {
                locationDialog = AppUtils
                        .showChoiceDialog(
                                getActivity(),
                                this,
                                getString(AppUtils
                                        .getStringId(
                                                getActivity(),
                                                "zclicker_ids_err_msg_location_services_disabled_android_clicker_unset_or_authorized")),
                                AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_ok"),
                                AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_settings"));
                locationDialog.show();
                TextView messageView = (TextView) locationDialog
                        .findViewById(android.R.id.message);
                // The message view exists only after show(), so the lookup must follow it.
                messageView.setGravity(Gravity.CENTER);
            }
        }

        // This is set after every check, whatever branch ran, so the disabled-services dialog
        // appears at most once until the fragment is created again without saved state.
        errorDisplayed = true;
    }

    private void startLocationUpdates() {
        locationTracker.startLocating(this);
        // The previous fix is cleared so the indicator reflects only fixes from this run of
        // updates.
        lastLocation = null;
        updateLocationIndicator();
    }

    private void stopLocationUpdates() {
        locationTracker.stopLocating();
        updateLocationIndicator();
    }

    private void scheduleLocationTimeout() {
        handler.sendEmptyMessageDelayed(LOCATION_TIMEOUT_MSG, locationTracker.getAutoUpdateDuration());
    }

    private void cancelLocationTimeout() {
        handler.removeMessages(LOCATION_TIMEOUT_MSG);
    }

    private void cancelProcessTimeout() {
        // Dropping the cached frame means any later sendCaptureFrame takes the null branch and
        // does not upload.
        frameJpeg = null;
        handler.removeMessages(PROCESS_TIMEOUT_MSG);
    }

    private void sendCaptureFrame() {

        // Begins tracking of the upload.
        ActivityTracker.begin();

        // Sends the cached camera data to RVS while processing is still in progress.
        if (frameJpeg == null) {

            // No frame is cached: returns to the started state.
            captureState = ProcessStatus.STARTED;

        } else if (captureState == ProcessStatus.PROCESSING) {

            // Attempts to start an asynchronous task for RVS upload and result receipt.
            uploadTask = new SearchTask(this, getActivity());
            uploadTask.execute(frameJpeg);
        }

        // Releases the processed data.
        frameJpeg = null;
    }

    @Override
    public boolean handleMessage(final Message msg) {

        boolean msgHandled = false;

        // Messages with other ids return false so the message is not treated as handled.
        if (msg.what == LOCATION_TIMEOUT_MSG) {

            msgHandled = true;
            checkLocationStatus();

        } else if (msg.what == PROCESS_TIMEOUT_MSG) {

            // This closes the tracking section opened when the location wait was scheduled.
            ActivityTracker.end();
            msgHandled = true;

            // Sends the frame to RVS once timeout message has been sent to the handler.
            sendCaptureFrame();
        }

        // Return true if the message is handled.
        return msgHandled;
    }

    @Override
    public void onLocationUpdate(final Location location) {
        // Each update replaces the previous one; getGpsLocation uses whatever fix is latest when
        // the frame is sent.
        lastLocation = location;
        updateLocationIndicator();
    }

    @Override
    public void onLocationFinished() {

        // Ends current location tracking.
        stopLocationUpdates();

        // Sends a frame still waiting for location info without it.
        if (frameJpeg != null) {

            // This closes the tracking section opened when the location wait was scheduled.
            ActivityTracker.end();

            // Immediately sends the camera frame to RVS.
            sendCaptureFrame();

            // Cancels the reserved process timeout to avoid redundant upload.
            cancelProcessTimeout();
        }
    }

    @Override
    public void onPermissionGranted() {

        // Restarts location services and reset the location-wait timer.
        scheduleLocationTimeout();
        // Location tracking restarts and the periodic location check is scheduled again.
        startLocationUpdates();
    }

    @Override
    public boolean onScale(final ScaleGestureDetector detector) {

        // Ignores the zoom change when its not enabled.
        if (locationSeekEnabled) {

            // Zooms in or out based on scaleDelta.
            zoomLevel *= detector.getScaleFactor();

            // Sets the current zoom level.
            locationSeekBar.setProgress((int) ((zoomLevel - 1) * locationSeekBar.getMax()));
        }

        // Tells that the event has been handled.
        return true;
    }

    @Override
    public boolean onScaleBegin(final ScaleGestureDetector detector) {

        // Suppress auto-focus while zoom is being set (touch is in use).
        if (locationSeekEnabled) {
            zoomLevel = 1.0f + (float) locationSeekBar.getProgress() / locationSeekBar.getMax();
            scaleEnded = false;
            // touchActive blocks preview sending and taps until handleTouchEvent sees the final
            // ACTION_UP after onScaleEnd.
            touchActive = true;
        }
        return true;
    }

    @Override
    public void onScaleEnd(final ScaleGestureDetector detector) {
        // Marks the end of scaling so that the next touch release ends touch tracking.
        if (locationSeekEnabled) {
            scaleEnded = true;
        }
    }

    @Override
    public boolean onDown(final MotionEvent event) {
        // A tap stays a candidate until a large scroll or the tap itself clears it.
        tapCandidate = true;
        return true;
    }

    @Override
    public boolean onFling(final MotionEvent event1, final MotionEvent event2, final float velocityX,
            final float velocityY) {
        // Ignores fling event.
        return false;
    }

    @Override
    public void onLongPress(final MotionEvent event) {
        // Ignores long press event.
    }

    @Override
    public boolean onScroll(final MotionEvent event1, final MotionEvent event2,
            final float distanceX, final float distanceY) {

        // Cancels the tap when the touch has moved more than 30 pixels.
        int distance = (int) (Math.pow(distanceX, 2) + Math.pow(distanceY, 2));
        if (distance > 900) {
            tapCandidate = false;
        }
        return true;
    }

    @Override
    public void onShowPress(final MotionEvent event) {
        // Ignores event.
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent event) {

        // Initiates auto-focus once scroll has finished and was not yet in progress.
        if ((!touchActive && tapCandidate && captureState == ProcessStatus.STARTED)
                && !autoFocusPending) {
            // Requests camera focus, which triggers onAutoFocus on finish.
            autoFocusPending = true;
            cameraPreview.autoFocus(this);

        } else if (!touchActive && tapCandidate && captureState == ProcessStatus.PROCESSING) {

            // Cancels the image capture process whenever the user taps on the screen.
        	
        	// Detaches the current upload/search task.
        	if (uploadTask != null) {
        		uploadTask.detach();
        	}
        	
        	captureRequested = false;
            autoFocusPending = false;
        	captureState = ProcessStatus.STARTED;
            
            // Ensures that user interface elements for the current process are hidden.
            resetPreview();

            // Suppress the timeout.
            cancelProcessTimeout();
        }

        // The user is not currently touching the screen.
        tapCandidate = false;
        return true;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {

        // Consumes touches on the control frame.
        return view.getId() == AppUtils.getViewId(getActivity(), "zclicker_controlFrame");
    }

    @Override
    public void onAutoFocus(final boolean success, final Camera camera) {

        // Requests capture once the focus request has finished.
        captureRequested = true;
        captureState = ProcessStatus.STARTED;
        autoFocusPending = false;
    }
}

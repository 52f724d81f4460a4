/*
 * Drives the device's back-facing camera through the life of a SurfaceView. surfaceCreated opens
 * the camera and sets its display orientation. surfaceChanged attaches the holder, chooses picture
 * and preview sizes, rotation, zoom and focus, starts the preview and resizes the view for the
 * chosen ScaleType. surfaceDestroyed releases the camera. The camera field and the surfaceReady
 * and previewing flags are shared across these callbacks, and the preview starts only once both an
 * open camera and a ready surface exist; focus, zoom and capture calls act only while a camera is
 * open, and failures go to the optional ErrorListener as short messages.
 */
package jp.co.velralio.tamago.clicker.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.view.custom.OnIndexSelectedListener;

/**
 * Camera Preview.
 */
public final class CameraPreview implements Camera.AutoFocusCallback,
        SurfaceHolder.Callback {

    /**
     * surface view.
     */
    SurfaceView surfaceView;
    /**
     * surface holder.
     */
    SurfaceHolder holder;
    /**
     * camera.
     */
    Camera camera;
    /**
     * activity.
     */
    Context activity;

    /**
     * Is previewing or not.
     */
    private boolean previewing = false;

    /**
     * Is surface ready or not.
     */
    private boolean surfaceReady = false;

    /**
     * Camera Info.
     */
    Camera.CameraInfo cameraInfo;

    /**
     * Is portrait or not.
     */
    boolean portrait;

    /**
     * Does it support auto focus.
     */
    boolean hasAutofocus;

    /**
     * Does it support zoom.
     */
    private boolean zoomSupported = false;

    /**
     * error listener.
     */
    ErrorListener errorListener = null;
    /**
     * Receives the maximum zoom index after each surfaceChanged when the camera reports zoom
     * support; that call makes no null check, so this must be set before the surface changes on a
     * zoom-capable camera.
     */
    OnIndexSelectedListener zoomListener = null;
    /**
     * Passed to takePicture as the JPEG callback when an autofocus run reports back through
     * onAutoFocus.
     */
    Camera.PictureCallback pictureCallback;
    /**
     * Installed on the camera only when it is opened in surfaceCreated, so it must be set before
     * the surface is created to take effect.
     */
    Camera.PreviewCallback previewCallback = null;

    /**
     * Does it enable focus or not.
     */
    boolean focusEnabled;
    /**
     * scale type.
     */
    ScaleType scaleType;
    /**
     * jpeg quality.
     */
    int jpegQuality;
    /**
     * Does it keep preview or not.
     */
    boolean keepPreview;

    /**
     * Constructor.
     * @param activity
     *            activity
     * @param surfaceView
     *            surface view
     * @param scaleType
     *            scale type
     */
    public CameraPreview(Context activity, SurfaceView surfaceView,
            ScaleType scaleType) {
        this.activity = activity;
        this.surfaceView = surfaceView;
        // Focus is on, JPEG quality is at its maximum of 100 and keepPreview is off by default;
        // surfaceChanged reads these values when it configures the camera.
        focusEnabled = true;
        this.scaleType = scaleType;
        jpegQuality = 100;
        keepPreview = false;

        holder = surfaceView.getHolder();
        // Registering here makes this object receive surfaceCreated, surfaceChanged and
        // surfaceDestroyed, which drive all camera setup and teardown.
        holder.addCallback(this);

        // The context must be an Activity, because it is cast to one here and in the surface
        // callbacks to reach the package manager and the window manager.
        hasAutofocus = ((Activity) activity).getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);

        // Push buffers are required for a camera preview on old Android versions, and later
        // versions ignore this setting.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Set error listener.
     * @param listener
     *            error listener
     */
    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Set preview callback.
     * @param callback
     *            preview callback
     */
    public void setPreviewCallback(Camera.PreviewCallback callback) {
        previewCallback = callback;
    }

    /**
     * Set zoom listener.
     * @param listener
     *            zoom listener
     */
    public void setZoomListener(OnIndexSelectedListener listener) {
        zoomListener = listener;
    }

    /**
     * Choose camera size.
     * @param choices
     *            size choices
     * @param width
     *            width
     * @param height
     *            height
     * @return size
     */
    private static Camera.Size chooseSize(
            List<Camera.Size> choices, int width, int height) {
        // The target ratio is long side over short side, so it is always at least 1 and is
        // compared with each size's width divided by its height; for the 480x640 request it is 640
        // / 480 = 1.333.
        float aspectRatio = Math.max(width, height);
        aspectRatio /= Math.min(width, height);

        Camera.Size chosenSize = null;
        float chosenRate = 0;

        for (Camera.Size cs : choices) {
            float rate = (float) cs.width / cs.height;

            boolean newWinner = false;

            // The first candidate always wins the comparison, and so does every later one while no
            // size has yet passed the cap below.
            if (chosenSize == null) {
                newWinner = true;
            }

            if (!newWinner) {
                float delta = Math.abs(rate - aspectRatio);
                float chosenDelta = Math.abs(chosenRate - aspectRatio);

                if (delta < chosenDelta) {
                    newWinner = true;
                }

                // For a 480x640 request, 640x480 and 800x600 have the same ratio; 640 is 0 away
                // from 640 and 800 is 160 away, so 640x480 is kept.
                if (delta == chosenDelta) {
                    // Prefer the width closest to the larger requested dimension
                    float widthDelta = Math.abs(cs.width
                            - Math.max(width, height));
                    float chosenWidthDelta = Math.abs(chosenSize.width
                            - Math.max(width, height));

                    newWinner = widthDelta < chosenWidthDelta;
                }
            }

            if (newWinner) {
                // Cap the size at twice the requested dimensions
                if (cs.width > width * 2 || cs.height > height * 2) {
                    // An oversized winner is skipped without replacing the current choice, so with
                    // 1920x1080 listed first, 1920 > 960 skips it and the next size wins by
                    // default whatever its ratio.
                    continue;
                }
                chosenSize = cs;
                chosenRate = rate;
            }
        }

        // Null when the list is empty or when every candidate that won the comparison exceeded the
        // cap.
        return chosenSize;
    }

    /**
     * Set continuous focus, if it supports. Only applies when focus is
     * enabled and autofocus is available.
     * @param param
     *            camera parameter
     */
    private void setContinuousFocus(Camera.Parameters param) {
        // Only edits the parameters, leaving the focus mode unchanged when focus is disabled,
        // autofocus is absent or no continuous mode is supported; callers must still apply the
        // parameters to the camera.
        if (hasAutofocus && focusEnabled) {
            // Continuous-picture mode exists from Ice Cream Sandwich onward and is preferred
            // there, while older versions can only use continuous-video.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (param.getSupportedFocusModes().contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (param.getSupportedFocusModes().contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
            } else {
                if (param.getSupportedFocusModes().contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
            }
        }
    }

    /**
     * Convert display rotation to degrees.
     * @param rotation
     *            The amount of deviation from the natural orientation.
     * @return degree
     */
    private static int rotationToDegrees(int rotation) {
        // ROTATION_0 and any unrecognised value both give 0 degrees.
        int degrees = 0;
        switch (rotation) {
        case Surface.ROTATION_90:
            degrees = 90;
            break;

        case Surface.ROTATION_180:
            degrees = 180;
            break;

        case Surface.ROTATION_270:
            degrees = 270;
            break;

        default:
            break;
        }

        return degrees;
    }

    /**
     * Start preview.
     */
    private void startPreview() {
        // Does nothing until surfaceChanged has attached the display and a camera is open;
        // previewing records a successful start so releaseCamera knows to stop it.
        if (surfaceReady && camera != null) {
            try {
                camera.startPreview();
                previewing = true;
            } catch (Exception e) {
                if (errorListener != null) {
                    errorListener.onError("Error Starting Preview");
                }
            }
        }
    }

    /**
     * Apply zoom.
     * @param zoom
     *            zoom
     */
    public void setZoom(int zoom) {
        // Ignored when no camera is open, when the index is outside 0 to the camera's maximum, or
        // when zoomSupported is false; that flag is updated only during surfaceChanged's parameter
        // setup.
        if (camera != null && zoom >= 0
                && zoom <= camera.getParameters().getMaxZoom() && zoomSupported) {
            Camera.Parameters params = camera.getParameters();
            params.setZoom(zoom);
            camera.setParameters(params);
        }
    }

    /**
     * Get camera orientation. If camera info is null, return 0.
     * @return camera orientation
     */
    public int getCameraOrientation() {
        // cameraInfo is filled by surfaceCreated's camera search, so this returns 0 before the
        // surface is first created.
        return cameraInfo != null ? cameraInfo.orientation : 0;
    }

    /**
     * Call the device's auto focus routines.
     * @param listener
     *            callback to notify when autofocus is complete
     */
    public void autoFocus(Camera.AutoFocusCallback listener) {
        // With autofocus usable, the camera is switched to auto mode in place of any continuous
        // mode set by setContinuousFocus, and the camera later reports the result to the listener.
        if (camera != null && focusEnabled && hasAutofocus) {
            Camera.Parameters params = camera.getParameters();
            if (params.getFocusMode() != Camera.Parameters.FOCUS_MODE_AUTO) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(params);
            }
            camera.autoFocus(listener);
        } else {
            // Without an open camera, with focus disabled or without autofocus, the listener is
            // told at once that focusing failed, so callers get a single completion path; the
            // camera passed may be null.
            listener.onAutoFocus(false, camera);
        }
    }

    /**
     * Restore continuous focus and cancel any in-progress autofocus.
     */
    public void resetFocus() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            // A continuous mode is put back into the parameters first, any pending auto-focus run
            // is cancelled if the mode is no longer auto, and only then are the parameters written
            // to the camera.
            setContinuousFocus(params);
            if (focusEnabled && hasAutofocus
                    && !params.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                camera.cancelAutoFocus();
            }

            camera.setParameters(params);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width,
            int height) {
        // Does nothing when surfaceCreated could not open a camera.
        if (camera != null) {

            setup:
            if (camera != null && holder.getSurface() != null) {
                // Cleared first so that a failure to attach the display leaves startPreview below
                // with nothing to do.
                surfaceReady = false;

                try {
                    camera.setPreviewDisplay(holder);
                } catch (IOException e) {
                    Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                    if (errorListener != null) {
                        errorListener.onError("Cannot Set Preview Display");
                    }
                    // Leaves the labelled block and skips all parameter setup; control still
                    // reaches startPreview, which then does nothing because surfaceReady is false.
                    break setup;
                }

                // With keepPreview set, the camera's current parameters are kept and the setup
                // below is skipped.
                if (keepPreview) {
                    surfaceReady = true;
                }
                if (!surfaceReady) {

                    Camera.Size size;
                    Camera.Parameters params = camera.getParameters();

                    params.setJpegQuality(jpegQuality);

                    // Picture sizes are chosen against a fixed 480x640 request, so any size wider
                    // than 960 or taller than 1280 is never picked.
                    size = chooseSize(params.getSupportedPictureSizes(), 480, 640);

                    if (size != null) {
                        params.setPictureSize(size.width, size.height);
                    }

                    // The preview size is matched to the chosen picture size, or to the 480x640
                    // target when none fits, capped at twice its dimensions.
                    size = chooseSize(params.getSupportedPreviewSizes(),
                            size != null ? size.width : 480, size != null ? size.height : 640);

                    if (size != null) {
                        params.setPreviewSize(size.width, size.height);
                    }

                    int display = rotationToDegrees(((Activity) activity).getWindowManager()
                            .getDefaultDisplay().getRotation());

                    // The JPEG rotation is the sensor orientation minus the display rotation,
                    // wrapped into 0 to 359; a sensor at 90 with the display at ROTATION_270 gives
                    // (90 - 270 + 360) % 360 = 180. cameraInfo must already be set by
                    // surfaceCreated.
                    params.setRotation((cameraInfo.orientation - display + 360) % 360);

                    // Recorded here for use by setZoom and by the zoom listener call below.
                    zoomSupported = params.isZoomSupported();

                    setContinuousFocus(params);

                    camera.setParameters(params);

                    surfaceReady = true;
                }
            }

            // Runs whether or not the setup block applied parameters, and the surfaceReady check
            // inside decides whether the preview actually starts.
            startPreview();
            if (zoomSupported) {
                zoomListener.onIndexSelected(camera.getParameters()
                        .getMaxZoom());
            }

            // FILL leaves the view's layout alone, while the other types resize the view to the
            // preview's aspect ratio using the new surface width and height.
            if (scaleType != ScaleType.FILL) {
                int previewWidth = camera.getParameters().getPreviewSize().width;
                int previewHeight = camera.getParameters().getPreviewSize().height;
                ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
                boolean full;

                float surfaceRatio = (float) width / height;
                float previewRatio = (float) previewWidth / previewHeight;

                // full chooses to fit by width instead of by height: CROP_CENTER does so when the
                // preview is narrower than the surface, and FIT_XY does so when the preview is
                // wider.
                if (scaleType == ScaleType.CROP_CENTER) {
                    full = previewRatio < surfaceRatio;
                } else if (scaleType == ScaleType.FIT_XY) {
                    full = previewRatio > surfaceRatio;
                } else {
                    full = false;
                }

                // For portrait CROP_CENTER with a 640x480 preview on a 1080x1920 surface, 1.333 is
                // not below 0.5625, so full is false, the height stays 1920 and the width becomes
                // 1920 * 1.333 = 2560.
                if (portrait) {
                    if (full) {
                        params.width = width;
                        params.height = (int) ((float) previewHeight / previewWidth * width);
                    } else {
                        params.height = height;
                        params.width = (int) (height * previewRatio);
                    }
                } else {
                    if (full) {
                        params.width = width;
                        params.height = (int) (width * previewRatio);
                    } else {
                        params.height = height;
                        params.width = (int) ((float) previewHeight / previewWidth * height);
                    }
                }

                surfaceView.setLayoutParams(params);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Scans cameras in index order and stops at the first back-facing one; the scan reuses
        // cameraInfo, so afterwards it holds the last camera examined.
        cameraInfo = new Camera.CameraInfo();
        int cameraId = -1;

        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }

        // Reset before opening so that a failed open leaves camera null and the other methods'
        // null checks skip their work.
        camera = null;

        if (cameraId != -1) {
            try {
                camera = Camera.open(cameraId);

                int rotation = ((Activity) activity).getWindowManager()
                        .getDefaultDisplay().getRotation();
                int screenRot = rotationToDegrees(rotation);

                // Uses the same sensor-minus-display formula as the JPEG rotation in
                // surfaceChanged; a sensor at 90 with the display at ROTATION_0 gives a display
                // orientation of 90.
                int camRot = (cameraInfo.orientation - screenRot + 360) % 360;

                camera.setDisplayOrientation(camRot);
                if (previewCallback != null) {
                    camera.setPreviewCallback(previewCallback);
                }

                Point size = AppUtils.getDisplaySize(activity);

                // ROTATION_0 and ROTATION_180 test x > y, while ROTATION_90 and ROTATION_270 test
                // y > x and then invert it, making portrait true when y is not greater than x; a
                // 1080x1920 size at ROTATION_0 gives false.
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                    portrait = size.x > size.y;
                } else {
                    portrait = size.y > size.x;
                }

                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                    portrait = !portrait;
                }
            } catch (RuntimeException e) {
                if (errorListener != null) {
                    errorListener.onError("Cannot Start Camera");
                }
            }
        } else {
            if (errorListener != null) {
                errorListener.onError("Cannot Locate Camera");
            }
        }

        // Starts only if surfaceReady is already true; normally the preview is started by the
        // surfaceChanged call that follows.
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /**
     * Release camera.
     */
    public void releaseCamera() {
        // Stops the preview before detaching the callback and releasing the camera, then clears
        // camera and both flags so that a later surfaceCreated and surfaceChanged pair starts from
        // scratch.
        if (camera != null) {
            if (previewing) {
                camera.stopPreview();
            }

            surfaceReady = false;
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera cam) {
        // Takes a picture whether or not focusing succeeded, with no shutter or raw callbacks and
        // with pictureCallback receiving the JPEG data.
        cam.takePicture(null, null, pictureCallback);
    }
}

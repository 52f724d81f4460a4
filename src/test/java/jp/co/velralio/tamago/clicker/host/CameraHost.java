/*
 * Stands in for the device camera in tests. It provides a shadowed SurfaceView whose holder has a
 * Surface, a back camera with autofocus, a YuvImage JPEG encoder, and builders that turn an image
 * file or flat grey into NV21 preview bytes. The usual order is: installBackCamera, open the
 * camera tab, call showPreview to fire the surface callbacks and get the camera held by the tab's
 * preview, build a frame for that camera's preview size, then call capture to deliver it after a
 * tap and focus. nv21 and compressToJpeg share one layout: a full Y plane of w*h bytes, followed
 * by one interleaved V, U pair per 2x2 pixel block.
 */
package jp.co.velralio.tamago.clicker.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import jp.co.velralio.tamago.clicker.util.AppUtils;

/**
 * The device's camera for the camera tab: a back camera mounted at 90 degrees with autofocus,
 * the surface Android creates for the preview, a tap on the screen, and preview frames made from
 * an image file.
 */
public final class CameraHost {

    private CameraHost() {
    }

    /** A preview surface view whose holder has a surface, as on a device once it is shown. */
    @Implements(SurfaceView.class)
    public static class PreviewSurfaceView extends ShadowSurfaceView {

        /**
         * One holder instance answers both getHolder and getFakeSurfaceHolder. So the callbacks
         * the view's users register through getHolder are the same ones showPreview fires.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            // The Surface is created once per view, and getSurface returns that same non-null
            // object every time.
            private final Surface surface = new Surface();

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    /** A back camera whose sensor is turned 90 degrees, as on most phones, with autofocus. */
    public static void installBackCamera() {
        // Registered as camera id 0, facing back, with orientation 90.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // Autofocus is declared as a system feature on the shadowed package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
    }

    /**
     * The platform's NV21 to JPEG encoder, which Robolectric does not have (in either graphics
     * mode): the frame is turned into pixels and compressed by the native Bitmap encoder.
     */
    @Implements(YuvImage.class)
    public static class JpegYuvImage {

        @RealObject
        private YuvImage realObject;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            int w = realObject.getWidth(), h = realObject.getHeight();
            byte[] nv21 = realObject.getYuvData();
            int[] argb = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // The chroma plane starts at w*h, and x & ~1 rounds x down to its block's even
                    // column. For example, with w = 4 and h = 2, pixel (3, 1) reads V at 8 + 0 + 2
                    // = 10 and U at 11.
                    int uv = w * h + (y / 2) * w + (x & ~1);
                    // Y loses its offset of 16, and V and U lose 128, before the fixed-point
                    // weights are applied. The weights are scaled by 256, and the +128 rounds
                    // before the >> 8.
                    int c = (nv21[y * w + x] & 0xff) - 16, v = (nv21[uv] & 0xff) - 128,
                            u = (nv21[uv + 1] & 0xff) - 128;
                    int r = clamp((298 * c + 409 * v + 128) >> 8);
                    int g = clamp((298 * c - 100 * u - 208 * v + 128) >> 8);
                    int b = clamp((298 * c + 516 * u + 128) >> 8);
                    // Alpha is always 0xff, so every pixel is opaque.
                    argb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }
            Bitmap frame = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
            // The crop takes rect.width() by rect.height() pixels starting at rect's top-left
            // corner.
            Bitmap part = Bitmap.createBitmap(frame, rect.left, rect.top, rect.width(), rect.height());
            return part.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    /** Android creates and sizes the preview surface once the camera tab is shown. */
    public static Camera showPreview(Activity cameraTab) {
        return showPreview(cameraTab, null);
    }

    /** As showPreview, with a camera whose picture sizes are these ("2592x1944,..."), if given. */
    public static Camera showPreview(Activity cameraTab, String pictureSizes) {
        SurfaceView view = (SurfaceView) cameraTab.findViewById(
                AppUtils.getViewId(cameraTab, "zclicker_surfaceView"));
        ShadowSurfaceView.FakeSurfaceHolder holder =
                ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The preview and its camera are read by reflection from private fields, after the
        // surfaceCreated callbacks have run.
        Object preview = ReflectionHelpers.getField(fragment(cameraTab), "cameraPreview");
        Camera camera = ReflectionHelpers.getField(preview, "camera");
        // Picture sizes are set before emitSurfaceChanged, so the surface-changed callbacks see
        // them. With null, the camera keeps its own values.
        if (pictureSizes != null) {
            Camera.Parameters params = camera.getParameters();
            params.set("picture-size-values", pictureSizes);
            camera.setParameters(params);
        }
        // The surface is reported as RGBA_8888, 480 wide by 800 high.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 800);
        return camera;
    }

    /** The user taps the camera screen; the camera focuses and delivers the next frame. */
    public static void capture(Activity cameraTab, Camera camera, byte[] nv21) {
        // Down and up are sent at (100, 100), 50 ms apart, sharing one downTime. Autofocus then
        // reports success, and only after that is the frame delivered as the next preview frame.
        long now = SystemClock.uptimeMillis();
        cameraTab.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        cameraTab.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /** A preview frame of the camera's preview size showing the image file upright. */
    public static byte[] frameOf(Camera camera, String imageFile) throws IOException {
        // The frame takes its size from the camera's current parameters, so it matches whatever
        // preview size has been set.
        Camera.Size size = camera.getParameters().getPreviewSize();
        BufferedImage page = ImageIO.read(new File(imageFile));
        // The sensor is turned 90 degrees, so the upright page lies on its side in the frame.
        BufferedImage frame = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        AffineTransform t = new AffineTransform();
        // A page point is scaled, then rotated to (sy, -sx), then moved down by the frame height.
        // The page's top-left corner lands at the frame's bottom-left and its top-right at the
        // frame's top-left. Page width stretches over the frame height and page height over the
        // frame width; for example, a 600x800 page in a 640x480 frame is scaled by 0.8 both ways.
        t.translate(0, size.height);
        t.rotate(-Math.PI / 2);
        t.scale((double) size.height / page.getWidth(), (double) size.width / page.getHeight());
        g.drawImage(page, t, null);
        g.dispose();
        return nv21(frame);
    }

    /** A frame of one grey, which matches no page. */
    public static byte[] greyFrame(Camera camera) {
        // For grey 0x808080, r = g = b = 128, so Y = ((220*128 + 128) >> 8) + 16 = 110 + 16 = 126,
        // and U = V = 128.
        Camera.Size size = camera.getParameters().getPreviewSize();
        BufferedImage frame = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame.setRGB(x, y, 0x808080);
            }
        }
        return nv21(frame);
    }

    private static byte[] nv21(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        // The buffer holds one Y byte per pixel plus half as many chroma bytes, so 640x480 takes
        // 460800 bytes.
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = img.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                out[y * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma is written only from the top-left pixel of each 2x2 block, with no
                // averaging.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int uv = w * h + (y / 2) * w + x;
                    // V is written first and U second, the order in which compressToJpeg reads
                    // them.
                    out[uv] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    out[uv + 1] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    /**
     * Limits a value to 0 through 255, so -3 becomes 0 and 270 becomes 255.
     */
    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /** The camera tab's CameraCaptureFragment. */
    public static Object fragment(Activity cameraTab) {
        // cameraTab must be a FragmentActivity, or the cast throws a ClassCastException. The
        // fragment is returned as Object, and showPreview reads its fields by reflection.
        return ((android.support.v4.app.FragmentActivity) cameraTab).getSupportFragmentManager()
                .findFragmentById(AppUtils.getViewId(cameraTab, "zclicker_fragment_cameracapture"));
    }
}

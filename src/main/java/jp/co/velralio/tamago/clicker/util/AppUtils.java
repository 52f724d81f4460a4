package jp.co.velralio.tamago.clicker.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.ClickerApplication;
import jp.co.velralio.tamago.clicker.category.ClickerDatabase;
import jp.co.velralio.tamago.clicker.category.PageCaptureLocationDao;
import jp.co.velralio.tamago.clicker.category.PageHelper;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.NearInfo;
import jp.co.velralio.tamago.clicker.model.PageCaptureLocation;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Collection of Application Utilities.
 */
public final class AppUtils {

    /**
     * Returns layout ID
     *
     * @param context
     * @param layoutName
     * @return
     */
    public static int getLayoutId(Context context, String layoutName) {
        return getResourceId(context, layoutName, "layout");
    }

    /**
     * Returns view ID
     *
     * @param context
     * @param viewName
     * @return
     */
    public static int getViewId(Context context, String viewName) {
        return getResourceId(context, viewName, "id");
    }

    /**
     * Returns raw resource ID
     *
     * @param context
     * @param rawResourceName
     * @return
     */
    public static int getRawId(Context context, String rawResourceName) {
        return getResourceId(context, rawResourceName, "raw");
    }

    /**
     * Returns string ID
     *
     * @param context
     * @param stringResourceName
     * @return
     */
    public static int getStringId(Context context, String stringResourceName) {
        return getResourceId(context, stringResourceName, "string");
    }

    /**
     * Returns string by resource name
     *
     * @param context
     * @param stringResourceName
     * @return
     */
    public static String getString(Context context, String stringResourceName) {
        return context.getString(getStringId(context, stringResourceName));
    }

    /**
     * Returns dimension ID
     *
     * @param context
     * @param dimenResourceName
     * @return
     */
    public static int getDimenId(Context context, String dimenResourceName) {
        return getResourceId(context, dimenResourceName, "dimen");
    }

    /**
     * Returns color ID
     *
     * @param context
     * @param colorResourceName
     * @return
     */
    public static int getColorId(Context context, String colorResourceName) {
        return getResourceId(context, colorResourceName, "color");
    }

    /**
     * Returns drawable ID
     *
     * @param context
     * @param drawableResourceName
     * @return
     */
    public static int getDrawableId(Context context, String drawableResourceName) {
        return getResourceId(context, drawableResourceName, "drawable");
    }

    /**
     * Returns style ID
     *
     * @param context
     * @param styleResourceName
     * @return
     */
    public static int getStyleId(Context context, String styleResourceName) {
        return getResourceId(context, styleResourceName, "style");
    }

    /**
     * Returns HTML URL of raw resource
     *
     * @param context
     * @param htmlResourceName
     * @return
     */
    public static String getRawHtmlUrl(Context context, String htmlResourceName) {
        String url = "";
        if (context != null && htmlResourceName != null && getRawId(context, htmlResourceName) != 0) {
            // The raw resource must be an .html file because the URL appends that extension to its
            // name. The result is an empty string when the resource is missing.
            url = "file:///android_res/raw/" + htmlResourceName + ".html";
        }
        return url;
    }

    /**
     * Returns the ID of the resource with the given name and type
     *
     * @param resourceName
     * @return
     */
    private static int getResourceId(Context context, String resourceName, String type) {
        int id = 0;
        if (context != null && resourceName != null) {
            // getIdentifier returns 0 when nothing matches. All getXxxId methods pass this 0 on as
            // "not found".
            id = context.getResources().getIdentifier(resourceName, type, context.getPackageName());
            if (id == 0) {
                Log.e(AppConstants.TAG, "Unable to locate resource \"R." + type + "." + resourceName + "\"");
                Log.e(AppConstants.TAG, "Check if maybe the resource was renamed or removed.");
            }
        }
        return id;
    }

    /**
     * Returns specific LruCache object
     *
     * @param context
     * @param cacheType
     * @return
     */
    private static LruCache<String, Bitmap> getCache(Context context, CacheType cacheType) {
        LruCache<String, Bitmap> cache = null;
        if (context != null && cacheType != null) {
            // VIEW maps to the thumbnail cache, and any other type to the image cache. The context
            // is only checked for null.
            cache = (cacheType == CacheType.VIEW ? ClickerApplication.getThumbnailCache() : ClickerApplication.getImageCache());
        }
        return cache;
    }

    /**
     * Puts the specified <code>key</code> and <code>bitmap</code> entry into cache.
     *
     * @param context
     * @param cacheType
     * @param cacheKey
     * @param bitmap
     */
    public static void putCachedBitmap(Context context, CacheType cacheType, CacheKey cacheKey, Bitmap bitmap) {
        if (cacheKey != null) {
            String key = cacheKey.getKey();
            // Any null argument makes this a silent no-op.
            if (context != null && key != null && bitmap != null && cacheType != null) {
                getCache(context, cacheType).put(key, bitmap);
            }
        }
    }

    /**
     * Returns a cached image associated with the specified <code>key</code>.
     *
     * @param context
     * @param cacheType
     * @param cacheKey
     * @return
     */
    public static Bitmap getCachedBitmap(Context context, CacheType cacheType, CacheKey cacheKey) {
        Bitmap bmp = null;
        if (cacheKey != null) {
            String key = cacheKey.getKey();
            if (context != null && key != null && cacheType != null) {
                bmp = getCache(context, cacheType).get(key);
            }
        }
        return bmp;
    }

    /**
     * Clears the bitmap cache of a specific context .
     *
     * @param context
     */
    public static void clearBitmapCache(Context context) {
        if (context != null) {
            getCache(context, CacheType.BMP).evictAll();
            getCache(context, CacheType.VIEW).evictAll();
        }
    }

    /**
     * Shows toast with the specified <code>message</code>.
     *
     * @param context
     * @param message
     */
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns display size
     *
     * @param context
     * @return size point
     */
    @SuppressWarnings("deprecation")
    public static Point getDisplaySize(Context context) {
        Point size = null;

        if (context != null) {
            // The context must be an Activity because of this cast.
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            size = new Point();
            try {
                display.getSize(size);
            } catch (NoSuchMethodError e) {
                // Fall back to the deprecated public APIs
                size.x = display.getWidth();
                size.y = display.getHeight();
            }
        }

        return size;
    }

    /**
     * Returns status bar height
     *
     * @param context
     * @return
     */
    public static int getStatusBarHeight(Context context) {
        int height = 0;
        if (context != null) {
            // Looks up the platform's status_bar_height dimension. It returns 0 when the platform
            // has none.
            int resourceId = ((Activity) context).getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                height = ((Activity) context).getResources().getDimensionPixelSize(resourceId);
            }
        }
        return height;
    }

    /**
     * Returns contents of raw resource.
     *
     * @param context
     * @param resourceName
     * @return
     */
    public static CharSequence readRawResource(Context context, String resourceName) {
        String result = null;

        if (context != null && resourceName != null) {
            int rawId = getRawId(context, resourceName);
            // A missing raw resource leaves the result null.
            if (rawId != 0) {
                StringWriter stringWriter = new StringWriter();
                BufferedReader bufferedReader;
                try {
                    // Reads in 1024-char chunks with the platform default charset. On IOException
                    // the text read so far is still returned.
                    bufferedReader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(rawId)));
                    int bufferSize = 1024;
                    char[] buffer = new char[bufferSize];
                    int nRead;
                    while ((nRead = bufferedReader.read(buffer)) != -1) {
                        stringWriter.write(buffer, 0, nRead);
                    }
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                }
                result = stringWriter.toString();
            }
        }

        return result;
    }

    /**
     * Returns point distance
     *
     * @param point1
     * @param point2
     * @return
     */
    private static double pointDistance(Point point1, Point point2) {
        double dist = 0.0f;
        if (point1 != null && point2 != null) {
            // Example: points (0,0) and (3,4) give 25, and its square root is 5.
            int x = (int) (Math.pow((point1.x - point2.x), 2) + Math.pow((point1.y - point2.y), 2));
            dist = Math.sqrt(x);
        }
        return dist;
    }

    /**
     * Returns line distance
     *
     * @param linePoint1
     * @param linePoint2
     * @param point
     * @return
     */
    private static double pointLineDistance(Point linePoint1, Point linePoint2, Point point) {
        double dist = 0.0f;
        // This is the distance to the infinite line through the two points. The points must
        // differ, because equal points make the denominator 0.
        if (linePoint1 != null && linePoint2 != null && point != null) {
            double xDiff = linePoint2.x - linePoint1.x;
            double yDiff = linePoint2.y - linePoint1.y;
            double denominator = Math.hypot(xDiff, yDiff);
            double x = linePoint1.x - point.x;
            double y = linePoint1.y - point.y;
            double numerator = Math.abs((x * yDiff - y * xDiff));
            dist = numerator / denominator;
        }
        return dist;
    }

    /**
     * Returns distance to rectangle
     *
     * @param rect
     * @param point
     * @return
     */
    public static double distanceToRect(Rect rect, Point point) {
        double dist = 0.0f;
        if (rect != null && point != null) {
            // A point inside gives 0. Rect.contains excludes the right and bottom edges, so points
            // on them fall into the branches below and still measure 0.
            if (!rect.contains(point.x, point.y)) {
                // Corner regions use the straight distance to the corner, and side regions use the
                // perpendicular distance to that edge. Example: rect (0,0,10,10) and point (13,14)
                // give 5, while point (13,5) gives 3.
                if (point.x >= rect.right) {
                    if (point.y < rect.top) {
                        Point rectCoord = new Point(rect.right, rect.top);
                        dist = pointDistance(rectCoord, point);
                    } else if (point.y > rect.bottom) {
                        Point rectCoord = new Point(rect.right, rect.bottom);
                        dist = pointDistance(rectCoord, point);
                    } else {
                        Point rectCoord1 = new Point(rect.right, rect.top);
                        Point rectCoord2 = new Point(rect.right, rect.bottom);
                        dist = pointLineDistance(rectCoord1, rectCoord2, point);
                    }
                } else if (point.x <= rect.left) {
                    if (point.y < rect.top) {
                        Point rectCoord = new Point(rect.left, rect.top);
                        dist = pointDistance(rectCoord, point);
                    } else if (point.y > rect.bottom) {
                        Point rectCoord = new Point(rect.left, rect.bottom);
                        dist = pointDistance(rectCoord, point);
                    } else {
                        Point rectCoord1 = new Point(rect.left, rect.top);
                        Point rectCoord2 = new Point(rect.left, rect.bottom);
                        dist = pointLineDistance(rectCoord1, rectCoord2, point);
                    }
                } else if (point.y <= rect.top) {
                    Point rectCoord1 = new Point(rect.left, rect.top);
                    Point rectCoord2 = new Point(rect.right, rect.top);
                    dist = pointLineDistance(rectCoord1, rectCoord2, point);
                } else {
                    Point rectCoord1 = new Point(rect.left, rect.bottom);
                    Point rectCoord2 = new Point(rect.right, rect.bottom);
                    dist = pointLineDistance(rectCoord1, rectCoord2, point);
                }
            }
        }
        return dist;
    }

    /**
     * Applies or removes tint color to image view.
     *
     * @param targetView      Appled image view
     * @param applyMultiplier Whether a tint color will be applied or not
     * @param tint            applied tint color
     */
    public static void setImageTint(ImageView targetView, boolean applyMultiplier, int tint) {
        if (targetView != null) {
            if (applyMultiplier) {
                targetView.setColorFilter(tint);
            } else {
                targetView.setColorFilter(null);
            }
            targetView.setPressed(applyMultiplier);
        }
    }

    /**
     * Substrings before the specified <code>separator</code>
     *
     * @param baseString base string to substring
     * @param separator  search substring
     * @return always the substrung string is returned.<br/>
     * If there is no such a substring, the base string is substrung.
     */
    public static String substringBefore(String baseString, String separator) {
        String value = baseString;
        if (baseString != null && separator != null && !separator.isEmpty()) {
            int index = baseString.indexOf(separator);
            if (index >= 0) {
                value = new String(baseString.substring(0, index));
            }
        }
        // The result is always trimmed, and a null base gives "". Example: (" a : b ", ":") gives
        // "a". Without the separator the whole string is trimmed.
        return (value != null ? value.trim() : "");
    }

    /**
     * Substirngs after the specified <code>separator</code>
     *
     * @param baseString base string to substring
     * @param separator  search substring
     * @return The substrung string or an empty string if there is no such a substring in the base string.
     */
    public static String substringAfter(String baseString, String separator) {
        String value = "";
        if (baseString != null && separator != null && !separator.isEmpty()) {
            int index = baseString.indexOf(separator);
            if (index >= 0) {
                value = new String(baseString.substring(index + separator.length()));
            }
        }
        // Only the first occurrence counts. Example: (" a : b ", ":") gives "b". Without the
        // separator the result is "".
        return value.trim();
    }

    /**
     * Replaces "^" with "\n"
     *
     * @param baseString base string which contains "^"
     * @return replaced string
     */
    public static String replaceCaretWithNewline(String baseString) {
        // The caret is escaped because "^" is a regex anchor. A null string is returned as null.
        return (baseString != null ? baseString.replaceAll("\\^", "\n") : baseString);
    }

    /**
     * Creates and shows a simple choice dialog,
     * allowing a listener to be informed when a button is clicked.
     *
     * @param context                    The context to use.
     * @param dialogButtonOnClickListener The callback that will be invoked when a button is clicked.
     * @param messageString              The message string to show in this dialog.
     * @param leftButtonString           The positive button to show in this dialog.
     * @param rightButtonString          The negetive button to show in this dialog.
     * @return the built dialog
     */
    public static AlertDialog showChoiceDialog(Context context,
                                               DialogInterface.OnClickListener dialogButtonOnClickListener, String messageString, int leftButtonString, int rightButtonString) {
        AlertDialog alert = null;
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(messageString);
            // One listener serves both buttons and tells them apart by BUTTON_POSITIVE or
            // BUTTON_NEGATIVE.
            builder.setPositiveButton(leftButtonString, dialogButtonOnClickListener);
            builder.setNegativeButton(rightButtonString, dialogButtonOnClickListener);
            alert = builder.create();
            // Touching outside does not close the dialog. Only a button or the back key does.
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
        return alert;
    }

    /**
     * Creates and shows a simple dialog with ok button,
     * allowing a listener to be informed when the button is clicked.
     *
     * @param context                    The context to use.
     * @param dialogButtonOnClickListener The callback that will be invoked when the button is clicked.
     * @param messageString              The message string to show in this dialog.
     */
    public static void showOkDialog(Context context,
                                    DialogInterface.OnClickListener dialogButtonOnClickListener, String messageString) {
        if (context != null && messageString != null) {
            AlertDialog alert = null;
            if (context != null && messageString != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(messageString);
                // OK is the negative button, so the listener receives
                // DialogInterface.BUTTON_NEGATIVE.
                builder.setNegativeButton(AppUtils.getResourceId(context, "zclicker_ids_lbl_ok", "string"),
                        dialogButtonOnClickListener);
                alert = builder.create();
                alert.setCanceledOnTouchOutside(false);
            }
            // The message view is looked up after show() because the dialog content is created
            // when it is first shown.
            alert.show();

            /*
             * Centering the message text
             */
            TextView messageView = (TextView) alert.findViewById(android.R.id.message);
            messageView.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Creates and shows a simple dialog with ok button,
     * allowing a listener to be informed when the button is clicked.
     *
     * @param context                    The context to use.
     * @param dialogButtonOnClickListener The callback that will be invoked when the button is clicked.
     * @param cancelOnClickListener      The callback that will be invoked when the dialog is cancelled.
     * @param messageString              The message string to show in this dialog.
     */
    public static void showOkDialogWithCancel(Context context,
                                              DialogInterface.OnClickListener dialogButtonOnClickListener,
                                              DialogInterface.OnCancelListener cancelOnClickListener, String messageString) {
        if (context != null && messageString != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(messageString);
            builder.setNegativeButton(AppUtils.getResourceId(context, "zclicker_ids_lbl_ok", "string"),
                    dialogButtonOnClickListener);
            AlertDialog alert = null;
            alert = builder.create();
            alert.setCanceledOnTouchOutside(false);

            // The back key cancels the dialog and reaches this listener. Pressing OK reaches the
            // click listener instead.
            alert.setOnCancelListener(cancelOnClickListener);
            alert.show();

            /*
             * Centering the message text
             */
            TextView messageView = (TextView) alert.findViewById(android.R.id.message);
            messageView.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Gets do-able space amount as byte
     *
     * @return
     */
    public static long getAvailableDataBytes() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        statFs.restat(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        // Both values are long, so the product does not overflow int on large volumes.
        return availableBlocks * blockSize;
    }

    /**
     * Returns clicker SDK directory
     *
     * @param context
     * @return
     */
    public static String getSdkDirectory(Context context) {
        String sdir = null;
        if (context != null) {
            String extdir = Environment.getExternalStorageDirectory().getAbsolutePath();
            // Layout: <external storage>/<package name>/ClickerSDK.
            sdir = extdir + "/" + context.getPackageName() + "/ClickerSDK";
        }
        return sdir;
    }

    /**
     * Returns clicker pdf directory
     *
     * @param context
     * @return
     */
    public static String getPdfDirectory(Context context) {
        String pdir = getSdkDirectory(context);
        if (pdir != null) {
            pdir = getSdkDirectory(context) + "/pdf";
        }
        return pdir;
    }

    /**
     * Creates SDK directory of the specified <code>context</code>.
     *
     * @param context
     * @return
     */
    public static boolean ensureSdkDirectory(Context context) {
        boolean result = false;
        if (context != null) {
            File dir = new File(getSdkDirectory(context));
            // mkdirs returns false when the directory already exists, so isDirectory also counts
            // as success.
            if (dir.mkdirs() || dir.isDirectory()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Validates URL
     *
     * @param urlString
     * @return
     */
    public static boolean isValidUrl(String urlString) {
        boolean valid = true;
        try {
            // toURI adds a stricter syntax check than URL alone. A null string throws and yields
            // false.
            URL url = new URL(urlString);
            url.toURI();
        } catch (Exception e) {
            valid = false;
        }
        return valid;
    }

    /**
     * Strips scheme of the URL
     *
     * @param url
     * @return the URL without its scheme, or null if it cannot be parsed
     */
    public static String stripScheme(String url) {
        String result = url;
        if (url == null || url.isEmpty()) {
            return result;
        }
        result = null;
        try {
            // A URI without a scheme makes getScheme return null. The resulting exception is
            // caught, and null is returned.
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            result = url.substring(scheme.length());
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns true whether the specified <code>urlString</code> can open.
     *
     * @param context
     * @param urlString
     * @return
     */
    public static boolean canOpenUrl(Context context, String urlString) {
        boolean availability = false;

        if (context != null && urlString != null && !urlString.isEmpty()) {
            PackageManager pm = context.getPackageManager();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlString));

            // True when at least one activity can handle ACTION_VIEW for this URI.
            List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
            if (list.size() > 0) {
                availability = true;
            }
        }

        return availability;
    }

    /**
     * Saves the RVS server of the custom URL.
     *
     * @param context
     * @param data
     */
    public static void setRvsServer(Context context, String data) {

        // While isClickerDisabled returns true, this and the other setters that check it change
        // nothing.
        if (isClickerDisabled(context)) {
            return;
        }

        if (context != null && data != null) {
            ClickerApplication.setRvsUrl(data);
        }
    }

    /**
     * Gets the RVS server of the custom URL.
     *
     * @param context
     * @return
     */
    public static String getRvsServer(Context context) {
        return (context != null ? ClickerApplication.getRvsUrl() : null);
    }

    /**
     * Saves the screen of the custom URL.
     *
     * @param context
     * @param data
     */
    public static void setScreen(Context context, String data) {

        if (isClickerDisabled(context)) {
            return;
        }

        if (context != null && data != null) {
            ClickerApplication.setRvsAccessPoint(data);
        }
    }

    /**
     * Gets the screen of the custom URL
     *
     * @param context
     * @return
     */
    public static String getScreen(Context context) {
        return (context != null ? ClickerApplication.getRvsAccessPoint() : null);
    }

    /**
     * Saves the caller of the custom URL.
     *
     * @param context
     * @param data
     */
    public static void setCaller(Context context, String data) {

        if (isClickerDisabled(context)) {
            return;
        }

        if (context != null && data != null) {
            ClickerApplication.setRvsCustomerName(data);
        }
    }

    /**
     * Gets the caller of the custom URL
     *
     * @param context
     * @return
     */
    public static String getCaller(Context context) {
        return (context != null ? ClickerApplication.getRvsCustomerName() : null);
    }

    /**
     * Saves the back button title of the custom URL.
     *
     * @param context
     * @param data
     */
    public static void setBackButtonTitle(Context context, String data) {

        if (isClickerDisabled(context)) {
            return;
        }

        // The back button title is only stored while the caller is non-null.
        if (getCaller(context) != null && context != null && data != null) {
            ClickerApplication.setRvsDbName(data);
        }
    }

    /**
     * Gets the back button title of the custom URL
     *
     * @param context
     * @return
     */
    public static String getBackButtonTitle(Context context) {
        return (context != null ? ClickerApplication.getRvsDbName() : null);
    }

    /**
     * Saves whether the custom URL held an invalid value.
     *
     * @param context
     * @param flag
     */
    public static void setInvalidValue(Context context, boolean flag) {

        if (isClickerDisabled(context)) {
            return;
        }

        if (context != null) {
            ClickerApplication.setSessionActive(flag);
        }
    }

    /**
     * Gets whether the custom URL held an invalid value.
     *
     * @param context
     * @return
     */
    public static boolean isInvalidValue(Context context) {
        return (context != null ? ClickerApplication.isSessionActive() : false);
    }

    /**
     * Clear preference as flag.
     *
     * @param context
     */
    public static void clearSettings(Context context) {
        if (context != null) {
            // Empty strings are stored instead of null because the setters ignore null. Nothing is
            // cleared while isClickerDisabled returns true.
            setRvsServer(context, "");
            setScreen(context, "");
            setCaller(context, "");
            setBackButtonTitle(context, "");
            setInvalidValue(context, false);
        }
    }

    /**
     * Saves whether the clicker is disabled.
     *
     * @param context
     * @param flag
     */
    public static void setClickerDisabled(Context context, boolean flag) {

        if (context != null) {
            ClickerApplication.setSessionStarted(flag);
        }
    }

    /**
     * Gets whether the clicker is disabled.
     *
     * @param context
     * @return
     */
    public static boolean isClickerDisabled(Context context) {
        // Reads the session-started flag. A null context gives false.
        return (context != null ? ClickerApplication.isSessionStarted() : false);
    }

    /**
     * Saves the first-launch flag.
     *
     * @param context
     * @param flag
     */
    public static void setFirstLaunch(Context context, boolean flag) {
        if (context != null) {
            ClickerApplication.setInitialized(flag);
        }
    }

    /**
     * Gets the first-launch flag
     *
     * @param context
     * @return
     */
    public static boolean isFirstLaunch(Context context) {
        return (context != null ? ClickerApplication.isInitialized() : false);
    }

    /**
     * Gets preference whether SDK enables appirator function.
     *
     * @param context
     * @return
     */
    public static boolean isAppiraterEnabled(Context context) {
        return (context != null ? ClickerApplication.isAppiraterEnabled() : false);
    }

    /**
     * Get shared preferences
     *
     * @param context
     * @return
     */
    public static SharedPreferences getPreferences(Context context) {
        // The same preferences file name is used in isDatabaseCurrent, so both must stay in step.
        return (context != null ? context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE) : null);
    }

    /**
     * Gets specific settings
     *
     * @param context
     * @param key
     * @param defValue
     * @return
     */
    public static String getSettingString(Context context, String key, String defValue) {
        String value = null;
        if (context != null && key != null) {
            value = defValue;
            // The settings resource is read and parsed again on every call.
            String data = (String) AppUtils.readRawResource(context, "zclicker_settings");
            if (data != null && data.length() > 0) {
                try {
                    JSONObject json = (JSONObject) new JSONTokener(data).nextValue();
                    value = json.getString(key);
                } catch (JSONException e) {
                    Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                } catch (ClassCastException e) {
                    Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                }
            }
            // A blank value counts as missing and also falls back to defValue.
            if (value == null || value.trim().isEmpty()) {
                value = defValue;
            }
        }
        return value;
    }

    /**
     * Gets float value within range.
     *
     * @param json
     * @param key
     * @param defValue
     * @param minVal
     * @param maxVal
     * @return defValue if not found or not within range.
     */
    public static float getFloatInRange(JSONObject json, String key, float defValue, float minVal, float maxVal) {
        // Bounds are inclusive. A missing or non-numeric key, or a value outside [minVal, maxVal],
        // yields defValue, even when defValue itself is outside the range.
        float value = 0.0f;
        try {
            value = (float) json.getDouble(key);
        } catch (JSONException e) {
            value = defValue;
        }
        if (value < minVal || value > maxVal) {
            value = defValue;
        }
        return value;
    }

    /**
     * Gets integer value from 0 to 255.
     *
     * @param json
     * @param key
     * @return the pinned number. Out of range values or null (othre JSON Exception) are pinned to 0 or 255.
     */
    public static int getIntClamped255(JSONObject json, String key) {
        // A null json or key, or a missing or non-numeric value, gives 0. Example: -5 gives 0 and
        // 300 gives 255.
        int ret = 0;
        if (json != null && key != null) {
            int val = 0;
            try {
                val = json.getInt(key);
            } catch (JSONException e) {
                ;
            }
            if (val < 0) {
                val = 0;
            } else if (val > 255) {
                val = 255;
            }
            ret = val;
        }
        return ret;
    }

    /**
     * Computes link flags for Clicker detail view.<br/>
     * "linkNearExists" flag means the page has near conditioned links.<br/>
     * "linkTimeExists" flag means the page has time conditioned links.<br/>
     * "linkPassExists" flag means the page has password conditioned links.<br/>
     * "linkNearEnable" flag means the page has enabled links.<br/>
     *
     * @param list
     * @return the evaluated flas.
     */
    public static boolean[] computeLinkFlags(List<Link> list, PageCaptureLocation pageGps) {
        // Order of flags: near exists, time exists, password exists, near enabled. A null list
        // returns all four as false.
        boolean[] flags = new boolean[4];
        if (list != null) {
            boolean linkNearExists = false;
            boolean linkTimeExists = false;
            boolean linkPassExists = false;
            boolean linkNearEnable = false;
            for (Link link : list) {
                if (!linkTimeExists && link.hasTimeCondition()) {
                    linkTimeExists = true;
                }
                if (!linkNearExists && link.hasNearCondition()) {
                    linkNearExists = true;
                }
                if (!linkPassExists && link.hasPasswordCondition()) {
                    linkPassExists = true;
                }
                NearInfo nearInfo = link.getNearInfo();
                boolean inRange = false;
                if (pageGps != null && nearInfo != null && nearInfo.isValid()) {
                    double lat1 = pageGps.getLatitude();
                    double lng1 = pageGps.getLongitude();
                    double lat2 = nearInfo.getLatitude();
                    double lng2 = nearInfo.getLongitude();
                    float[] results = new float[1];

                    // The distance is in metres, so the radius is compared as metres. The boundary
                    // is inclusive.
                    android.location.Location.distanceBetween(lat1, lng1, lat2, lng2, results);
                    if (results[0] <= nearInfo.getAccuracy()) {
                        inRange = true;
                    }
                }
                // Every link's near flag is overwritten. It becomes false when there is no page
                // location or the near info is missing or invalid.
                link.setSelected(inRange);
                if (!linkNearEnable && inRange) {
                    linkNearEnable = true;
                }

            }
            flags[0] = linkNearExists;
            flags[1] = linkTimeExists;
            flags[2] = linkPassExists;
            flags[3] = linkNearEnable;
        }
        return flags;
    }

    /**
     * Returns whether data base is current or not
     *
     * @param context
     * @return
     */
    public static boolean isDatabaseCurrent(Context context) {
        SharedPreferences pref = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE);
        // A missing key reads as -1, which counts as not current unless the schema version is also
        // -1.
        int prefVersion = pref.getInt("pref_key_db", -1);
        int nativeVersion = ClickerDatabase.getSchemaVersion();

        boolean isCurrent = false;

        if (nativeVersion == prefVersion) {
            isCurrent = true;
        }

        return isCurrent;
    }

    /**
     * Returns a replaced URL for the specified <code>link</code> and context <code>capturedActivity</code>.
     *
     * @param capturedActivity
     * @param link
     * @return
     */
    public static String buildUrl(Context capturedActivity, Link link) {

        // Returns null unless the context is an Activity and the link is non-null.
        if (!(capturedActivity != null && capturedActivity instanceof Activity && link != null)) {
            return null;
        }

        return buildReplacedUrl(capturedActivity, link, link.getTemplate());
    }

    /**
     * Returns a replaced URL for the specified <code>link</code>, context <code>capturedActivity</code>
     * and pattern <code>preReplacedUrl</code>.
     *
     * @param capturedActivity
     * @param link
     * @param preReplacedUrl
     * @return
     */
    public static String buildReplacedUrl(Context capturedActivity, Link link, String preReplacedUrl) {

        // Only an Activity context is accepted. Any null argument or a non-Activity context
        // returns null.
        if (!(capturedActivity != null && capturedActivity instanceof Activity && link != null && preReplacedUrl != null)) {
            return null;
        }

        // A null UUID leaves [uiid] replaced by an empty string.
        UUID uuid = ClickerApplication.getUuid();

        PageCaptureLocation pcl = PageCaptureLocationDao.findByPageId(capturedActivity, link.getPageId());

        String uiid = "";
        if (uuid != null) {
            uiid = uuid.toString();
        }
        String gps = "";
        String longitude = "";
        String latitude = "";
        String accuracy = "";
        // A negative accuracy leaves all four location values empty, so their placeholders are
        // replaced with empty strings.
        if (pcl != null && pcl.getAccuracy() >= 0.0) {
            gps = pcl.toString();
            longitude = pcl.formatLongitude();
            latitude = pcl.formatLatitude();
            accuracy = pcl.formatAccuracy();
        }

        String doc_lang = getCurrentLanguage();
        // When the device language is not supported, the first supported language tag in the
        // page's doc name is used. If there is no doc name or no supported tag, EN is used.
        if (!AppUtils.languages.contains(doc_lang)) {
            String doc_name = PageHelper.getDocName(capturedActivity, link.getPageId());
            boolean firstPart = true;
            doc_lang = null;
            if (doc_name != null) {
                // Splitting on "|[[" strips the "[[" from every part but the first, so it is added
                // back below. Then the same anchored pattern matches each part. Example:
                // "[[EN]]A|[[JA]]B" splits into "[[EN]]A" and "JA]]B", and the second becomes
                // "[[JA]]B".
                String[] parts = doc_name.split("\\|\\[\\[");
                for (String str : parts) {
                    if (!firstPart) {
                        str = "[[" + str;
                    }
                    firstPart = false;
                    Matcher matcher = Pattern.compile("^\\[\\[([A-Za-z\\-]+)\\]\\]").matcher(str);
                    if (matcher.find()) {
                        String lang = matcher.group(1).toUpperCase(Locale.getDefault());
                        if (AppUtils.languages.contains(lang)) {
                            doc_lang = lang;
                            break;
                        }
                    }
                }
            }
            if (doc_lang == null) {
                doc_lang = "EN";
            }
        }

        // Each pass works on the output of the previous pass. Placeholders are matched regardless
        // of case, and an empty value simply removes its placeholder.
        String replaced = AppUtils.replaceIgnoreCase(preReplacedUrl, uiid, "[uiid]");
        replaced = AppUtils.replaceIgnoreCase(replaced, gps, "[gpscapture]");
        replaced = AppUtils.replaceIgnoreCase(replaced, longitude, "[longitude]");
        replaced = AppUtils.replaceIgnoreCase(replaced, latitude, "[latitude]");
        replaced = AppUtils.replaceIgnoreCase(replaced, accuracy, "[accuracy]");
        replaced = AppUtils.replaceIgnoreCase(replaced, doc_lang, "[lang]");

        ActivityTracker.trace();

        return replaced;
    }

    /**
     * Replaces the base string by replace value with ignoring case.
     *
     * @param base
     * @param replace
     * @param find
     * @return
     */
    public static String replaceIgnoreCase(String base, String replace, String find) {

        // The early return checks find as given against the lowercased base, so find is expected
        // in lower case, as every call in buildReplacedUrl passes it.
        if (base == null || replace == null || find == null || !base.toLowerCase(Locale.getDefault()).contains(find)) {
            return base;
        }

        int startIndex = 0;
        int endIndex = 0;
        int findIndex = 0;
        while (findIndex >= 0) {
            // Both strings are lowercased with the default locale to match regardless of case. The
            // index found in the lowercased copy is then used to cut the original string. Example:
            // base "a[UIID]b", find "[uiid]", replace "42" gives "a42b".
            findIndex = base.toLowerCase(Locale.getDefault()).indexOf(find.toLowerCase(Locale.getDefault()), startIndex);
            endIndex = findIndex + find.length();
            // Searching resumes after the inserted value, so a replacement that itself contains
            // find is not matched again.
            startIndex = findIndex + replace.length();
            // The loop only ends here, once no further occurrence is found after startIndex.
            if (findIndex == -1) {
                return base;
            } else {
                base = base.substring(0, findIndex) + replace + base.substring(endIndex, base.length());
            }
        }

        return base;
    }

    /**
     * Returns formatted decimal string.<br/>
     * The decimal separator depends on the current locale.
     *
     * @param number
     * @param fractionDigits pass 0 to floor fraction part. 1 for "#.#", 2 for "#.##" etc.
     *                       Even if a negative value passed, the absolute value is used.
     * @return formatted string.
     */
    public static String formatDecimal(double number, int fractionDigits) {
        // Example: formatDecimal(3.789, 2) builds "#.##" and gives "3.78". A fractionDigits of -2
        // behaves like 2, and 0 builds "#".
        String pattern;
        if (fractionDigits != 0) {
            char[] chars = new char[Math.abs(fractionDigits) + 2];
            chars[0] = '#';
            chars[1] = '.';
            for (int i = 2; i < chars.length; i++) {
                chars[i] = '#';
            }
            pattern = new String(chars);
        } else {
            char[] chars = new char[1];
            chars[0] = '#';
            pattern = new String(chars);
        }
        DecimalFormat format = new DecimalFormat(pattern);
        // FLOOR rounds toward negative infinity, so negative numbers move away from zero. Example:
        // -1.25 with one digit gives "-1.3".
        format.setRoundingMode(RoundingMode.FLOOR);
        return format.format(number);
    }

    /**
     * Gets customized font color.<br/>
     * The default color is black.
     *
     * @param context
     * @return
     */
    public static int getCustomFontColor(Context context) {
        int color = Color.rgb(0, 0, 0);
        SharedPreferences prefs = AppUtils.getPreferences(context);
        if (prefs != null) {
            // Falls back to black when the preference is unset or the context is null.
            color = prefs.getInt("pref_key_custom_font_color", color);
        }
        return color;
    }

    /**
     * Tags are upper case, because both the parsed tags and the current language are uppercased
     * before lookup.
     */
    static final List<String> languages = new ArrayList<String>();

    static {
        languages.add("EN");
        languages.add("DE");
        languages.add("ES");
        languages.add("FR");
        languages.add("JA");
        languages.add("NL");
        languages.add("PT");
        languages.add("IT");
        languages.add("RU");
        languages.add("ZH-HANS");
        languages.add("ZH-HANT");
        languages.add("KO");
    }

    /**
     * Pick localized string from string like
     * "[[EN]]Forecast 2011|[[JA]]売上予測 2011".
     * <p/>
     * If the specified text is:<br/>
     *     - null<br/>
     *     - not localized string<br/>
     * the specified text is returned.
     *
     * @param localizedText
     * @return
     */
    public static String pickLocalizedText(String localizedText) {
        String result = localizedText;
        Map<String, String> localizedMap = new HashMap<String, String>();
        boolean isLocalizedText = AppUtils.parseLocalizedMap(localizedText, localizedMap);
        // Text that is null or has no supported tag is returned unchanged.
        if (isLocalizedText == false) {
            return result;
        }
        String currentLanguage = AppUtils.getCurrentLanguage();
        if (localizedMap.containsKey(currentLanguage)) {
            result = localizedMap.get(currentLanguage);
        } else {
            // Falls back to the first supported part when the current language has no entry.
            result = localizedMap.get("FIRST_LANG");
        }
        return result;
    }

    /**
     * Returns Application short name.
     * The string is returned by getString(R.string.zclicker_ids_lbl_short_app_name).
     *
     * @param context
     * @return the application short name
     */
    public static String getAppShortName(Context context) {
        String result = "";
        if (context == null) {
            return result;
        }
        int stringId = AppUtils.getResourceId(context, "zclicker_ids_lbl_short_app_name", "string");
        if (stringId != 0) {
            result = context.getString(stringId);
        }
        return result;
    }

    /**
     * Returns true only if at least one part starts with a supported language tag. A part without
     * a leading tag is skipped, including untagged text before the first "|[[".
     */
    private static boolean parseLocalizedMap(String localizedText, Map<String, String> results) {
        if (localizedText == null || results == null) {
            return false;
        }
        /**
         * Parses localized string.
         *
         * @param localizedText
         * @param results       the key is language code, the string is text corresponding to the language.
         * @return true if the text is localized text.
         */
        boolean hasAny = false;
        boolean firstPart = true;
        boolean isFirstLang = true;
        String[] parts = localizedText.split("\\|\\[\\[");
        for (String str : parts) {
            if (!firstPart) {
                str = "[[" + str;
            }
            firstPart = false;
            Matcher matcher = Pattern.compile("^\\[\\[([A-Za-z\\-]+)\\]\\]").matcher(str);
            if (matcher.find()) {
                // Tags are uppercased so "[[en]]" matches "EN" in languages.
                final String lang = matcher.group(1).toUpperCase(Locale.getDefault());
                final String text = str.substring(matcher.group(0).length());
                if (AppUtils.languages.contains(lang)) {
                    // If a language appears more than once, its first text is kept.
                    if (!results.containsKey(lang)) {
                        results.put(lang, text);
                        if (isFirstLang) {
                            // FIRST_LANG holds the text of the first supported part. It cannot
                            // collide with a language key because it is not in languages.
                            results.put("FIRST_LANG", text);
                            isFirstLang = false;
                        }
                        hasAny = true;
                    }
                }
            }
        }
        return hasAny;
    }

    private static String getCurrentLanguage() {
        Locale current = Locale.getDefault();
        String currentLanguage = current.getLanguage().toUpperCase(current);
        // Only exact equality with these two Chinese locales maps to ZH-HANS or ZH-HANT. Any other
        // Chinese locale yields "ZH", which is not in languages.
        if (current.equals(Locale.SIMPLIFIED_CHINESE)) {
            currentLanguage = "ZH-HANS";
        } else if (current.equals(Locale.TRADITIONAL_CHINESE)) {
            currentLanguage = "ZH-HANT";
        }
        return currentLanguage;
    }
}

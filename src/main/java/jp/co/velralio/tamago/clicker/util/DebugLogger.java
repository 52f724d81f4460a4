package jp.co.velralio.tamago.clicker.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import jp.co.velralio.tamago.clicker.AppConstants;

/**
 * This class manages logging for debugging.
 */
public final class DebugLogger {

    /** Context. */
    private Context context;

    /** Whether to enable logging or not. */
    private boolean enabled;

    /** Map of session folder per session ID. */
    private Map<String, String> sessionFolders;

    /** The singleton instance. */
    private static DebugLogger instance;

    private DebugLogger() {
    }

    /**
     * Gets the singleton instance.
     * 
     * @return An instance
     */
    public static DebugLogger getInstance() {
        if (DebugLogger.instance == null) {
            DebugLogger.instance = new DebugLogger();
        }
        return DebugLogger.instance;
    }

    /**
     * Initializes this class.
     * 
     * @param context
     *            Context
     */
    public void init(final Context context) {
        // Each call replaces the map, so sessions started before a repeated init are forgotten and
        // their later log calls are ignored.
        this.context = context;
        this.sessionFolders = new HashMap<String, String>();
        final String settings = (String) AppUtils.readRawResource(context, "zclicker_settings");
        // Empty settings leave enabled unchanged, which is false on first init, so logging stays
        // off.
        if (settings != null && settings.length() > 0) {
            try {
                // A top-level value that is not a JSON object throws ClassCastException, handled
                // below, and enabled keeps its previous value.
                final JSONObject json = (JSONObject) new JSONTokener(settings).nextValue();
                enabled = json.getBoolean("EnableRVSLogs");
            } catch (final JSONException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            } catch (final ClassCastException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Starts log session.
     * 
     * @param sessionId
     *            Session ID
     */
    public void startSession(final String sessionId) {
        if (!enabled) {
            return;
        }
        // A session ID already in use is ignored, so an open session keeps its first folder.
        if ((sessionId == null) || sessionId.isEmpty() || sessionFolders.containsKey(sessionId)) {
            return;
        }

        // Creates session folder
        final String sessionFolder = String.format("%s",
                DateFormat.format("yyyyMMddhhmmss", new Date()).toString());
        boolean result = false;
        final File sdkDir = new File(AppUtils.getSdkDirectory(context));
        // mkdirs returns false when the directory already exists, so isDirectory accepts an
        // existing folder.
        if (sdkDir.mkdirs() || sdkDir.isDirectory()) {
            final File folder = new File(sdkDir, sessionFolder);
            if (folder.mkdirs() || folder.isDirectory()) {
                result = true;
            }
        }
        // A session is registered only once its folder exists; otherwise log and saveFile silently
        // skip that ID.
        if (result) {
            sessionFolders.put(sessionId, sessionFolder);
        }
    }

    /**
     * Ends log session.
     * 
     * @param sessionId
     *            Session ID
     */
    public void endSession(final String sessionId) {
        if (!enabled) {
            return;
        }
        if ((sessionId == null) || sessionId.isEmpty() || !sessionFolders.containsKey(sessionId)) {
            return;
        }

        // Forgets the session folder; the folder itself is kept
        sessionFolders.remove(sessionId);
    }

    /**
     * Adds a log.
     * 
     * @param sessionId
     *            Session ID
     * @param format
     *            Format
     * @param args
     *            Arguments
     */
    public void log(final String sessionId, final String format, final Object... args) {
        if (!enabled) {
            return;
        }
        if ((sessionId == null) || sessionId.isEmpty() || !sessionFolders.containsKey(sessionId)) {
            return;
        }

        final String sessionFolder = sessionFolders.get(sessionId);
        final String filePath = AppUtils.getSdkDirectory(context) + "/" + sessionFolder;
        final File file = new File(filePath, "log.txt");
        // The file is opened in append mode and closed after each line, so every call adds
        // exactly one line to log.txt.
        try (final Writer writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(file, true), "UTF8"))) {
            final String logLine = String.format(format, args);
            // Each entry reads "[yyyy-MM-dd hh:mm:ss] message" and ends in CRLF.
            writer.append(String.format("%s %s\r\n",
                    DateFormat.format("[yyyy-MM-dd hh:mm:ss]", new Date()), logLine));
        } catch (final FileNotFoundException e) {
            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
        } catch (final IOException e) {
            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Saves a file with the current session. The file name must have the form "name.extension".
     * Example: If you give "example.txt", then it saves a file "example.txt".
     * 
     * @param sessionId
     *            Session ID
     * @param fileName
     *            File name
     * @param data
     *            File content in bytes to be saved
     */
    public void saveFile(final String sessionId, final String fileName, final byte[] data) {
        if (!enabled) {
            return;
        }
        if ((sessionId == null) || sessionId.isEmpty() || !sessionFolders.containsKey(sessionId)) {
            return;
        }

        // Validates input
        final String sessionFolder = sessionFolders.get(sessionId);
        if ((data == null) || (fileName == null) || fileName.isEmpty()) {
            return;
        }
        boolean isValid = false;
        // This splits only at the last dot: "a.b.txt" gives ["a.b", "txt"]. "noext" and "name."
        // give one slice, and ".txt" gives an empty first slice, so all three are rejected.
        final String[] fileNameSlices = fileName.split("\\.(?=[^\\.]+$)");
        if ((fileNameSlices.length == 2) && !fileNameSlices[0].isEmpty() && !fileNameSlices[1].isEmpty()) {
            isValid = true;
        }
        if (!isValid) {
            return;
        }

        final String filePath = AppUtils.getSdkDirectory(context) + "/" + sessionFolder;
        final File file = new File(filePath, fileName);
        // Here false means overwrite, so saving the same name twice in a session keeps only
        // the last data.
        try (final FileOutputStream fos = new FileOutputStream(file, false)) {
            fos.write(data);
        } catch (final FileNotFoundException e) {
            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
        } catch (final IOException e) {
            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Deletes old log files in the background when logging is disabled.
     * 
     * @param context
     *            Context
     */
    public void cleanOldLogs(final Context context) {
        // Cleanup runs only while logging is off, so it never deletes folders that active sessions
        // are writing to.
        if (!enabled) {
            new LogCleanupTask(this).execute(context);
        }
    }
}

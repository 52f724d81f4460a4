/*
 * Deletes debug session folders under the SDK directory on a background thread;
 * DebugLogger.cleanOldLogs starts it only while logging is disabled. onPreExecute records the
 * start time, then doInBackground resolves the directory from the passed context and hands it to
 * deleteStaleFiles. deletedCount is incremented for each delete attempt, whether or not it
 * succeeds.
 */
package jp.co.velralio.tamago.clicker.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/**
 * Asynchronous task that deletes old debug log files.
 */
public final class LogCleanupTask extends AsyncTask<Context, Void, Boolean> {

    /** Deleted file count. */
    int deletedCount = 0;

    /** Starting time in millisecond. */
    double startTime = 0;

    final DebugLogger owner;

    /**
     * Constructor.
     * 
     * @param debugLogger
     *            Debug logger
     */
    public LogCleanupTask(final DebugLogger debugLogger) {
        super();
        owner = debugLogger;
    }

    @Override
    protected Boolean doInBackground(final Context... params) {
        // Expects exactly one non-null context, as DebugLogger passes with execute(context).
        final File directory = new File(AppUtils.getSdkDirectory(params[0]));
        deleteStaleFiles(directory);
        return null;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        startTime = System.currentTimeMillis();
    }

    /**
     * Deletes old log files.
     * 
     * @param directory
     *            Log directory
     * @return always <code>true</code>
     */
    private boolean deleteStaleFiles(final File directory) {
        // Folder must exist
        if (!directory.exists()) {
            // With no log directory there is nothing to clean, and every path returns true.
            return true;
        }
        final File[] files = directory.listFiles();
        if (files == null) {
            return true;
        }

        // Only exact name matches are removed; log.txt is the file DebugLogger.log appends to.
        final String[] deletionList = { "queryimage.jpeg", "requestbody.data", "rawresponse.data",
                "log.txt" };

        // Deletes subfolder and its contents
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                boolean toBeDeleted = true;
                final File currentDirectory = files[i];

                // Deletes specific files
                final File[] currentFiles;
                // When listFiles returns null, toBeDeleted stays true and the folder delete is
                // still attempted.
                if (currentDirectory.exists() && ((currentFiles = currentDirectory.listFiles()) != null)) {
                    for (int j = 0; j < currentFiles.length; j++) {
                        final String currentFilename = currentFiles[j].getName();
                        boolean isFound = false;
                        for (final String filename : deletionList) {
                            if (currentFilename.equals(filename)) {
                                isFound = true;
                                break;
                            }
                        }
                        if (isFound) {
                            currentFiles[j].delete();
                            deletedCount++;
                        } else {
                            // Any other entry, nested folders included, keeps its folder: a folder
                            // holding log.txt and notes.txt loses log.txt but stays.
                            toBeDeleted = false;
                        }
                    }
                }

                // Deletes subdirectory
                if (toBeDeleted) {
                    // File.delete removes only empty directories, so this fails if a listed file
                    // was not deleted, yet deletedCount still rises.
                    files[i].delete();
                    deletedCount++;
                }
            }
        }

        return true;
    }
}

/*
 * Downloads a file from a URL into a folder on a background thread. It reports byte progress in a
 * cancellable progress dialog, then hands the saved file or an error message to a listener. The
 * constructor shows the dialog, and execute takes the URL, the folder and the file name.
 * doInBackground runs downloadFile, whose progress strings reach onProgressUpdate and whose result
 * reaches onPostExecute on the UI thread. The flags downloading and errorMessage and the field
 * outputFile are shared between the worker and the UI-thread callbacks, while attach and
 * releaseDialog swap the activity, listener and dialog.
 */
package jp.co.velralio.tamago.clicker.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.util.AppUtils;

/**
 * Downloads a PDF file in the background while showing a progress dialog.
 */
public final class PdfDownloadTask extends AsyncTask<String, String, Boolean> implements
        DialogInterface.OnCancelListener, DialogInterface.OnClickListener
{
    Activity activity;
    PdfDownloadListener listener;
    ProgressDialog progressDialog;
    String errorMessage;
    /**
     * Set true by downloadFile and cleared by discardDownload and onPostExecute; when false, the
     * copy loop stops and onProgressUpdate hides the dialog instead of updating it.
     */
    boolean downloading;
    /**
     * Set in onPostExecute to the negation of the download result.
     */
    boolean failed;
    /**
     * Localized format string that updateProgressMessage fills with the text built by
     * formatProgress.
     */
    String progressFormat;
    /**
     * Assigned only after the input stream opens, so a discard before that point finds null and
     * deletes nothing.
     */
    File outputFile;

    public PdfDownloadTask(final Activity activity, final PdfDownloadListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The dialog is created and shown here, before execute, so the user can cancel from the
        // start.
        progressDialog = new ProgressDialog(activity);
        // The string is looked up by resource name through AppUtils.
        progressFormat = activity.getString(
                AppUtils.getStringId(activity, "zclicker_ids_lbl_downloading_pdf"));
        showProgress();
    }

    /**
     * Attach a new activity and listener, showing the progress dialog again if needed.
     */
    public void attach(final Activity activity, final PdfDownloadListener listener) {
        this.activity = activity;
        this.listener = listener;
        // After releaseDialog the field is null, so a new dialog is built for the new activity; an
        // existing but hidden dialog is only shown again.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            showProgress();
        } else if (!progressDialog.isShowing()) {
            showProgress();
        }
    }

    /**
     * Dismiss and release the progress dialog.
     */
    public void releaseDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Nulling the field tells attach to build a new dialog and makes hideProgress and
        // updateProgressMessage skip their work.
        progressDialog = null;
    }

    /*
    Retrieve a PDF file and save it to a specified folder.

    @param params parameter packet.
      params[0]: URL to retrieve a PDF file.
      params[1]: Destination folder.
      params[2]: File name of saved PDF file.
    @return false if the download failed, true otherwise.
    */
    private Boolean downloadFile(final String... params) {
        // Early returns below leave this flag true until onPostExecute clears it.
        downloading = true;

        // Each failure below sets the same localized message and returns false, and onPostExecute
        // passes that message to onPdfDownloadError.
        if (params.length != 3) {
            errorMessage = activity.getString(
                    AppUtils.getStringId(activity, "zclicker_ids_err_msg_error_saving_pdf"));
            return false;
        }
        final String downloadUrl = params[0];
        String destFolder = params[1];
        final String filename = params[2];

        // Check filename.
        if (filename == null || filename.isEmpty()) {
            errorMessage = activity.getString(
                    AppUtils.getStringId(activity, "zclicker_ids_err_msg_error_saving_pdf"));
            return false;
        }

        // Construct download URL.
        final URL url;
        try {
            url = new URL(downloadUrl);
        } catch (MalformedURLException e) {
            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            errorMessage = activity.getString(
                    AppUtils.getStringId(activity, "zclicker_ids_err_msg_error_saving_pdf"));
            return false;
        }

        // Check destination directory.
        final File outputDir = new File(destFolder);
        // mkdirs returns false when the folder already exists, so isDirectory is checked as well;
        // the check fails only when the path could not be created and is not a folder.
        if (!outputDir.mkdirs() && !outputDir.isDirectory()) {
            errorMessage = activity.getString(
                    AppUtils.getStringId(activity, "zclicker_ids_err_msg_error_saving_pdf"));
            return false;
        }
        // Check destination writable.
        if (!outputDir.canWrite()) {
            errorMessage = activity.getString(
                    AppUtils.getStringId(activity, "zclicker_ids_err_msg_error_saving_pdf"));
            return false;
        }

        destFolder = destFolder.substring(destFolder.length() - 1) == "/"
                ? destFolder : destFolder + "/";

        // Check the saved file stays inside the destination folder.
        final File targetFile = new File(destFolder + filename);
        // A file name such as "../a.pdf" resolves to the parent of the folder, so it fails the
        // prefix test and ends the download with the error message.
        if (!isInsideFolder(outputDir, targetFile)) {
            errorMessage = activity.getString(
                    AppUtils.getStringId(activity, "zclicker_ids_err_msg_error_saving_pdf"));
            return false;
        }

        // Connect to the server.
        final URLConnection urlConnection;
        try {
            urlConnection = url.openConnection();
        } catch (IOException e) {
            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            errorMessage = activity.getString(
                    AppUtils.getStringId(activity, "zclicker_ids_err_msg_error_saving_pdf"));
            return false;
        }

        try {
            urlConnection.connect();
        } catch (IOException e) {
            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            errorMessage = activity.getString(
                    AppUtils.getStringId(activity, "zclicker_ids_err_msg_error_saving_pdf"));
            return false;
        }

        // getContentLength returns -1 when the server sends no length; formatProgress then shows
        // the byte count in KB, MB or GB instead of a percentage.
        final int fileLength = urlConnection.getContentLength();
        final InputStream input;
        try {
            // The data is read from url.openStream, a second connection, while the length above
            // comes from urlConnection.
            input = new BufferedInputStream(url.openStream());
        } catch (IOException e) {
            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            errorMessage = activity.getString(
                    AppUtils.getStringId(activity, "zclicker_ids_err_msg_error_saving_pdf"));
            return false;
        }
        outputFile = targetFile;
        final OutputStream output;
        try {
            // FileOutputStream creates the target file or truncates it if it exists.
            output = new FileOutputStream(outputFile);
        } catch (FileNotFoundException e) {
            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            errorMessage = activity.getString(
                    AppUtils.getStringId(activity, "zclicker_ids_err_msg_error_saving_pdf"));
            // Only the input stream is open at this point, so it is the only one closed.
            closeQuietly(input);
            return false;
        }

        // The copy runs in 1 KB chunks, and total counts the bytes read so far.
        byte[] data = new byte[1024];
        long total = 0;
        int count;
        try {
            // The loop ends at the end of the stream, after cancel(true) makes isCancelled true,
            // or when discardDownload clears downloading; an AsyncTask that was cancelled reports
            // through onCancelled instead of onPostExecute.
            while (downloading && (count = input.read(data)) != -1 && !isCancelled()) {
                total += count;
                // Publish the progress.
                publishProgress(formatProgress(total, fileLength));
                // Write this data to the file
                output.write(data, 0, count);
            }

            // Flush output.
            output.flush();

            // Close output stream.
            output.close();
        } catch (IOException e) {
            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            errorMessage = activity.getString(
                    AppUtils.getStringId(activity, "zclicker_ids_err_msg_error_saving_pdf"));
            closeQuietly(output);
            closeQuietly(input);
            return false;
        }
        // A discard that came before outputFile was set could not delete the file made since.
        if (!downloading) {
            outputFile.delete();
        }

        // The file is complete, so a close failure is only logged.
        closeQuietly(input);
        return true;
    }

    /*
    Close a stream, logging a failure.
    */
    private static void closeQuietly(final Closeable stream) {
        // Failures are logged and swallowed, so the cleanup paths never throw.
        try {
            stream.close();
        } catch (IOException e) {
            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
        }
    }

    /*
    Check that a file resolves to a location inside a folder.
    */
    private static boolean isInsideFolder(final File folder, final File file) {
        try {
            // Canonical paths resolve ".." and symbolic links, so the comparison is made on the
            // real locations.
            final String base = folder.getCanonicalPath();
            final String path = file.getCanonicalPath();
            // The separator is appended so that a sibling such as /data/pdf2 does not match the
            // folder /data/pdf.
            final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            // The length test rejects a name that resolves to the folder itself.
            return path.startsWith(prefix) && path.length() > prefix.length();
        } catch (IOException e) {
            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            // A path that cannot be resolved is treated as outside the folder.
            return false;
        }
    }

    /*
    Discard download immediately.
    */
    private void discardDownload() {
        // Runs on the UI thread while the worker may still be copying; clearing the flag stops the
        // loop after its current chunk and lets downloadFile delete the file it created.
        downloading = false;
        if (outputFile != null && outputFile.exists()) {
            outputFile.delete();
        }
        // The listener is told at once, before the worker thread has actually stopped.
        listener.onDownloadCancelled();
    }

    /*
    Show progress dialog.
    */
    private void showProgress() {
        // The dialog is cancelable so the back key reaches onCancel; touches outside are ignored,
        // so only back or the Cancel button can stop the download.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(false);
        final int cancelLabel = AppUtils.getStringId(activity, "zclicker_ids_lbl_cancel");
        // This task is the click listener, so the negative button goes to onClick.
        progressDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE, activity.getString(cancelLabel), this);
        progressDialog.setOnCancelListener(this);
        progressDialog.show();
        // formatProgress(0, 0) takes the zero-total branch and gives "0%" as the first message.
        updateProgressMessage(formatProgress(0.00, 0));
    }

    /*
    Hide progress dialog.
    */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /*
    Update progress message.
    */
    private void updateProgressMessage(final String progress) {
        // Does nothing after releaseDialog until attach supplies a new dialog.
        if (progressDialog == null) {
            return;
        }
        progressDialog.setMessage(String.format(progressFormat, progress));
    }

    /*
    Format progress message.
    */
    private static String formatProgress(final double amount, final int total) {
        String progress;
        // A negative total means the length is unknown, so the amount is shown in the largest unit
        // that is at least 1; for example, 1,572,864 bytes gives "1.50 MB".
        if (total < 0) {
            double kb = amount / 1024.0;
            double mb = amount / (1024.0 * 1024.0);
            double gb = amount / (1024.0 * 1024.0 * 1024.0);
            String label = "KB";
            double value = kb;
            if (gb >= 1.00) {
                label = "GB";
                value = gb;
            } else if (mb >= 1.00) {
                label = "MB";
                value = mb;
            }
            progress = String.format(Locale.getDefault(), "%.2f %s", value, label);
        } else {
            if (total > 0) {
                // With a known length the share is cut down to a whole percent; for example, 512
                // of 2048 bytes gives "25%".
                double progressValue = 100.0 * amount / total;
                progress = String.format(Locale.getDefault(), "%d%%", (int) progressValue);
            } else {
                // A total of zero prints the amount itself as a percentage, which is "0%" for the
                // first call.
                progress = String.format(Locale.getDefault(), "%d%%", (int) amount);
            }
        }
        return progress;
    }

    @Override
    protected Boolean doInBackground(final String... params) {
        return downloadFile(params);
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
        // Runs on the UI thread, and only for a task that was not cancelled.
        downloading = false;
        failed = !result;
        hideProgress();
        if (result) {
            // outputFile is set here because the only path that returns true goes through its
            // assignment.
            listener.openFile(outputFile);
        } else {
            listener.onPdfDownloadError(errorMessage);
        }
    }

    @Override
    protected void onProgressUpdate(final String... progress) {
        super.onProgressUpdate(progress);
        // Updates can still be queued after discardDownload, and those hide the dialog instead of
        // writing to it.
        if (downloading) {
            updateProgressMessage(progress[0]);
        } else {
            hideProgress();
        }
    }

    /**
     * The back key and the Cancel button both delete the partial file, notify onDownloadCancelled and
     * interrupt the background thread.
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        discardDownload();
        // cancel(true) interrupts the worker and makes isCancelled true, which ends the copy loop.
        cancel(true);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The button index is ignored, since the only button set on the dialog is the negative
        // one.
        discardDownload();
        cancel(true);
    }
}

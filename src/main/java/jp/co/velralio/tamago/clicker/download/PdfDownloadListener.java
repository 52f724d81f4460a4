package jp.co.velralio.tamago.clicker.download;

import java.io.File;

/**
 * Callback methods for PDF file download.
 */
public interface PdfDownloadListener {

    /**
     * Called when a PDF file is downloaded successfully.
     * @param downloadedFile Downloaded PDF file.
     */
    void openFile(final File downloadedFile);

    /**
     * Called when a PDF file download is failed.
     * @param errorMessage Error message.
     */
    void onPdfDownloadError(final String errorMessage);

    /**
     * Called when a PDF file download is cancelled.
     */
    void onDownloadCancelled();

}

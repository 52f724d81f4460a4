/*
 * Tests for pageA's PDF link, which downloads from StubServer into external storage and then
 * starts a VIEW intent for a PDF viewer. setUp looks up the PDF link's id in the database to build
 * the expected file path, and reads the bytes the server serves from stubs/data/files/sample.pdf.
 * The shared assertion can then compare the saved file with those bytes, byte for byte. The cancel
 * test uses LinkScreens.HeldPdfServer, stopping the download part-way and calling release before
 * the second tap.
 */
package jp.co.velralio.tamago.clicker.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.velralio.tamago.clicker.category.LinkDao;
import jp.co.velralio.tamago.clicker.host.Host;
import jp.co.velralio.tamago.clicker.host.LinkScreens;
import jp.co.velralio.tamago.clicker.host.Screens;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import stubserver.StubServer;

/**
 * The PDF link of pageA: downloaded from loopback into external storage and handed to a PDF
 * viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfLinkTest {

    private Activity page;
    /**
     * Expected download target; its name is built from the page id and the link id.
     */
    private File pdf;
    private byte[] served;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        ClickerSDK.initializeClicker(app);
        Page saved = Screens.capture(Screens.stubPage("pageA"));
        int pageId = saved.getId();
        // Stays 0 if no link shows "PDF A", and the path is then built with 0.
        int linkId = 0;
        for (Link link : LinkDao.findByPageId(app, pageId)) {
            if (link.getDisplayUrl().equals("PDF A")) {
                linkId = link.getLinkId();
            }
        }
        // The layout is <external storage>/<package>/ClickerSDK/pdf/<pageId>_<linkId>.pdf; for
        // example page 1 and link 5 give .../ClickerSDK/pdf/1_5.pdf.
        pdf = new File(Environment.getExternalStorageDirectory(),
                app.getPackageName() + "/ClickerSDK/pdf/" + pageId + "_" + linkId + ".pdf");
        // The path is relative to the working directory the tests run in.
        served = Files.readAllBytes(Paths.get("stubs/data/files/sample.pdf"));
        page = Screens.openPage(saved);
    }

    private void assertPdfViewStartedForTheDownload() throws Exception {
        Intent view = Screens.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer must get a file URI for the downloaded file, and its bytes must equal the
        // served ones.
        assertEquals(Uri.fromFile(pdf), view.getData());
        assertArrayEquals(served, Files.readAllBytes(pdf.toPath()));
    }

    @Test
    public void pdfLinkDownloadsTheServedFileAndStartsThePdfView() throws Exception {
        StubServer server = StubServer.start(8765);
        try {
            LinkScreens.tapLink(page, "PDF A");

            // Right after the tap the latest dialog is the download's ProgressDialog.
            assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
            assertPdfViewStartedForTheDownload();
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancelledDownloadLeavesNoFileAndTheNextTapDownloadsAgain() throws Exception {
        LinkScreens.HeldPdfServer server = new LinkScreens.HeldPdfServer(8765);
        try {
            LinkScreens.tapLink(page, "PDF A");
            AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
            // Waits until some bytes are on disk, so the cancel lands during the download rather
            // than before the file exists.
            Screens.waitUntil(() -> pdf.length() > 0);

            // The progress dialog's negative button cancels; idling runs the cancel handling
            // before the file is checked.
            progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // A cancelled download must delete its partial file.
            assertFalse(pdf.exists());
            // The server is released before the second tap so that tap's download can finish.
            server.release();
            LinkScreens.tapLink(page, "PDF A");
            assertPdfViewStartedForTheDownload();
        } finally {
            // The server is stopped in finally so port 8765 is free for the next test even when an
            // assertion fails.
            server.stop();
        }
    }
}

/*
 * Runs one real camera search against the loopback stub with the debug logger forced on or off,
 * then inspects the session folders that appear directly under the SDK directory. search() goes
 * through the app's own screens in order: the tabs, the forced flag, the camera tab, a JPEG made
 * from the stub's pageA image, a logger session, then SearchTask with the capture fragment as its
 * callback. The cleanup cases start a new process with logging off, wait for the logged files to
 * go, and check that files the app did not log are kept.
 */
package jp.co.velralio.tamago.clicker.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.TabActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import jp.co.velralio.tamago.clicker.host.Host;
import jp.co.velralio.tamago.clicker.host.Screens;
import jp.co.velralio.tamago.clicker.host.TabShadows;
import jp.co.velralio.tamago.clicker.rvs.SearchTask;
import jp.co.velralio.tamago.clicker.view.CameraCaptureActivity;
import jp.co.velralio.tamago.clicker.view.fragment.CameraCaptureFragment;
import stubserver.StubServer;

/**
 * RVS debug logs. EnableRVSLogs is read only from the raw zclicker_settings (false there), so
 * "on" is DebugLogger's enabled field set after its init; the search is the camera's SearchTask
 * with the camera fragment as its callback, in a session opened as the capture opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabShadows.RealTabActivity.class, TabShadows.RealActivityGroup.class,
        TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class,
        TabShadows.ChildActivityManager.class })
public class RvsDebugLogTest {

    // Kept in sorted order, since the test sorts the folder listing before comparing it with this
    // array.
    private static final String[] LOGS = { "log.txt", "queryimage.jpeg", "rawresponse.data", "requestbody.data" };

    private StubServer server;
    private File sdkDir;

    @Before
    public void setUp() {
        Host.newProcess();
        // Started for each test and stopped in tearDown; a server still bound to 8765 would make
        // the next start throw UncheckedIOException.
        server = StubServer.start(8765);
        sdkDir = new File(AppUtils.getSdkDirectory(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** One camera search of pageA, as a JPEG, with logging on or off. */
    private void search(boolean logging) throws IOException {
        TabActivity tabs = Screens.startToTabs();
        ReflectionHelpers.setField(DebugLogger.getInstance(), "enabled", logging);
        CameraCaptureActivity camera = Screens.tapTab(tabs, "camera");
        CameraCaptureFragment capture = (CameraCaptureFragment) camera.getSupportFragmentManager()
                .findFragmentById(AppUtils.getViewId(camera, "zclicker_fragment_cameracapture"));
        BufferedImage png = ImageIO.read(new File("stubs/data/pages/pageA.png"));
        // ImageIO's JPEG writer has no support for an alpha channel, so the PNG is drawn onto an
        // opaque RGB image first; otherwise write can return false and leave the stream empty.
        BufferedImage rgb = new BufferedImage(png.getWidth(), png.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.getGraphics().drawImage(png, 0, 0, null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(rgb, "jpeg", jpeg);

        // The session is opened before the task runs, so its writes have a folder to go into; the
        // logging-on case expects exactly one folder afterwards.
        DebugLogger.getInstance().startSession("RVS");
        new SearchTask(capture, camera).execute(jpeg.toByteArray());
        Screens.nextStarted(); // the recognised page opens
    }

    private File[] sessions() {
        File[] folders = sdkDir.listFiles(File::isDirectory);
        // listFiles gives null when the SDK directory does not exist yet, and that counts here as
        // no sessions.
        return folders == null ? new File[0] : folders;
    }

    @Test
    public void searchWithLogsOnLeavesFourFilesAndTabsWithLogsOffRemoveThem() throws IOException {
        search(true);
        assertEquals(1, sessions().length);
        String[] files = sessions()[0].list();
        Arrays.sort(files);
        assertArrayEquals(LOGS, files);
        // A non-zero length shows that the query image bytes were written, not just that the file
        // was created.
        assertTrue(new File(sessions()[0], "queryimage.jpeg").length() > 0);

        Host.newProcess(); // EnableRVSLogs false
        Screens.startToTabs();
        // Polled, since the removal is not assumed to be finished when the tabs appear.
        Screens.waitUntil(() -> sessions().length == 0);
    }

    @Test
    public void logsOffWriteNothingAndCleanupKeepsOtherFiles() throws IOException {
        search(false);
        assertEquals(0, sessions().length);

        File session = new File(sdkDir, "20260101120000");
        File pdf = new File(sdkDir, "pdf/1_2.pdf");
        session.mkdirs();
        pdf.getParentFile().mkdirs();
        // One logged file and one foreign file in the same folder, plus a PDF in a sibling folder;
        // the cleanup should take only log.txt.
        for (File f : new File[] { new File(session, "log.txt"), new File(session, "notes.txt"), pdf }) {
            // Opening and closing at once leaves an empty file.
            new FileOutputStream(f).close();
        }
        Host.newProcess();
        Screens.startToTabs();
        Screens.waitUntil(() -> !new File(session, "log.txt").exists());
        assertTrue(new File(session, "notes.txt").exists());
        assertTrue(pdf.exists());
    }
}

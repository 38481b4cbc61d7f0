/*
 * Robolectric tests for EPLog's output paths. They cover logcat, a remote viewer reached over a
 * loopback socket, the log file that NEW creates under external storage, the DEBUG preference
 * toggling DEBUG_MODE, level routing for native log lines, and silent ACRA reports for exceptions.
 * Each test sets DEBUG_MODE itself, and tests that read a file call NEW first, because logFile
 * expects exactly one file in the app-name folder.
 */
package com.belveria.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.NSLogger.Debug;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class EPLogTest {
    /**
     * Robolectric creates a fresh application for each test, so this field gives each test a new
     * context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The one log file that EPLog.NEW started for this app name. */
    private static File logFile(String appName) {
        File[] logs = new File(Environment.getExternalStorageDirectory(), appName).listFiles();
        // More than one file would mean NEW was called twice for the same name within one test.
        assertEquals(1, logs.length);
        return logs[0];
    }

    @Test
    public void debugLineGoesToLogcatRemoteViewerAndFile() throws Exception {
        // Port 0 takes any free port, and the backlog of 1 is enough for the single connection
        // EPLog opens.
        try (ServerSocket viewer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A five-second timeout makes accept fail instead of hanging if EPLog never connects.
            viewer.setSoTimeout(5000);
            EPLog.enableRemoteDebug(app, true, "127.0.0.1", viewer.getLocalPort());
            EPLog.DEBUG_MODE = true;
            EPLog.NEW("Alcohol", "1.0");
            EPLog.d("Tag", "hello");
            // A null message must not reach logcat; the size check of 1 below covers this.
            EPLog.w("Tag", null);

            List<ShadowLog.LogItem> logcat = ShadowLog.getLogsForTag("Tag");
            assertEquals(1, logcat.size());
            assertEquals("hello", logcat.get(0).msg);
            try (Socket connection = viewer.accept()) {
                String line = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
                // The viewer line holds the tag, the level code 16 (the code that the native
                // routing test also maps to [D]), a numeric timestamp and then the message after
                // "::".
                assertTrue(line, line.matches("Tag 16 [0-9.,]+::hello"));
            }
            File log = logFile("Alcohol");
            // The name is "log_" followed by an eight-digit date, an underscore, a six-digit time
            // and ".log".
            assertTrue(log.getName().matches("log_\\d{8}_\\d{6}\\.log"));
            String text = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
            // The file starts with a header naming the app and version, and each entry ends with
            // CRLF.
            assertTrue(text, text.matches("####### Alcohol, ver=1\\.0 #######\r\n\\[D\\][-0-9 :.]+\\[Tag\\]hello\r\n"));
        }
    }

    @Test
    public void debugPreferenceSwitchesDebugModeWhileRunning() {
        // SharedPreferences holds its listeners only weakly.
        System.gc();
        SharedPreferences prefs = app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        // commit writes synchronously, so the change listener has updated DEBUG_MODE before the
        // assertion runs.
        prefs.edit().putBoolean("DEBUG", true).commit();
        assertTrue(EPLog.DEBUG_MODE);
        prefs.edit().putBoolean("DEBUG", false).commit();
        assertFalse(EPLog.DEBUG_MODE);
    }

    @Test
    public void cppLogIsRoutedByLevel() throws Exception {
        EPLog.DEBUG_MODE = true;
        EPLog.NEW("cpp", "1.0");
        // The expected markers map 1 and 2 to E, 4 to W, 8 to I, 16 to D, and both 32 and 3 to T.
        int[] levels = {1, 2, 4, 8, 16, 32, 3};
        for (int level : levels) {
            EPLog.ReceiveCPPLog(level, "Cpp", "level " + level);
        }
        StringBuilder markers = new StringBuilder();
        List<String> lines = FileUtils.readLines(logFile("cpp"), StandardCharsets.UTF_8);
        // Index 0 is the header line, so only the seven entries are read.
        for (String line : lines.subList(1, lines.size())) {
            // The first three characters of each entry are its level marker, such as "[E]".
            markers.append(line, 0, 3);
        }
        assertEquals("[E][E][W][I][D][T][T]", markers.toString());
    }

    @Test
    public void exceptionIsReportedSilentlyThroughAcra() throws Exception {
        // A CopyOnWriteArrayList is used because the sender may run on another thread while this
        // thread polls the list.
        List<CrashReportData> reports = new CopyOnWriteArrayList<>();
        ACRA.getErrorReporter().setReportSender((context, report) -> reports.add(report));
        EPLog.DEBUG_MODE = true;
        EPLog.NEW("acra", "1.0");
        EPLog.e("Tag", "failed", new IllegalStateException("boom"));

        // The test polls every 50 ms for up to ten seconds, since the report is sent
        // asynchronously.
        long deadline = System.currentTimeMillis() + 10000;
        while (reports.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).getProperty(ReportField.STACK_TRACE).contains("IllegalStateException: boom"));
        assertEquals("true", reports.get(0).getProperty(ReportField.IS_SILENT));
        List<String> lines = FileUtils.readLines(logFile("acra"), StandardCharsets.UTF_8);
        // In the file, the exception's toString follows the message after "::".
        assertTrue(lines.get(1).endsWith("[Tag]failed::java.lang.IllegalStateException: boom"));
    }

    @Test
    public void lineReachesNativeLogOnceCocos2dIsReady() {
        EPLog.DEBUG_MODE = true;
        // With no assertion, this test passes as long as forwarding the line once COCOS2D_READY is
        // set does not throw.
        EPLog.COCOS2D_READY = true;
        EPLog.i("Tag", "to the native log");
    }

    @Test
    public void disabledRemoteDebugSendsNothing() throws Exception {
        try (ServerSocket viewer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            EPLog.enableRemoteDebug(app, true, "127.0.0.1", viewer.getLocalPort());
            EPLog.enableRemoteDebug(app, false, null, 0);
            // Disabling the remote viewer must leave Debug.L null.
            assertNull(Debug.L);
            EPLog.DEBUG_MODE = true;
            EPLog.d("Tag", "not sent");
            viewer.setSoTimeout(500);
            // The test passes only if accept times out with SocketTimeoutException; fail throws an
            // AssertionError, which the catch below does not catch.
            viewer.accept();
            fail("the remote viewer was reached");
        } catch (SocketTimeoutException expected) {
        }
    }
}

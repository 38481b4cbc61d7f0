/*
 * Robolectric tests that start the application and check its startup wiring. They check the
 * application class and error reporting, that the launcher window keeps the screen on, that a
 * locale broadcast is delivered to the app's receiver, and that MainActivity can be built.
 */
package com.belveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import com.NSLogger.Debug;
import com.belveria.activity.EPNDKActivity;
import com.belveria.activity.MainActivity;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appStartsAndLauncherKeepsScreenOn() throws Exception {
        // Robolectric instantiates the application class declared in the manifest, so this checks
        // that EPApplication is the one registered there.
        assertTrue(RuntimeEnvironment.getApplication() instanceof EPApplication);
        assertNotNull(ACRA.getErrorReporter());
        assertNotNull(Debug.L);

        Activity launcher = Start.launch();
        assertTrue(launcher instanceof EPNDKActivity);
        assertFalse(launcher.isFinishing());
        int flags = launcher.getWindow().getAttributes().flags;
        // Masks out the keep-screen-on bit; the test passes only if the launcher's window set it
        // before it was returned.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void localeChangeReachesReceiverThroughManifest() throws Exception {
        Start.launch();
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Broadcasts are delivered on the main looper, so it must be idled before the preference
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The default of 0 makes a receiver that never ran fail here rather than throw.
        assertEquals(1, app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getInt("locale_changed", 0));
    }

    @Test
    public void mainActivityOpens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.isFinishing());
    }
}

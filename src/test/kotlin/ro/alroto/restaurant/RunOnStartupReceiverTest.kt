/*
 * Checks that the startup receiver opens the splash screen after a boot or a reboot broadcast, and
 * that it starts nothing for other actions.
 */
package ro.alroto.restaurant

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ro.alroto.restaurant.UI.SplashActivity

@RunWith(RobolectricTestRunner::class)
class RunOnStartupReceiverTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun bootAndRebootStartSplashInANewTask() {
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_REBOOT)) {
            app.sendBroadcast(Intent(action))
            // Broadcasts are delivered on the main looper, so it has to run before the started
            // activity can be looked up.
            shadowOf(app.mainLooper).idle()
            // Each pass expects exactly one start, so the two actions are checked separately.
            val started = startedActivities().single()
            assertEquals(SplashActivity::class.java.name, started.component?.className)
            // A receiver has no activity to start from, and Android requires this flag when an
            // activity is started from a non-activity context.
            assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
    }

    @Test
    fun otherActionsAreIgnored() {
        // The receiver is called directly with an action it should not handle.
        RunOnStartupReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertTrue(startedActivities().isEmpty())
    }
}

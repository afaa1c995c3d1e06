package ro.alroto.restaurant

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import restaurantserver.RestaurantServer

/**
 * The README's start command, not a test (surefire leaves it out): starts the replacement server,
 * points the app at it, launches the launcher activity as Android would and prints the screen
 * that opened.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        println("Restaurant server (replacement): " + RestaurantServer.shared().baseUrl())
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        println("Launched: " + launcher.localClassName)
        waitUntil { launcher.isFinishing }
        val opened = startedActivities().last { it.component != null }
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(opened.component!!.className) as Class<Activity>, opened).setup().get()
        println("Screen opened: " + screen.localClassName)
    }
}

package ro.alroto.restaurant

import android.content.Intent
import android.content.SharedPreferences
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import restaurantserver.RestaurantServer
import ro.alroto.restaurant.UI.Login.LoginActivity
import ro.alroto.restaurant.UI.SplashActivity
import ro.alroto.restaurant.Helper.SharedPreferencesHelper.INSTANCE as SharedPreferencesHelper

/** Starts each test on a clean app: the shared replacement server reset, nothing stored. */
fun freshApp(): RestaurantServer {
    val server = RestaurantServer.shared()
    server.reset()
    RecordingPrintManager.jobs.clear()
    SharedPreferencesHelper.clearAllData()
    SharedPreferencesHelper.removeBrotherMacAddress()
    return server
}

/**
 * The preferences file the app's helper holds. Android gives one process one Application; here each
 * test has its own while the helper singleton lives on, so the helper's own file is read.
 */
fun preferences(): SharedPreferences = SharedPreferencesHelper::class.java.getDeclaredField("sharedPreferences")
        .apply { isAccessible = true }.get(SharedPreferencesHelper) as SharedPreferences

/** Runs the main looper until the condition holds, as background replies arrive. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Every activity started since the last call, oldest first. */
fun startedActivities(): List<Intent> {
    val shadow = shadowOf(RuntimeEnvironment.getApplication())
    return generateSequence { shadow.nextStartedActivity }.toList().reversed()
}

/** The app's screens started since the last call. */
fun openedScreens(): List<Class<*>> = startedActivities().mapNotNull { it.component?.className }.map { Class.forName(it) }

/** Launches Splash as Android would and returns the screens it opened by the time it finished. */
fun screensOpenedBySplash(intent: Intent? = null): List<Class<*>> {
    openedScreens()
    val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    // With no Play Store the update check fails, and its failure listener goes on.
    waitUntil { splash.isFinishing }
    return openedScreens()
}

/** Types the email and password on a new login screen and taps the login button, as a user does. */
fun submitLogin(email: String, password: String): LoginActivity {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.email).setText(email)
    login.findViewById<EditText>(R.id.password).setText(password)
    login.findViewById<Button>(R.id.loginButton).performClick()
    return login
}

/** Logs in on the login screen and waits for the server's account to be selected. */
fun logIn(email: String, password: String): LoginActivity {
    val login = submitLogin(email, password)
    val ecmKey = RestaurantServer.shared().account(email).ecmKey
    waitUntil { SharedPreferencesHelper.getSelectedRestaurant()?.ecmKey == ecmKey }
    return login
}

/**
 * Logs in to the pizzeria, then the bistro. Navigation ids are drawn at random, so on the rare
 * clash the bistro is logged in again for a new draw.
 */
fun logInToBoth() {
    logIn(RestaurantServer.PIZZERIA_EMAIL, RestaurantServer.PIZZERIA_PASSWORD)
    do {
        SharedPreferencesHelper.updateRestaurants(SharedPreferencesHelper.getRestaurants()!!.take(1))
        logIn(RestaurantServer.BISTRO_EMAIL, RestaurantServer.BISTRO_PASSWORD)
    } while (SharedPreferencesHelper.getRestaurants()!!.map { it.navigationId }.distinct().size < 2)
}

/** The print framework's side as a test sees it: each print job the app hands it. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    class Job(val name: String, val adapter: PrintDocumentAdapter?, val attributes: PrintAttributes?)

    @Implementation
    protected fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        jobs.add(Job(name, adapter, attributes))
        return null
    }

    companion object {
        val jobs = mutableListOf<Job>()
    }
}

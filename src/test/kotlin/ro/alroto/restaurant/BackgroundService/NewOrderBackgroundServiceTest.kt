/*
 * Drives the new-order polling service against the replacement server on a virtual clock. Rx's
 * computation scheduler is swapped for a TestScheduler, so interval ticks happen only when advance
 * moves the clock, and io work runs inline. advance then idles the main looper so results posted
 * there are delivered. Each test starts the service the way Main does, counts the server's poll
 * requests, and reads notifications and stored accounts to see what each poll changed.
 */
package ro.alroto.restaurant.BackgroundService

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import restaurantserver.RestaurantServer
import restaurantserver.RestaurantServer.BISTRO_EMAIL
import restaurantserver.RestaurantServer.BISTRO_PASSWORD
import restaurantserver.RestaurantServer.PIZZERIA_EMAIL
import restaurantserver.RestaurantServer.PIZZERIA_PASSWORD
import ro.alroto.restaurant.Helper.SharedPreferencesHelper.INSTANCE as SharedPreferencesHelper
import ro.alroto.restaurant.R
import ro.alroto.restaurant.UI.MainActivity
import ro.alroto.restaurant.UI.SplashActivity
import ro.alroto.restaurant.freshApp
import ro.alroto.restaurant.logIn
import ro.alroto.restaurant.logInToBoth
import ro.alroto.restaurant.waitUntil
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NewOrderBackgroundServiceTest {

    private lateinit var server: RestaurantServer
    private val scheduler = TestScheduler()
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val polls get() = server.calls("checkNewOrdersMultipleAccounts")
    /**
     * Null until a test starts the service, so tearDown destroys only a service that exists.
     */
    private var service: ServiceController<NewOrderBackgroundService>? = null

    @Before
    fun setUp() {
        server = freshApp()
        // The poll interval runs on the test's clock; requests run as the clock reaches them.
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun tearDown() {
        service?.destroy()
        RxJavaPlugins.reset()
    }

    /** Starts the service with the intent Main starts it with, as Android would. */
    private fun startService(): NewOrderBackgroundService {
        // Sent sticky so that a receiver registered later still gets it at registration, as with
        // the connectivity state Android keeps.
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Main's setup starts the service. Its intent is taken from the shadow's record, and the
        // service is then built from it here.
        val intent = shadowOf(app).nextStartedService
        service = Robolectric.buildService(NewOrderBackgroundService::class.java, intent).create().startCommand(0, 1)
        return service!!.get()
    }

    private fun advance(seconds: Long) {
        scheduler.advanceTimeBy(seconds, TimeUnit.SECONDS)
        shadowOf(app.mainLooper).idle()
    }

    /**
     * Each restaurant's notification id is 328 plus its stored navigationId, so navigationId 5
     * gives id 333. The drawer item uses the bare navigationId.
     */
    private fun notificationId(email: String) =
            328 + SharedPreferencesHelper.getRestaurants()!!.first { it.ecmKey == server.account(email).ecmKey }.navigationId

    @Test
    fun newOrdersAreNotifiedPerRestaurantAndShownInTheDrawer() {
        logInToBoth()
        server.setNewOrders(server.account(PIZZERIA_EMAIL).ecmKey, 2)
        val service = startService()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        // The default interval is 10 s, and the first poll comes one interval after start: none at
        // 9 s, one at 10 s.
        advance(9)
        assertEquals(0, polls)
        advance(1)

        assertEquals(1, polls)
        val notification = notifications.getNotification(notificationId(PIZZERIA_EMAIL))
        assertEquals("Pizzeria Roma", shadowOf(notification).contentTitle)
        assertEquals("Comenzi noi: 2", shadowOf(notification).contentText)
        assertNull(notifications.getNotification(notificationId(BISTRO_EMAIL)))
        assertEquals(2, SharedPreferencesHelper.getRestaurants()!!.first { it.restaurant.name == "Pizzeria Roma" }.newOrdersCount)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val item = main.findViewById<NavigationView>(R.id.navigationView).menu.findItem(notificationId(PIZZERIA_EMAIL) - 328)
        assertEquals("2", (item.actionView as TextView).text)

        // The notification's intent opens Splash, and its restaurant extra carries the pizzeria's
        // ecmKey.
        val open = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(SplashActivity::class.java.name, open.component?.className)
        assertTrue(open.getStringExtra("restaurant")!!.contains(server.account(PIZZERIA_EMAIL).ecmKey))
    }

    @Test
    fun withNoAccountTheServiceStopsItself() {
        val service = startService()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aServerTimerBecomesTheIntervalAndPollingRestartsWithIt() {
        logIn(PIZZERIA_EMAIL, PIZZERIA_PASSWORD)
        server.setTimer(30)
        startService()

        // The poll at 10 s runs on the default interval. Its reply carries the timer 30, which is
        // stored and restarts the wait, so there is still one poll at 39 s and the second at 40 s.
        advance(10)
        assertEquals(30, SharedPreferencesHelper.scheduleTimeInterval)
        advance(29)
        assertEquals(1, polls)
        advance(1)
        assertEquals(2, polls)
    }

    @Test
    fun anAccountStoredAfterPollingBeganIsPolledToo() {
        logIn(PIZZERIA_EMAIL, PIZZERIA_PASSWORD)
        startService()
        logIn(BISTRO_EMAIL, BISTRO_PASSWORD)
        server.setNewOrders(server.account(BISTRO_EMAIL).ecmKey, 1)

        // The poll at 10 s leaves the bistro without a notification, and the poll at 20 s brings
        // it.
        advance(10)
        assertNull(notifications.getNotification(notificationId(BISTRO_EMAIL)))
        advance(10)
        assertEquals("Bistro Central", shadowOf(notifications.getNotification(notificationId(BISTRO_EMAIL))).contentTitle)
    }

    @Test
    fun everyFourthFailedPollShowsTheErrorUntilOrdersArrive() {
        logIn(PIZZERIA_EMAIL, PIZZERIA_PASSWORD)
        server.setDown(true)
        startService()

        // While the server is down, the polls at 10, 20 and 30 s fail without the error
        // notification, id 572.
        advance(30)
        assertEquals(3, polls)
        // Gives any late delivery time to appear, so the null check isn't passing only because it
        // ran early.
        Thread.sleep(200)
        assertNull(notifications.getNotification(572))
        advance(10)
        // The fourth failure, at 40 s, brings it, and waitUntil keeps idling the looper until it
        // shows.
        waitUntil { notifications.getNotification(572) != null }

        server.setDown(false)
        server.setNewOrders(server.account(PIZZERIA_EMAIL).ecmKey, 1)
        // The successful poll at 50 s removes the error notification and posts the pizzeria's.
        advance(10)
        assertNull(notifications.getNotification(572))
        assertNotNull(notifications.getNotification(notificationId(PIZZERIA_EMAIL)))
    }

    @Test
    fun aNetworkBroadcastRestartsPollingOrToastsWhenOffline() {
        logIn(PIZZERIA_EMAIL, PIZZERIA_PASSWORD)
        startService()

        advance(6)
        // The broadcast at 6 s restarts the interval, and advance(0) runs what was scheduled for
        // that instant. So there is no poll at 12 s, where the old schedule had one at 10 s, and
        // the first poll comes at 16 s.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        advance(0)
        advance(6)
        assertEquals(0, polls)
        advance(4)
        assertEquals(1, polls)

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the next broadcast leads to the no-internet toast.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        advance(10)
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast())
    }
}

/*
 * Tests the main screen with accounts stored through real logins against the test server. It
 * checks that the selected restaurant's web app loads with its token and that the drawer header
 * and toolbar show the restaurant. It also covers reloading when the network returns, one drawer
 * item per restaurant, logout of one account or of all, which links leave the WebView, and
 * printing from a print page. launchMain sends a sticky connectivity broadcast and discards
 * earlier starts before building the activity. Expected URLs come from appUrl, so they follow the
 * server's tokens.
 */
package ro.alroto.restaurant.UI

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.print.PrintAttributes
import android.provider.Settings
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import restaurantserver.RestaurantServer
import restaurantserver.RestaurantServer.PIZZERIA_EMAIL
import restaurantserver.RestaurantServer.PIZZERIA_PASSWORD
import ro.alroto.restaurant.BackgroundService.NewOrderBackgroundService
import ro.alroto.restaurant.Helper.SharedPreferencesHelper.INSTANCE as SharedPreferencesHelper
import ro.alroto.restaurant.R
import ro.alroto.restaurant.RecordingPrintManager
import ro.alroto.restaurant.UI.Login.LoginActivity
import ro.alroto.restaurant.freshApp
import ro.alroto.restaurant.logIn
import ro.alroto.restaurant.logInToBoth
import ro.alroto.restaurant.openedScreens
import ro.alroto.restaurant.preferences
import ro.alroto.restaurant.screensOpenedBySplash
import ro.alroto.restaurant.startedActivities
import ro.alroto.restaurant.waitUntil
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var server: RestaurantServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = freshApp()
    }

    /** Android holds the last connectivity broadcast as sticky and delivers it as Main registers. */
    private fun launchMain(): ActivityController<MainActivity> {
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // The result is discarded so that each test's start checks see only what Main starts.
        startedActivities()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun MainActivity.webView() = findViewById<WebView>(R.id.webView)
    /**
     * The shadow remembers the last URL passed to loadUrl, whether Main or the test loaded it.
     */
    private fun MainActivity.loadedUrl() = shadowOf(webView()).lastLoadedUrl
    /**
     * The name and address views sit in the drawer's first header view.
     */
    private fun MainActivity.header(id: Int) = findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<TextView>(id).text.toString()
    private fun MainActivity.drawer() = findViewById<NavigationView>(R.id.navigationView).menu
    /**
     * Builds the web app address, the base URL plus /supplier/?token= plus the URL-encoded user
     * token; for example, the token "a b+c" becomes "a+b%2Bc".
     */
    private fun appUrl(email: String) = server.baseUrl() + "/supplier/?token=" + URLEncoder.encode(server.account(email).userToken, "UTF-8")
    private fun notifications() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Test
    fun theSelectedRestaurantsWebAppLoadsWithItsHeader() {
        logIn(PIZZERIA_EMAIL, PIZZERIA_PASSWORD)
        val main = launchMain().get()

        assertEquals(appUrl(PIZZERIA_EMAIL), main.loadedUrl())
        assertTrue(main.webView().settings.javaScriptEnabled)
        // Mixed content is blocked, so an https page cannot load http resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, main.webView().settings.mixedContentMode)
        // The bridge is registered under the name "Android", which is how the web app's scripts
        // reach it.
        assertTrue(shadowOf(main.webView()).getJavascriptInterface("Android") is WebAppInterface)
        assertEquals("Pizzeria Roma", main.header(R.id.nameTextView))
        assertEquals("Str. Lipscani 10, București", main.header(R.id.addressTextView))
        val logo = main.findViewById<ImageView>(R.id.logoImageView)
        // The logo is loaded in the background, so the test waits until a bitmap is set.
        waitUntil { logo.drawable is BitmapDrawable }
        val bitmap = (logo.drawable as BitmapDrawable).bitmap
        // Picasso's 200x200 centre crop is drawn from the decoded PNG: the pizzeria's solid red one
        assertEquals(0xFFC62828.toInt(), shadowOf(bitmap).createdFromBitmap.getPixel(0, 0))
        assertEquals("Pizzeria Roma", main.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals("Versiunea 1.3.4 (30)", main.findViewById<TextView>(R.id.versionTextView).text)
        // Main asks to be exempted from battery optimisation, and the request names this package.
        val battery = startedActivities().single { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS }
        assertEquals(Uri.parse("package:" + app.packageName), battery.data)
        // Opening Main also starts the new-order background service.
        assertEquals(NewOrderBackgroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun offlineShowsTheNoInternetTextAndTheReturningNetworkReloads() {
        logIn(PIZZERIA_EMAIL, PIZZERIA_PASSWORD)
        val main = launchMain().get()
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The current network is kept so it can be restored later.
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)

        // Without an active network the device counts as offline; the page is switched to
        // about:blank so any reload would show.
        connectivity.setActiveNetworkInfo(null)
        main.webView().loadUrl("about:blank")
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(main.mainLooper).idle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.noNetworkTextView).visibility)
        assertEquals(View.GONE, main.webView().visibility)
        // Going offline hides the WebView but does not reload it.
        assertEquals("about:blank", main.loadedUrl())

        connectivity.setActiveNetworkInfo(network)
        shadowOf(main.webView()).performSuccessfulPageLoadClientCallbacks()
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(main.mainLooper).idle()
        // When the network returns, the restaurant's web app is loaded again.
        assertEquals(appUrl(PIZZERIA_EMAIL), main.loadedUrl())
        assertEquals(View.GONE, main.findViewById<View>(R.id.noNetworkTextView).visibility)
        assertEquals(View.VISIBLE, main.webView().visibility)

        main.webView().loadUrl("about:blank")
        // The toolbar's reload action loads the web app again from about:blank.
        shadowOf(main).clickMenuItem(R.id.reload_action)
        assertEquals(appUrl(PIZZERIA_EMAIL), main.loadedUrl())
    }

    @Test
    fun eachRestaurantIsADrawerItemAndChoosingOneSelectsIt() {
        logInToBoth()
        val pizzeria = SharedPreferencesHelper.getRestaurants()!!.first { it.restaurant.name == "Pizzeria Roma" }
        // Re-adding an account with a changed new-order count updates its stored entry, so the
        // drawer shows the new counts.
        SharedPreferencesHelper.addRestaurant(pizzeria.apply { newOrdersCount = 3 })
        // The selected restaurant is updated the same way, with a count of 2.
        SharedPreferencesHelper.addRestaurant(SharedPreferencesHelper.getSelectedRestaurant()!!.apply { newOrdersCount = 2 })
        val main = launchMain().get()

        // Maps each restaurant's name to the drawer item that has its navigationId as the item id.
        val items = SharedPreferencesHelper.getRestaurants()!!.associate { it.restaurant.name to main.drawer().findItem(it.navigationId) }
        assertTrue(items.values.all { it.groupId == R.id.nav_group })
        assertEquals("3", (items.getValue("Pizzeria Roma").actionView as TextView).text)
        // The selected Bistro shows no number, even though its stored count is 2.
        assertEquals("", (items.getValue("Bistro Central").actionView as TextView).text.toString())
        assertTrue(items.getValue("Bistro Central").isChecked)

        // Choosing the pizzeria's item selects it, as tapping it in the drawer would.
        main.drawer().performIdentifierAction(pizzeria.navigationId, 0)

        assertEquals(pizzeria, SharedPreferencesHelper.getSelectedRestaurant())
        // Selecting a restaurant resets its new-order count to 0, which also empties its badge.
        assertEquals(0, SharedPreferencesHelper.getSelectedRestaurant()!!.newOrdersCount)
        assertEquals("", (items.getValue("Pizzeria Roma").actionView as TextView).text.toString())
        assertEquals("Pizzeria Roma", main.header(R.id.nameTextView))
        assertEquals(appUrl(PIZZERIA_EMAIL), main.loadedUrl())
    }

    @Test
    fun theDrawerOpensLoginToAddARestaurantAndTheBluetoothScreen() {
        logIn(PIZZERIA_EMAIL, PIZZERIA_PASSWORD)
        val main = launchMain().get()
        // The result is discarded so that the final list only holds the two screens opened from
        // the drawer.
        openedScreens()

        main.drawer().performIdentifierAction(R.id.nav_add_rest, 0)
        main.drawer().performIdentifierAction(R.id.nav_add_bluetooth, 0)

        // Screens open in the order chosen: Login to add a restaurant, then the Bluetooth screen.
        assertEquals(listOf(LoginActivity::class.java, BluetoothConnectionActivity::class.java), openedScreens())
    }

    @Test
    fun loggingOutOfTheOnlyAccountClearsAllButThePrinterAndOpensLogin() {
        logIn(PIZZERIA_EMAIL, PIZZERIA_PASSWORD)
        SharedPreferencesHelper.saveBrotherMacAddress("00:11:22:33:44:55")
        val main = launchMain().get()
        // Notification 329 stands in for one posted earlier; logout must clear it.
        notifications().notify(329, Notification())
        openedScreens()

        main.drawer().performIdentifierAction(R.id.nav_logout, 0)

        // Only the printer's address survives logging out of the only account.
        assertEquals(setOf("BROTHER_MAC_ADDRESS"), preferences().all.keys)
        assertTrue(shadowOf(notifications()).allNotifications.isEmpty())
        assertEquals(NewOrderBackgroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(listOf(SplashActivity::class.java), openedScreens())
        // Splash finds no account and opens Login.
        assertEquals(listOf(LoginActivity::class.java), screensOpenedBySplash())
    }

    @Test
    fun loggingOutOfOneOfSeveralRemovesItAndMainOpensWithTheOther() {
        logInToBoth()
        val bistro = SharedPreferencesHelper.getSelectedRestaurant()!!
        // The restaurant's notification id is 328 plus its navigationId; for example, navigationId
        // 2 gives 330.
        val bistroNotification = 328 + SharedPreferencesHelper.getRestaurants()!!.first { it == bistro }.navigationId
        val main = launchMain().get()
        notifications().notify(bistroNotification, Notification())
        openedScreens()

        main.drawer().performIdentifierAction(R.id.nav_logout, 0)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val options = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        // The dialog lists the accounts in stored order, followed by the option to log out of all
        // of them.
        assertEquals(listOf("Pizzeria Roma", "Bistro Central", "Toate restaurantele"), options)
        // Item 1 is Bistro, the selected account.
        shadowOf(dialog).clickOnItem(1)

        assertEquals(listOf("Pizzeria Roma"), SharedPreferencesHelper.getRestaurants()!!.map { it.restaurant.name })
        // The removed account was the selected one, so no selection remains stored.
        assertFalse(preferences().contains("SELECTED_RESTAURANT"))
        assertNull(shadowOf(notifications()).getNotification(bistroNotification))
        assertEquals(listOf(SplashActivity::class.java), openedScreens())
        // One account remains, so Splash opens Main.
        assertEquals(listOf(MainActivity::class.java), screensOpenedBySplash())
    }

    @Test
    fun theAllOptionLogsOutOfEveryAccount() {
        logInToBoth()
        val main = launchMain().get()

        main.drawer().performIdentifierAction(R.id.nav_logout, 0)
        // Item 2 is the option that logs out of every account.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)

        assertNull(SharedPreferencesHelper.getRestaurants())
        assertNull(SharedPreferencesHelper.getSelectedRestaurant())
    }

    /**
     * A main-frame GET request with only the URL varying, for the WebResourceRequest overload of
     * shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun linksOpenTheAppsThatHandleThemAndTheWebAppsOwnPagesStay() {
        logIn(PIZZERIA_EMAIL, PIZZERIA_PASSWORD)
        val main = launchMain().get()
        val client = shadowOf(main.webView()).webViewClient
        startedActivities()

        // The string overload handles a tel: link by starting a dial intent for that number.
        assertTrue(client.shouldOverrideUrlLoading(main.webView(), "tel:0721000111"))
        val dial = startedActivities().single()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:0721000111", dial.dataString)

        // The request overload opens each of these links, an https page on another host included,
        // with ACTION_VIEW on that exact URI.
        for (link in listOf("tel:0721000111", "geo:44.43,26.10", "mailto:comenzi@example.ro", "https://maps.example.com/place")) {
            assertTrue(client.shouldOverrideUrlLoading(main.webView(), request(link)))
            val view = startedActivities().single()
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(link, view.dataString)
        }
        // Below Android 7 the WebView asks with the URL string, and a map link has no URL protocol
        assertTrue(client.shouldOverrideUrlLoading(main.webView(), "geo:44.43,26.10"))
        assertEquals("geo:44.43,26.10", startedActivities().single().dataString)
        // Pages under the server's own base URL stay in the WebView with either overload, and
        // nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(main.webView(), request(server.baseUrl() + "/supplier/orders")))
        assertFalse(client.shouldOverrideUrlLoading(main.webView(), server.baseUrl() + "/supplier/orders"))
        assertTrue(startedActivities().isEmpty())
    }

    @Test
    @Config(shadows = [RecordingPrintManager::class])
    fun aPrintPageGoesToThePrintFrameworkAndBackOnResume() {
        logIn(PIZZERIA_EMAIL, PIZZERIA_PASSWORD)
        val controller = launchMain()
        val main = controller.get()
        shadowOf(main.webView()).performSuccessfulPageLoadClientCallbacks()
        // Gives the WebView a page to go back to after printing.
        shadowOf(main.webView()).setCanGoBack(true)
        // Loading a print page sends it to the print framework instead of showing it.
        main.webView().loadUrl(server.baseUrl() + "/supplier/print/order/12")
        shadowOf(main.mainLooper).idle()

        val job = RecordingPrintManager.jobs.single()
        assertEquals("Restaurant Document", job.name)
        // The job asks for ISO A7 paper in monochrome.
        assertEquals(PrintAttributes.MediaSize.ISO_A7, job.attributes!!.mediaSize)
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, job.attributes!!.colorMode)

        controller.pause().resume()
        // Resuming after the print screen goes back exactly once, away from the print page.
        assertEquals(1, shadowOf(main.webView()).goBackInvocations)
    }
}

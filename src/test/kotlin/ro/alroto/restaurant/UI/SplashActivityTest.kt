package ro.alroto.restaurant.UI

import android.content.Intent
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import restaurantserver.RestaurantServer
import ro.alroto.restaurant.Helper.SharedPreferencesHelper.INSTANCE as SharedPreferencesHelper
import ro.alroto.restaurant.UI.Login.LoginActivity
import ro.alroto.restaurant.freshApp
import ro.alroto.restaurant.logIn
import ro.alroto.restaurant.logInToBoth
import ro.alroto.restaurant.openedScreens
import ro.alroto.restaurant.startedActivities
import ro.alroto.restaurant.waitUntil

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun setUp() {
        freshApp()
    }

    private fun launch(intent: Intent? = null): SplashActivity {
        startedActivities()
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // With no Play Store the update check fails, and its failure listener goes on.
        waitUntil { splash.isFinishing }
        return splash
    }

    @Test
    fun withNoAccountLoginOpens() {
        launch()
        assertEquals(listOf(LoginActivity::class.java), openedScreens())
    }

    @Test
    fun withALoggedAccountMainOpens() {
        logIn(RestaurantServer.PIZZERIA_EMAIL, RestaurantServer.PIZZERIA_PASSWORD)
        launch()
        assertEquals(listOf(MainActivity::class.java), openedScreens())
    }

    @Test
    fun aNotificationsRestaurantBecomesTheSelectedOne() {
        logInToBoth()
        val pizzeria = SharedPreferencesHelper.getRestaurants()!!.first { it.restaurant.name == "Pizzeria Roma" }
        val intent = Intent().putExtra("restaurant", Gson().toJson(pizzeria))

        launch(intent)

        assertEquals(pizzeria, SharedPreferencesHelper.getSelectedRestaurant())
        val main = startedActivities().single { it.component != null }
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertTrue(main.getStringExtra("restaurant")!!.contains(pizzeria.ecmKey))
    }
}

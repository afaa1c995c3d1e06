/*
 * Checks which screen Splash opens. It opens Login when no account is stored and Main once an
 * account is logged in. A restaurant passed as JSON in the "restaurant" extra becomes the selected
 * one before Main opens.
 */
package ro.alroto.restaurant.UI

import android.content.Intent
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import restaurantserver.RestaurantServer
import ro.alroto.restaurant.Helper.SharedPreferencesHelper.INSTANCE as SharedPreferencesHelper
import ro.alroto.restaurant.UI.Login.LoginActivity
import ro.alroto.restaurant.freshApp
import ro.alroto.restaurant.logIn
import ro.alroto.restaurant.logInToBoth
import ro.alroto.restaurant.screensOpenedBySplash

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun setUp() {
        freshApp()
    }

    @Test
    fun withNoAccountLoginOpens() {
        assertEquals(listOf(LoginActivity::class.java), screensOpenedBySplash())
    }

    @Test
    fun withALoggedAccountMainOpens() {
        logIn(RestaurantServer.PIZZERIA_EMAIL, RestaurantServer.PIZZERIA_PASSWORD)
        assertEquals(listOf(MainActivity::class.java), screensOpenedBySplash())
    }

    @Test
    fun aNotificationsRestaurantBecomesTheSelectedOne() {
        logInToBoth()
        val pizzeria = SharedPreferencesHelper.getRestaurants()!!.first { it.restaurant.name == "Pizzeria Roma" }

        // The restaurant is sent as Gson JSON under the "restaurant" key, the way a notification's
        // intent carries it.
        val opened = screensOpenedBySplash(Intent().putExtra("restaurant", Gson().toJson(pizzeria)))

        // The restaurant from the intent replaces the selection left by logging into both
        // accounts.
        assertEquals(pizzeria, SharedPreferencesHelper.getSelectedRestaurant())
        assertEquals(listOf(MainActivity::class.java), opened)
    }
}

/*
 * Tests logging in against the test RestaurantServer returned by freshApp. A valid login stores
 * the account, selects it and then opens Main. Invalid fields show their own errors and send no
 * request. A server error shows the server's message, and a failed request shows the generic
 * message. A second restaurant is added after the first, while logging into a known one again
 * refreshes it in place. The tests poll with waitUntil before they check stored state or dialogs.
 */
package ro.alroto.restaurant.UI.Login

import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import restaurantserver.RestaurantServer
import restaurantserver.RestaurantServer.BISTRO_EMAIL
import restaurantserver.RestaurantServer.BISTRO_PASSWORD
import restaurantserver.RestaurantServer.PIZZERIA_EMAIL
import restaurantserver.RestaurantServer.PIZZERIA_PASSWORD
import ro.alroto.restaurant.Helper.SharedPreferencesHelper.INSTANCE as SharedPreferencesHelper
import ro.alroto.restaurant.R
import ro.alroto.restaurant.UI.MainActivity
import ro.alroto.restaurant.freshApp
import ro.alroto.restaurant.logIn
import ro.alroto.restaurant.openedScreens
import ro.alroto.restaurant.submitLogin
import ro.alroto.restaurant.waitUntil

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private lateinit var server: RestaurantServer

    @Before
    fun setUp() {
        server = freshApp()
    }

    /**
     * Returns the error text shown by that input layout, or null when it shows none.
     */
    private fun LoginActivity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()

    @Test
    fun aGoodLoginStoresAndSelectsTheAccountThenOpensMain() {
        // The result is discarded so that the later contains check only sees screens opened after
        // this point.
        openedScreens()
        submitLogin(PIZZERIA_EMAIL, PIZZERIA_PASSWORD)
        // The selected restaurant is waited for because the assertions below read it.
        waitUntil { SharedPreferencesHelper.getSelectedRestaurant() != null }

        val stored = SharedPreferencesHelper.getRestaurants()!!.single()
        // The stored key is the one the server issued to this account.
        assertEquals(server.account(PIZZERIA_EMAIL).ecmKey, stored.ecmKey)
        assertEquals("Pizzeria Roma", stored.restaurant.name)
        assertEquals(stored, SharedPreferencesHelper.getSelectedRestaurant())
        waitUntil { openedScreens().contains(MainActivity::class.java) }
    }

    @Test
    fun invalidFieldsShowTheirErrorAndSendNothing() {
        // An invalid email marks only the email field; the password field stays without an error.
        val badEmail = submitLogin("not-an-email", PIZZERIA_PASSWORD)
        assertEquals(badEmail.getString(R.string.error_invalid_email), badEmail.error(R.id.emailTextInputLayout))
        assertNull(badEmail.error(R.id.passwordTextInputLayout))

        // "a b" is rejected as a password even though the email is valid.
        val badPassword = submitLogin(PIZZERIA_EMAIL, "a b")
        assertNull(badPassword.error(R.id.emailTextInputLayout))
        assertEquals(badPassword.getString(R.string.error_invalid_password), badPassword.error(R.id.passwordTextInputLayout))

        // Gives any request sent by mistake time to reach the server before its login calls are
        // counted as zero.
        Thread.sleep(200)
        assertEquals(0, server.calls("login"))
    }

    @Test
    fun aWrongPasswordShowsTheServersMessageDecoded() {
        submitLogin(PIZZERIA_EMAIL, "Wrong.1")
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }

        // The dialog shows the server's own message text, with its Romanian letters intact.
        assertEquals("Parola este greșită", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // A rejected login stores no account.
        assertNull(SharedPreferencesHelper.getRestaurants())
    }

    @Test
    fun aFailedRequestShowsTheGenericError() {
        // With the server down, the request fails and the generic alert text is expected.
        server.setDown(true)
        val login = submitLogin(PIZZERIA_EMAIL, PIZZERIA_PASSWORD)
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }

        assertEquals(login.getString(R.string.error_occurred_alert_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertNull(SharedPreferencesHelper.getSelectedRestaurant())
    }

    @Test
    fun aSecondRestaurantIsAppendedAndALoggedOneRefreshedInPlace() {
        logIn(PIZZERIA_EMAIL, PIZZERIA_PASSWORD)
        // The id is kept so the test can show that logging in again does not give the account a
        // new one.
        val pizzeriaId = SharedPreferencesHelper.getRestaurants()!!.single().navigationId
        logIn(BISTRO_EMAIL, BISTRO_PASSWORD)
        assertEquals("Bistro Central", SharedPreferencesHelper.getSelectedRestaurant()!!.restaurant.name)

        logIn(PIZZERIA_EMAIL, PIZZERIA_PASSWORD)
        val accounts = SharedPreferencesHelper.getRestaurants()!!
        // Logging into the pizzeria again keeps it first with the same navigation id, and it
        // becomes the selected account again.
        assertEquals(listOf("Pizzeria Roma", "Bistro Central"), accounts.map { it.restaurant.name })
        assertEquals(pizzeriaId, accounts[0].navigationId)
        assertEquals("Pizzeria Roma", SharedPreferencesHelper.getSelectedRestaurant()!!.restaurant.name)
    }
}

/*
 * Checks the preference store behind the helper singleton, starting each test from freshApp's
 * empty state and reading the raw preferences file through preferences(). reply builds a
 * successful login reply by Gson from the replacement server's account data. The cases cover
 * moving the old single-account keys into the account list during splash, refreshing versus
 * appending accounts, the fallback selection, and what clearAllData keeps.
 */
package ro.alroto.restaurant.Helper

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import restaurantserver.RestaurantServer
import ro.alroto.restaurant.APIService.Model.RestaurantResponseModel
import ro.alroto.restaurant.Helper.SharedPreferencesHelper.INSTANCE as SharedPreferencesHelper
import ro.alroto.restaurant.UI.MainActivity
import ro.alroto.restaurant.freshApp
import ro.alroto.restaurant.preferences
import ro.alroto.restaurant.screensOpenedBySplash

@RunWith(RobolectricTestRunner::class)
class SharedPreferencesHelperTest {

    private lateinit var server: RestaurantServer

    @Before
    fun setUp() {
        server = freshApp()
    }

    /**
     * token replaces the account's user token, so the same ecmKey can arrive as a second account.
     */
    private fun reply(email: String, token: String? = null): RestaurantResponseModel {
        val account = server.account(email)
        return Gson().fromJson("""{"type":"success","ecm_key":"${account.ecmKey}","user_token":"${token ?: account.userToken}",
            "restaurant":{"name":"${account.name}","address":"${account.address}","logo":"${account.logo}"}}""",
                RestaurantResponseModel::class.java)
    }

    @Test
    fun anUpgradeKeepsTheOldLoginAsTheSelectedAccount() {
        val pizzeria = server.account(RestaurantServer.PIZZERIA_EMAIL)
        // Writes the old single-account keys straight to the file, and commit() makes them
        // readable before Splash runs.
        preferences().edit()
                .putString("ECM_KEY", pizzeria.ecmKey)
                .putString("USER_TOKEN", pizzeria.userToken)
                .putString("RESTAURANT", """{"name":"${pizzeria.name}","address":"${pizzeria.address}"}""")
                .commit()

        // Splash moves them into a one-entry list, selects that entry, removes the old keys and
        // opens Main.
        assertEquals(listOf(MainActivity::class.java), screensOpenedBySplash())
        val account = SharedPreferencesHelper.getRestaurants()!!.single()
        assertEquals(pizzeria.ecmKey, account.ecmKey)
        assertEquals(pizzeria.name, account.restaurant.name)
        assertEquals(account, SharedPreferencesHelper.getSelectedRestaurant())
        listOf("ECM_KEY", "USER_TOKEN", "RESTAURANT").forEach { assertFalse(preferences().contains(it)) }
    }

    @Test
    fun anUpgradeNeedsAllThreeOldKeys() {
        preferences().edit().putString("ECM_KEY", "ecm-pizzeria-7f3a").putString("USER_TOKEN", "t").commit()
        // With RESTAURANT missing, nothing is moved, and the list and selection stay null rather
        // than empty.
        assertNull(SharedPreferencesHelper.getRestaurants())
        assertNull(SharedPreferencesHelper.getSelectedRestaurant())
    }

    @Test
    fun aKnownAccountIsRefreshedAndANewOneAppended() {
        // The first add stores 3 new orders. Re-adding the same key and token keeps the entry's
        // position and navigationId but takes the new reply's count, 0.
        SharedPreferencesHelper.addRestaurant(reply(RestaurantServer.PIZZERIA_EMAIL).apply { newOrdersCount = 3 })
        val navigationId = SharedPreferencesHelper.getRestaurants()!!.single().navigationId
        SharedPreferencesHelper.addRestaurant(reply(RestaurantServer.PIZZERIA_EMAIL))
        SharedPreferencesHelper.addRestaurant(reply(RestaurantServer.BISTRO_EMAIL))
        // Another token for the same key is another account.
        SharedPreferencesHelper.addRestaurant(reply(RestaurantServer.BISTRO_EMAIL, token = "tok-new"))

        val accounts = SharedPreferencesHelper.getRestaurants()!!
        // Order follows insertion: the pizzeria is refreshed in place, then both bistro entries
        // are appended.
        assertEquals(listOf("Pizzeria Roma", "Bistro Central", "Bistro Central"), accounts.map { it.restaurant.name })
        assertEquals(navigationId, accounts[0].navigationId)
        assertEquals(0, accounts[0].newOrdersCount)
    }

    @Test
    fun withNothingSelectedTheFirstAccountIsUsedButNotSaved() {
        SharedPreferencesHelper.addRestaurant(reply(RestaurantServer.BISTRO_EMAIL))
        SharedPreferencesHelper.addRestaurant(reply(RestaurantServer.PIZZERIA_EMAIL))

        // The bistro, added first, stands in for the selection, and no SELECTED_RESTAURANT key is
        // written.
        assertEquals("Bistro Central", SharedPreferencesHelper.getSelectedRestaurant()!!.restaurant.name)
        assertFalse(preferences().contains("SELECTED_RESTAURANT"))
    }

    @Test
    fun clearingAllDataKeepsOnlyThePrinter() {
        SharedPreferencesHelper.addRestaurant(reply(RestaurantServer.BISTRO_EMAIL))
        SharedPreferencesHelper.saveSelectedRestaurant(reply(RestaurantServer.BISTRO_EMAIL))
        SharedPreferencesHelper.updateScheduleTimeInterval(30)
        SharedPreferencesHelper.saveBrotherMacAddress("00:11:22:33:44:55")

        SharedPreferencesHelper.clearAllData()

        // Only the printer's address survives, and the interval falls back from 30 to its default
        // of 10.
        assertEquals(setOf("BROTHER_MAC_ADDRESS"), preferences().all.keys)
        assertEquals(10, SharedPreferencesHelper.scheduleTimeInterval)
    }
}

/*
 * Tests the behaviour every screen gets from its base class, shown through the login screen. Each
 * resume asks the user to make the app a device admin, unless the app is already device owner. As
 * owner, the app allows its own package in lock task mode and locks the screen, and back leaves
 * the lock. A screen started for a result stays in the caller's task. freshApp runs before each
 * test.
 */
package ro.alroto.restaurant.UI

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ro.alroto.restaurant.ECMDeviceAdminReceiver
import ro.alroto.restaurant.UI.Login.LoginActivity
import ro.alroto.restaurant.freshApp
import ro.alroto.restaurant.startedActivities

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Names the app's device admin receiver; the policy shadow and the request extra are both
     * compared with it.
     */
    private val admin get() = ComponentName(app, ECMDeviceAdminReceiver::class.java)
    /**
     * A getter, so every read returns the lock state after the steps taken so far.
     */
    private val lockTaskMode get() = (app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).lockTaskModeState

    @Before
    fun setUp() {
        freshApp()
    }

    @Test
    fun everyScreenAsksToBecomeDeviceAdminOnResume() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        // setup resumes once and pause().resume() resumes again, so one admin request per resume
        // gives two.
        controller.pause().resume()

        val requests = startedActivities().filter { it.action == DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN }
        assertEquals(2, requests.size)
        // The request carries the app's own admin receiver as the component to activate.
        assertEquals(admin, requests[0].getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
    }

    @Test
    fun asDeviceOwnerTheScreenIsLockedAndBackLeavesTheLock() {
        val policy = shadowOf(app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
        // Registering the receiver as both active admin and device owner is what the screen needs
        // to allow lock task mode without asking.
        policy.setActiveAdmin(admin)
        policy.setDeviceOwner(admin)

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        // As device owner, no resume asks for admin rights.
        assertTrue(startedActivities().none { it.action == DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN })
        // Only the app's own package is allowed to run in lock task mode.
        assertEquals(listOf(app.packageName), (app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager).getLockTaskPackages(admin).toList())
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskMode)

        login.onBackPressed()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskMode)
    }

    @Test
    fun aScreenStartedForAResultStaysInTheTaskThatWaitsForIt() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Request code 7 must come back unchanged on the recorded start.
        login.goToActivity(BluetoothConnectionActivity::class.java, null, 7)

        val started = shadowOf(login).nextStartedActivityForResult
        assertEquals(7, started.requestCode)
        // Android delivers a cancelled result at once to an activity started for a result in a new
        // task, so this flag must be absent.
        assertEquals(0, started.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}

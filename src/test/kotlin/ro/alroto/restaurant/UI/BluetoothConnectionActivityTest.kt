/*
 * Drives the Bluetooth screen through Robolectric's shadow adapter. Paired devices are set before
 * the screen is built, while discovery and bond changes arrive as broadcasts. List rows are read
 * back as "name\naddress" strings, and row taps are confirmed in the dialog that follows. The
 * tests cover finding, pairing and saving a printer, unpairing a device, the on, off, discoverable
 * and info buttons, and asking again for the location permission after a denial.
 */
package ro.alroto.restaurant.UI

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.R as MaterialR
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import ro.alroto.restaurant.Helper.SharedPreferencesHelper.INSTANCE as SharedPreferencesHelper
import ro.alroto.restaurant.R
import ro.alroto.restaurant.freshApp
import ro.alroto.restaurant.startedActivities

@RunWith(RobolectricTestRunner::class)
class BluetoothConnectionActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The shadowed default adapter, whose bonded set, enabled state and discovery the tests both
     * set and read.
     */
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private lateinit var screen: BluetoothConnectionActivity

    @Before
    fun setUp() {
        freshApp()
        // With both granted up front, the only permission the screen requests at start is coarse
        // location, which the first test asserts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    }

    /**
     * Gives the device the address and name that its row shows.
     */
    private fun device(address: String, name: String) = ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }

    private fun open(vararg paired: BluetoothDevice) {
        // Set before setup so that the devices are already bonded when the screen is built.
        shadowOf(adapter).setBondedDevices(paired.toSet())
        screen = Robolectric.buildActivity(BluetoothConnectionActivity::class.java).setup().get()
    }

    /**
     * Reads each item's toString, which the assertions expect as the device name, a newline, then
     * its address.
     */
    private fun rows(id: Int) = screen.findViewById<ListView>(id).adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    private fun click(id: Int) {
        screen.findViewById<Button>(id).performClick()
        shadowOf(app.mainLooper).idle()
    }

    /** Taps a row, then Yes in the dialog that asks. */
    private fun confirm(listId: Int, position: Int) {
        val list = screen.findViewById<ListView>(listId)
        // performItemClick needs the row's view; getView builds it, and the position is also used
        // as the id.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the dialog's click handler and anything it posts run before the test checks the
        // result.
        shadowOf(app.mainLooper).idle()
    }

    /**
     * The device goes in EXTRA_DEVICE, where the screen's receiver reads it.
     */
    private fun broadcast(action: String, device: BluetoothDevice) {
        app.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        shadowOf(app.mainLooper).idle()
    }

    @Test
    fun aFoundPrinterIsListedOnceThenPairedAndSaved() {
        val printer = device("00:80:77:31:01:07", "QL-820NWB")
        open()
        // Before any search, the screen has asked only for coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())

        click(R.id.buttonSearch)
        assertTrue(adapter.isDiscovering)
        broadcast(BluetoothDevice.ACTION_FOUND, printer)
        // The same printer is found twice but gets only one row.
        broadcast(BluetoothDevice.ACTION_FOUND, printer)
        assertEquals(listOf("QL-820NWB\n00:80:77:31:01:07"), rows(R.id.listViewDetected))

        // Makes createBond succeed on the shadow device, so confirming the row can pair it.
        shadowOf(printer).setCreatedBond(true)
        confirm(R.id.listViewDetected, 0)
        // Confirming a detected row saves its address as the printer's address.
        assertEquals("00:80:77:31:01:07", SharedPreferencesHelper.brotherMacAddress)

        // The bonded set is updated first, so the bond-change broadcast finds the printer among
        // the paired devices.
        shadowOf(adapter).setBondedDevices(setOf(printer))
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, printer)
        assertEquals(listOf("QL-820NWB\n00:80:77:31:01:07"), rows(R.id.listViewPaired))
    }

    @Test
    fun aCancelledPairingLeavesARowThatUnpairsWithoutACrash() {
        val printer = device("00:80:77:31:01:07", "QL-820NWB")
        open(device("11:22:33:44:55:66", "Casti"))
        click(R.id.buttonSearch)
        broadcast(BluetoothDevice.ACTION_FOUND, printer)
        shadowOf(printer).setCreatedBond(true)
        confirm(R.id.listViewDetected, 0)
        // The headset plus the printer just confirmed: the printer's row appears before any
        // bond-change broadcast.
        assertEquals(2, screen.findViewById<ListView>(R.id.listViewPaired).count)

        // The bond falls back to none, as when pairing is cancelled; the printer's row is still
        // shown.
        shadowOf(printer).setBondState(BluetoothDevice.BOND_NONE)
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, printer)
        // Unpairing the leftover row of a device that never bonded must not crash and must remove
        // that row.
        confirm(R.id.listViewPaired, 1)
        assertEquals(listOf("Casti\n11:22:33:44:55:66"), rows(R.id.listViewPaired))
    }

    @Test
    fun aPairedPrinterIsUnpairedAndForgotten() {
        val printer = device("00:80:77:31:01:07", "QL-820NWB")
        val headset = device("11:22:33:44:55:66", "Casti")
        shadowOf(printer).setCreatedBond(true)
        shadowOf(headset).setCreatedBond(true)
        // The printer is saved before the screen opens, so the test can check that removing other
        // devices keeps it.
        SharedPreferencesHelper.saveBrotherMacAddress(printer.address)
        open(headset, printer)

        // The bonded set has no fixed order, so the headset's row is found by its text.
        confirm(R.id.listViewPaired, rows(R.id.listViewPaired).indexOf("Casti\n11:22:33:44:55:66"))
        // Unpairing the headset leaves the saved printer address alone.
        assertEquals("00:80:77:31:01:07", SharedPreferencesHelper.brotherMacAddress)

        // With the headset gone the printer is the only row, at position 0; unpairing it also
        // clears the saved address to an empty string.
        confirm(R.id.listViewPaired, 0)
        assertEquals(emptyList<String>(), rows(R.id.listViewPaired))
        assertEquals("", SharedPreferencesHelper.brotherMacAddress)
    }

    @Test
    fun theButtonsSwitchBluetoothAskForDiscoveryAndShowInfo() {
        // Starts disabled, so the on button has something to change.
        shadowOf(adapter).setEnabled(false)
        open()
        click(R.id.buttonOn)
        assertTrue(adapter.isEnabled)
        click(R.id.buttonOff)
        assertFalse(adapter.isEnabled)

        // The result is discarded; the single() below expects only the discoverable request to
        // come after this call.
        startedActivities()
        click(R.id.buttonDesc)
        val discoverable = startedActivities().single()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.action)
        // Discoverability is asked for 300 seconds.
        assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0))

        click(R.id.buttonInfo)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(screen.getString(R.string.bluetooth_info_message), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
    }

    @Test
    fun theLocationPermissionIsAskedAgainFromTheDeniedSnackbar() {
        open()
        val permission = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Answers the screen's request code 542 with a denial, which should show the permission
        // snackbar.
        screen.onRequestPermissionsResult(542, permission, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(app.mainLooper).idle()
        val decor = screen.window.decorView
        assertEquals(screen.getString(R.string.snackbar_permission_message), decor.findViewById<TextView>(MaterialR.id.snackbar_text).text.toString())
        val request = shadowOf(screen).lastRequestedPermission
        decor.findViewById<TextView>(MaterialR.id.snackbar_action).performClick()
        // A new request object means the snackbar's action asked again, not just showed a message.
        assertTrue(request !== shadowOf(screen).lastRequestedPermission)

        screen.onRequestPermissionsResult(542, permission, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(app.mainLooper).idle()
        val granted = ArrayList<android.view.View>()
        // findViewsWithText matches by text content; exactly one view in the window shows the
        // granted message.
        decor.findViewsWithText(granted, screen.getString(R.string.snackbar_permission_granted_labels_message), android.view.View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, granted.size)
    }
}

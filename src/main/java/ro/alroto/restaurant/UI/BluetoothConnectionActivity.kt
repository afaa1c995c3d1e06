/*
 * Shows two lists, bonded devices and devices found by discovery, and lets the user pair, unpair,
 * switch Bluetooth on or off, request discoverability or read an info dialog. onCreate finds the
 * views and builds the adapters. onStart refills the bonded list, attaches one shared click
 * listener to every button and registers a receiver, which onStop unregisters, so discovery and
 * bond events arrive only between those two callbacks. Each list keeps a string row list and a
 * device list whose indices must stay aligned, because the click handlers look up the device by
 * the tapped row position. Pairing saves the device's MAC address in shared preferences, and
 * unpairing clears it when it matches.
 */
package ro.alroto.restaurant.UI

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.android.material.snackbar.Snackbar

import ro.alroto.restaurant.Helper.SharedPreferencesHelper.INSTANCE as SharedPreferencesHelper
import ro.alroto.restaurant.R
import ro.alroto.restaurant.RequestPermissions

class BluetoothConnectionActivity : Activity(), RequestPermissions {

    internal var listViewDetected: ListView? = null
    internal var listViewPaired: ListView? = null
    /**
     * Adapter for the bonded list; it is built on arrayListPaired, so rows are added to or removed
     * from that list and then shown with notifyDataSetChanged.
     */
    internal var adapter: ArrayAdapter<String>? = null
    /**
     * Rows for discovered devices, one name and address string per entry of
     * arrayListBluetoothDevices, at the same index.
     */
    internal var detectedAdapter: ArrayAdapter<String>? = null
    internal var listItemClicked: ListItemClicked? = null
    private var clicked: ButtonClicked? = null
    internal var listItemClickedOnPaired: ListItemClickedOnPaired? = null
    internal var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Device picked in the last confirmed dialog; both list click handlers overwrite it before
     * using it.
     */
    internal var bdDevice: BluetoothDevice? = null
    internal var bdClass: BluetoothClass? = null
    internal var arrayListPaired: ArrayList<String>? = ArrayList()
    /**
     * Discovered devices in the same order as the rows of detectedAdapter.
     */
    internal var arrayListBluetoothDevices: ArrayList<BluetoothDevice>? = null
    /**
     * Bonded devices in the same order as the strings in arrayListPaired.
     */
    internal var arrayListPairedBluetoothDevices: ArrayList<BluetoothDevice>? = ArrayList()
    internal var buttonSearch: Button? = null
    internal var buttonOn: Button? = null
    internal var buttonOff: Button? = null
    internal var buttonDesc: Button? = null
    internal var buttonInfo: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bluetooth_connection)

        // Asks for the permissions this screen needs as soon as it opens; the answer comes back
        // through onRequestPermissionsResult.
        willCheckPermissions(this, RequestPermissions.PERMISSIONS_ADD_BLUETOOTH_PRINTER)

        listViewDetected = findViewById<ListView>(R.id.listViewDetected)
        listViewPaired = findViewById<ListView>(R.id.listViewPaired)
        buttonSearch = findViewById<Button>(R.id.buttonSearch)
        buttonOn = findViewById<Button>(R.id.buttonOn)
        buttonDesc = findViewById<Button>(R.id.buttonDesc)
        buttonOff = findViewById<Button>(R.id.buttonOff)
        buttonInfo = findViewById<Button>(R.id.buttonInfo)

        // These lists are created again, replacing the ones from the field initializers, so the
        // adapters below are built on these instances.
        arrayListPaired = ArrayList()
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        clicked = ButtonClicked()
        arrayListPairedBluetoothDevices = ArrayList()
        listItemClickedOnPaired = ListItemClickedOnPaired()
        arrayListBluetoothDevices = ArrayList()

        if (arrayListPaired != null)
            adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arrayListPaired!!)

        // No backing list is given here, so rows go in through detectedAdapter.add and are emptied
        // with detectedAdapter.clear.
        detectedAdapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice)
        listViewDetected?.adapter = detectedAdapter

        listItemClicked = ListItemClicked()
        detectedAdapter?.notifyDataSetChanged()

        listViewPaired?.adapter = adapter

    }

    override fun onStop() {
        super.onStop()
        // Balances the registerReceiver call in onStart; unregistering a receiver that is not
        // registered throws, so the two calls must stay paired.
        unregisterReceiver(bluetoothReceiver)
    }

    override fun onStart() {
        super.onStart()

        // Refreshed on every start so bonds made or removed outside this screen show up.
        getPairedDevices()
        // One ButtonClicked instance serves all five buttons and picks the action by view id.
        buttonOn?.setOnClickListener(clicked)
        buttonSearch?.setOnClickListener(clicked)
        buttonDesc?.setOnClickListener(clicked)
        buttonOff?.setOnClickListener(clicked)
        buttonInfo?.setOnClickListener(clicked)
        listViewDetected?.onItemClickListener = listItemClicked
        listViewPaired?.onItemClickListener = listItemClickedOnPaired

        val filter = IntentFilter()
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        // Bond changes are received as well, so the bonded list is rebuilt once a pairing
        // requested here completes.
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)

        registerReceiver(bluetoothReceiver, filter)
    }

    /**
     * Handles discovery results and bond changes. It is registered in onStart and unregistered in
     * onStop.
     */
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            //Finding devices
            if (BluetoothDevice.ACTION_FOUND == action) {
                // Cleared below when the found device's address is already listed.
                var available = true

                val device = intent.getParcelableExtra<BluetoothDevice>(
                    BluetoothDevice.EXTRA_DEVICE)

                //Adding the new device to the array of devices depending on the size of the list
                if (arrayListBluetoothDevices!!.size < 1)
                {
                    // With an empty list there is nothing to compare against, so the device is
                    // added directly.
                    detectedAdapter?.add(device!!.name + "\n" + device.address)
                    arrayListBluetoothDevices!!.add(device)
                    detectedAdapter?.notifyDataSetChanged()
                }
                else
                {
                    // Linear search by MAC address, because discovery can report the same device
                    // more than once; a second report of an address already in the list sets
                    // available to false and adds no row.
                    for (i in arrayListBluetoothDevices!!.indices)
                    {
                        if (device?.address == arrayListBluetoothDevices!![i].address)
                        {
                            available = false
                        }

                    }

                    if(available)
                    {
                        // The row and the device are appended together so row i of
                        // listViewDetected maps to arrayListBluetoothDevices[i].
                        detectedAdapter?.add(device!!.name + "\n" + device.address)
                        arrayListBluetoothDevices?.add(device)
                        detectedAdapter?.notifyDataSetChanged()
                    }
                }

            }

            //Check if pairing went well
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED == action)
            {

                var btDevice: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                // Intermediate states such as BOND_BONDING match neither branch and produce no
                // message.
                if(btDevice != null && btDevice.bondState == BluetoothDevice.BOND_BONDED)
                {
                    // Rebuilding from bondedDevices replaces the row that addDeviceToPairedList
                    // appended when pairing was requested.
                    getPairedDevices()
                    Toast.makeText(this@BluetoothConnectionActivity, resources.getText(R.string.bluetooth_pair_successful_message), Toast.LENGTH_SHORT).show()
                }
                //When unpair was done
                else if (btDevice != null && btDevice.bondState == BluetoothDevice.BOND_NONE)
                {
                    // The bonded list isn't rebuilt here; the unpair dialog has already removed
                    // the row at its position.
                    Toast.makeText(this@BluetoothConnectionActivity, resources.getText(R.string.bluetooth_unpair_successful_message), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    //Listing the paired devices
    private fun getPairedDevices() {

        if (adapter != null)
            // adapter was built on arrayListPaired, so clearing it empties that list too; the
            // device list is cleared alongside so both restart at index 0.
            adapter!!.clear()
        arrayListPairedBluetoothDevices?.clear()

        //Updating
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }

        if (bluetoothAdapter != null) {
            val pairedDevices = bluetoothAdapter!!.bondedDevices

            //Adding the devices to the array
            if (pairedDevices.size > 0) {
                // Each bonded device adds a row and its device object at the same index, the
                // alignment ListItemClickedOnPaired relies on.
                for (device in pairedDevices) {
                    if (arrayListPaired != null) {
                        arrayListPaired!!.add(device.name + "\n" + device.address)
                    }
                    if (arrayListPairedBluetoothDevices != null) {
                        arrayListPairedBluetoothDevices!!.add(device)
                    }
                }
            }
            if (adapter != null) {
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Appends a row and its device to the bonded lists without asking the system;
     * notifyDataSetChanged is needed because the row goes into the backing list, not through the
     * adapter.
     */
    fun addDeviceToPairedList(btDevice: BluetoothDevice)
    {
        if (arrayListPaired != null) {
            arrayListPaired!!.add(btDevice.name + "\n" + btDevice.address)
        }
        arrayListPairedBluetoothDevices?.add(btDevice)
        adapter?.notifyDataSetChanged()
    }

    //Bluetooth connection
    private fun connect(bdDevice: BluetoothDevice): Boolean {
        var bool = false
        try {
            Log.i("Log", "service method is called ")
            val cl = Class.forName("android.bluetooth.BluetoothDevice")
            val par = arrayOfNulls<Class<*>>(0)
            val method = cl.getMethod("createBond", *par)
            bool = method.invoke(bdDevice) as Boolean
        } catch (e: Exception) {
            Log.i("Log", "Inside catch of serviceFromDevice Method")
            e.printStackTrace()
        }

        return bool
    }

    /**
     * Handles taps on the found list: the row position indexes arrayListBluetoothDevices, and a
     * yes in the dialog asks to pair with that device.
     */
    inner class ListItemClicked : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            bdDevice = arrayListBluetoothDevices!![position]
            Log.i("Log", "The device : " + bdDevice)

            val alertDialog = AlertDialog.Builder(this@BluetoothConnectionActivity)
            alertDialog.setTitle(getString(R.string.bluetooth_dialog_pair_title, bdDevice?.name))
            alertDialog.setPositiveButton(resources.getString(R.string.yes), DialogInterface.OnClickListener { dialog, which ->
                var connected = false
                try {
                    if (bdDevice != null) {
                        // createBond saves the device's address before it asks to pair.
                        connected = createBond(bdDevice!!)
                        if(connected)
                        {
                            // The row and its device are added here at the same position. Both
                            // lists are rebuilt when BOND_BONDED arrives.
                            addDeviceToPairedList(bdDevice!!)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                Log.i("Log", "The bond is created: " + connected)
            })

            alertDialog.setNegativeButton(resources.getString(R.string.no), DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
            alertDialog.show()
        }
    }

    @Throws(Exception::class)
    fun removeBond(btDevice: BluetoothDevice): Boolean {
        val btClass = Class.forName("android.bluetooth.BluetoothDevice")
        val removeBondMethod = btClass.getMethod("removeBond")

        return removeBondMethod.invoke(btDevice) as Boolean
    }

    @Throws(Exception::class)
    fun createBond(btDevice: BluetoothDevice): Boolean {

        SharedPreferencesHelper.saveBrotherMacAddress(btDevice.address)
        val btClass = Class.forName("android.bluetooth.BluetoothDevice")
        val createBondMethod = btClass.getMethod("createBond")

        return createBondMethod.invoke(btDevice) as Boolean
    }

    /**
     * Handles taps on the bonded list; the device is read from arrayListPairedBluetoothDevices at
     * the tapped position only after the user confirms.
     */
    inner class ListItemClickedOnPaired : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            val alertDialog = AlertDialog.Builder(this@BluetoothConnectionActivity)
            alertDialog.setTitle(resources.getString(R.string.bluetooth_dialog_unpair_title))
            alertDialog.setPositiveButton(resources.getString(R.string.yes), DialogInterface.OnClickListener { dialog, which ->
                bdDevice = if (arrayListPairedBluetoothDevices != null) arrayListPairedBluetoothDevices!![position] else null
                try {
                    if (bdDevice != null) {
                        val removed = removeBond(bdDevice!!)
                        if (removed) {
                            // The stored address is cleared only when it belongs to the device
                            // just unpaired, so an address saved for another device stays.
                            if (bdDevice!!.address == SharedPreferencesHelper.getBrotherMacAddress()) {
                                SharedPreferencesHelper.removeBrotherMacAddress()
                            }
                            // The same index is removed from both lists to keep them aligned; for
                            // example, unpairing row 1 of three leaves the old row 2 at index 1 in
                            // both.
                            arrayListPaired?.removeAt(position)
                            arrayListPairedBluetoothDevices?.removeAt(position)
                            if (adapter != null) {
                                adapter!!.notifyDataSetChanged()
                            }
                        }
                        Log.i("Log", "Removed" + removed)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })

            alertDialog.setNegativeButton(resources.getString(R.string.no), DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
            alertDialog.show()

        }
    }

    inner class ButtonClicked : View.OnClickListener {

        override fun onClick(view: View) {

            // Dispatches on the id of the clicked view; ids not listed here do nothing.
            when (view.getId()) {
                R.id.buttonOn -> onBluetooth()
                R.id.buttonSearch ->
                {

                    // Old results are dropped before discovery starts, so the found rows and their
                    // device list restart empty and stay aligned.
                    arrayListBluetoothDevices?.clear()
                    detectedAdapter?.clear()
                    detectedAdapter?.notifyDataSetChanged()
                    startSearching()
                    // Also refreshes the bonded list so it matches the system's current bonds.
                    getPairedDevices()
                }
                R.id.buttonDesc -> makeDiscoverable()
                R.id.buttonOff -> offBluetooth()
                R.id.buttonInfo -> showInfo()
            }

        }
    }

    private fun startSearching() {

        Log.i("Log", "in the start searching method")

        if (bluetoothAdapter != null) {
            // startDiscovery returns at once; each device found arrives later as ACTION_FOUND in
            // bluetoothReceiver, only while it is registered.
            bluetoothAdapter!!.startDiscovery()
        }
    }

    private fun onBluetooth() {

        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter!!.isEnabled) {
                // enable only starts turning the radio on; the adapter state changes later, after
                // this log line.
                bluetoothAdapter!!.enable()

                Log.i("Log", "Bluetooth is Enabled")
            }
        }
    }

    private fun offBluetooth()
    {
        // Nothing happens when there is no adapter or Bluetooth is already off.
        if(bluetoothAdapter != null && bluetoothAdapter!!.isEnabled)
        {
            bluetoothAdapter!!.disable()
        }
    }

    private fun makeDiscoverable() {
        val discoverableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
        // The duration is in seconds, so 300 asks for five minutes; the system shows its own
        // prompt before the device becomes discoverable.
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300)
        startActivity(discoverableIntent)
        Log.i("Log", "Discoverable ")
    }

    private fun showInfo()
    {
        // A plain dialog with a single OK button that only dismisses it.
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(resources.getString(R.string.bluetooth_info_title))
        dialog.setMessage(R.string.bluetooth_info_message)
        dialog.setPositiveButton(resources.getString(R.string.ok), DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
        dialog.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result to handleOnRequestPermissionsResult from RequestPermissions.
        handleOnRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    //Permission was denied
    override fun onPermissionsDenied(type: Int) {
        // Only PERMISSIONS_ADD_BLUETOOTH_PRINTER is handled; other types fall through with no
        // effect.
        when (type) {
            // The indefinite snackbar stays until the user acts, and its action repeats the request.
            RequestPermissions.PERMISSIONS_ADD_BLUETOOTH_PRINTER -> Snackbar.make(
                window.decorView.rootView, resources.getString(R.string.snackbar_permission_message), Snackbar.LENGTH_INDEFINITE
            )
                .setAction(resources.getString(R.string.allow)) { willCheckPermissions(
                    this,
                    RequestPermissions.PERMISSIONS_ADD_BLUETOOTH_PRINTER
                ) }
                .show()
        }
    }

    override fun onPermissionsGranted(type: Int) {
        when (type) {
            // LENGTH_LONG lets the confirmation dismiss itself, unlike the indefinite snackbar
            // shown on denial.
            RequestPermissions.PERMISSIONS_ADD_BLUETOOTH_PRINTER -> Snackbar.make(
                window.decorView.rootView,
                resources.getString(R.string.snackbar_permission_granted_labels_message),
                Snackbar.LENGTH_LONG
            )
                .show()
        }
    }
}

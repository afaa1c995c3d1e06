/*
 * A device admin receiver that logs when lock task (kiosk) mode is about to end. It also builds
 * the ComponentName that refers to itself.
 */
package ro.alroto.restaurant

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

class ECMDeviceAdminReceiver : DeviceAdminReceiver() {

    /**
     * Called prior to the device exiting kiosk mode.
     */
    override fun onLockTaskModeExiting(context: Context?, intent: Intent?) {
        super.onLockTaskModeExiting(context, intent)
        Log.d(TAG, "onLockTaskModeExiting: $intent")
    }

    companion object {
        private val TAG = ECMDeviceAdminReceiver::class.java.simpleName
        fun getComponentName(context: Context): ComponentName {
            // Any context works, because the name is built from the application context's package
            // plus this class.
            return ComponentName(context.applicationContext, ECMDeviceAdminReceiver::class.java)
        }
    }

}

/*
 * Starts the app's splash screen when the device finishes booting or reboots. Any other broadcast
 * action is logged as unexpected and ignored.
 */
package ro.alroto.restaurant

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import ro.alroto.restaurant.UI.SplashActivity

class RunOnStartupReceiver : BroadcastReceiver() {
    companion object {
        private val TAG = RunOnStartupReceiver::class.java.simpleName
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, intent.action)
        if (intent.action != Intent.ACTION_BOOT_COMPLETED
            && intent.action != Intent.ACTION_REBOOT) {
            Log.e(TAG, "Received unexpected intent " + intent.toString())
            return
        }
        // Start our application when the device boots.
        val localIntent = Intent(context, SplashActivity::class.java)
        // A broadcast receiver is not an activity, so starting one from its context needs a new
        // task.
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(localIntent)
    }

}

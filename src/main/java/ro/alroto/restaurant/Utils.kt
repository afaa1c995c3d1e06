/*
 * Shared helpers. They check connectivity, counting device Doze as offline. They also play the
 * new-order sound after making sure the volume is loud enough.
 */
package ro.alroto.restaurant

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.Build
import android.os.PowerManager

object Utils {

    fun isNetworkConnected(context: Context?): Boolean {
        // In Doze the result is false without asking ConnectivityManager. A null context or no
        // active network also gives false.
        return if (!isDozing(context)) {
            val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val netInfo = cm?.activeNetworkInfo
            null != netInfo && netInfo.isConnected
        } else false
    }

    private fun isDozing(context: Context?): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val powerManager = context?.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // Before Android M there is no Doze mode, so this is always false there.
            return null != powerManager && powerManager.isDeviceIdleMode
        }
        return false
    }

    fun playMediaSound(context: Context) {
        setupVolume(context, AudioManager.STREAM_MUSIC)
        val mp = MediaPlayer.create(context, R.raw.new_order)
        // The player releases itself when the sound ends. If create returns null, nothing is
        // played.
        mp?.setOnCompletionListener { it.release() }
        mp?.start()
    }

    fun setupVolume(context: Context, streamType: Int) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val volume = audioManager?.getStreamVolume(streamType) ?: 0
        val maxVolume = audioManager?.getStreamMaxVolume(streamType) ?: 0
        // Integer math: with max 15 and current 6, 6 < 7, so the volume is set to 15/4*3 = 9. A
        // missing AudioManager gives 0 < 0, which changes nothing.
        if (volume < (maxVolume / 2)) {
            try {
                audioManager?.setStreamVolume(
                    streamType, maxVolume / 4 * 3, 0
                )
            } catch (e: SecurityException) {
                // If the volume change is refused, the stack trace is printed and the sound still
                // plays at the current volume.
                e.printStackTrace()
            }
        }
    }
}

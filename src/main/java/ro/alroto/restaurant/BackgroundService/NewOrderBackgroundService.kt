/*
 * Keeps a foreground service alive that polls for new orders through a presenter and turns the
 * results into notifications. onCreate builds the presenter (passing itself as the
 * BackgroundServiceView whose newOrders and showError it implements), registers a connectivity
 * receiver and subscribes to EventBus. onStartCommand shows the persistent notification and
 * resumes the presenter. Order counts are written back into the restaurants stored in
 * SharedPreferencesHelper, and an EventBus Error event shows a separate error notification with id
 * 572, which showNewOrderNotification cancels. onDestroy undoes each registration made in
 * onCreate.
 */
package ro.alroto.restaurant.BackgroundService

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat

import com.google.gson.Gson

import java.io.File
import java.util.Random

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import ro.alroto.restaurant.APIService.Model.NewOrdersResponseModel
import ro.alroto.restaurant.APIService.Model.RestaurantResponseModel
import ro.alroto.restaurant.Application
import ro.alroto.restaurant.Helper.SharedPreferencesHelper.INSTANCE as SharedPreferencesHelper
import ro.alroto.restaurant.R
import ro.alroto.restaurant.UI.SplashActivity
import ro.alroto.restaurant.Utils

class NewOrderBackgroundService : Service(), BackgroundServiceView {

    /**
     * Created in onCreate and recreated by restartPresenter if it is ever null.
     */
    private var presenter: BackgroundServicePresenterImpl? = null
    /**
     * Kept in a field so onDestroy can unregister the same receiver instance.
     */
    private var networkReceiver: BroadcastReceiver? = null

    companion object {

        internal val TAG = NewOrderBackgroundService::class.java.simpleName
        /**
         * Drawn once when the companion is initialised, so the foreground notification keeps one
         * id for the life of the process; the value lies in 0 until Integer.MAX_VALUE - 1.
         */
        private val UNIQUE_CODE = Random().nextInt(Integer.MAX_VALUE)
    }

    /**
     * Returns a bare Binder with no interface, so a bound client gets nothing to call.
     */
    override fun onBind(intent: Intent): IBinder {
        return Binder()
    }

    override fun onCreate() {
        super.onCreate()

        // Built before the receiver is registered, so a broadcast that arrives early finds a
        // presenter to resume.
        presenter = BackgroundServicePresenterImpl(this)

        registerReceiver()

        // EventBus throws if the same subscriber registers twice, so the check keeps a repeated
        // onCreate from failing.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    private fun registerReceiver() {
        networkReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.d(TAG, "onReceive: $intent")
                if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION || intent.action == WifiManager.WIFI_STATE_CHANGED_ACTION) {
                    // When the network is back, polling is resumed through the presenter; when it
                    // is lost, only a toast is shown.
                    if (Utils.isNetworkConnected(context)) restartPresenter()
                    else Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
                }
            }
        }

        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(networkReceiver, filter)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY below lets the system recreate the service after killing it, and it then
        // calls this with a null intent, which is why intent is nullable.
        super.onStartCommand(intent, flags, startId)

        // The notification goes up first, so the service is in the foreground before any other
        // work runs.
        showNotification()

        val restaurants = SharedPreferencesHelper.restaurants
        if (restaurants.isNullOrEmpty()) {
            stopForeground(true)
            stopSelf()
        }

        // Runs on every start command and also from the receiver, so the presenter can be resumed
        // several times.
        restartPresenter()

        return Service.START_STICKY
    }

    private fun restartPresenter() {
        if (presenter == null) presenter = BackgroundServicePresenterImpl(this)
        presenter?.onResume()
    }

    private fun showNotification() {
        // Passing false turns the badge off on the channel this builder uses.
        val builder = getNotificationBuilder(false)

        val notificationIntent = Intent(this, SplashActivity::class.java)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // Uses request code 0 and no flags; tapping opens SplashActivity on top of a cleared
        // stack.
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)

        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.background_service))
                .setSound(null)
                .setContentIntent(pendingIntent)
        // Notification accent colour is only set from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setColor(ContextCompat.getColor(this, R.color.colorAccent))

        // Move service to foreground
        startForeground(UNIQUE_CODE, builder.build())
    }

    /**
     * Builds a notification on the shared background channel. The sound is the bundled raw
     * resource unless isSystemSound is set, in which case it is the default notification ringtone.
     * From Android O on, the channel is created with high importance, red lights and vibration,
     * and the custom sound goes on the channel. On older versions, builder.setSound decides what
     * plays.
     */
    private fun getNotificationBuilder(showBadge: Boolean, isSystemSound: Boolean = false): NotificationCompat.Builder {
        val channelId = getString(R.string.background_notification_channel_id)

        val builder = NotificationCompat.Builder(this, channelId)
        val soundUri = if (!isSystemSound) Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + File.separator + R.raw.notification_sound) else RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // System UI plays notification sounds, so it is granted read access to the URI.
        grantUriPermission("com.android.systemui", soundUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

            val channel = NotificationChannel(channelId, getString(R.string.background_notification_channel_name), NotificationManager.IMPORTANCE_HIGH)
            channel.setShowBadge(showBadge)

            val audioAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                    .build()

            // With the system sound, no sound is set on the channel, so the channel keeps the
            // default sound.
            if (!isSystemSound) channel.setSound(soundUri, audioAttributes)
            channel.lightColor = Color.RED
            channel.enableLights(true)
            channel.enableVibration(true)

            notificationManager?.createNotificationChannel(channel)
        }

        builder.setSound(soundUri)

        return builder
    }

    /**
     * While the app is active, each entry's count is copied onto the stored restaurant with the
     * same ecmKey, and the whole list is posted on EventBus. Entries with no matching restaurant
     * are skipped. Notifications are shown whether or not the app is active.
     */
    override fun newOrders(list: List<NewOrdersResponseModel>) {

        val application = Application.getInstance()
        if (application.isActive) {
            for (newOrdersResponseModel in list) {
                // Read again for each entry, because addRestaurant on the previous pass rewrote
                // the stored list.
                val restaurants = SharedPreferencesHelper.restaurants

                if (restaurants != null) {
                    val restaurantResponseModel = restaurants.firstOrNull { it.ecmKey == newOrdersResponseModel.key }

                    if (restaurantResponseModel != null) {
                        restaurantResponseModel.newOrdersCount = newOrdersResponseModel.ordersCount
                        SharedPreferencesHelper.addRestaurant(restaurantResponseModel)
                    }
                }
            }
            EventBus.getDefault().post(list)
        }

        for (newOrdersResponseModel in list) {
            showNewOrderNotification(newOrdersResponseModel)
        }
    }

    /**
     * Shows or replaces one ongoing notification per restaurant. Nothing is shown if no stored
     * restaurant has the entry's ecmKey.
     */
    private fun showNewOrderNotification(newOrdersResponseModel: NewOrdersResponseModel) {
        val restaurants = SharedPreferencesHelper.restaurants
        val restaurantResponseModel: RestaurantResponseModel? = restaurants?.firstOrNull { it.ecmKey == newOrdersResponseModel.key }

        if (restaurantResponseModel != null) {
            val builder = getNotificationBuilder(true)

            // Set up notification stream volume
            Utils.setupVolume(this, AudioManager.STREAM_NOTIFICATION)

            restaurantResponseModel.newOrdersCount = newOrdersResponseModel.ordersCount
            SharedPreferencesHelper.addRestaurant(restaurantResponseModel)

            // Show notification
            val notificationIntent = Intent(this, SplashActivity::class.java)
            // The matched restaurant travels to SplashActivity as Gson JSON under the "restaurant"
            // extra.
            notificationIntent.putExtra("restaurant", Gson().toJson(restaurantResponseModel))
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            var notificationId = 328
            // For example, navigationId 7 gives id 335, while 0 or a negative value gives 328.
            // Restaurants sharing an id replace each other's notification.
            if (restaurantResponseModel.navigationId > 0) notificationId += restaurantResponseModel.navigationId

            // The same id is also put into the extras.
            notificationIntent.putExtra("notification_id", notificationId)

            val stackBuilder = TaskStackBuilder.create(this)
            // Builds the back stack from the parent that the manifest declares for SplashActivity.
            stackBuilder.addParentStack(SplashActivity::class.java)
            stackBuilder.addNextIntent(notificationIntent)

            // Uses the notification id as the request code, so each restaurant keeps its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras.
            val pendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT)
            builder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(restaurantResponseModel.restaurant?.name ?: getString(R.string.app_name))
                    .setContentText(getString(R.string.new_orders_message_format, newOrdersResponseModel.ordersCount))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(pendingIntent)
                    .setDefaults(0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setColor(ContextCompat.getColor(this, R.color.colorAccent))

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            val notification = builder.build()

            // Removes the error notification posted by onActionEvent once orders arrive again.
            notificationManager?.cancel(572)

            Log.d(TAG, "NEW_ORDERS_NOTIFICATION_ID $notificationId")

            notificationManager?.notify(notificationId, notification)
        }
    }

    override fun showError(message: String?) {
        Log.d(TAG, "showError $message")
    }

    /**
     * Runs on an EventBus background thread. Repeated errors reuse id 572, so they replace a
     * single auto-cancelling notification that plays the system default sound.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onActionEvent(error: Error) {

        val builder = getNotificationBuilder(true, true)

        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.error_new_orders_title))
                .setContentText(getString(R.string.error_new_orders_message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(0)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        val notification = builder.build()

        Log.d(TAG, "NEW_ORDERS_ERROR_NOTIFICATION_ID 572")

        notificationManager?.notify(572, notification)
    }

    override fun onDestroy() {
        // Passing true also removes the foreground notification.
        stopForeground(true)

        presenter?.onDestroy()
        // Balances the registerReceiver call made in onCreate.
        unregisterReceiver(networkReceiver)

        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)

        super.onDestroy()
    }
}

package ro.alroto.restaurant

import android.app.Activity
import android.os.Bundle

/**
 * The app's process: getInstance() serves the helpers that have no context of their own, and
 * isActive says whether one of the app's activities is in the foreground.
 */
class Application : android.app.Application(), android.app.Application.ActivityLifecycleCallbacks {

    var isActive = false
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        isActive = true
    }

    override fun onActivityPaused(activity: Activity) {
        isActive = false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private lateinit var instance: Application

        @JvmStatic
        fun getInstance(): Application = instance
    }
}

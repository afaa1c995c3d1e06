/*
 * Entry screen that first saves any restaurant JSON passed in the launch intent, then asks Google
 * Play for an immediate in-app update. Every update outcome ends in setupActivity: no update, a
 * failed check, or a finished or cancelled flow. setupActivity opens MainActivity when the saved
 * restaurant has a user token, otherwise LoginActivity, forwards the intent extras and finishes
 * this screen.
 */
package ro.alroto.restaurant.UI

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ro.alroto.restaurant.APIService.Model.RestaurantResponseModel
import ro.alroto.restaurant.Helper.SharedPreferencesHelper.INSTANCE as SharedPreferencesHelper
import ro.alroto.restaurant.R
import ro.alroto.restaurant.UI.Login.LoginActivity

class SplashActivity : BaseActivity() {

    companion object {
        private val TAG = SplashActivity::class.java.simpleName
        private const val UPDATE_REQUEST_CODE = 1111
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkIntentData(intent)
        checkUpdate()
    }

    private fun checkUpdate() {
        // Creates instance of the manager.
        val appUpdateManager = AppUpdateManagerFactory.create(this)

        // Returns a task that you use to check for an update.
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        // Only an available update that allows the IMMEDIATE type starts the update flow, and its
        // outcome returns through onActivityResult with UPDATE_REQUEST_CODE; any other case
        // continues at once.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    // Only an immediate update is applied
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

                // Request the update.
                appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.IMMEDIATE,
                        this,
                        UPDATE_REQUEST_CODE)

            }else{
                setupActivity()
            }
        }
        appUpdateInfoTask.addOnFailureListener {
            setupActivity()
        }
    }

    /**
     * A null, blank or null-parsing "restaurant" extra leaves the stored restaurant unchanged;
     * Gson throws on malformed JSON.
     */
    private fun checkIntentData(intent: Intent?) {
        val restaurantString = intent?.extras?.getString("restaurant")
        Log.d(TAG, "restaurant $restaurantString")
        restaurantString?.let {
            if (!it.isBlank()) {
                val restaurantType = object : TypeToken<RestaurantResponseModel>() {}.type
                val restaurant = Gson().fromJson<RestaurantResponseModel>(it, restaurantType)

                if (restaurant != null) {
                    SharedPreferencesHelper.saveSelectedRestaurant(restaurant)
                }
            }
        }
    }

    /**
     * Parses again here so that a restaurant delivered while this activity is alive is still
     * saved.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        checkIntentData(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == UPDATE_REQUEST_CODE) {
            // A failed or cancelled update only shows a toast, and setupActivity runs either way.
            if (resultCode != Activity.RESULT_OK) {
                Log.d(TAG, "Update flow failed! Result code: $resultCode")
                Toast.makeText(this, R.string.update_error_message, Toast.LENGTH_LONG).show()
            }
            setupActivity()
        } else
            super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The token check reads what checkIntentData saved, so that has to run first. The extras are
     * forwarded so the next screen sees the same launch data.
     */
    private fun setupActivity() {
        var destination: Class<*> = LoginActivity::class.java
        if (SharedPreferencesHelper.getSelectedRestaurant()?.userToken != null) {
            destination = MainActivity::class.java
        }
        goToActivity(destination, intent?.extras)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition()
        } else {
            finish()
        }
    }
}

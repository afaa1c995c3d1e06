/*
 * Base screen for the app's activities. onCreate looks up the optional progress, content and
 * toolbar views, keeps the window full-screen, awake and shown over the lock screen, and connects
 * the printer service through AidlUtil. Every onResume runs provisionOwner, which either pins the
 * app in lock-task mode or asks the user to make it a device admin, and onBackPressed leaves
 * lock-task mode again. Subclasses use goToActivity and upToActivity to navigate, showProgress to
 * swap the content for a spinner, and handleApiError to show alerts.
 */
package ro.alroto.restaurant.UI

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.sunmi.printerhelper.utils.AidlUtil
import ro.alroto.restaurant.ECMDeviceAdminReceiver
import ro.alroto.restaurant.Helper.AlertHelper.INSTANCE as AlertHelper
import ro.alroto.restaurant.R

open class BaseActivity : AppCompatActivity() {
    protected var toolbar: Toolbar? = null
        get() {
            if (field != null) {
                setSupportActionBar(field)
            }
            return field
        }

    private var keyguardManager: KeyguardManager? = null

    // properties
    protected var progressView: View? = null
    protected var contentLayout: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // properties
        progressView = findViewById(R.id.progress)
        // These lookups find only views that are already inflated when this runs; if a subclass
        // sets its layout after super.onCreate, all three stay null and the toolbar setup is
        // skipped.
        contentLayout = findViewById(R.id.contentLayout)
        toolbar = findViewById(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            enableBackArrow()
        }

        // keyguard service
        keyguardManager = getSystemService(KEYGUARD_SERVICE) as? KeyguardManager

        // turn screen and hide lock screen
        window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // From API 27 the activity methods replace the window flags, while older releases need the
        // flag set, including dismissing the keyguard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true)
            setShowWhenLocked(true)
        } else {
            window?.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            window?.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
            window?.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }

        AidlUtil.getInstance().connectPrinterService(this)
    }

    override fun onResume() {
        super.onResume()
        provisionOwner()
    }

    /**
     * Lock task needs two steps. An active admin that is also device owner whitelists its own
     * package, and startLockTask then runs only if the package is permitted. Without admin rights
     * it opens the system add-admin screen with request code 111. Because onResume calls this, the
     * prompt comes back each time the activity resumes until admin is granted.
     */
    protected fun provisionOwner() {
        val admin = ECMDeviceAdminReceiver.getComponentName(this)
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (dpm.isAdminActive(admin)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (dpm.isDeviceOwnerApp(packageName)) {
                    dpm.setLockTaskPackages(admin, arrayOf(packageName))
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (dpm.isLockTaskPermitted(packageName)) {
                    startLockTask()
                }
            }
        } else {
            val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
            startActivityForResult(intent, 111)
        }
    }

    private fun enableBackArrow() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    /**
     * Returns to classType while clearing the activities above it; if navigateUpTo returns false,
     * it starts classType as a new activity instead.
     */
    protected fun upToActivity(classType: Class<*>) {
        val upIntent = Intent(applicationContext, classType)
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (!navigateUpTo(upIntent)) {
            goToActivity(classType)
        }
    }

    /**
     * JvmOverloads gives Java callers the default parameters. With a requestCode the target starts
     * for a result on this activity; without one it starts from the application context, which
     * needs FLAG_ACTIVITY_NEW_TASK because that context has no task.
     */
    @JvmOverloads
    fun goToActivity(classType: Class<*>, data: Bundle? = null, requestCode: Int? = null) {
        val intent = Intent(applicationContext, classType)
        data?.let { intent.putExtras(data) }
        requestCode?.let {
            startActivityForResult(intent, it)
        } ?: applicationContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Visibility is set right away and again in each onAnimationEnd, so both views end in the
     * requested state. For example, show=true fades content toward alpha 0 and the progress view
     * toward 1.
     */
    fun showProgress(show: Boolean) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        contentLayout?.visibility = (if (show) View.GONE else View.VISIBLE)
        contentLayout?.animate()?.setDuration(shortAnimTime.toLong())?.alpha(
                if (show) 0f else 1f)?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                contentLayout?.visibility = (if (show) View.GONE else View.VISIBLE)
            }
        })

        progressView?.visibility = (if (show) View.VISIBLE else View.GONE)
        progressView?.animate()?.setDuration(shortAnimTime.toLong())?.alpha(
                if (show) 1f else 0f)?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                progressView?.visibility = (if (show) View.VISIBLE else View.GONE)
            }
        })
    }

    /**
     * Does nothing when no view has focus; HIDE_IMPLICIT_ONLY hides the keyboard only if it was
     * not shown explicitly.
     */
    fun hideSoftKeyboard() {
        val imm = this.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        this.currentFocus?.let {
            imm.hideSoftInputFromWindow(it.windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
        }
    }

    protected fun handleApiError(message: String?) {
        // A null message falls back to the generic error string resource.
        if (message != null) {
            AlertHelper.showErrorAlertWithMessage(message, this)
        } else {
            AlertHelper.showErrorAlertWithMessage(R.string.error_occurred_alert_message, this)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Any exception from stopLockTask is printed and swallowed, so back navigation still
        // completes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                stopLockTask()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}

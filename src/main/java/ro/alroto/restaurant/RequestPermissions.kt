/*
 * A mixin for activities that asks for runtime permissions by type. It routes the outcome to
 * onPermissionsGranted or onPermissionsDenied. The host first calls willCheckPermissions, which
 * requests only the permissions not yet granted, using a request code private to that type. The
 * host must then forward onRequestPermissionsResult to handleOnRequestPermissionsResult, which
 * maps the code back to the type. If nothing is missing, no request is made and neither callback
 * fires.
 */
package ro.alroto.restaurant

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

interface RequestPermissions {
    companion object {

        /**
         * The public type ids 0 to 2 each pair with a private request code from 540 to 542. These
         * codes are how results are told apart.
         */
        const val PERMISSIONS_LABELS = 0
        private const val REQUEST_CODE_ASK_PERMISSIONS_LABELS = 540

        const val PERMISSIONS_TEL = 1
        private const val REQUEST_CODE_ASK_PERMISSIONS_TEL = 541

        const val PERMISSIONS_ADD_BLUETOOTH_PRINTER = 2
        private const val REQUEST_CODE_ASK_PERMISSIONS_ADD_BLUETOOTH_PRINTER = 542
    }

    fun getRequiredSdkPermissions(type: Int): List<String> {
        return when (type) {
            PERMISSIONS_LABELS -> {
                listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            // This type needs no permissions, so willCheckPermissions never sends a request for
            // it.
            PERMISSIONS_TEL -> {
                emptyList()
            }
            PERMISSIONS_ADD_BLUETOOTH_PRINTER -> {
                listOf(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
            else -> emptyList()
        }
    }

    /**
     * Returns the required permissions that are not yet granted. The list is empty when all are
     * granted or the type is unknown.
     */
    fun shouldCheckPermissions(context: Context, type: Int): List<String> {
        val listPermissionsNeeded: MutableList<String> = ArrayList()
        getRequiredSdkPermissions(type).forEach {
            if (ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(it)
            }
        }

        return listPermissionsNeeded
    }

    fun willCheckPermissions(activity: Activity, type: Int) {
        val permissions = shouldCheckPermissions(activity, type)
        // Nothing is requested when the list is empty, and neither callback is called.
        if (permissions.isNotEmpty()){
            when (type) {
                PERMISSIONS_LABELS -> {
                    ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), REQUEST_CODE_ASK_PERMISSIONS_LABELS)
                }
                PERMISSIONS_TEL -> {
                    ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), REQUEST_CODE_ASK_PERMISSIONS_TEL)
                }
                PERMISSIONS_ADD_BLUETOOTH_PRINTER -> {
                    ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), REQUEST_CODE_ASK_PERMISSIONS_ADD_BLUETOOTH_PRINTER)
                }
            }
        }
    }

    fun onPermissionsGranted(type: Int)

    fun onPermissionsDenied(type: Int)

    fun handleOnRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        // An unknown request code calls no callback and returns true, so the return value alone
        // cannot tell a handled result from one that is not.
        when (requestCode) {
            REQUEST_CODE_ASK_PERMISSIONS_LABELS -> {
                // Walks from the last index down to 0 and stops at the first denial. For example,
                // [GRANTED, DENIED] fails at index 1 and returns false. An empty permissions array
                // skips the loop and is reported as granted.
                var i = permissions.size
                while (i-- > 0) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        onPermissionsDenied(PERMISSIONS_LABELS)
                        return false
                    }
                }
                onPermissionsGranted(PERMISSIONS_LABELS)
            }
            REQUEST_CODE_ASK_PERMISSIONS_TEL -> {
                var i = permissions.size
                while (i-- > 0) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        onPermissionsDenied(PERMISSIONS_TEL)
                        return false
                    }
                }
                onPermissionsGranted(PERMISSIONS_TEL)
            }
            REQUEST_CODE_ASK_PERMISSIONS_ADD_BLUETOOTH_PRINTER -> {
                var i = permissions.size
                while (i-- > 0) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        onPermissionsDenied(PERMISSIONS_ADD_BLUETOOTH_PRINTER)
                        return false
                    }
                }
                onPermissionsGranted(PERMISSIONS_ADD_BLUETOOTH_PRINTER)
            }
        }
        // True means every permission in a known request was granted, or the request code was not
        // one of these.
        return true
    }
}

/*
 * Bridge exposed to JavaScript in MainActivity's WebView. printPOS prints JSON text lines directly
 * through AidlUtil. print and printLabels hand a PDF URL to the activity's doStartPrintLabels
 * together with a mode string. printLabels first needs a saved Bluetooth MAC address; without one
 * it shows a dialog that can open BluetoothConnectionActivity.
 */
package ro.alroto.restaurant.UI

import android.app.AlertDialog
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sunmi.printerhelper.utils.AidlUtil
import ro.alroto.restaurant.APIService.Model.LinesModel
import ro.alroto.restaurant.Helper.SharedPreferencesHelper.INSTANCE as SharedPreferencesHelper
import ro.alroto.restaurant.R

/**
 * Javascript interface
 *
 * @param activity The activity whose WebView calls this interface
 */
class WebAppInterface(private val activity: MainActivity, private val listener: OnFinishedListener) {

    /**
     * Parse the lines sent from the WebView & print them on the POS printer
     *
     * @param lines the lines to print, as JSON
     */
    @JavascriptInterface
    fun printPOS(lines: String?) {
        Log.d(WebAppInterface::class.java.simpleName, "printPOS: $lines")
        // A null payload shows a toast instead of printing. A payload without a lines list prints
        // no text but still makes both trailing print3Line calls.
        lines?.let {
            val linesType = object : TypeToken<LinesModel>() {}.type
            val posLines = Gson().fromJson<LinesModel>(it, linesType)
            // Each line is printed with its own font size, alignment and bold flag, with a newline
            // added to its text.
            posLines?.lines?.forEach { line ->
                AidlUtil.getInstance().printText("${line.string}\n",
                        line.fontSize.toFloat(), line.align, line.bold.toBoolean(), false)
            }
            AidlUtil.getInstance().print3Line()
            AidlUtil.getInstance().print3Line()
        } ?: run {
            Toast.makeText(activity, R.string.printing_error_null_message, Toast.LENGTH_SHORT).show()
            Log.d("printPOS", "Called from WebView, lines is null")
        }
    }

    @JavascriptInterface
    fun print(pdfFileUrl: String) {
        // Passes the URL straight through in "custom" mode, with no check for a saved printer.
        activity.doStartPrintLabels(pdfFileUrl, "custom")
    }

    @JavascriptInterface
    fun printLabels(pdfFileUrl: String) {
        Log.d(WebAppInterface::class.java.simpleName, "printLabels: $pdfFileUrl")
        // isNullOrEmpty treats a missing address and an empty saved address the same, as no paired
        // printer.
        if (!SharedPreferencesHelper.getBrotherMacAddress().isNullOrEmpty()) {
            activity.doStartPrintLabels(pdfFileUrl, "brother")
        } else {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("Nu exista nicio imprimanta bluetooth imperecheata")
            builder.setMessage("Daca doresti sa imperechezi o noua imprimanta, apasa butonul de OK")
            // OK opens the pairing screen and cancel only dismisses; neither button retries this
            // print.
            builder.setPositiveButton("OK") { _, _ ->
                activity.goToActivity(BluetoothConnectionActivity::class.java)
            }
            builder.setNegativeButton("Anuleaza") { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            builder.create().show()
        }
    }
}

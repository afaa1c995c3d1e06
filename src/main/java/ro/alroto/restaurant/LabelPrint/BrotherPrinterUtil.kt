/*
 * Sets up a Brother label printer for Bluetooth and prints a PDF to it one page at a time on a
 * background thread. brotherSettings must run before printLabels, because it writes the model,
 * port, MAC address and label size into the printer. setupPrintDialog only styles a spinner
 * dialog. printLabels counts the pages on the caller's thread and then starts a worker thread. The
 * worker opens communication, prints each page and reports progress through dialogMessageCallback,
 * then closes communication and passes overall success to completionCallback. If an exception is
 * thrown, it closes communication and shows a toast instead, and completionCallback is never
 * called.
 */
package ro.alroto.restaurant.LabelPrint

import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import com.brother.ptouch.sdk.LabelInfo
import com.brother.ptouch.sdk.Printer
import com.brother.ptouch.sdk.PrinterInfo
import com.brother.ptouch.sdk.PrinterStatus

import ro.alroto.restaurant.ECMCallback
import ro.alroto.restaurant.Helper.SharedPreferencesHelper.INSTANCE as SharedPreferencesHelper
import ro.alroto.restaurant.R
import ro.alroto.restaurant.UI.MainActivity

object BrotherPrinterUtil {
    /**
     * The dialog cannot be cancelled by the user and shows no progress value, so the caller must
     * dismiss it.
     */
    fun setupPrintDialog(context: Context, pd: ProgressDialog) {
        pd.setMessage(context.getString(R.string.label_file_downloading))
        pd.isIndeterminate = true
        pd.setCancelable(false)
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER)
    }

    fun brotherSettings(activity: MainActivity?, brotherPrinter: Printer) {
        // The settings are changed on this object and take effect only when setPrinterInfo stores
        // it back at the end. The MAC address is read from saved preferences on every call.
        val printerInfo = brotherPrinter.printerInfo
        printerInfo.printerModel = PrinterInfo.Model.QL_820NWB
        brotherPrinter.setBluetooth(BluetoothAdapter.getDefaultAdapter())
        printerInfo.port = PrinterInfo.Port.BLUETOOTH
        printerInfo.macAddress = SharedPreferencesHelper.getBrotherMacAddress()
        // The label size is stored as the position of W62H29 in the QL700 label enum, not as the
        // enum value itself.
        printerInfo.labelNameIndex = LabelInfo.QL700.W62H29.ordinal
        printerInfo.orientation = PrinterInfo.Orientation.PORTRAIT
        printerInfo.printMode = PrinterInfo.PrintMode.FIT_TO_PAPER
        printerInfo.halftone = PrinterInfo.Halftone.THRESHOLD
        printerInfo.isAutoCut = false
        printerInfo.isCutAtEnd = false
        brotherPrinter.setPrinterInfo(printerInfo)
    }

    fun printLabels(
        context: Context,
        brotherPrinter: Printer,
        pdfPath: String,
        completionCallback: ECMCallback<Boolean?>,
        dialogMessageCallback: ECMCallback<String?>
    ) {
        // If the page count is 0 or negative, the loop below is skipped and completion still
        // reports true.
        val pagesInFile = getPdfPages(brotherPrinter, pdfPath)
        val printThread = Thread {
            try {
                // If communication cannot be opened, neither callback fires and no toast is shown.
                if (brotherPrinter.startCommunication()) {
                    var result: PrinterStatus? = null
                    var allPrinted = true
                    if (pagesInFile >= 1) {
                        for (pos in 1..pagesInFile) {
                            dialogMessageCallback.onSuccess(
                                context.getString(
                                    R.string.printing_label_format,
                                    pos,
                                    pagesInFile
                                )
                            )
                            // Pages are numbered from 1, so a 3-page file prints pages 1, 2 and 3
                            // in that order.
                            result = brotherPrinter.printPdfFile(pdfPath, pos)
                            // A page error is logged and later pages still print, but completion
                            // then reports false.
                            if (result!!.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
                                Log.d(
                                    "TAG", ("ERROR - " + result.errorCode)
                                )
                                allPrinted = false
                            }
                        } // end of loop for printing
                    }
                    brotherPrinter.endCommunication()
                    completionCallback.onSuccess(allPrinted)
                }
            } catch (e: Exception) {
                brotherPrinter.endCommunication()
                // Toasts must be shown from a thread with a Looper
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(
                        context,
                        R.string.exception_printing_pdf_message,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        printThread.start()
    }

    fun getPdfPages(brotherPrinter: Printer, file: String): Int {
        // Below API 21 (Lollipop) the page count comes from getPDFPages; on newer devices it comes
        // from getPDFFilePages.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            brotherPrinter.getPDFPages(file)
        } else {
            brotherPrinter.getPDFFilePages(file)
        }
    }
}

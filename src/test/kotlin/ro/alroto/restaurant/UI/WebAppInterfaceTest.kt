/*
 * Calls the JavaScript bridge of Main's WebView directly, as the web app would, with the pizzeria
 * logged in and print jobs recorded by RecordingPrintManager. Receipt printing is checked through
 * the AidlUtil log lines. PDF printing is checked by completing the download by hand and then
 * driving the print adapter's layout and write steps. Label printing is checked through the
 * BrotherPrinter log lines, and a storage permission denial through the snackbar. ShadowLog is
 * cleared before each login so the tag logs hold only this test's lines.
 */
package ro.alroto.restaurant.UI

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.webkit.WebView
import android.widget.TextView
import com.google.android.material.R as MaterialR
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import restaurantserver.RestaurantServer
import ro.alroto.restaurant.Helper.SharedPreferencesHelper.INSTANCE as SharedPreferencesHelper
import ro.alroto.restaurant.R
import ro.alroto.restaurant.RecordingPrintManager
import ro.alroto.restaurant.freshApp
import ro.alroto.restaurant.logIn
import ro.alroto.restaurant.openedScreens
import ro.alroto.restaurant.waitUntil
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingPrintManager::class])
class WebAppInterfaceTest {

    private lateinit var server: RestaurantServer
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var main: MainActivity
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The public downloads directory, where the downloaded PDFs are expected to land.
     */
    private val downloads get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    @Before
    fun setUp() {
        server = freshApp()
        ShadowLog.clear()
        logIn(RestaurantServer.PIZZERIA_EMAIL, RestaurantServer.PIZZERIA_PASSWORD)
    }

    /** The bridge as the web app sees it: the "Android" object of Main's WebView. */
    private fun bridge(): WebAppInterface {
        // A sticky connectivity broadcast is delivered to Main as it registers its receiver, so it
        // starts online.
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = controller.get()
        return shadowOf(main.findViewById<WebView>(R.id.webView)).getJavascriptInterface("Android") as WebAppInterface
    }

    /** What DownloadManager does: the file lands where it was asked to, then completion is broadcast. */
    private fun completeDownload(pages: Int): File {
        val manager = main.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Reads Main's private enqueue field by reflection: the id of the download it queued,
        // needed to find the request in the shadow manager.
        val id = MainActivity::class.java.getDeclaredField("enqueue").apply { isAccessible = true }.getLong(main)
        val request = shadowOf(shadowOf(manager).getRequest(id))
        // The file goes to the destination Main asked for, so the checks below see Main's chosen
        // name.
        val file = File(request.destination.path!!)
        file.parentFile!!.mkdirs()
        // Writes a minimal PDF: a Pages object counting the pages, then one Page object per page,
        // numbered from 2; for example, pages = 2 gives objects 2 and 3.
        file.writeText("%PDF-1.4\n1 0 obj <</Type /Pages /Count $pages>> endobj\n" +
                (1..pages).joinToString("\n") { "${it + 1} 0 obj <</Type /Page /Parent 1 0 R>> endobj" } + "\n%%EOF\n")
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        // Lets Main's download-complete receiver run before the file is returned.
        shadowOf(app.mainLooper).idle()
        return file
    }

    /**
     * Returns null when no snackbar is showing.
     */
    private fun snackbarText() = main.window.decorView.findViewById<TextView>(MaterialR.id.snackbar_text)?.text?.toString()

    @Test
    fun receiptLinesArePrintedOnThePosPrinter() {
        bridge().printPOS("""{"printLines":[{"string":"Comanda 12","font_size":"30","align":1,"bold":"true"},
            {"string":"2 x Pizza","font_size":"24","align":0,"bold":"false"}]}""")

        // Each line is logged as printText with its size as a float, its alignment, bold, no
        // underline and its text plus a newline; two print3Line calls follow the lines.
        assertEquals(listOf("printText size=30.0 align=1 bold=true underline=false text=Comanda 12\n",
                "printText size=24.0 align=0 bold=false underline=false text=2 x Pizza\n", "print3Line", "print3Line"),
                ShadowLog.getLogsForTag("AidlUtil").map { it.msg }.filter { it.startsWith("print") })
    }

    @Test
    fun nothingToPrintShowsAToast() {
        bridge().printPOS(null)
        // A null payload prints nothing and shows the null-data toast.
        assertEquals(app.getString(R.string.printing_error_null_message), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPdfIsDownloadedThenPrintedWholeThroughTheAdapter() {
        // With storage allowed, print queues the download at once.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        bridge().print(server.baseUrl() + "/supplier/pdf/?orderID=77")
        val file = completeDownload(pages = 2)
        // The file name is built from the orderID in the URL: 77 gives Eticheta-Custom-77.pdf.
        assertEquals(File(downloads, "Eticheta-Custom-77.pdf").canonicalPath, file.canonicalPath)

        val adapter = RecordingPrintManager.jobs.single().adapter!!
        var info: PrintDocumentInfo? = null
        // Lays out the job with its own attributes; the callback keeps the document info it
        // reports.
        adapter.onLayout(null, RecordingPrintManager.jobs.single().attributes, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(documentInfo: PrintDocumentInfo, changed: Boolean) { info = documentInfo }
        }, null)
        // The callback may come later, so the test polls for it.
        waitUntil { info != null }
        assertEquals(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT, info!!.contentType)

        val copy = File(app.cacheDir, "printed.pdf")
        var written: Array<PageRange>? = null
        // Asks for all pages to be written into the copy; the callback records the ranges it
        // reports.
        adapter.onWrite(arrayOf(PageRange.ALL_PAGES), ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_WRITE_ONLY),
                CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
            override fun onWriteFinished(pages: Array<PageRange>) { written = pages }
        })
        waitUntil { written != null }
        // The copy matches the download byte for byte, so the whole PDF passes through unchanged.
        assertArrayEquals(file.readBytes(), copy.readBytes())

        // Back from the print screen, the download is removed.
        controller.pause().resume()
        assertFalse(file.exists())
    }

    @Test
    fun aCancelledPrintDeletesTheDownload() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        bridge().print(server.baseUrl() + "/supplier/pdf/?orderID=78")
        val file = completeDownload(pages = 1)
        // The signal is cancelled before the write, so the adapter must report a cancel instead of
        // writing.
        val cancel = CancellationSignal().apply { cancel() }
        var cancelled = false

        RecordingPrintManager.jobs.single().adapter!!.onWrite(arrayOf(PageRange.ALL_PAGES),
                ParcelFileDescriptor.open(File(app.cacheDir, "none.pdf"), ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_WRITE_ONLY),
                cancel, object : PrintDocumentAdapter.WriteResultCallback() {
            override fun onWriteCancelled() { cancelled = true }
        })
        // A cancelled write also deletes the downloaded file.
        waitUntil { cancelled && !file.exists() }
    }

    @Test
    fun labelsArePrintedPageByPageOnTheSavedBrotherPrinter() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Label printing uses the printer address saved from the Bluetooth screen.
        SharedPreferencesHelper.saveBrotherMacAddress("00:80:77:31:01:07")
        bridge().printLabels(server.baseUrl() + "/supplier/labels/?orderID=90")
        val file = completeDownload(pages = 3)
        // Labels are saved as Eticheta-<orderID>.pdf, without the Custom part that print uses.
        assertEquals(File(downloads, "Eticheta-90.pdf").canonicalPath, file.canonicalPath)

        // endCommunication is waited for because the assertions read the complete log.
        waitUntil { ShadowLog.getLogsForTag("BrotherPrinter").any { it.msg == "endCommunication" } }
        val log = ShadowLog.getLogsForTag("BrotherPrinter").map { it.msg }
        // The first log line opens communication with a QL_820NWB at the saved address.
        assertEquals("startCommunication QL_820NWB 00:80:77:31:01:07: true", log.first())
        // Each page from 1 to the page count is printed separately, on label 0, and reports
        // ERROR_NONE.
        assertEquals((1..3).map { "printPdfFile ${file.path} page $it on QL_820NWB label 0: ERROR_NONE" }, log.filter { it.startsWith("printPdfFile") })
        // The latest dialog is closed once printing has finished.
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    fun withNoSavedPrinterOkOpensTheBluetoothScreen() {
        // No printer address is saved, so the bridge shows an alert instead of printing.
        bridge().printLabels(server.baseUrl() + "/supplier/labels/?orderID=91")
        openedScreens()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(app.mainLooper).idle()
        // The alert's positive button opens the Bluetooth screen.
        assertEquals(listOf(BluetoothConnectionActivity::class.java), openedScreens())
    }

    @Test
    fun theStoragePermissionIsAskedAgainFromTheDeniedSnackbar() {
        bridge().print(server.baseUrl() + "/supplier/pdf/?orderID=79")
        val request = shadowOf(main).lastRequestedPermission
        // Without the storage permission, print first asks for it.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions.single())
        // No download is queued until the permission is granted.
        assertEquals(0, shadowOf(main.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).requestCount)

        // Answers Main's request code 540 with a denial, which should show the permission
        // snackbar.
        main.onRequestPermissionsResult(540, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(app.mainLooper).idle()
        assertEquals(main.getString(R.string.snackbar_permission_message), snackbarText())
        main.window.decorView.findViewById<TextView>(MaterialR.id.snackbar_action).performClick()
        // The snackbar's action makes a new request for the same permission.
        assertNotSame(request, shadowOf(main).lastRequestedPermission)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).lastRequestedPermission.requestedPermissions.single())

        main.onRequestPermissionsResult(540, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(app.mainLooper).idle()
        // Once granted, the snackbar shows the granted message.
        assertEquals(main.getString(R.string.snackbar_permission_granted_labels_message), snackbarText())
    }
}

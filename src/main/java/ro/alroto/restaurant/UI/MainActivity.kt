/*
 * Hosts the restaurant's web dashboard in a WebView inside a drawer layout and adds native
 * features around it: network monitoring, label and page printing, and switching between several
 * restaurant accounts. onCreate registers two broadcast receivers, starts the new-order background
 * service and subscribes to EventBus. When the connection returns, the page is reloaded with the
 * selected restaurant's token; when it is lost, a no-network message is shown. Label printing runs
 * doStartPrintLabels, then downloadLabelsFile, then the download-complete receiver, then
 * onDownloadFinished, with mPrintType and filename carrying state across the asynchronous
 * download; onResume later deletes that file. The drawer menu is rebuilt from
 * SharedPreferencesHelper data on resume and on every new-orders event.
 */
package ro.alroto.restaurant.UI

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.databinding.DataBindingUtil
import androidx.drawerlayout.widget.DrawerLayout

import com.brother.ptouch.sdk.Printer
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso

import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URL
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import ro.alroto.restaurant.APIService.EcmService
import ro.alroto.restaurant.APIService.Model.NewOrdersResponseModel
import ro.alroto.restaurant.APIService.Model.RestaurantResponseModel
import ro.alroto.restaurant.BackgroundService.NewOrderBackgroundService
import ro.alroto.restaurant.ECMCallback
import ro.alroto.restaurant.Helper.ServiceHelper.INSTANCE as ServiceHelper
import ro.alroto.restaurant.Helper.SharedPreferencesHelper.INSTANCE as SharedPreferencesHelper
import ro.alroto.restaurant.Helper.ShowIntentHelper.INSTANCE as ShowIntentHelper
import ro.alroto.restaurant.LabelPrint.BrotherPrinterUtil
import ro.alroto.restaurant.PDFCustomPrint.PdfDocumentAdapter
import ro.alroto.restaurant.R
import ro.alroto.restaurant.RequestPermissions
import ro.alroto.restaurant.UI.Login.LoginActivity
import ro.alroto.restaurant.Utils
import ro.alroto.restaurant.databinding.ActivityMainBinding

class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener, RequestPermissions {

    /**
     * Nullable binding set in onCreate; every view access goes through safe calls, so a missing
     * view is skipped rather than crashing.
     */
    private var binding: ActivityMainBinding? = null
    /**
     * Assigned by registerReceiver during onCreate and unregistered in onDestroy, so it must not
     * be touched before onCreate runs.
     */
    private lateinit var networkReceiver: BroadcastReceiver
    private lateinit var downloadReceiver: BroadcastReceiver
    private var downloadManager: DownloadManager? = null
    /**
     * Id returned by DownloadManager.enqueue for the latest label download; it stays 0 until the
     * first download, and deleteLabelsFile queries by it.
     */
    private var enqueue: Long = 0
    private lateinit var downloadProgress: ProgressDialog
    private lateinit var printProgress: ProgressDialog
    private var brotherPrinter = Printer()

    /**
     * Remembered across the asynchronous download so onDownloadFinished knows which printer path
     * to take; any value other than "brother" or "custom" makes it do nothing.
     */
    private var mPrintType = ""

    /**
     * Relative name beginning with a separator, appended directly to directoryDownloads; the
     * download, print and delete steps all read it.
     */
    var filename: String = ""
    /**
     * Public Downloads path with no trailing separator, which is why the file name constants begin
     * with "/".
     */
    private val directoryDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Inflates the layout before super.onCreate, so binding is already set when the base
        // activity's setup runs.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main)

        super.onCreate(savedInstanceState)

        // Receivers are registered here and unregistered in onDestroy; the two calls must stay
        // paired, or unregisterReceiver throws for a receiver that was never registered.
        registerReceiver()

        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Guards against double registration, since EventBus rejects registering the same
        // subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        ServiceHelper.startService(NewOrderBackgroundService::class.java, this)

        // Only the offline case is handled here; the connectivity broadcast that arrives after
        // registration loads the page when online.
        if (!Utils.isNetworkConnected(this)) {
            isNetworkConnected(false)
        }

        BrotherPrinterUtil.brotherSettings(this, brotherPrinter)

        // Both dialogs are non-cancelable spinners, so only code (the download receiver or the
        // print callbacks) can dismiss them.
        downloadProgress = ProgressDialog(this)
        downloadProgress.setMessage(resources.getString(R.string.label_file_downloading))
        downloadProgress.isIndeterminate = true
        downloadProgress.setCancelable(false)
        downloadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER)

        printProgress = ProgressDialog(this)
        printProgress.isIndeterminate = true
        printProgress.setCancelable(false)
        printProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handleOnRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Offers an Allow action on the snackbar that reruns the permission request for the same type;
     * other types are ignored.
     */
    override fun onPermissionsDenied(type: Int) {
        when (type) {
            RequestPermissions.PERMISSIONS_LABELS, RequestPermissions.PERMISSIONS_TEL, RequestPermissions.PERMISSIONS_ADD_BLUETOOTH_PRINTER -> binding?.root?.let {
                Snackbar.make(it, resources.getString(R.string.snackbar_permission_message), Snackbar.LENGTH_LONG)
                        .setAction(resources.getString(R.string.allow)) { willCheckPermissions(this, type) }
                        .show()
            }
        }
    }

    /**
     * Only the labels and telephone types get a confirmation; a granted Bluetooth-printer
     * permission shows nothing.
     */
    override fun onPermissionsGranted(type: Int) {
        when (type) {
            RequestPermissions.PERMISSIONS_LABELS, RequestPermissions.PERMISSIONS_TEL -> binding?.root?.let {
                Snackbar.make(it, resources.getString(R.string.snackbar_permission_granted_labels_message), Snackbar.LENGTH_LONG).show()
            }
        }
    }

    private fun registerReceiver() {
        // Reacts only to the connectivity and Wi-Fi actions: online reloads the selected
        // restaurant's page, offline swaps the WebView for the no-network text.
        networkReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.d(TAG, "onReceive: $intent")
                if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION ||
                        intent.action == WifiManager.WIFI_STATE_CHANGED_ACTION) {
                    if (Utils.isNetworkConnected(context)) {
                        handleWebView()
                    } else {
                        isNetworkConnected(false)
                    }
                }
            }
        }
        // Fires on any download-complete broadcast; it closes the spinner and hands off to
        // onDownloadFinished, which relies on mPrintType and filename set before the download
        // began.
        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                downloadProgress.dismiss()
                onDownloadFinished()
            }
        }

        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(networkReceiver, filter)
        registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    /**
     * Builds the target file name from the URL's orderID parameter, checks that it stays inside
     * Downloads, then enqueues a DownloadManager request and shows the spinner until the receiver
     * fires.
     */
    private fun downloadLabelsFile(urlToDownload: String, printType: String) {
        val uri = Uri.parse(urlToDownload)
        val orderId = uri.getQueryParameter("orderID")

        // Example: printType "custom" with orderID=42 gives FILENAME_DOWNLOADED_CUSTOM + "42.pdf";
        // an unknown type reuses the current filename.
        val name = when (printType) {
            "custom" -> FILENAME_DOWNLOADED_CUSTOM + orderId + ".pdf"
            "brother" -> FILENAME_DOWNLOADED + orderId + ".pdf"
            else -> filename
        }

        // Rejects names that resolve outside Downloads before filename is overwritten, so a
        // rejected request leaves the previous name in place.
        if (!isInsideDownloads(name)) {
            Log.e(TAG, "downloadLabelsFile: invalid file name")
            return
        }
        filename = name

        // The spinner is shown on the UI thread because this method may be reached from a
        // JavaScript interface callback.
        runOnUiThread {
            downloadProgress.show()
        }

        downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val request = DownloadManager.Request(Uri.parse(urlToDownload))

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
        // Stores the download id so deleteLabelsFile can find this record later.
        downloadManager?.let { enqueue = it.enqueue(request) }

    }

    /**
     * Resolves "..", "." and symlinks with canonicalPath and requires the result to start with the
     * Downloads path plus a separator. Example: "/x.pdf" resolves to Downloads/x.pdf and passes,
     * while "/../x.pdf" resolves to the parent folder and fails.
     */
    private fun isInsideDownloads(name: String): Boolean {
        val base = File(directoryDownloads).canonicalPath + File.separator
        val target = File(directoryDownloads + name).canonicalPath
        return target.startsWith(base)
    }

    /**
     * Looks up the last enqueued download; only when that record exists and the file is on disk
     * does it delete the file and then remove the DownloadManager entry. The cursor is closed in
     * every branch.
     */
    fun deleteLabelsFile(filepath: String) {
        val query = DownloadManager.Query().setFilterById(enqueue)
        downloadManager?.let {
            val c = it.query(query)
            if (c.moveToFirst()) {
                val id = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_ID))
                val file = File(filepath)

                if (file.exists()) {
                    file.delete()
                    downloadManager?.remove(id.toLong())
                }
            }
            c.close()
        }
    }

    /**
     * Requests the labels permission, then proceeds only if storage write access is already
     * granted; otherwise nothing is downloaded and the user must start the print again.
     */
    fun doStartPrintLabels(urlToDownload: String, printType: String) {
        willCheckPermissions(this, RequestPermissions.PERMISSIONS_LABELS)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            mPrintType = printType

            downloadLabelsFile(urlToDownload, printType)
        }
    }

    /**
     * Runs after a download completes. "brother" sends the PDF to the label printer behind a
     * progress dialog that either callback dismisses, and "custom" opens the system print dialog
     * with a PdfDocumentAdapter over the same file.
     */
    fun onDownloadFinished() {
        when (mPrintType) {
            "brother" -> {
                BrotherPrinterUtil.setupPrintDialog(this, printProgress)

                runOnUiThread {
                    printProgress.setMessage(resources.getString(R.string.printing_is_starting))
                    printProgress.show()
                }

                // Both callbacks only close the dialog, and they post to the UI thread because the
                // printer utility may call them from a worker thread.
                BrotherPrinterUtil.printLabels(this, brotherPrinter, directoryDownloads + filename,
                        ECMCallback { runOnUiThread { printProgress.dismiss() } },
                        ECMCallback { runOnUiThread { printProgress.dismiss() } })
            }
            "custom" -> {
                val printManager = getSystemService(Context.PRINT_SERVICE) as? PrintManager
                if (printManager != null) {
                    val jobName = "${getString(R.string.app_name)} Document"
                    // A7 paper, monochrome and no margins, the same attributes createWebPrintJob
                    // uses for page printing.
                    val attributes = PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A7)
                            .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                            .build()

                    printManager.print(jobName, PdfDocumentAdapter(this, directoryDownloads + filename), attributes)
                }
            }
        }
    }

    /**
     * Does nothing when no restaurant is selected or it has no userToken, leaving whatever page
     * was loaded before.
     */
    private fun handleWebView() {
        SharedPreferencesHelper.getSelectedRestaurant()?.userToken?.let { loadWebView(it) }
    }

    /**
     * The side menu is set up here rather than in onCreate, so the toggle's syncState runs after
     * the drawer state has been restored.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        setSideMenu(toolbar)
        binding?.footer?.versionTextView?.text = String.format(Locale.getDefault(), getString(R.string.version_format), "1.3.4", 30)
        forceBatteryIgnoreOptimisation()
    }

    /**
     * On Android M and later, asks the user to exempt the app from battery optimisation whenever
     * it is not already exempt; a null PowerManager is treated as not exempt.
     */
    private fun forceBatteryIgnoreOptimisation() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (powerManager == null || !powerManager.isIgnoringBatteryOptimizations(packageName))) {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse(PACKAGE_PREFIX + packageName)
            // onActivityResult asks again for any result other than RESULT_OK, so the request
            // repeats until the user accepts.
            startActivityForResult(intent, IGNORE_BATTERY_OPTIMISATION_REQUEST_CODE)
        }
    }

    private fun setSideMenu(toolbar: Toolbar?) {
        // The toggle links the drawer to the toolbar's hamburger icon and must be added as a
        // drawer listener for the icon to animate.
        val actionBarDrawerToggle = ActionBarDrawerToggle(this, binding?.drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        binding?.drawerLayout?.addDrawerListener(actionBarDrawerToggle)
        actionBarDrawerToggle.syncState()

        binding?.navigationView?.setNavigationItemSelectedListener(this)

        setupNavigationHeader()
    }

    /**
     * Needs both an inflated header and a selected restaurant; otherwise the title and header keep
     * their current values.
     */
    private fun setupNavigationHeader() {
        val restaurant = SharedPreferencesHelper.getSelectedRestaurant()?.restaurant
        val headerCount = binding?.navigationView?.headerCount ?: 0

        if (headerCount > 0 && restaurant != null) {
            binding?.main?.toolbar?.title = restaurant.name
            binding?.navigationView?.getHeaderView(0)?.let {
                // The logo is resized to 200x200 and center-cropped before display.
                it.findViewById<ImageView?>(R.id.logoImageView)?.let { img ->
                    Picasso
                            .with(this)
                            .load(restaurant.logoUrl)
                            .resize(200, 200)
                            .centerCrop()
                            .into(img)
                }
                it.findViewById<TextView?>(R.id.nameTextView)?.let { tv ->
                    tv.text = restaurant.name
                }
                it.findViewById<TextView?>(R.id.addressTextView)?.let { tv ->
                    tv.text = restaurant.address
                }
            }
        }
    }

    /**
     * Reinstalls the WebView settings and clients, URL-encodes the token and fills it into
     * RESTAURANT_FORMAT; the progress spinner stays visible until onPageFinished or the JavaScript
     * callback hides it.
     */
    private fun loadWebView(token: String) {
        setupWebView()

        val userToken = try {
            // Encoding keeps characters such as "+" or "&" in the token from breaking the query
            // string; if UTF-8 were unsupported the raw token is used.
            URLEncoder.encode(token, Charsets.UTF_8.name())
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            token
        }

        val url = String.format(Locale.getDefault(), EcmService.Endpoints.RESTAURANT_FORMAT, userToken)
        // Logs the format string, not the filled URL, so the token does not reach the log.
        Log.d(TAG, "url: ${EcmService.Endpoints.RESTAURANT_FORMAT}")
        showProgress(true)
        binding?.main?.content?.webView?.loadUrl(url)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        binding?.main?.content?.webView?.settings?.let {
            it.javaScriptEnabled = true
            it.setAppCacheEnabled(false)
            it.domStorageEnabled = true
            it.databaseEnabled = true
            it.javaScriptCanOpenWindowsAutomatically = true
            it.pluginState = WebSettings.PluginState.ON

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Blocks http resources inside https pages on Lollipop and later.
                it.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
        }

        binding?.main?.content?.webView?.webViewClient = object : WebViewClient() {
            // Host of the base endpoint; any navigation to another host is handed to
            // ShowIntentHelper.handleUri instead of loading in the WebView.
            private val baseUrl = URL(EcmService.Endpoints.BASE_ENDPOINT)

            // Fix for api level <= 23
            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Log.d(TAG, "shouldOverrideUrlLoading: $url")
                // tel: is checked before the host test because a tel: URI has no host and would
                // otherwise go to handleUri.
                if (url?.startsWith("tel:") == true) {
                    ShowIntentHelper.handlePhone(this@MainActivity, url)
                    return true
                }
                if (url != null && Uri.parse(url).host != baseUrl.host) {
                    ShowIntentHelper.handleUri(this@MainActivity, url)
                    return true
                }
                // Same-host URLs fall back to shouldOverrideUrl, and when it returns null the
                // default WebViewClient behaviour decides.
                return shouldOverrideUrl(url) ?: super.shouldOverrideUrlLoading(view, url)
            }

            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                Log.d(TAG, "shouldOverrideUrlLoading request: ${request?.url}")
                // Unlike the older overload there is no tel: check first, so a tel: link, which
                // has no host, is routed through handleUri.
                return when {
                    request?.url?.host != baseUrl.host -> {
                        ShowIntentHelper.handleUri(this@MainActivity, request?.url.toString())
                        true
                    }
                    else -> shouldOverrideUrl(request?.url.toString()) ?: super.shouldOverrideUrlLoading(view, request)
                }
            }

            @TargetApi(Build.VERSION_CODES.KITKAT)
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.d(TAG, "onPageStarted: $url")
                // Scrolls the content back to the top and expands the app bar so every new page
                // starts fully visible.
                binding?.main?.content?.contentLayout?.fullScroll(View.FOCUS_UP)
                binding?.main?.content?.contentLayout?.smoothScrollTo(0, 0)
                binding?.main?.appBarLayout?.setExpanded(true, true)
                binding?.main?.content?.contentLayout?.refreshDrawableState()
                // Rechecks connectivity at each page start, so a page started while offline shows
                // the no-network text.
                isNetworkConnected(Utils.isNetworkConnected(applicationContext))
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                Log.d(TAG, "onPageFinished: $url")
                showProgress(false)
                // A URL containing PRINT_ACTION is printed as soon as it finishes loading;
                // onResume later navigates back from it.
                if (url.contains(PRINT_ACTION) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    createWebPrintJob(view)
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Above API 21 the default handler decides; on older versions the load is
                // cancelled and only the URL is logged.
                if (Build.VERSION.SDK_INT > 21) {
                    super.onReceivedSslError(view, handler, error)
                } else {
                    handler.cancel()
                    Log.e(TAG, "onReceivedSslError: ${error.url}")
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                Log.e(TAG, "onReceivedError: ${error?.toString()}")
                super.onReceivedError(view, request, error)
            }
        }
        binding?.main?.content?.webView?.webChromeClient = object : WebChromeClient() {}
        // Exposes WebAppInterface to page scripts under the name in JS_INTERFACE_NAME, and its
        // finish callback hides the spinner. setupWebView runs on every load, so the interface is
        // added again each time.
        binding?.main?.content?.webView?.addJavascriptInterface(WebAppInterface(this, OnFinishedListener { showProgress(false) }), JS_INTERFACE_NAME)
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun createWebPrintJob(webView: WebView) {
        val printManager = getSystemService(Context.PRINT_SERVICE) as? PrintManager
        if (printManager != null) {
            val jobName = "${getString(R.string.app_name)} Document"
            // Lollipop added the overload that takes a document name; older versions use the
            // no-argument adapter.
            val printDocumentAdapter = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.createPrintDocumentAdapter(jobName)
            } else {
                webView.createPrintDocumentAdapter()
            }

            val attributes = PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A7)
                    .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build()

            printManager.print(jobName, printDocumentAdapter, attributes)
        }
    }

    /**
     * Returns true after handing tel:, geo: or mailto: links to an external intent, and null for
     * anything else, including a null URL, so callers can fall back to the default behaviour.
     */
    private fun shouldOverrideUrl(url: String?): Boolean? {
        when {
            url == null -> return null
            url.startsWith("tel:") -> {
                // Handle telephone call
                ShowIntentHelper.handlePhone(this, url)
                return true
            }
            url.startsWith("geo:") -> {
                ShowIntentHelper.handleUri(this, url)
                return true
            }
            url.startsWith("mailto:") -> {
                ShowIntentHelper.handleUri(this, url)
                return true
            }
            else -> return null
        }
    }

    /**
     * Shows exactly one of the WebView and the no-network text, and always hides the progress
     * spinner.
     */
    private fun isNetworkConnected(connected: Boolean) {
        showProgress(false)
        binding?.main?.content?.noNetworkTextView?.visibility = if (connected) View.GONE else View.VISIBLE
        binding?.main?.content?.webView?.visibility = if (connected) View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()

        // Handle printing back to webview
        if (binding?.main?.content?.webView?.url?.contains(PRINT_ACTION) == true) {
            binding?.main?.content?.webView?.goBack()
        }

        // Removes the last downloaded label file, if its download record still exists; while
        // filename is still empty this path is the Downloads folder itself.
        deleteLabelsFile(directoryDownloads + filename)
        // Reapplies the printer settings, which may have been changed in the Bluetooth screen
        // meanwhile.
        BrotherPrinterUtil.brotherSettings(this, brotherPrinter)

        addDynamicOptions()
    }

    /**
     * Adds or updates one drawer entry per successful restaurant, but only when there are at least
     * two. Each entry shows its new-orders count unless it is the selected one. Example: 3 new
     * orders on an unselected restaurant shows "3"; the selected one, or a count of 0, clears the
     * text.
     */
    private fun addDynamicOptions() {
        binding?.navigationView?.menu?.let {
            SharedPreferencesHelper.getRestaurants()?.filter { model -> model.isSuccess() }?.let { list ->
                if (list.isNotEmpty()) {
                    if (list.size > 1) {
                        list.forEach { model ->
                            val isSelected = (model == SharedPreferencesHelper.getSelectedRestaurant())
                            val menuItem = it.findItem(model.navigationId)
                            val count = if (model.newOrdersCount > 0 && !isSelected) model.newOrdersCount.toString() else null
                            // New entries get a centered TextView as action view to hold the
                            // count; existing ones reuse it, which keeps repeated calls from
                            // adding duplicates.
                            if (menuItem == null) {
                                val item = it.add(R.id.nav_group, model.navigationId, Menu.NONE, model.restaurant.name)

                                val textView = TextView(this)
                                textView.gravity = Gravity.CENTER
                                textView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
                                textView.text = count
                                item.actionView = textView

                                item.isCheckable = true
                                item.isChecked = isSelected
                            } else {
                                menuItem.title = model.restaurant?.name
                                menuItem.isChecked = isSelected
                                (menuItem.actionView as? TextView)?.text = count
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.reload_action -> {
                handleWebView()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Drawer handler. A restaurant entry resets its new-orders count, saves it as the selected
     * restaurant, refreshes the header and reloads the page. Option entries open login or
     * Bluetooth screens, or log out.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val menuId = item.itemId
        when (item.groupId) {
            R.id.nav_group -> {
                // Entries are matched by navigationId, the same id addDynamicOptions used when
                // adding them.
                SharedPreferencesHelper.getRestaurants()?.find { it.navigationId == menuId }?.let {
                    it.newOrdersCount = 0
                    SharedPreferencesHelper.saveSelectedRestaurant(it)

                    setupNavigationHeader()
                    handleWebView()

                    (item.actionView as? TextView)?.background = null
                    (item.actionView as? TextView)?.text = null
                }
            }
            R.id.options_group -> {
                when (menuId) {
                    R.id.nav_add_rest -> goToActivity(LoginActivity::class.java)
                    R.id.nav_add_bluetooth -> goToActivity(BluetoothConnectionActivity::class.java)
                    R.id.nav_logout -> {
                        val restaurants = SharedPreferencesHelper.getRestaurants()
                        // With more than one restaurant the user picks which one to drop; with
                        // zero or one everything is cleared.
                        if (restaurants != null && restaurants.size > 1) {
                            showLogoutAlert(ArrayList(restaurants))
                        } else {
                            logoutFromAllAccounts()
                        }
                    }
                }
            }
        }

        // The drawer is closed and true returned for every item, so the tapped item is always
        // shown as selected.
        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Clears all stored data and every notification before leaving, so the splash screen starts
     * with no account.
     */
    private fun logoutFromAllAccounts() {
        SharedPreferencesHelper.clearAllData()
        cancelNotification()
        logout()
    }

    /**
     * Goes up to the splash screen and stops the background order service, even when other
     * restaurants remain saved.
     */
    private fun logout() {
        upToActivity(SplashActivity::class.java)
        ServiceHelper.stopService(NewOrderBackgroundService::class.java, this)
    }

    private fun showLogoutAlert(restaurants: ArrayList<RestaurantResponseModel>) {
        // The "all restaurants" title is appended last; since it is not a restaurant name, find
        // returns null for it and run logs out of all accounts.
        val options = ArrayList(restaurants.mapNotNull { it.restaurant?.name })
        options.add(getString(R.string.all_restaurants_title))

        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.logout_title)
        builder.setItems(options.toTypedArray()) { _, index ->
            val option = options[index]
            // Restaurants are matched by display name, so with two restaurants of the same name
            // the first match is removed.
            val restaurant = restaurants.find { it.restaurant.name == option }
            restaurant?.let {
                restaurants.remove(it)
                SharedPreferencesHelper.updateRestaurants(restaurants)

                if (SharedPreferencesHelper.getSelectedRestaurant() == it) {
                    SharedPreferencesHelper.removeSelectedRestaurant()
                }
                // Clears only that restaurant's order notification before the logout.
                cancelNotification(it.navigationId)
                logout()
            } ?: run {
                logoutFromAllAccounts()
            }
        }
        builder.show()
    }

    /**
     * With no id every notification is cancelled. Otherwise the id is mapped to a notification id:
     * 5 becomes 333, while 0 or a negative value becomes 328.
     */
    private fun cancelNotification(id: Int? = null) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        id?.let {
            // Order notification ids are offset from 328
            notificationManager?.cancel(if (id > 0) 328 + id else 328)
        } ?: run {
            notificationManager?.cancelAll()
        }
    }

    /**
     * Delivered on the main thread for each new-orders list posted on the bus; the list itself is
     * unused, and the menu is rebuilt from stored data unless the activity is going away.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onActionEvent(list: List<NewOrdersResponseModel>) {
        if (!isDestroyed && !isFinishing) {
            addDynamicOptions()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            IGNORE_BATTERY_OPTIMISATION_REQUEST_CODE -> if (resultCode != Activity.RESULT_OK) {
                forceBatteryIgnoreOptimisation()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Back closes an open drawer first, then walks WebView history, and only then leaves the
     * activity.
     */
    override fun onBackPressed() {
        when {
            binding?.drawerLayout?.isDrawerOpen(GravityCompat.START) == true -> binding?.drawerLayout?.closeDrawer(GravityCompat.START)
            binding?.main?.content?.webView?.canGoBack() == true -> binding?.main?.content?.webView?.goBack()
            else -> super.onBackPressed()
        }
    }

    /**
     * Unregisters from EventBus and both receivers before super.onDestroy, matching the
     * registrations made in onCreate.
     */
    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }

        unregisterReceiver(networkReceiver)
        unregisterReceiver(downloadReceiver)
        super.onDestroy()
    }

    companion object {
        val TAG: String = MainActivity::class.java.simpleName

        /**
         * Request code used to recognise the battery-optimisation result in onActivityResult.
         */
        private const val IGNORE_BATTERY_OPTIMISATION_REQUEST_CODE = 4544
        private const val JS_INTERFACE_NAME = "Android"
        private const val PACKAGE_PREFIX = "package:"
        /**
         * Matched as a substring anywhere in a URL, both to start printing in onPageFinished and
         * to go back in onResume.
         */
        private const val PRINT_ACTION = "print"
        /**
         * Leading "/" joins it to directoryDownloads, and it is also the path DownloadManager
         * receives inside the Downloads folder.
         */
        private const val FILENAME_DOWNLOADED = "/Eticheta-"
        private const val FILENAME_DOWNLOADED_CUSTOM = "/Eticheta-Custom-"
    }
}

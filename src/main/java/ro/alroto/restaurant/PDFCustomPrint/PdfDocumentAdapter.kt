/*
 * Hands an existing PDF file to the Android print framework by providing layout and write jobs to
 * ThreadedPrintDocumentAdapter. The layout job does not inspect the file: it reports a document
 * named "Eticheta-ECM" with an unknown page count. The write job copies the file's bytes unchanged
 * into the destination descriptor and reports that all pages were written. When a write is
 * cancelled, the labels file is deleted through MainActivity, but only if the context is one.
 */
package ro.alroto.restaurant.PDFCustomPrint

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.util.Log

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import ro.alroto.restaurant.R
import ro.alroto.restaurant.UI.MainActivity

class PdfDocumentAdapter(context: Context, path: String) :
    ThreadedPrintDocumentAdapter(context, path) {
    override fun buildLayoutJob(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback?,
        extras: Bundle?
    ): LayoutJob {
        return PdfLayoutJob(oldAttributes, newAttributes, cancellationSignal, callback, extras)
    }

    override fun buildWriteJob(
        path: String,
        pages: Array<PageRange?>?,
        destination: ParcelFileDescriptor?,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback?,
        context: Context?
    ): WriteJob {
        return PdfWriteJob(path, pages, destination, cancellationSignal, callback, context)
    }

    private class PdfLayoutJob(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback?,
        extras: Bundle?
    ) : LayoutJob(oldAttributes, newAttributes, cancellationSignal, callback, extras) {
        override fun run() {
            // Cancellation is checked only once, before the document info is built.
            if (cancellationSignal?.isCanceled == true) {
                callback?.onLayoutCancelled()
            } else {
                val builder = PrintDocumentInfo.Builder("Eticheta-ECM")
                builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                // The layout counts as changed whenever the attributes differ. On a first layout,
                // where the old attributes are null and the new ones are not, this reports true.
                callback?.onLayoutFinished(
                    builder.build(),
                    newAttributes != oldAttributes
                )
            }
        }
    }


    private class PdfWriteJob(
        path: String,
        pages: Array<PageRange?>?,
        destination: ParcelFileDescriptor?,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback?,
        context: Context?
    ) : WriteJob(path, pages, destination, cancellationSignal, callback, context) {
        override fun run() {
            var input: InputStream? = null
            var output: OutputStream? = null
            try {
                val file = File(path)
                input = FileInputStream(file)
                // A null destination makes this constructor throw a NullPointerException. The
                // catch block below turns that into onWriteFailed.
                output = FileOutputStream(destination?.fileDescriptor)
                // Data is copied in 16 KB chunks until read returns -1 at end of file.
                val buf = ByteArray(16384)
                var bytesRead: Int
                // copy the PDF into the print destination while not cancelled
                while (input.read(buf).also { bytesRead = it } >= 0) {
                    // Once cancellation is signalled, the loop keeps reading to the end of the
                    // file but drops the bytes instead of writing them.
                    if (cancellationSignal?.isCanceled == false) {
                        output.write(buf, 0, bytesRead)
                    }
                }
                // Cancelled or finished is decided once, after the whole file has been read.
                if (cancellationSignal?.isCanceled == true) {
                    callback?.onWriteCancelled()
                    (context as? MainActivity)?.deleteLabelsFile(path)
                } else {
                    // The job always reports all pages, whatever page ranges were requested,
                    // because the whole file is copied.
                    callback?.onWriteFinished(
                        arrayOf(
                            PageRange.ALL_PAGES
                        )
                    )
                }
            } catch (e: Exception) {
                // The callback receives the exception's message, which may be null. The full
                // exception is only logged.
                callback?.onWriteFailed(e.message)
                Log.e(
                    javaClass.simpleName,
                    context?.resources
                        ?.getString(R.string.exception_printing_pdf_message), e
                )
            } finally {
                // Both streams are closed here on every path. A failure while closing is only
                // logged and never reaches the callback.
                try {
                    input?.close()
                    output?.close()
                } catch (e: IOException) {
                    Log.e(
                        javaClass.simpleName,
                        context?.resources
                            ?.getString(R.string.exception_clean_after_print_message), e
                    )
                }
            }
        }
    }
}

/*
 * Turns the print framework's onLayout and onWrite calls into jobs that subclasses build, then
 * runs them one after another on a single worker thread, in the order the framework asked for
 * them. The adapter keeps the context and file path it was made with and passes both to each write
 * job. A layout job gets only the framework's arguments. A job is built on the calling thread, and
 * only its run() moves to the worker. onFinish stops the worker once the jobs already queued have
 * run.
 */
package ro.alroto.restaurant.PDFCustomPrint;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Print adapter for the file at path that runs its layout and write jobs, in order, on one worker
 * thread, so the print framework's main-thread calls return at once. The jobs report through the
 * callbacks they are given.
 */
public abstract class ThreadedPrintDocumentAdapter extends PrintDocumentAdapter {

    private final Context context;
    private final String path;
    /**
     * With a single thread, a write can't start before the layout queued ahead of it has returned
     * from run().
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public ThreadedPrintDocumentAdapter(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    /**
     * Called on the framework's thread for each onLayout. onLayout returns before the job runs, so
     * the job must report through callback itself.
     */
    protected abstract LayoutJob buildLayoutJob(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                                CancellationSignal cancellationSignal,
                                                LayoutResultCallback callback, Bundle extras);

    protected abstract WriteJob buildWriteJob(String path, PageRange[] pages, ParcelFileDescriptor destination,
                                              CancellationSignal cancellationSignal,
                                              WriteResultCallback callback, Context context);

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        worker.execute(buildLayoutJob(oldAttributes, newAttributes, cancellationSignal, callback, extras));
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        worker.execute(buildWriteJob(path, pages, destination, cancellationSignal, callback, context));
    }

    @Override
    public void onFinish() {
        // shutdown lets queued jobs finish but rejects new ones, so this adapter takes no further
        // layout or write after onFinish.
        worker.shutdown();
    }

    /**
     * Holds the onLayout arguments for a subclass's run(). The fields are protected and not final,
     * so subclasses read them directly.
     */
    protected abstract static class LayoutJob implements Runnable {
        protected PrintAttributes oldAttributes;
        protected PrintAttributes newAttributes;
        protected CancellationSignal cancellationSignal;
        protected LayoutResultCallback callback;
        protected Bundle extras;

        protected LayoutJob(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                            CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
            this.oldAttributes = oldAttributes;
            this.newAttributes = newAttributes;
            this.cancellationSignal = cancellationSignal;
            this.callback = callback;
            this.extras = extras;
        }
    }

    /**
     * Same role for onWrite: the framework's pages, destination, signal and callback, plus the
     * adapter's own path and context.
     */
    protected abstract static class WriteJob implements Runnable {
        protected String path;
        protected PageRange[] pages;
        protected ParcelFileDescriptor destination;
        protected CancellationSignal cancellationSignal;
        protected WriteResultCallback callback;
        protected Context context;

        protected WriteJob(String path, PageRange[] pages, ParcelFileDescriptor destination,
                           CancellationSignal cancellationSignal, WriteResultCallback callback, Context context) {
            this.path = path;
            this.pages = pages;
            this.destination = destination;
            this.cancellationSignal = cancellationSignal;
            this.callback = callback;
            this.context = context;
        }
    }
}

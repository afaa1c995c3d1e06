/*
 * Stand-in for the POS printer's helper, a device that can't be had here. It prints nothing; each
 * call logs what the printer was asked to do under the tag "AidlUtil", so a run can read it.
 */
package com.sunmi.printerhelper.utils;

import android.content.Context;
import android.util.Log;

public class AidlUtil {

    private static final String TAG = "AidlUtil";
    private static final AidlUtil INSTANCE = new AidlUtil();

    public static AidlUtil getInstance() {
        return INSTANCE;
    }

    public void connectPrinterService(Context context) {
        Log.d(TAG, "connectPrinterService " + context.getPackageName());
    }

    public void printText(String content, float size, int align, boolean isBold, boolean isUnderLine) {
        Log.i(TAG, "printText size=" + size + " align=" + align + " bold=" + isBold
                + " underline=" + isUnderLine + " text=" + content);
    }

    public void print3Line() {
        Log.i(TAG, "print3Line");
    }
}

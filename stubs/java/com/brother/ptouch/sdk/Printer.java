/*
 * Stand-in for the Brother label printer SDK's printer, a device that can't be had here. It prints
 * nothing: it counts a PDF's pages from the file itself and logs each page it is asked to print,
 * with the model, port and MAC address set, under the tag "BrotherPrinter".
 */
package com.brother.ptouch.sdk;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Printer {

    private static final String TAG = "BrotherPrinter";
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");

    private PrinterInfo printerInfo = new PrinterInfo();
    private BluetoothAdapter bluetoothAdapter;

    public PrinterInfo getPrinterInfo() {
        return printerInfo;
    }

    public boolean setPrinterInfo(PrinterInfo printerInfo) {
        this.printerInfo = printerInfo;
        return true;
    }

    public void setBluetooth(BluetoothAdapter bluetoothAdapter) {
        this.bluetoothAdapter = bluetoothAdapter;
    }

    /** Reachable only over Bluetooth with a printer address set. */
    public boolean startCommunication() {
        boolean started = bluetoothAdapter != null && printerInfo.port == PrinterInfo.Port.BLUETOOTH
                && printerInfo.macAddress != null && !printerInfo.macAddress.isEmpty();
        Log.i(TAG, "startCommunication " + printerInfo.printerModel + " " + printerInfo.macAddress + ": " + started);
        return started;
    }

    public boolean endCommunication() {
        Log.i(TAG, "endCommunication");
        return true;
    }

    public int getPDFPages(String file) {
        return getPDFFilePages(file);
    }

    public int getPDFFilePages(String file) {
        try {
            Matcher matcher = PAGE.matcher(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.ISO_8859_1));
            int pages = 0;
            while (matcher.find()) pages++;
            return pages;
        } catch (IOException e) {
            Log.e(TAG, "getPDFFilePages " + file, e);
            return 0;
        }
    }

    public PrinterStatus printPdfFile(String file, int page) {
        PrinterStatus status = new PrinterStatus();
        if (!new File(file).isFile()) status.errorCode = PrinterInfo.ErrorCode.ERROR_FILE_NOT_FOUND;
        Log.i(TAG, "printPdfFile " + file + " page " + page + " on " + printerInfo.printerModel
                + " label " + printerInfo.labelNameIndex + ": " + status.errorCode);
        return status;
    }
}

/*
 * Stand-in for the Brother label printer SDK, a device that can't be had here: the result of one
 * print call.
 */
package com.brother.ptouch.sdk;

public class PrinterStatus {

    public PrinterInfo.ErrorCode errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
}

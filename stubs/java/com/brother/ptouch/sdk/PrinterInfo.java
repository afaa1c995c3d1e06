/*
 * Stand-in for the Brother label printer SDK, a device that can't be had here: the settings the
 * app writes before printing.
 */
package com.brother.ptouch.sdk;

public class PrinterInfo {

    public enum Model { QL_820NWB }

    public enum Port { BLUETOOTH }

    public enum Orientation { PORTRAIT }

    public enum PrintMode { FIT_TO_PAPER }

    public enum Halftone { THRESHOLD }

    public enum ErrorCode { ERROR_NONE, ERROR_FILE_NOT_FOUND }

    public Model printerModel;
    public Port port;
    public String macAddress = "";
    public int labelNameIndex;
    public Orientation orientation;
    public PrintMode printMode;
    public Halftone halftone;
    public boolean isAutoCut = true;
    public boolean isCutAtEnd = true;
}

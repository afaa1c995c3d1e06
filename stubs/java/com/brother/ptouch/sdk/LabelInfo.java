/*
 * Stand-in for the Brother label printer SDK, a device that can't be had here: the label the app
 * selects.
 */
package com.brother.ptouch.sdk;

public class LabelInfo {

    public enum QL700 { W62H29 }
}

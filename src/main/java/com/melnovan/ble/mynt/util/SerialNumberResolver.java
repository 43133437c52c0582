/*
 * Turns a colon-separated Bluetooth address into a serial number string.
 */
package com.melnovan.ble.mynt.util;

/**
 * Serial number of a device that was found without a scan record, such as an HID device already
 * connected to the phone: its address without the separators.
 */
public class SerialNumberResolver {

    public static String resolve(String address) {
        // Removes every colon and upper-cases the rest: "11:22:33:44:55:ab" gives "1122334455AB".
        // A null address throws NullPointerException.
        return address.replace(":", "").toUpperCase();
    }
}

/*
 * Converts between full UUIDs and their four-character short form, which is characters 4 to 7 of
 * the standard UUID string, by cutting it out or substituting it into a fixed template.
 */
package com.melnovan.bluetooth.le;

import java.util.UUID;

public class UuidUtils {

    protected static final String baseUuidTemplate = "0000****-0000-1000-8000-00805F9B34FB";

    public static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static String getShortUuid(UUID uuid) {
        return extractShortUuid(uuid.toString());
    }

    public static String extractShortUuid(String uuidString) {
        return uuidString.substring(4, 8);
    }

    public static String expandShortUuid(String shortUuid) {
        // "abcd" becomes "0000abcd-0000-1000-8000-00805F9B34FB", which shortToUuid then parses.
        return baseUuidTemplate.replace("****", shortUuid);
    }

    public static UUID shortToUuid(String shortUuid) {
        return UUID.fromString(expandShortUuid(shortUuid));
    }

}

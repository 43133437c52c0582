/*
 * Defines the GATT UUIDs for the OAD service with its identify and block characteristics, and for
 * a second service whose three characteristics are built on the Bluetooth base UUID. expandUuid
 * puts a four-character short id into the F000****-0451 template.
 */
package com.melnovan.bluetooth.le.oad;

import com.melnovan.bluetooth.le.UuidUtils;

import java.util.UUID;

public class OadGattProfile extends UuidUtils {

    protected static final String UUID_TEMPLATE = "F000****-0451-4000-B000-000000000000";

    public static final UUID OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public static final UUID OAD_IDENTIFY_UUID = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID OAD_BLOCK_UUID = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");

    public static final UUID CC_SERVICE_UUID = UUID.fromString("0000CCC0-0000-1000-8000-00805F9B34FB");
    public static final UUID CC_CHAR1_UUID = UUID.fromString("0000CCC1-0000-1000-8000-00805F9B34FB");
    public static final UUID CC_CHAR2_UUID = UUID.fromString("0000CCC2-0000-1000-8000-00805F9B34FB");
    public static final UUID CC_CHAR3_UUID = UUID.fromString("0000CCC3-0000-1000-8000-00805F9B34FB");

    /**
     * For example, "FFC1" gives F000FFC1-0451-4000-B000-000000000000, which UUID.fromString reads
     * as equal to OAD_IDENTIFY_UUID because hex digits are parsed without regard to case.
     */
    protected static String expandUuid(String shortUuid) {
        return UUID_TEMPLATE.replace("****", shortUuid);
    }

    protected static UUID parseUuid(String shortUuid) {
        return UUID.fromString(expandShortUuid(shortUuid));
    }

}

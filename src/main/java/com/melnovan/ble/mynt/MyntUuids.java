/*
 * Collects the GATT service and characteristic UUIDs the SDK works with. Each one is built from a
 * 16-bit short form through UuidUtils.shortToUuid and grouped under its owning service.
 */
package com.melnovan.ble.mynt;

import java.util.UUID;

import com.melnovan.bluetooth.le.UuidUtils;

/**
 * Uuids used in Mynt SDK
 */
public interface MyntUuids {

    /**
     * 0x1812 is the standard HID over GATT service number, used for devices connected in HID mode.
     */
    static final UUID HID_SERVICE = UuidUtils.shortToUuid("1812");

    // Mynt Service
    static final UUID MYNT_SERVICE = UuidUtils.shortToUuid("1F00");
    /**
     * Characteristics under MYNT_SERVICE, named only by their short numbers.
     */
    static final UUID CHAR_1F01 = UuidUtils.shortToUuid("1F01");
    static final UUID CHAR_1F02 = UuidUtils.shortToUuid("1F02");
    static final UUID CHAR_1F03 = UuidUtils.shortToUuid("1F03");
    static final UUID CHAR_1F10 = UuidUtils.shortToUuid("1F10");
    static final UUID CHAR_1F11 = UuidUtils.shortToUuid("1F11");
    static final UUID CHAR_1F12 = UuidUtils.shortToUuid("1F12");
    static final UUID CHAR_1F13 = UuidUtils.shortToUuid("1F13");
    static final UUID CHAR_1F14 = UuidUtils.shortToUuid("1F14");
    static final UUID CHAR_1F30 = UuidUtils.shortToUuid("1F30");
    static final UUID CHAR_1F31 = UuidUtils.shortToUuid("1F31");
    static final UUID CHAR_1F32 = UuidUtils.shortToUuid("1F32");

    // FFE0 Service
    static final UUID FFE0_SERVICE = UuidUtils.shortToUuid("FFE0");
    /**
     * The single characteristic used under the FFE0 service.
     */
    static final UUID FFE1_CHAR = UuidUtils.shortToUuid("FFE1");

    // Battery Service
    static final UUID BATTERY_SERVICE = UuidUtils.shortToUuid("180F");
    /**
     * 0x2A19 is the standard Battery Level characteristic inside the 0x180F Battery Service.
     */
    static final UUID BATTERY_LEVEL = UuidUtils.shortToUuid("2A19");

    // Device Information Service
    static final UUID DEVICE_INFO_SERVICE = UuidUtils.shortToUuid("180A");
    static final UUID MODEL_NUMBER = UuidUtils.shortToUuid("2A24");
    static final UUID SERIAL_NUMBER = UuidUtils.shortToUuid("2A25");
    static final UUID HARDWARE_REVISION = UuidUtils.shortToUuid("2A27");
    /**
     * Firmware Revision is 0x2A26 and Hardware Revision is 0x2A27 in the standard numbering, so
     * these two lines are out of numeric order but correct.
     */
    static final UUID FIRMWARE_REVISION = UuidUtils.shortToUuid("2A26");
    static final UUID SOFTWARE_REVISION = UuidUtils.shortToUuid("2A28");
    static final UUID MANUFACTURER_NAME = UuidUtils.shortToUuid("2A29");

}

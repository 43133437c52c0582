/*
 * Walks an advertising record as a chain of length-type-data structures and keeps each
 * manufacturer-specific structure's payload, keyed by its company id. Each structure is one length
 * byte followed by that many bytes, the first of which is the type. Parsing stops at a zero length
 * or at a structure that would run past the end. An empty record gives an empty map, and a null
 * record throws NullPointerException.
 */
package com.melnovan.ble.mynt.util;

import android.util.SparseArray;

import java.util.Arrays;

/**
 * Reads the length-type-data structures of an advertising record.
 */
public class ScanRecordParser {

    /**
     * The advertising data type value for manufacturer-specific data.
     */
    static final int TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /**
     * Keyed by company id; if two structures have the same id, the later one wins.
     */
    private final SparseArray<byte[]> manufacturerSpecificData = new SparseArray<>();

    public static ScanRecordParser parse(byte[] scanRecord) {
        ScanRecordParser parser = new ScanRecordParser();
        // i always points at a length byte.
        int i = 0;
        while (i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            // a zero length ends the significant part; a structure cut off by the end is dropped
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            // manufacturer data starts with its 16-bit company id, low byte first
            if (type == TYPE_MANUFACTURER_SPECIFIC_DATA && length >= 3) {
                int companyId = ((scanRecord[i + 3] & 0xFF) << 8) | (scanRecord[i + 2] & 0xFF);
                // The payload runs from just after the id to the structure's last byte, length - 3
                // bytes. A length of 5 gives 2 bytes, and a length of 3 gives an empty array.
                parser.manufacturerSpecificData.put(companyId,
                        Arrays.copyOfRange(scanRecord, i + 4, i + 1 + length));
            }
            // Skips the length byte plus the length bytes it counts, landing on the next length
            // byte.
            i += length + 1;
        }
        return parser;
    }

    /**
     * @return company id to its data
     */
    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }
}

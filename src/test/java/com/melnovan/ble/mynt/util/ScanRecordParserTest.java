/*
 * Checks that ScanRecordParser collects only manufacturer-specific structures, keyed by their
 * company id, and skips structures that are malformed.
 */
package com.melnovan.ble.mynt.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanRecordParserTest {

    @Test
    public void readsManufacturerDataAmongOtherStructures() {
        // flags, name, manufacturer 0x1234, one too short for a company id, manufacturer 0x5678,
        // and one cut off by the end of the record
        SparseArray<byte[]> data = ScanRecordParser.parse(new byte[]{2, 1, 6, 3, 9, 'M', 'Y',
                5, (byte) 0xFF, 0x34, 0x12, 'S', 'N', 2, (byte) 0xFF, 1, 4, (byte) 0xFF, 0x78, 0x56, 'x',
                5, (byte) 0xFF, 1, 0, 'y'}).getManufacturerSpecificData();
        // The company id is read low byte first, so 0x34 0x12 gives 0x1234, and the id bytes are
        // left out of the data. A length of 2 leaves one byte, too few for an id. The last
        // structure claims 5 bytes when only 3 remain, so it is dropped.
        assertEquals(2, data.size());
        assertArrayEquals("SN".getBytes(), data.get(0x1234));
        assertArrayEquals("x".getBytes(), data.get(0x5678));
    }
}

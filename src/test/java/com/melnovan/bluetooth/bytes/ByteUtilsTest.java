/*
 * Checks hex parsing, with or without a separator, hex formatting in both byte orders, and the
 * sample lines that main prints.
 */
package com.melnovan.bluetooth.bytes;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class ByteUtilsTest {

    @Test
    public void hexToBytesAndBack() throws Exception {
        byte[] b = {10, (byte) 0xbb, 0x1c};
        // Without a separator an odd-length string takes its first digit alone, so "abb1C" gives
        // 0A BB 1C, in either case. With ":" each group is one byte, and an empty group gives 0.
        assertArrayEquals(b, ByteUtils.hexToBytes("abb1C", null));
        assertArrayEquals(b, ByteUtils.hexToBytes("a:bb:1c", ":"));
        assertArrayEquals(new byte[]{10, 0, 1}, ByteUtils.hexToBytes("a::01", ":"));
        assertEquals("0A BB 1C", ByteUtils.bytesToHex(b));
        assertEquals("0ABB1C", ByteUtils.bytesToHex(b, ""));
        // The true flag prints the bytes last first.
        assertEquals("1C-BB-0A", ByteUtils.bytesToHexWithSeparator(b, "-", true));
        // A non-hex character such as g or x throws HexFormatException.
        for (String bad : new String[]{"0g", "x1:02"}) {
            assertThrows(ByteUtils.HexFormatException.class, () -> ByteUtils.hexToBytes(bad, ":"));
        }
    }

    @Test
    public void mainPrintsSamples() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured and restored in finally, so later tests still print even if main
        // throws.
        System.setOut(new PrintStream(printed));
        try {
            ByteUtils.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("abbccddee > 0A BB CC DD EE\n")
                && printed.toString().contains("a::::e > 0A 00 00 00 0E\naa:bb:cc:dd:ee > AA BB CC DD EE"));
    }
}

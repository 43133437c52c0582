/*
 * Checks that every click and control mode maps back to itself from its numeric value, and that
 * unknown values fall back to CLICK_NONE and CONTROL_MODE_CUSTOM.
 */
package com.melnovan.ble.mynt;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MyntModesTest {

    @Test
    public void valuesMapBackToModes() {
        for (MyntClickMode m : MyntClickMode.values()) {
            assertSame(m, MyntClickMode.getMyntClickMode(m.getClickValue()));
        }
        // 0x55 is simply a value that no click mode uses.
        assertSame(MyntClickMode.CLICK_NONE, MyntClickMode.getMyntClickMode(0x55));
        for (MyntControlMode m : MyntControlMode.values()) {
            assertSame(m, MyntControlMode.getMyntControlMode(m.getModeValue()));
        }
        assertSame(MyntControlMode.CONTROL_MODE_CUSTOM, MyntControlMode.getMyntControlMode(9));
    }
}

package com.melnovan.ble.mynt;

import static com.melnovan.testing.BleTestDevice.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnovan.ble.mynt.callback.FoundCallback;
import com.melnovan.ble.mynt.callback.PairCallback;
import com.melnovan.ble.mynt.model.Device;
import com.melnovan.bluetooth.le.UuidUtils;
import com.melnovan.testing.BleTestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MyntConnectTest implements MyntUuids {

    final List<String> calls = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    <T> T record(Class<T> type) {
        InvocationHandler h = (p, m, a) -> {
            calls.add(m.getName() + (a != null && a.length > 1 ? "," + a[1] : ""));
            return null;
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, h);
    }

    @Test
    public void connectDiscoversAndStartsBinding() {
        BleTestDevice.enableBluetooth();
        BleTestDevice dev = new BleTestDevice("11:22:33:44:55:66", "MYNT-1");
        dev.addService(MYNT_SERVICE, CHAR_1F01, CHAR_1F02, CHAR_1F03);
        dev.addService(FFE0_SERVICE, FFE1_CHAR);
        dev.addService(BATTERY_SERVICE, BATTERY_LEVEL);
        dev.addService(CHAR_1F10, CHAR_1F11, CHAR_1F12, CHAR_1F13, CHAR_1F14);

        MyntManager manager = new MyntManager(BleTestDevice.context());
        manager.setFoundCallback(record(FoundCallback.class));
        manager.setPairCallback(record(PairCallback.class));
        manager.startSearch();
        dev.advertise(new byte[]{3, 9, 'M', 'Y', 8, (byte) 0xFF, 0x34, 0x12, 'S', 'N', '0', '0', '1',
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, -50);
        awaitTrue(() -> manager.findDevice("SN001") != null, 2000);

        assertTrue(manager.connect("SN001"));
        dev.acceptConnection();
        awaitTrue(() -> calls.contains("pairServicesDiscovered,true"), 5000);
        assertTrue(calls.toString(), calls.contains("pairBindStart"));
        assertTrue(calls.contains("pairConnectOver,0"));
        assertEquals(5, dev.writeCount(UuidUtils.clientConfigUuid));
        Device d = manager.findDevice("SN001");
        assertEquals(MyntConnectMode.CONNECT_BLE, d.mMyntConnectMode);
    }
}

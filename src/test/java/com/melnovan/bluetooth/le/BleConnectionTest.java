/*
 * Tests BleConnection against a simulated device: state reporting while connecting, characteristic
 * and descriptor reads and writes, notification configuration, RSSI, disconnect and close, connect
 * errors, the discovery timeout, the async queue and the mirrored broadcasts. The listener proxy
 * records the method name with integer arguments kept and anything else shown as "x". connect()
 * leaves c and d pointing at the connection's own discovered objects, which the tests then use.
 */
package com.melnovan.bluetooth.le;

import static android.bluetooth.BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
import static android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
import static com.melnovan.bluetooth.le.BleConnection.*;
import static com.melnovan.testing.BleTestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.melnovan.testing.BleTestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BleConnectionTest {

    /**
     * D is a 2901 descriptor that connect() adds to C.
     */
    static final UUID S = UuidUtils.shortToUuid("fff0"), C = UuidUtils.shortToUuid("fff1"),
            D = UuidUtils.shortToUuid("2901");
    final List<String> calls = new CopyOnWriteArrayList<>();
    final BleTestDevice dev = new BleTestDevice("11:22:33:44:55:66", "D");
    final BleConnection conn = new BleConnection(context());
    final GattEventListener listener = (GattEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{GattEventListener.class}, (p, m, a) -> {
                String s = m.getName();
                for (Object o : a) {
                    s += "," + (o instanceof Integer ? o : "x");
                }
                return calls.add(s);
            });
    BluetoothGattCharacteristic c;
    BluetoothGattDescriptor d;

    void connect() {
        enableBluetooth();
        // The values are set after discovery, on the connection's own objects, so reads and writes
        // see 7 and 3.
        dev.addService(S, C).getCharacteristic(C).addDescriptor(new BluetoothGattDescriptor(D, 1));
        assertTrue(conn.connect(dev.address, listener));
        dev.acceptConnection();
        await("onStateChanged,3,4");
        c = conn.getService(S).getCharacteristic(C);
        c.setValue(new byte[]{7});
        d = c.getDescriptor(D);
        d.setValue(new byte[]{3});
    }

    void await(String call) {
        awaitTrue(() -> calls.contains(call), 3000);
    }

    @Test
    public void connectsAndReachesTheDevice() {
        connect();
        // Exactly these three state reports, in this order, before any operation.
        assertEquals(Arrays.asList("onStateChanged,1,1", "onStateChanged,2,4", "onStateChanged,3,4"), calls);
        assertTrue(conn.readCharacteristic(c));
        await("onCharacteristicResult,x,2,0");
        c.setValue(new byte[]{1, 2});
        // writeCharacteristic sends whatever value c holds, here 1 2.
        assertTrue(conn.writeCharacteristic(c));
        dev.awaitWrite(C, new byte[]{1, 2});
        await("onCharacteristicResult,x,3,0");
        assertTrue(conn.readDescriptor(d));
        await("onDescriptorResult,x,4,0");
        assertTrue(conn.writeDescriptor(d));
        dev.awaitWrite(D, new byte[]{3});
        // Notification is switched by writing the standard 2902 client configuration descriptor,
        // and isNotificationEnabled follows the last value written.
        assertTrue(conn.setNotification(c, true));
        dev.awaitWrite(UuidUtils.clientConfigUuid, ENABLE_NOTIFICATION_VALUE);
        assertTrue(conn.isNotificationEnabled(c));
        assertTrue(conn.setNotification(c, false));
        dev.awaitWrite(UuidUtils.clientConfigUuid, DISABLE_NOTIFICATION_VALUE);
        assertFalse(conn.isNotificationEnabled(c));
        dev.notify(S, C, (byte) 9);
        await("onCharacteristicResult,x,1,0");
        dev.setRssi(-60);
        assertTrue(conn.readRemoteRssi());
        await("onRssiRead,-60,0");
        // Captured before disconnect so that its shadow can be checked for close afterwards.
        android.bluetooth.BluetoothGatt gatt = conn.getGatt();
        conn.disconnect(STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void connectErrorsAndDiscoveryTimeout() {
        enableBluetooth();
        shadowOf(adapter()).setEnabled(false);
        // A disabled adapter and a malformed address are refused at once; their errors are only
        // checked after the main looper is idled.
        assertFalse(conn.connect(dev.address, listener));
        shadowOf(adapter()).setEnabled(true);
        assertFalse(conn.connect("not an address", listener));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onError,102,257", "onError,301,257"), calls);

        // the device links but never answers discovery
        dev.addService(S, C);
        assertTrue(conn.connect(dev.address, listener));
        // With an empty callback on the shadow gatt, discovery never completes. The timeout must
        // not fire by 14 s but must fire by 16 s.
        shadowOf(dev.awaitGatt()).setGattCallback(new BluetoothGattCallback() { });
        dev.connectionState(0, 2);
        awaitTrue(() -> conn.getState() == STATE_DISCOVERING, 3000);
        runFor(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertFalse(calls.contains("onStateChanged,5,2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(calls.contains("onStateChanged," + STATE_TIMEOUT + ",2"));
    }

    @Test
    public void cleanDropByTheDevice() {
        connect();
        // Status 0 with state 0 is a clean drop, reported as state 4.
        dev.connectionState(0, 0);
        await("onStateChanged,4,4");
        assertFalse(conn.isConnected());
        // while services are discovered: the discovery timer stops with the link
        calls.clear();
        assertTrue(conn.connect(dev.address, listener));
        shadowOf(dev.awaitGatt()).setGattCallback(new BluetoothGattCallback() { });
        dev.connectionState(0, 2);
        awaitTrue(() -> conn.getState() == STATE_DISCOVERING, 3000);
        dev.connectionState(0, 0);
        await("onStateChanged,4,4");
        // 16 s is past where the timeout fired in connectErrorsAndDiscoveryTimeout, so no timeout
        // here shows that the drop stopped the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertFalse(calls.contains("onStateChanged," + STATE_TIMEOUT + ",2"));
    }

    @Test
    public void asyncCallsAreAckedOrTimeOut() {
        List<String> results = new CopyOnWriteArrayList<>();
        EventCallback2 cb = (e, ok) -> results.add(e.type + "," + ok);
        // Without a connection nothing is queued.
        assertFalse(conn.processAsync(500, cb));
        connect();
        assertTrue(conn.readCharacteristicAsync(c, 1000, cb));
        assertTrue(conn.writeCharacteristicAsync(c, new byte[]{5}, 1000, cb));
        assertTrue(conn.readDescriptorAsync(d, 1000, cb));
        assertTrue(conn.writeDescriptorAsync(d, new byte[]{6}, 1000, cb));
        assertTrue(conn.setNotificationAsync(c, true, 1000, cb));
        assertTrue(conn.processAsync(1000, cb));
        awaitTrue(() -> results.size() == 6, 5000);
        // Results come in issue order, one per request, each with its request type.
        assertEquals("[2,true, 3,true, 4,true, 5,true, 1,true, 6,true]", results.toString());
        // The async descriptor write sends the bytes it was given, not d's stored 3.
        assertArrayEquals(new byte[]{6}, dev.lastWrite(D));
        // With the device silent, each request fails once its 100 ms runs out, including the
        // queued processAsync.
        dev.answering = false;
        conn.readCharacteristicAsync(c, 100, cb);
        conn.processAsync(100, cb);
        awaitTrue(() -> results.size() == 8, 3000);
        assertEquals("[2,false, 6,false]", results.subList(6, 8).toString());
    }

    @Test
    public void eventsGoOutAsBroadcasts() {
        List<String> got = new CopyOnWriteArrayList<>();
        IntentFilter f = new IntentFilter();
        for (String a : new String[]{ACTION_ERROR, ACTION_STATE_CHANGED, ACTION_DATA_READ, ACTION_DATA_WRITE,
                ACTION_DATA_NOTIFY, ACTION_DATA_RSSI}) {
            f.addAction(a);
        }
        // Each intent is summarised as its action without the first 24 characters, then address,
        // status, error, type and the first data byte; -9 marks a missing int extra.
        context().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context x, Intent i) {
                Object v = i.getExtras().get(EXTRA_DATA);
                got.add(i.getAction().substring(24) + "," + i.getStringExtra(EXTRA_ADDRESS) + ","
                        + i.getIntExtra(EXTRA_STATUS, -9) + "," + i.getIntExtra(EXTRA_ERROR, -9) + ","
                        + i.getIntExtra(EXTRA_TYPE, -9) + "," + (v instanceof byte[] ? ((byte[]) v)[0] : v));
            }
        }, f);
        // Enabled before connect so that the state changes are broadcast too.
        conn.setBroadcastEnabled(true);
        connect();
        conn.readCharacteristic(c);
        conn.writeCharacteristic(c);
        dev.notify(S, C, (byte) 9);
        dev.setRssi(-60);
        conn.readRemoteRssi();
        // Seven broadcasts: three states, then read, write, notify and RSSI.
        awaitTrue(() -> got.size() == 7, 3000);
        // Connecting again first drops the current link, which adds state 4 under the old address,
        // then reports the bad address as an error, even with no listener.
        conn.connect("bad", null);
        awaitTrue(() -> got.size() == 9, 3000);
        String a = "STATE_CHANGED," + dev.address;
        assertEquals(Arrays.asList(a + ",1,-9,-9,null", a + ",2,-9,-9,null", a + ",3,-9,-9,null",
                "DATA_READ,null,0,-9,2,7", "DATA_WRITE,null,0,-9,3,7", "DATA_NOTIFY,null,0,-9,1,9",
                "DATA_RSSI," + dev.address + ",0,-9,-9,-60", a + ",4,-9,-9,null", "ERROR,bad,257,301,-9,null"), got);
    }

    @Test
    public void uuidShortAndLongForms() {
        // The client configuration UUID maps to 2902 and back.
        assertEquals("2902", UuidUtils.getShortUuid(UuidUtils.clientConfigUuid));
        assertEquals(UuidUtils.clientConfigUuid, UuidUtils.shortToUuid("2902"));
    }
}

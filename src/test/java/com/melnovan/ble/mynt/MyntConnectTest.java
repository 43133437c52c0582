/*
 * Robolectric tests of the manager's connect, bind and disconnect flows against a fake BLE device.
 * record turns an interface into a dynamic proxy that logs each void or boolean call as
 * "name,arg2,arg3..." into calls. One recorder serves all of the manager's callbacks, and another
 * stands in as the HID host profile proxy, so a test can check the order of callbacks and whether
 * the profile's connect or disconnect was called. Each test starts the search in setUp, advertises
 * devices through connecting, then waits on exact call strings.
 */
package com.melnovan.ble.mynt;

import static com.melnovan.testing.BleTestDevice.awaitTrue;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.melnovan.ble.mynt.model.Device;
import com.melnovan.bluetooth.le.UuidUtils;
import com.melnovan.testing.BleTestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MyntConnectTest implements MyntUuids {

    /** The HID host profile proxy, with the calls that HidProfileManager reaches by reflection. */
    public interface Hid extends BluetoothProfile {
        boolean connect(BluetoothDevice d);

        boolean disconnect(BluetoothDevice d);
    }

    /**
     * Callbacks can arrive on other threads while awaitTrue reads the list, which this list type
     * allows without locking.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    MyntManager manager;

    /** Records "name,arg1,arg2..." of every call; answers 0 (disconnected) or true. */
    <T> T record(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            StringBuilder s = new StringBuilder(m.getName());
            // Starting at 1 skips the first argument, the Device or BluetoothDevice, so the HID
            // proxy's connect is logged as just "connect" and a connect result as
            // "pairConnectOver,0,0". A byte array prints as its elements.
            for (int i = 1; a != null && i < a.length; i++) {
                s.append(',').append(a[i] instanceof byte[] ? Arrays.toString((byte[]) a[i]) : a[i]);
            }
            Class<?> r = m.getReturnType();
            // Calls that return int or an object, such as getConnectionState or
            // getConnectedDevices, are answered but not logged.
            if (r == void.class || r == boolean.class) {
                calls.add(s.toString());
            }
            // An int answer of 0 is STATE_DISCONNECTED, so HidProfileManager.reconnect always goes
            // on to connect. A boolean answer is true, so that connect succeeds, and any object
            // answer is null.
            return r == int.class ? 0 : r == boolean.class ? true : null;
        }));
    }

    @Before
    public void setUp() {
        BleTestDevice.enableBluetooth();
        // Profile 4 is HidProfileManager.HID_HOST, so the manager's proxy request is answered with
        // this recorder.
        shadowOf(BleTestDevice.adapter()).setProfileProxy(4, record(Hid.class));
        manager = new MyntManager(BleTestDevice.context());
        // A single recorder for the four callback types keeps every callback in one ordered list.
        MyntCallbacks cb = record(MyntCallbacks.class);
        manager.setFoundCallback(cb);
        manager.setPairCallback(cb);
        manager.setEventCallback(cb);
        manager.setHIDCallback(cb);
        // The search runs for every test, so connecting can find what it advertises.
        manager.startSearch();
    }

    @After
    public void tearDown() {
        manager.stopSearch();
    }

    /** A device found by the search whose sn is "SN00" + n; connect(sn) has been called. */
    BleTestDevice connecting(int n) {
        // n is the last digit of the address and the last part of "SN00" + n, so tests that use
        // several devices give each a different n.
        BleTestDevice dev = new BleTestDevice("11:22:33:44:55:6" + n, "MYNT-" + n);
        dev.advertise(BleTestDevice.myntRecord("SN00" + n), -50);
        // connect only knows devices the search has found, so the test waits for the find first.
        awaitTrue(() -> manager.findDevice("SN00" + n) != null, 2000);
        assertTrue(manager.connect("SN00" + n));
        return dev;
    }

    BleTestDevice bleDevice(int n) {
        BleTestDevice dev = connecting(n);
        dev.addMyntServices();
        dev.acceptConnection();
        // After a successful discovery the device is ready for BLE operations.
        await("pairServicesDiscovered,true");
        return dev;
    }

    BleTestDevice hidDevice(int n, int mode) {
        BleTestDevice dev = connecting(n);
        // The service 1F30 carries a mode byte on 1F31 and five click bytes on 1F32. Tests below
        // show mode 2 giving HID and mode 0 staying in BLE.
        dev.addService(CHAR_1F30, CHAR_1F31, CHAR_1F32);
        dev.setValue(CHAR_1F30, CHAR_1F31, new byte[]{(byte) mode});
        dev.setValue(CHAR_1F30, CHAR_1F32, new byte[]{1, 2, 6, 9, (byte) 0xA1});
        dev.acceptConnection();
        // hidBindOver ends the HID setup, whatever the mode byte.
        await("hidBindOver");
        return dev;
    }

    void await(String call) {
        awaitTrue(() -> calls.contains(call), 5000);
    }

    @Test
    public void connectDiscoversAndStartsBinding() {
        // SN009 was never advertised, so connect refuses it.
        assertFalse(manager.connect("SN009"));
        BleTestDevice dev = bleDevice(1);
        // Shows that connecting takes the device off the found list, and that bind start is
        // reported before the discovery result.
        assertEquals(Arrays.asList("pairConnectStart", "foundDeviceRemoved", "pairConnectOver,0,0", "pairBindStart",
                "pairServicesDiscovered,true"), calls.subList(calls.indexOf("pairConnectStart"), calls.size()));
        // Exactly five descriptor writes, and every write the device saw was a notification
        // enable, one for each of these five characteristics.
        assertEquals(5, dev.writeCount(UuidUtils.clientConfigUuid));
        HashSet<Object> notified = new HashSet<>();
        dev.writes.forEach(w -> {
            notified.add(w.characteristic);
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, w.value);
        });
        assertEquals(new HashSet<>(Arrays.asList(CHAR_1F02, CHAR_1F03, FFE1_CHAR, BATTERY_LEVEL, CHAR_1F11)), notified);
        // Without the 1F30 service the device is in BLE connect mode.
        assertEquals(MyntConnectMode.CONNECT_BLE, manager.findDevice("SN001").mMyntConnectMode);
    }

    @Test
    public void pairingExchangesPasswordAndBinds() {
        BleTestDevice dev = bleDevice(1);
        // requestPassword writes 1 to 1F01. The device answers on 1F02, and those bytes come up as
        // the password, which Arrays.toString prints as 18 and 52 for 0x12 and 0x34.
        manager.requestPassword("SN001");
        dev.awaitWrite(CHAR_1F01, (byte) 1);
        dev.notify(MYNT_SERVICE, CHAR_1F02, (byte) 0x12, (byte) 0x34);
        await("eventPasswordReceived,[18, 52]");
        manager.sendPassword("SN001", new byte[]{0x12, 0x34});
        dev.awaitWrite(CHAR_1F02, (byte) 0x12, (byte) 0x34);
        // A value of 1 on 1F03 reports a successful bind, and 0 a failed one.
        dev.notify(MYNT_SERVICE, CHAR_1F03, (byte) 1);
        await("pairBindOver,true");
        dev.notify(MYNT_SERVICE, CHAR_1F03, (byte) 0);
        await("pairBindOver,false");
    }

    @Test
    public void hidModeConnectsProfileAndSetsClicks() {
        // With mode byte 2 the device is in HID mode with camera control, and the profile proxy's
        // connect is called.
        BleTestDevice dev = hidDevice(1, 2);
        await("onHIDClickChanged");
        assertTrue(calls.contains("connect"));
        Device d = manager.findDevice("SN001");
        assertEquals(MyntConnectMode.CONNECT_HID, d.mMyntConnectMode);
        assertEquals(MyntControlMode.CONTROL_MODE_CAMERA, d.mMyntHIDMode);
        // Expected click modes read from the bytes set on 1F32, in the order click, double,
        // triple, long, hold.
        assertEquals(Arrays.asList(MyntClickMode.CLICK_PLAY_PAUSE, MyntClickMode.CLICK_PLAY_NEXT,
                MyntClickMode.CLICK_PPT_NEXT_PAGE, MyntClickMode.CLICK_CAMERA_SHUTTER, MyntClickMode.CLICK_PHONE_ALARM),
                Arrays.asList(d.click, d.doubleClick, d.tripleClick, d.longClick, d.clickHold));

        // Each setter writes straight to its characteristic: PPT mode as 3 on 1F31, and the five
        // custom clicks as one five-byte write on 1F32 in gesture order.
        manager.setMyntHIDMode("SN001", MyntControlMode.CONTROL_MODE_PPT);
        dev.awaitWrite(CHAR_1F31, (byte) 3);
        manager.setCustomClick("SN001", MyntClickMode.CLICK_VOLUME_UP, MyntClickMode.CLICK_VOLUME_DOWN,
                MyntClickMode.CLICK_NONE, MyntClickMode.CLICK_CAMERA_BURST, MyntClickMode.CLICK_PHONE_FLASH);
        dev.awaitWrite(CHAR_1F32, (byte) 4, (byte) 5, (byte) 0, (byte) 0x0A, (byte) 0xA0);
    }

    @Test
    public void hidServiceInBleModeGetsNoHidWrites() {
        // Mode byte 0 keeps BLE mode even though the HID service is present.
        BleTestDevice dev = hidDevice(1, 0);
        assertEquals(MyntConnectMode.CONNECT_BLE, manager.findDevice("SN001").mMyntConnectMode);
        manager.setMyntHIDMode("SN001", MyntControlMode.CONTROL_MODE_MUSIC);
        manager.setCustomClick("SN001", MyntClickMode.CLICK_NONE, MyntClickMode.CLICK_NONE,
                MyntClickMode.CLICK_NONE, MyntClickMode.CLICK_NONE, MyntClickMode.CLICK_NONE);
        // Gives any stray write time to happen before the count is checked.
        BleTestDevice.runFor(100);
        assertEquals(0, dev.writeCount(CHAR_1F31) + dev.writeCount(CHAR_1F32));
        assertFalse(calls.contains("connect"));
    }

    @Test
    public void disconnectClosesAndRemoves() {
        BleTestDevice dev = bleDevice(1);
        BluetoothGatt gatt = dev.awaitGatt();
        // Cleared so that only the disconnect's own callbacks are checked.
        calls.clear();
        assertTrue(manager.disconnect("SN001"));
        await("pairDisconnect,true");
        assertTrue(calls.contains("foundDeviceRemoved"));
        // The gatt is closed and the device is gone, so connecting it again is refused.
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(manager.connect("SN001"));
    }

    @Test
    public void disconnectReasonAndAbnormalDrop() {
        hidDevice(1, 1);
        // Disconnecting an HID device with a reason counts as not by the user and also disconnects
        // the HID profile.
        assertTrue(manager.disconnect("SN001", 3));
        await("pairDisconnect,false");
        assertTrue(calls.contains("disconnect"));

        BleTestDevice dev = bleDevice(2);
        calls.clear();
        // A drop with status 8 is reported as error 303 with status 8, followed by a disconnect
        // that is not by the user.
        dev.connectionState(8, BluetoothProfile.STATE_DISCONNECTED);
        await("pairDisconnectError,303,8");
        await("pairDisconnect,false");
    }

    @Test
    public void discoveryFailureTimeoutAndConnectError() {
        // no services: discovery cannot succeed
        connecting(1).acceptConnection();
        await("pairServicesDiscovered,false");
        await("pairDisconnect,false");

        calls.clear();
        BleTestDevice dev = connecting(2);
        dev.addService(MYNT_SERVICE, CHAR_1F01);
        // The shadow's gatt callback is replaced by an empty one before the connection is
        // reported. The test then expects the discovery timeout rather than a result.
        shadowOf(dev.awaitGatt()).setGattCallback(new BluetoothGattCallback() { });
        dev.connectionState(0, BluetoothProfile.STATE_CONNECTED);
        await("pairConnectOver,0,0");
        // Each poll moves the main looper a second ahead, so the timeout can fire within the 3 s
        // wait.
        awaitTrue(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return calls.contains("pairServicesDiscoveredTimeout");
        }, 3000);
        await("pairDisconnect,false");

        calls.clear();
        // A connected state that comes with status 133 is a failed connect: code 300 with status
        // 133, and the device is taken off the found list.
        connecting(3).connectionState(133, BluetoothProfile.STATE_CONNECTED);
        await("pairConnectOver,300,133");
        assertTrue(calls.contains("foundDeviceRemoved"));
    }
}

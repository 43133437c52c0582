/*
 * Tests MyntManager's search: filtering advertisements into a found list, removal and timeouts,
 * repeated scan cycles, Bluetooth on and off while connected, scan failures, and HID devices that
 * are already connected. One proxy implements the found, state and pair callbacks and records
 * calls into a shared list. Whether a scan is running is judged by whether the shadow LE scanner
 * holds any scan callback.
 */
package com.melnovan.ble.mynt;

import static com.melnovan.testing.BleTestDevice.adapter;
import static com.melnovan.testing.BleTestDevice.adapterState;
import static com.melnovan.testing.BleTestDevice.awaitTrue;
import static com.melnovan.testing.BleTestDevice.myntRecord;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;

import com.melnovan.ble.mynt.callback.FoundCallback;
import com.melnovan.ble.mynt.callback.PairCallback;
import com.melnovan.ble.mynt.callback.StateCallback;
import com.melnovan.ble.mynt.model.Device;
import com.melnovan.bluetooth.HidProfileManager;
import com.melnovan.testing.BleTestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MyntSearchTest {

    final List<String> calls = new CopyOnWriteArrayList<>();

    /** A manager whose found, state and pair callbacks record "name arg..." (a device as its sn). */
    MyntManager manager() {
        // Arguments are joined with spaces and a Device is shown by its sn, so foundDevice(device,
        // true) is recorded as "foundDevice SN001 true".
        MyntManager m = new MyntManager(BleTestDevice.context());
        InvocationHandler h = (p, method, args) -> {
            StringBuilder s = new StringBuilder(method.getName());
            for (Object o : args) {
                s.append(' ').append(o instanceof Device ? ((Device) o).sn : o);
            }
            calls.add(s.toString());
            return null;
        };
        Object cb = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FoundCallback.class, StateCallback.class, PairCallback.class}, h);
        m.setFoundCallback((FoundCallback) cb);
        m.setStateCallback((StateCallback) cb);
        m.setPairCallback((PairCallback) cb);
        return m;
    }

    static ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter().getBluetoothLeScanner());
    }

    @Test
    public void searchFindsMyntDevices() {
        BleTestDevice.enableBluetooth();
        BleTestDevice a = new BleTestDevice("11:22:33:44:55:01", "MYNT-A");
        BleTestDevice b = new BleTestDevice("11:22:33:44:55:02", "MYNT-B");
        MyntManager m = manager();
        m.startSearch();
        // The results are checked without waiting, so scan results reach the callbacks before
        // advertise returns. The second sighting of SN001 gives false: the flag marks a new entry,
        // and an update such as the RSSI change from -50 to -55 does not create one.
        a.advertise(myntRecord("SN001"), -50);
        b.advertise(myntRecord("SN002"), -60);
        a.advertise(myntRecord("SN001"), -55);
        assertEquals("[foundDevice SN001 true, foundDevice SN002 true, foundDevice SN001 false]", calls.toString());
        assertEquals(a.address, m.findDevice("SN001").address);

        calls.clear();
        // Single removal and clearing the rest both report foundDeviceRemoved, once for each
        // device.
        assertTrue(m.removeFoundDevice("SN001"));
        m.cleanFoundDevice();
        assertEquals("[foundDeviceRemoved SN001, foundDeviceRemoved SN002]", calls.toString());
        assertNull(m.findDevice("SN002"));
        m.stopSearch();
        // The scan callback may be unregistered after stopSearch returns, hence the wait.
        awaitTrue(() -> scanner().getScanCallbacks().isEmpty(), 2000);
    }

    @Test
    public void bluetoothOffAndOnWhileConnected() {
        BleTestDevice.enableBluetooth();
        BleTestDevice a = new BleTestDevice("11:22:33:44:55:01", "MYNT-A");
        // One Mynt characteristic is enough for pairing discovery to report success.
        a.addService(MyntUuids.MYNT_SERVICE, MyntUuids.CHAR_1F02);
        MyntManager m = manager();
        m.startSearch();
        a.advertise(myntRecord("SN001"), -50);
        assertTrue(m.connect("SN001"));
        a.acceptConnection();
        awaitTrue(() -> calls.contains("pairServicesDiscovered SN001 true"), 3000);
        assertFalse(m.removeFoundDevice("SN001")); // a connected device is no found device to remove
        assertNotNull(m.findDevice("SN001"));
        m.stopSearch();
        awaitTrue(() -> scanner().getScanCallbacks().isEmpty(), 2000);

        // An ON broadcast (12 is STATE_ON) is passed to bluetoothStateChanged, and a scan is
        // running again even though stopSearch was called while the device was connected.
        adapterState(BluetoothAdapter.STATE_ON);
        awaitTrue(() -> calls.contains("bluetoothStateChanged 12"), 2000);
        awaitTrue(() -> !scanner().getScanCallbacks().isEmpty(), 2000);

        // OFF (10) reports the paired device as disconnected with false and leaves no scan
        // running.
        adapterState(BluetoothAdapter.STATE_OFF);
        awaitTrue(() -> calls.contains("pairDisconnect SN001 false"), 2000);
        assertTrue(calls.contains("bluetoothStateChanged 10"));
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void ignoresOtherNamesAndShortRecords() {
        BleTestDevice.enableBluetooth();
        MyntManager m = manager();
        m.startSearch();
        // A name that does not start with MYNT is ignored. A record cut to 20 bytes is ignored and
        // one cut to 21 is accepted, so 21 is the shortest record length that passes.
        new BleTestDevice("11:22:33:44:55:03", "TAG-3").advertise(myntRecord("SN003"), -50);
        new BleTestDevice("11:22:33:44:55:04", "MYNT-4").advertise(Arrays.copyOf(myntRecord("SN004"), 20), -50);
        new BleTestDevice("11:22:33:44:55:05", "MYNT-5").advertise(Arrays.copyOf(myntRecord("SN005"), 21), -50);
        assertEquals("[foundDevice SN005 true]", calls.toString());
    }

    @Test
    public void foundDevicesTimeOutAndSearchRepeatsUntilStopped() {
        BleTestDevice.enableBluetooth();
        BleTestDevice a = new BleTestDevice("11:22:33:44:55:01", "MYNT-A");
        MyntManager m = manager();
        MyntManager.Parameters p = new MyntManager.Parameters();
        // Timings in milliseconds: scan for 100, repeat every 300, drop a device unseen for 200,
        // and check for that every 50. No startSearch is called here, yet the device is still
        // expected to be found and then removed.
        p.searchDuration = 100;
        p.searchInterval = 300;
        p.foundTimeout = 200;
        p.foundTimeoutInterval = 50;
        m.setParameters(p);
        a.advertise(myntRecord("SN001"), -50);
        long seen = System.currentTimeMillis();
        awaitTrue(() -> calls.contains("foundDeviceRemoved SN001"), 2000);
        // Removal comes no earlier than foundTimeout after the sighting; with checks every 50 ms
        // it can come somewhat later.
        assertTrue(System.currentTimeMillis() - seen >= 200);
        assertNull(m.findDevice("SN001"));

        // Seeing the scan stop after its duration and then start again shows the search repeating
        // on its interval.
        awaitTrue(() -> scanner().getScanCallbacks().isEmpty(), 2000);
        awaitTrue(() -> !scanner().getScanCallbacks().isEmpty(), 2000);
        m.stopSearch();
        // 700 ms spans more than two 300 ms intervals, so a repeat that survived stopSearch would
        // show.
        BleTestDevice.runFor(700);
        assertTrue(scanner().getScanCallbacks().isEmpty());

        // started while Bluetooth is off, then stopped: no search comes back with Bluetooth
        shadowOf(adapter()).setEnabled(false);
        m.startSearch();
        m.stopSearch();
        shadowOf(adapter()).setEnabled(true);
        // Checking after every 10 ms step catches even a scan that starts and stops again within
        // the 700 ms.
        for (int i = 0; i < 70; i++) {
            BleTestDevice.runFor(10);
            assertTrue(scanner().getScanCallbacks().isEmpty());
        }
    }

    @Test
    public void scanThatCannotStartGivesFoundFailed() {
        // The adapter is enabled on the shadow alone, before enableBluetooth, so startSearch
        // reports foundFailed 100. After that, setParameters with defaults starts a scan.
        BleTestDevice.grantPermissions();
        shadowOf(adapter()).setEnabled(true);
        MyntManager m = manager();
        m.startSearch();
        BleTestDevice.enableBluetooth();
        m.setParameters(new MyntManager.Parameters());
        awaitTrue(() -> !scanner().getScanCallbacks().isEmpty(), 2000);
        // The failure code SCAN_FAILED_INTERNAL_ERROR, which is 3, is passed on as foundFailed 3,
        // and the scan is dropped.
        scanner().getScanCallbacks().iterator().next().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        awaitTrue(() -> scanner().getScanCallbacks().isEmpty(), 2000);
        assertEquals("[foundFailed 100, foundFailed 3]", calls.toString());
    }

    @Test
    public void connectedHidMyntIsFoundAtStart() {
        BleTestDevice.enableBluetooth();
        List<BluetoothDevice> hid = Arrays.asList(new BleTestDevice("AA:BB:CC:DD:EE:01", "MYNT-H").device,
                new BleTestDevice("AA:BB:CC:DD:EE:02", "KEYBOARD").device);
        // The HID host proxy lists two connected devices and returns null for every other method.
        // Only the MYNT-named one is reported, under its address with the colons dropped and with
        // CONNECT_HID as its mode.
        shadowOf(adapter()).setProfileProxy(HidProfileManager.HID_HOST, (BluetoothProfile) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{BluetoothProfile.class},
                (p, method, args) -> method.getName().equals("getConnectedDevices") ? hid : null));
        MyntManager m = manager();
        m.startSearch();
        assertEquals("[foundDevice AABBCCDDEE01 true]", calls.toString());
        assertEquals(MyntConnectMode.CONNECT_HID, m.findDevice("AABBCCDDEE01").mMyntConnectMode);
    }
}

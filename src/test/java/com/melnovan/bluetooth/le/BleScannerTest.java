/*
 * Tests BleScanner on Robolectric's Bluetooth shadows. Each test starts a scan, feeds it through
 * BleTestDevice, then compares the listener's recorded calls, in order, with one expected string.
 * The shadow LE scanner's callback set shows whether a scan is still registered with the radio.
 */
package com.melnovan.bluetooth.le;

import static com.melnovan.testing.BleTestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanCallback;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import com.melnovan.testing.BleTestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {

    /**
     * Copy-on-write, so the test thread can read it while listener calls append to it.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    final BleScanner scanner = new BleScanner(context());
    /**
     * Each call logs its name plus the second argument when there are several, else the first. So
     * onDeviceFound logs its RSSI, a one-argument onScanError its code, and a call with no
     * arguments its name alone.
     */
    final BleScanner.ScanListener listener = (BleScanner.ScanListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{BleScanner.ScanListener.class},
            (p, m, a) -> calls.add(m.getName() + (a == null ? "" : "," + a[a.length > 1 ? 1 : 0])));

    /**
     * An empty set means the scanner has unregistered its callback, so no radio scan is running.
     */
    static Set<ScanCallback> callbacks() {
        return shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    @Test
    public void scanFindsDevicesAndStopsAfterTimeout() {
        enableBluetooth();
        scanner.startScan(null, listener, 300);
        awaitTrue(() -> calls.contains("onScanStart"), 2000);
        new BleTestDevice("11:22:33:44:55:66", "D").advertise(new byte[]{2, 1, 6}, -50);
        awaitTrue(() -> calls.contains("onScanStop"), 2000);
        assertEquals("[onScanStart, onDeviceFound,-50, onScanStop]", calls.toString());
        assertTrue(callbacks().isEmpty());
    }

    @Test
    public void scanForeverUntilStoppedAndDefaultPeriod() {
        enableBluetooth();
        UUID service = UuidUtils.shortToUuid("fff0");
        scanner.startScan(new UUID[]{service}, listener, BleScanner.SCAN_FOREVER);
        // Runs longer than the 300 ms period used elsewhere; with SCAN_FOREVER the scan must still
        // be on.
        runFor(400);
        assertTrue(scanner.isScanning());
        // the radio is asked for advertisers of the service alone
        assertEquals(new ParcelUuid(service), shadowOf(adapter().getBluetoothLeScanner()).getActiveScans()
                .get(0).scanFilters().get(0).getServiceUuid());
        scanner.stopScan();
        assertEquals("[onScanStart, onScanStop]", calls.toString());
        assertTrue(callbacks().isEmpty());

        long start = System.currentTimeMillis();
        // A period of 0 falls back to BleScanner.SCAN_PERIOD_MS. calls reaches 4 when this scan
        // adds its start and stop to the first two. The check lets it end up to 100 ms short of
        // the period.
        scanner.startScan(null, listener, 0);
        awaitTrue(() -> calls.size() == 4, 7000);
        assertTrue(System.currentTimeMillis() - start >= BleScanner.SCAN_PERIOD_MS - 100);
    }

    @Test
    public void scanErrors() {
        grantPermissions();
        // Only permissions are granted, so the LE feature is missing and the adapter is off. The
        // second start fails with another code because the feature is set but the adapter is still
        // off.
        scanner.startScan(null, listener, 300);
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        scanner.startScan(null, listener, 300);
        assertEquals("[onScanError,100, onScanError,102]", calls.toString());

        calls.clear();
        shadowOf(adapter()).setEnabled(true);
        scanner.startScan(null, listener, BleScanner.SCAN_FOREVER);
        awaitTrue(() -> calls.contains("onScanStart"), 2000);
        // A failure raised through the scanner's own callback is passed on as onScanError,3,
        // followed by a stop.
        callbacks().iterator().next().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertEquals("[onScanStart, onScanError,3, onScanStop]", calls.toString());
        assertTrue(callbacks().isEmpty());
    }
}

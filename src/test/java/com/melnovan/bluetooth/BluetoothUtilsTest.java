/*
 * Checks BluetoothUtils' support, enable and request helpers, and BluetoothStateMonitor's
 * listener, against Robolectric's shadow adapter and package manager.
 */
package com.melnovan.bluetooth;

import static android.bluetooth.BluetoothAdapter.*;
import static com.melnovan.testing.BleTestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilsTest {

    @Test
    public void checksFollowAdapterAndSwitchIt() {
        grantPermissions();
        assertTrue(BluetoothUtils.isBluetoothSupported());
        // The shadow package manager does not declare BLE at first and the adapter starts off, so
        // both checks are false.
        assertFalse(BluetoothUtils.isBleSupported(context()) || BluetoothUtils.isBluetoothEnabled());
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(BluetoothUtils.isBleSupported(context()));
        assertTrue(BluetoothUtils.enableAdapter());
        assertTrue(BluetoothUtils.isBluetoothEnabled());
        assertTrue(BluetoothUtils.disableAdapter());
        assertFalse(BluetoothUtils.isBluetoothEnabled());

        // From a plain context the request intent is started on the application, so it is read
        // from the application's started-activity queue.
        BluetoothUtils.requestEnable(context());
        assertEquals(ACTION_REQUEST_ENABLE,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        BluetoothUtils.requestEnableForResult(activity, 7);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ACTION_REQUEST_ENABLE, started.intent.getAction());
        assertEquals(7, started.requestCode);
    }

    @Test
    public void stateMonitorReportsEachStateUntilUnregistered() {
        List<String> calls = new ArrayList<>();
        BluetoothStateMonitor monitor = new BluetoothStateMonitor(context());
        monitor.registerListener((BluetoothStateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BluetoothStateListener.class}, (p, m, a) -> calls.add(m.getName())));
        // -1 is a marker: the listener is unregistered and STATE_ON is sent, and no fifth call may
        // follow. Idling the main looper delivers each state broadcast before the next one.
        for (int state : new int[]{STATE_TURNING_ON, STATE_ON, STATE_TURNING_OFF, STATE_OFF, -1}) {
            if (state < 0) {
                monitor.unregisterListener();
            }
            adapterState(state < 0 ? STATE_ON : state);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[onBluetoothTurningOn, onBluetoothOn, onBluetoothTurningOff, onBluetoothOff]",
                calls.toString());
    }
}

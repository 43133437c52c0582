/*
 * Robolectric tests of how the manager delivers callbacks: through the main looper by default, on
 * the reporting thread when setCallbackFromMainLooper(false), and as broadcasts that MyntListener
 * and MyntReceiver turn back into calls. record logs each call with its tag plus method name, its
 * arguments and its thread, and call returns the arguments of the last call with a given name.
 * Further tests check that every callback method maps to a code that arrives as the same call on
 * both sides, that Device and DeviceInfo survive a Parcel unchanged, and that the dispatcher
 * rejects an intent with no code, or with no device where the code needs one.
 */
package com.melnovan.ble.mynt;

import static android.os.Looper.getMainLooper;
import static com.melnovan.testing.BleTestDevice.awaitTrue;
import static com.melnovan.testing.BleTestDevice.context;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;

import com.melnovan.ble.mynt.callback.EventCallback;
import com.melnovan.ble.mynt.callback.HIDCallback;
import com.melnovan.ble.mynt.callback.PairCallback;
import com.melnovan.ble.mynt.model.Device;
import com.melnovan.ble.mynt.model.DeviceInfo;
import com.melnovan.ble.mynt.receiver.MyntListener;
import com.melnovan.ble.mynt.receiver.MyntReceiver;
import com.melnovan.testing.BleTestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MyntDeliveryTest implements MyntUuids, MyntConstants {

    /** Each call as {tag + method name, args, thread}. */
    final List<Object[]> calls = new CopyOnWriteArrayList<>();
    BleTestDevice dev;

    @SuppressWarnings("unchecked")
    <T> T record(Class<T> type, String tag) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            calls.add(new Object[]{tag + m.getName(), a, Thread.currentThread()});
            return null;
        });
    }

    Object[] call(String name) {
        Object[] found = null;
        for (Object[] c : calls) {
            // The loop keeps overwriting found, so the last matching call wins, and null means
            // there was none.
            found = c[0].equals(name) ? (Object[]) c[1] : found;
        }
        return found;
    }

    /**
     * Builds a found, connected and discovered device with the Mynt and device info services. It
     * stops the search before connecting and clears the log, so tests see only later calls.
     */
    MyntManager connect() {
        BleTestDevice.enableBluetooth();
        dev = new BleTestDevice("11:22:33:44:55:66", "MYNT-1");
        dev.addMyntServices();
        dev.addService(DEVICE_INFO_SERVICE, MODEL_NUMBER, SERIAL_NUMBER, HARDWARE_REVISION,
                FIRMWARE_REVISION, SOFTWARE_REVISION, MANUFACTURER_NAME);
        MyntManager m = new MyntManager(context());
        m.setPairCallback(record(PairCallback.class, ""));
        m.startSearch();
        dev.advertise(BleTestDevice.myntRecord("SN001"), -50);
        awaitTrue(() -> m.findDevice("SN001") != null, 2000);
        m.stopSearch();
        m.connect("SN001");
        dev.acceptConnection();
        awaitTrue(() -> call("pairServicesDiscovered") != null, 5000);
        calls.clear();
        return m;
    }

    @Test
    public void mainLooperByDefault() throws Exception {
        MyntManager m = connect();
        m.setEventCallback(record(EventCallback.class, ""));
        dev.notify(FFE0_SERVICE, FFE1_CHAR, (byte) 1);
        // Waits up to 400 × 5 ms for the event to be queued on the handler. An empty log at that
        // point proves it was not delivered before the main looper ran.
        for (int i = 0; i < 400 && !m.callbacks.getHandler().hasMessages(CODE_EVENT_FIRED); i++) {
            Thread.sleep(5);
        }
        assertTrue(calls.isEmpty());
        shadowOf(getMainLooper()).idle();
        Object[] a = call("eventFired");
        // The callback gets the manager's own Device instance, not a copy, and runs on the test
        // thread, which runs the main looper under Robolectric.
        assertSame(m.findDevice("SN001"), a[0]);
        assertSame(MyntEvent.Click, a[1]);
        assertSame(Thread.currentThread(), calls.get(0)[2]);
        // reported on the main thread: called at once
        m.bleRssiChanged(dev.device, -40, 0);
        m.bleRssiChanged(dev.device, 0, 133); // a failed read is no reading
        // The value is -40, so the status-133 report was not delivered.
        assertEquals(-40, call("eventRssiChanged")[1]);
        // broadcasts are off by default
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void reportingThreadWhenNotFromMainLooper() {
        MyntManager m = connect();
        // With main-looper delivery off, the callback runs on the thread that reported the event.
        m.setCallbackFromMainLooper(false);
        m.setEventCallback(record(EventCallback.class, ""));
        dev.notify(FFE0_SERVICE, FFE1_CHAR, (byte) 2);
        awaitTrue(() -> !calls.isEmpty(), 2000);
        // A notified value of 2 arrives as DoubleClick.
        assertSame(MyntEvent.DoubleClick, call("eventFired")[1]);
        assertNotSame(getMainLooper().getThread(), calls.get(0)[2]);
    }

    @Test
    public void broadcastsReachMyntListenerAndMyntReceiver() {
        MyntManager m = connect();
        m.setCallbackBroadcast(true);
        MyntListener listener = new MyntListener(context()).setEventCallback(record(EventCallback.class, "L."));
        listener.register();
        EventCallback r = record(EventCallback.class, "R.");
        HIDCallback h = record(HIDCallback.class, "R.");
        // A MyntReceiver subclass that copies the intent through a Parcel, then hands its three
        // callbacks to the "R." recorders.
        context().registerReceiver(new MyntReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Parcel p = Parcel.obtain(); // as from another process
                intent.writeToParcel(p, 0);
                p.setDataPosition(0);
                Intent copy = Intent.CREATOR.createFromParcel(p);
                // Without the test's class loader, the copied extras could not rebuild Device and
                // DeviceInfo.
                copy.setExtrasClassLoader(getClass().getClassLoader());
                super.onReceive(context, copy);
            }

            @Override
            public void eventFired(Device device, MyntEvent event) {
                r.eventFired(device, event);
            }

            @Override
            public void eventInfoChanged(Device device, DeviceInfo info) {
                r.eventInfoChanged(device, info);
            }

            @Override
            public void onHIDClickChanged(Device device) {
                h.onHIDClickChanged(device);
            }
        }, new IntentFilter(ACTION_EVENT));
        int n = 0;
        for (UUID u : new UUID[]{MODEL_NUMBER, SERIAL_NUMBER, HARDWARE_REVISION, FIRMWARE_REVISION,
                SOFTWARE_REVISION, MANUFACTURER_NAME}) {
            // Each info characteristic gets a different single letter from 'a' on, so each
            // compared value is distinct.
            dev.notify(DEVICE_INFO_SERVICE, u, (byte) ('a' + n++));
        }
        dev.notify(FFE0_SERVICE, FFE1_CHAR, (byte) 1);
        awaitTrue(() -> call("L.eventFired") != null && call("R.eventFired") != null, 2000);
        Device d = m.findDevice("SN001");
        for (String who : new String[]{"L.", "R."}) {
            // Both sides must rebuild the device and its info with the same values the manager
            // holds.
            Device got = (Device) call(who + "eventFired")[0];
            assertEquals(d.sn, got.sn);
            assertEquals(d.state, got.state);
            assertEquals(d.address, got.address);
            assertSame(MyntEvent.Click, call(who + "eventFired")[1]);
            DeviceInfo info = (DeviceInfo) call(who + "eventInfoChanged")[1];
            assertEquals(d.deviceInfo.firmwareVersion(), info.firmwareVersion());
            assertEquals(d.deviceInfo.softwareVersion(), info.softwareVersion());
            assertEquals(d.deviceInfo.manufacturer(), info.manufacturer());
        }
        // The receiver gets a copy made from the parcel, not the manager's Device.
        assertNotSame(d, call("R.eventFired")[0]);
        m.callbacks.onHIDClickChanged(d);
        awaitTrue(() -> call("R.onHIDClickChanged") != null, 2000);
        // After unregistering, the listener hears nothing, while the receiver still gets later
        // events.
        listener.unregister();
        calls.clear();
        dev.notify(FFE0_SERVICE, FFE1_CHAR, (byte) 3);
        awaitTrue(() -> call("R.eventFired") != null, 2000);
        assertNull(call("L.eventFired"));
    }

    @Test
    public void everyCodeArrivesAsTheSameCallOnBothSides() throws Exception {
        BleTestDevice.grantPermissions();
        MyntManager m = new MyntManager(context());
        // Sets one "H." recorder per callback interface that MyntCallbacks extends, calling the
        // setter named set plus the interface name.
        for (Class<?> c : MyntCallbacks.class.getInterfaces()) {
            MyntManager.class.getMethod("set" + c.getSimpleName(), c).invoke(m, record(c, "H."));
        }
        m.setCallbackBroadcast(true);
        MyntCallbacks all = record(MyntCallbacks.class, "L.");
        // The listener sets no HID callback, so it should hear every call except
        // onHIDClickChanged.
        new MyntListener(context()).setStateCallback(all).setFoundCallback(all).setPairCallback(all)
                .setEventCallback(all).register();
        // other apps' broadcasts can't reach the listener
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(w ->
                w.intentFilter.hasAction(ACTION_EVENT) && (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        Device d = new Device(BleTestDevice.adapter().getRemoteDevice("11:22:33:44:55:66"));
        List<String> sent = new ArrayList<>();
        // Calls every MyntCallbacks method from a background thread, so delivery goes through the
        // main looper handler. Arguments are chosen by type: the one Device, 7, true, LongPress,
        // CLICK_PLAY_NEXT, {1}, and a new DeviceInfo for any other type.
        Thread t = new Thread(() -> {
            for (Method x : MyntCallbacks.class.getMethods()) {
                Object[] args = new Object[x.getParameterCount()];
                for (int i = 0; i < args.length; i++) {
                    Class<?> p = x.getParameterTypes()[i];
                    args[i] = p == Device.class ? d : p == int.class ? 7 : p == boolean.class ? true
                            : p == MyntEvent.class ? MyntEvent.LongPress : p == MyntClickMode.class
                            ? MyntClickMode.CLICK_PLAY_NEXT : p == byte[].class ? new byte[]{1} : new DeviceInfo();
                }
                sent.add(key(x.getName(), args));
                try {
                    x.invoke(m.callbacks, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        });
        t.start();
        t.join();
        // Runs the queued deliveries so the direct and broadcast paths have both finished.
        shadowOf(getMainLooper()).idle();
        List<String> handled = new ArrayList<>();
        List<String> heard = new ArrayList<>();
        for (Object[] c : calls) {
            String s = (String) c[0];
            (s.startsWith("H.") ? handled : heard).add(key(s.substring(2), (Object[]) c[1]));
        }
        // The handler side must get every call, in the order sent.
        assertEquals(sent, handled);
        // remove returns true only if onHIDClickChanged was among the sent calls. Without it the
        // two lists must match exactly.
        assertTrue(sent.remove("onHIDClickChanged"));
        assertEquals(sent, heard);
    }

    static String key(String name, Object[] a) {
        for (Object o : a) {
            // Appends each argument to the name, taking only the first element of a byte array and
            // leaving out Device and DeviceInfo, which differ by identity across a parcel.
            name += o instanceof byte[] ? ((byte[]) o)[0] : o instanceof Device || o instanceof DeviceInfo ? "" : o;
        }
        return name;
    }

    @Test
    public void hidCallbackAloneHearsClickChanges() {
        BleTestDevice.grantPermissions();
        MyntManager m = new MyntManager(context());
        m.setHIDCallback(record(HIDCallback.class, ""));
        Device d = new Device(BleTestDevice.adapter().getRemoteDevice("11:22:33:44:55:66"));
        m.callbacks.onHIDClickChanged(d);
        // Default delivery needs the main looper to run. After switching it off the second call
        // arrives at once, giving two calls.
        shadowOf(getMainLooper()).idle();
        m.setCallbackFromMainLooper(false);
        m.callbacks.onHIDClickChanged(d);
        assertEquals(2, calls.size());
    }

    @Test
    public void deviceAndInfoSurviveAParcel() {
        Device d = new Device(BleTestDevice.adapter().getRemoteDevice("11:22:33:44:55:66"));
        d.sn = "SN1";
        d.state = 4;
        d.rssi = -60;
        d.lastFoundTime = 1234567890123L;
        d.mMyntConnectMode = MyntConnectMode.CONNECT_HID;
        d.mMyntHIDMode = MyntControlMode.CONTROL_MODE_PPT;
        d.click = MyntClickMode.CLICK_PLAY_PAUSE;
        d.tripleClick = MyntClickMode.CLICK_PPT_NEXT_PAGE;
        d.longClick = MyntClickMode.CLICK_CAMERA_SHUTTER;
        d.clickHold = MyntClickMode.APP_STOP_ALARM;
        // doubleClick stays null to check that a null enum survives.
        d.deviceInfo.manufacturer("m").model("o").serialNum("s").firmwareVersion("f")
                .hardwareVersion("h").softwareVersion("w");
        Parcel p = Parcel.obtain();
        d.writeToParcel(p, 0);
        p.setDataPosition(0);
        Device e = Device.CREATOR.createFromParcel(p);
        Parcel q = Parcel.obtain();
        e.writeToParcel(q, 0);
        // Writing the rebuilt device gives the same bytes, so the read and write orders match for
        // every field.
        assertArrayEquals(p.marshall(), q.marshall());
        assertEquals("SN1", e.sn);
        assertEquals(1234567890123L, e.lastFoundTime);
        assertNull(e.doubleClick);
        assertSame(MyntClickMode.APP_STOP_ALARM, e.clickHold);
        assertEquals("w", e.deviceInfo.softwareVersion());
        assertEquals("m", e.deviceInfo.manufacturer());
        assertEquals(d.address, e.getBtDevice().getAddress());
    }

    @Test
    public void dispatcherRefusesMissingCodeOrDevice() {
        MyntCallbacks all = record(MyntCallbacks.class, "");
        MyntCallbacks.CallbackDispatcher cd = new MyntCallbacks.CallbackDispatcher();
        cd.setStateCallback(all);
        cd.setPairCallback(all);
        cd.setEventCallback(all);
        // An intent without a code is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> cd.dispatchIntent(new Intent(ACTION_EVENT)));
        // Both codes need a device, so an intent carrying only EXTRA_OBJ1 is refused.
        for (int code : new int[]{CODE_PAIR_BIND_START, CODE_EVENT_FIRED}) {
            Intent i = new Intent(ACTION_EVENT).putExtra(EXTRA_CODE, code).putExtra(EXTRA_OBJ1, "Click");
            assertThrows(IllegalStateException.class, () -> cd.dispatchIntent(i));
        }
        // A state change needs no device and no action, and reaches only bluetoothStateChanged,
        // with the int from EXTRA_OBJ1.
        cd.dispatchIntent(new Intent().putExtra(EXTRA_CODE, CODE_BLUETOOTH_STATE_CHANGED).putExtra(EXTRA_OBJ1, 12));
        assertEquals(12, call("bluetoothStateChanged")[0]);
        assertEquals(1, calls.size());
    }
}

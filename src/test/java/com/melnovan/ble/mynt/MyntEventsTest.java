/*
 * Checks that MyntManager turns notifications, reads and RSSI from a simulated Mynt device into
 * EventCallback calls, and that its alarm, battery, RSSI, info and generic read, send and notify
 * requests reach the device. Both callbacks are dynamic proxies that append a "method,second
 * argument" string to a shared thread-safe list. Each test polls that list, because results arrive
 * on other threads. found() must run before connected(): it builds the device, the manager and the
 * proxies that the later steps use.
 */
package com.melnovan.ble.mynt;

import static com.melnovan.testing.BleTestDevice.awaitTrue;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnovan.ble.mynt.callback.EventCallback;
import com.melnovan.ble.mynt.callback.PairCallback;
import com.melnovan.ble.mynt.model.DeviceInfo;
import com.melnovan.bluetooth.le.EventCallback2;
import com.melnovan.bluetooth.le.UuidUtils;
import com.melnovan.testing.BleTestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MyntEventsTest implements MyntUuids {

    /**
     * Serial carried by the advertised record; every manager call in these tests looks the device
     * up by it.
     */
    static final String SN = "SN001";
    /** The standard ids of model number, serial number, firmware, hardware, software and manufacturer. */
    static final String[] DIS = {"2A24", "2A25", "2A26", "2A27", "2A28", "2A29"};
    /**
     * Written from callback threads while awaitTrue reads it, so a copy-on-write list lets both
     * proceed without locks.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    final List<Boolean> results = new CopyOnWriteArrayList<>();
    /**
     * Shared completion callback that keeps only the success flag, in arrival order, so a test can
     * compare the whole sequence.
     */
    final EventCallback2 cb = (e, ok) -> results.add(ok);
    /**
     * Volatile because the proxy sets it on a callback thread while the test thread polls it.
     */
    volatile DeviceInfo info;
    BleTestDevice dev;
    MyntManager m;

    @SuppressWarnings("unchecked")
    <T> T record(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, x, a) -> {
            // The DeviceInfo is kept before the string is recorded, so
            // infoGivenOnceAllVersionsAreIn can read its fields as soon as it sees the entry.
            if (a != null && a.length > 1 && a[1] instanceof DeviceInfo) {
                info = (DeviceInfo) a[1];
            }
            calls.add(x.getName() + (a != null && a.length > 1 ? "," + a[1] : ""));
            return null;
        });
    }

    void await(String call) {
        // Matches the whole recorded string, so "eventFired,Click" is not satisfied by any other
        // event.
        awaitTrue(() -> calls.contains(call), 3000);
    }

    /** A device found by a search, as an app sees it before connect. */
    void found() {
        // Bluetooth is enabled before the manager is built, and the callbacks are set before
        // startSearch so the search events are recorded. The device advertises only after the
        // search has started, otherwise the scan would miss it.
        BleTestDevice.enableBluetooth();
        dev = new BleTestDevice("11:22:33:44:55:66", "MYNT-1");
        dev.addMyntServices();
        // The six short characteristic ids are expanded to full UUIDs and placed under the device
        // information service.
        dev.addService(DEVICE_INFO_SERVICE, Arrays.stream(DIS).map(UuidUtils::shortToUuid).toArray(UUID[]::new));
        m = new MyntManager(BleTestDevice.context());
        m.setPairCallback(record(PairCallback.class));
        m.setEventCallback(record(EventCallback.class));
        m.startSearch();
        dev.advertise(BleTestDevice.myntRecord("SN001"), -50);
        awaitTrue(() -> m.findDevice(SN) != null, 2000);
    }

    void connected() {
        // Skipping found() when a manager exists lets a test assert behaviour before connecting
        // and then connect the same manager.
        if (m == null) {
            found();
        }
        assertTrue(m.connect(SN));
        dev.acceptConnection();
        await("pairServicesDiscovered,true");
    }

    @Test
    public void buttonNotificationsFireEvents() {
        connected();
        // Codes 1, 2, 3 and 9 are expected to give Click, DoubleClick, TripleClick and LongPress,
        // as the list below shows.
        for (byte code : new byte[]{1, 2, 3, 9}) {
            dev.notify(FFE0_SERVICE, FFE1_CHAR, code);
        }
        List<String> fired = List.of("eventFired,Click", "eventFired,DoubleClick",
                "eventFired,TripleClick", "eventFired,LongPress");
        awaitTrue(() -> calls.containsAll(fired), 3000);
        // Exactly four eventFired entries, so no code fires twice and nothing extra fires; the
        // message prints all calls on failure.
        assertEquals(calls.toString(), 4, calls.stream().filter(c -> c.startsWith("eventFired")).count());
    }

    @Test
    public void otherCodesFireTheirClickMode() {
        connected();
        // 0x05 gives CLICK_VOLUME_DOWN, and an unknown code such as 0x77 falls back to CLICK_NONE.
        dev.notify(FFE0_SERVICE, FFE1_CHAR, (byte) 0x05);
        await("eventFired,CLICK_VOLUME_DOWN");
        dev.notify(FFE0_SERVICE, FFE1_CHAR, (byte) 0x77);
        await("eventFired,CLICK_NONE");
    }

    @Test
    public void alarmWritesAndReportsItsState() {
        connected();
        m.alarm(SN, true);
        m.alarmLong(SN, false);
        m.alarmNum(SN, 3);
        m.alarmDelay(SN, 4);
        // Each setter writes its own characteristic: alarmNum 1F13, alarmDelay 1F14, alarm 1F12,
        // alarmLong 1F11. The test waits only for the last write (4 on 1F14), then checks the
        // earlier writes, so it relies on the writes going out in call order.
        dev.awaitWrite(CHAR_1F14, (byte) 4);
        assertArrayEquals(new byte[]{3}, dev.lastWrite(CHAR_1F13));
        assertArrayEquals(new byte[]{1}, dev.lastWrite(CHAR_1F12));
        assertArrayEquals(new byte[]{0}, dev.lastWrite(CHAR_1F11));
        // Turning the alarm off writes 0 to the same characteristic that alarm(true) set to 1.
        m.alarm(SN, false);
        dev.awaitWrite(CHAR_1F12, (byte) 0);
        // A notification on 1F11 is reported as eventAlarmChanged, with byte 1 read as true and 0
        // as false.
        dev.notify(CHAR_1F10, CHAR_1F11, (byte) 1);
        await("eventAlarmChanged,true");
        dev.notify(CHAR_1F10, CHAR_1F11, (byte) 0);
        await("eventAlarmChanged,false");
    }

    @Test
    public void batteryReadAndNotified() {
        connected();
        // The value is set before the request so that the read returns 77; the later notification
        // of 50 goes out through the same eventBatteryChanged.
        dev.setValue(BATTERY_SERVICE, BATTERY_LEVEL, new byte[]{77});
        m.requestBattery(SN);
        await("eventBatteryChanged,77");
        dev.notify(BATTERY_SERVICE, BATTERY_LEVEL, (byte) 50);
        await("eventBatteryChanged,50");
    }

    @Test
    public void rssiRequested() {
        connected();
        dev.setRssi(-42);
        m.requestRssi(SN);
        await("eventRssiChanged,-42");
    }

    @Test
    public void infoGivenOnceAllVersionsAreIn() {
        connected();
        for (String id : DIS) {
            // Each characteristic holds its own short id as text, so a field's value shows where
            // it was read from; firmware, for example, reads "2A26".
            dev.setValue(DEVICE_INFO_SERVICE, UuidUtils.shortToUuid(id), id.getBytes());
        }
        m.requestInfo(SN);
        awaitTrue(() -> info != null, 3000);
        // The extra 100 ms gives a second eventInfoChanged time to appear; only one may appear, so
        // info is reported once all versions are in, not once per read.
        BleTestDevice.runFor(100);
        assertEquals(1, calls.stream().filter(c -> c.startsWith("eventInfoChanged")).count());
        assertEquals("2A26 2A27 2A28", info.firmwareVersion() + " " + info.hardwareVersion() + " "
                + info.softwareVersion());
        // the other fields, read by their names
        for (UUID u : new UUID[]{MODEL_NUMBER, SERIAL_NUMBER, MANUFACTURER_NAME}) {
            // Plain readAsync of the remaining fields still fills them into the device's
            // DeviceInfo.
            m.readAsync(SN, DEVICE_INFO_SERVICE, u, cb, 1);
        }
        // The poll keeps reading this same object, so the fields must be filled into it in place.
        DeviceInfo got = m.findDevice(SN).deviceInfo;
        awaitTrue(() -> "2A24 2A25 2A29".equals(got.model() + " " + got.serialNum() + " " + got.manufacturer()), 3000);
    }

    @Test
    public void genericRequestsReachTheDevice() {
        found();
        // Before a connection, readAsync returns false.
        assertFalse(m.readAsync(SN, BATTERY_SERVICE, BATTERY_LEVEL, cb, 1));
        connected();
        dev.setValue(BATTERY_SERVICE, BATTERY_LEVEL, new byte[]{1});
        assertTrue(m.readAsync(SN, BATTERY_SERVICE, BATTERY_LEVEL, cb, 1));
        assertTrue(m.sendAsync(SN, CHAR_1F10, CHAR_1F13, new byte[]{7}, cb, 1));
        assertTrue(m.notificationAsync(SN, CHAR_1F10, CHAR_1F14, true, cb, 1));
        // Three requests, three true results, in the order the requests were issued.
        awaitTrue(() -> results.size() == 3, 3000);
        assertEquals(List.of(true, true, true), results);
        assertArrayEquals(new byte[]{7}, dev.lastWrite(CHAR_1F13));
        // Enabling notification on 1F14 shows up as a write recorded against that characteristic.
        assertTrue(dev.writes.stream().anyMatch(w -> w.characteristic.equals(CHAR_1F14)));
        // requests by an unknown serial do nothing
        String no = "NONE";
        // With an unknown serial, the async calls return false and the other requests must return
        // without throwing.
        assertFalse(m.sendAsync(no, CHAR_1F10, CHAR_1F13, new byte[]{1}, cb, 1));
        assertFalse(m.notificationAsync(no, CHAR_1F10, CHAR_1F13, true, cb, 1));
        m.alarm(no, true);
        m.alarmLong(no, true);
        m.alarmNum(no, 1);
        m.alarmDelay(no, 1);
        m.requestBattery(no);
        m.requestRssi(no);
        m.requestInfo(no);
    }

    @Test
    public void silentDeviceIsRetriedThenGivenUp() {
        connected();
        // The device now ignores requests. With a retry count of 1 the same write is sent twice,
        // then a single false arrives. The 6 s wait covers both timeouts, and runFor(100) makes
        // sure that no second result follows.
        dev.answering = false;
        assertTrue(m.sendAsync(SN, CHAR_1F10, CHAR_1F13, new byte[]{9}, cb, 1));
        awaitTrue(() -> !results.isEmpty(), 6000);
        BleTestDevice.runFor(100);
        assertEquals(List.of(false), results);
        assertEquals(2, dev.writeCount(CHAR_1F13));
    }
}

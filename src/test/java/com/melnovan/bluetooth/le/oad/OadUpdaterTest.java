/*
 * Tests the OAD firmware updaters end to end on a BleTestDevice. A test builds a device with the
 * OAD and CC services, connects, and writes an image file to a temporary folder. It then starts
 * OadUpdater, BlockOadUpdater or MyntManager.sendOADFile, and plays the device's side by notifying
 * block requests or target info. Expected traffic is rebuilt independently: header() recomputes
 * the image header, assertBlocks the 18-byte block writes, and hex() an Intel HEX copy of an
 * image. The proxy listener splits callbacks into calls and progress, and every expectation
 * compares those lists in order.
 */
package com.melnovan.bluetooth.le.oad;

import static com.melnovan.bluetooth.le.UuidUtils.shortToUuid;
import static com.melnovan.bluetooth.le.oad.OadGattProfile.*;
import static com.melnovan.testing.BleTestDevice.awaitTrue;
import static com.melnovan.testing.BleTestDevice.context;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.melnovan.ble.mynt.MyntManager;
import com.melnovan.ble.mynt.MyntUuids;
import com.melnovan.bluetooth.le.BleConnection;
import com.melnovan.testing.BleTestDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class OadUpdaterTest {

    /**
     * App image size in bytes: 0xB000 / 16 gives 0xB00 blocks, numbered 0 to 0xAFF.
     */
    static final int APP = 0xB000;
    static final UUID OAD = OAD_SERVICE_UUID, FFC1 = OAD_IDENTIFY_UUID, FFC2 = OAD_BLOCK_UUID;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final List<String> calls = new CopyOnWriteArrayList<>();
    final List<Float> progress = new CopyOnWriteArrayList<>();
    /**
     * A call whose last argument is a Float adds argument 1 to progress. Any other call with
     * arguments adds to calls its name, plus the second argument when there are two or more, with
     * an Integer shown through OadBase.errorName. Calls without arguments are dropped, and every
     * call returns null.
     */
    final OadBase.OadListener listener = (OadBase.OadListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{OadBase.OadListener.class}, (p, m, a) -> {
                if (a != null && a[a.length - 1] instanceof Float) {
                    progress.add((Float) a[1]);
                } else if (a != null) {
                    calls.add(m.getName() + (a.length < 2 ? "" : "," + (a[1] instanceof Integer
                            ? OadBase.errorName((Integer) a[1]) : a[1])));
                }
                return null;
            });

    /**
     * Services are added before connecting, because BleTestDevice hands them to a gatt only when
     * it first sees that gatt. The CC service is always present; the OAD service only when oad is
     * true.
     */
    static BleTestDevice device(String address, boolean oad) {
        BleTestDevice.enableBluetooth();
        BleTestDevice dev = new BleTestDevice(address, "MYNT-1");
        if (oad) {
            dev.addService(OAD, FFC1, FFC2);
        }
        dev.addService(CC_SERVICE_UUID, CC_CHAR2_UUID);
        return dev;
    }

    static BleConnection connect(BleTestDevice dev) {
        BleConnection c = new BleConnection(context());
        c.connect(dev.address, null);
        dev.acceptConnection();
        awaitTrue(c::isConnected, 10000);
        return c;
    }

    String file(String name, byte[] data) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), data);
        return f.getPath();
    }

    static byte[] image(int size) {
        byte[] b = new byte[size];
        // Seeded by the size, so two images of one size hold the same bytes and a test can rebuild
        // one to compare with.
        new Random(size).nextBytes(b);
        return b;
    }

    /** The header as the device expects it, its CRC-16/XMODEM over all bytes but the first 4. */
    static byte[] header(byte[] img, int size) {
        // Initial value 0, polynomial 0x1021, processed most significant bit first; the & 0xFFFF
        // keeps it 16 bits.
        int crc = 0;
        for (int i = 4; i < size; i++) {
            crc ^= (img[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
            }
        }
        // The size in 4-byte words goes little-endian into bytes 6 and 7: for APP, 0xB000 / 4 =
        // 0x2C00 gives 0x00 then 0x2C. The CRC goes little-endian into bytes 0 and 1.
        int words = size / 4;
        return new byte[]{(byte) crc, (byte) (crc >> 8), -1, -1, 0, 0, (byte) words, (byte) (words >> 8),
                'E', 'E', 'E', 'E', 0, 4, 1, -1};
    }

    /** The device asks for these blocks. */
    static void request(BleTestDevice dev, int... indices) {
        for (int i : indices) {
            // Each index is sent little-endian in two bytes, so 0xAFF goes as FF 0A.
            dev.notifyNow(OAD, FFC2, (byte) i, (byte) (i >> 8));
        }
    }

    /** The block writes on FFC2, in order: each the index, then the image's 16 bytes at 16 * index. */
    static void assertBlocks(BleTestDevice dev, byte[] img, int... indices) {
        List<byte[]> blocks = new ArrayList<>();
        // Copies the synchronized list under its lock, so radio-thread writes can't disturb the
        // loop.
        for (BleTestDevice.Write w : new ArrayList<>(dev.writes)) {
            if (w.uuid.equals(FFC2)) {
                blocks.add(w.value);
            }
        }
        // Only FFC2 writes count, so an extra or missing block fails here before any content
        // check.
        assertEquals(indices.length, blocks.size());
        for (int j = 0; j < indices.length; j++) {
            int i = indices[j];
            byte[] want = new byte[18];
            want[0] = (byte) i;
            want[1] = (byte) (i >> 8);
            // For index 0xAFF the 16 bytes come from offset 0xAFF0, the last ones of an APP image.
            System.arraycopy(img, i * 16, want, 2, 16);
            assertArrayEquals("block " + i, want, blocks.get(j));
        }
    }

    @Test
    public void sendOADFileUpdatesTheDevice() throws Exception {
        BleTestDevice dev = device("11:22:33:44:55:66", true);
        UUID dis = MyntUuids.DEVICE_INFO_SERVICE, sw = shortToUuid("2A28");
        dev.addService(dis, shortToUuid("2A26"), shortToUuid("2A27"), sw); // firmware, hardware, software
        dev.setValue(dis, shortToUuid("2A26"), "1.0".getBytes());
        dev.setValue(dis, shortToUuid("2A27"), "A".getBytes());
        dev.setValue(dis, sw, "12".getBytes());
        MyntManager manager = new MyntManager(context());
        manager.startSearch();
        dev.advertise(BleTestDevice.myntRecord("SN001"), -50);
        awaitTrue(() -> manager.findDevice("SN001") != null, 10000);
        byte[] img = image(APP);
        String path = file("app.bin", img);
        // Refused while not connected. The exact list checked after the later send shows that this
        // refusal and the next leave nothing in calls.
        manager.sendOADFile("SN001", path, false, listener); // not connected
        manager.connect("SN001");
        dev.acceptConnection();
        awaitTrue(() -> manager.getAgent().getConnector(dev.device).isConnected(), 10000);
        // Still refused until requestInfo has read the device information.
        manager.sendOADFile("SN001", path, false, listener); // no firmware version yet
        manager.requestInfo("SN001");
        awaitTrue(() -> manager.findDevice("SN001").deviceInfo.softwareVersion() != null, 10000);

        manager.sendOADFile("SN001", path, false, listener);
        assertEquals(Arrays.asList("onStart", "onFinish"), await(2));
        assertArrayEquals(header(img, APP), dev.lastWrite(FFC1));
        assertArrayEquals(new byte[]{9, 0, 12, 0, 0, 0, (byte) 0xD0, 7}, dev.lastWrite(CC_CHAR2_UUID));
        // Blocks are requested from last to first. Progress must still rise with each one and end
        // at 100, so it counts blocks sent rather than following the index.
        int[] order = new int[APP / 16];
        for (int j = 0; j < order.length; j++) {
            order[j] = order.length - 1 - j;
        }
        request(dev, order);
        // The two calls so far, plus the one that follows the last block.
        awaitTrue(() -> calls.size() == 3, 10000);
        assertEquals("onNotifyChanged,true", calls.get(2));
        assertBlocks(dev, img, order);
        assertEquals(order.length, progress.size());
        for (int j = 1; j < order.length; j++) {
            assertTrue(progress.get(j) > progress.get(j - 1));
        }
        assertEquals(100f, progress.get(order.length - 1), 0.001f);

        // below software version 12 the image is APP + stack
        dev.setValue(dis, sw, "11".getBytes());
        manager.requestInfo("SN001");
        awaitTrue(() -> "11".equals(manager.findDevice("SN001").deviceInfo.softwareVersion()), 10000);
        // For 0x1C000 bytes, the word count 0x1C000 / 4 = 0x7000 puts 0x70 in header byte 7.
        manager.sendOADFile("SN001", file("stack.bin", image(0x1C000)), false, listener);
        // A second FFC1 write means the new header went out.
        awaitTrue(() -> dev.writeCount(FFC1) == 2, 10000);
        assertEquals(0x70, dev.lastWrite(FFC1)[7]);
    }

    /**
     * Data records of 16 bytes from address 0x1000, then the end-of-file record. Each checksum is
     * the two's complement of the byte sum, and only the low byte matters. Adding addr whole and
     * signed data bytes therefore gives the same result under & 0xFF.
     */
    static String hex(byte[] img) {
        StringBuilder s = new StringBuilder();
        for (int a = 0; a < img.length; a += 16) {
            int addr = 0x1000 + a, sum = 16 + (addr >> 8) + addr;
            s.append(String.format(":10%04X00", addr));
            for (int k = 0; k < 16; k++) {
                s.append(String.format("%02X", img[a + k]));
                sum += img[a + k];
            }
            s.append(String.format("%02X\r\n", -sum & 0xFF));
        }
        return s.append(":00000001FF\r\n").toString();
    }

    @Test
    public void hexImageOnCallerConnection() throws Exception {
        BleTestDevice dev = device("11:22:33:44:55:67", true);
        BleConnection c = connect(dev);
        byte[] img = image(APP);
        OadUpdater u = new OadUpdater(context(), c);
        // Built on a connection the test made, reading the same image from its hex form.
        u.start(file("app.hex", hex(img).getBytes()), listener);
        assertEquals(Arrays.asList("onStart", "onFinish"), await(2));
        assertArrayEquals(header(img, APP), dev.lastWrite(FFC1));
        // Block 5 and the last block, out of order and with a gap, check that writes follow the
        // requests.
        request(dev, 5, 0xAFF);
        awaitTrue(() -> progress.size() == 2, 10000);
        assertBlocks(dev, img, 5, 0xAFF);
        // the session hears its own app's broadcasts alone
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(w ->
                w.broadcastReceiver instanceof OadBase.StateReceiver && (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        // Ends the session; the remaining blocks are never requested.
        u.finish();
    }

    /**
     * Clears calls first, so the result holds this session's calls alone.
     */
    List<String> run(OadBase u, String path, int n) {
        calls.clear();
        u.start(path, listener);
        return await(n);
    }

    /**
     * Returns the live list, not a copy. An assertion on it also sees calls that arrived after the
     * wait, so an unexpected extra call fails.
     */
    List<String> await(int n) {
        awaitTrue(() -> calls.size() >= n, 10000);
        return calls;
    }

    /**
     * Advances the main looper's clock and runs every task that comes due, so updater timeouts
     * fire without real waiting.
     */
    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void imageAndSetupErrors() throws Exception {
        BleTestDevice dev = device("11:22:33:44:55:68", true);
        BleConnection c = connect(dev);
        String app = file("app.bin", image(APP));
        // A missing file gives both errors in a row after onStart.
        List<String> missing = Arrays.asList("onStart", "onError,ERROR_FILE_NOT_EXIST", "onError,ERROR_FILE_OPEN_FAILED");
        assertEquals(missing, run(new OadUpdater(context(), c), app + ".none", 3));
        // Read from assets, the name isn't found either and gives the same errors.
        assertEquals(missing, run(new OadUpdater(context(), c).setFromAssets(true), "app.bin", 3));
        // One byte short of APP fails as unopenable, without the not-exist error.
        assertEquals(Arrays.asList("onStart", "onError,ERROR_FILE_OPEN_FAILED"),
                run(new OadUpdater(context(), c), file("short.bin", image(APP - 1)), 2));
        // An APP-sized hex image with the app-plus-stack type fails the same way.
        assertEquals(Arrays.asList("onStart", "onError,ERROR_FILE_OPEN_FAILED"), run(new OadUpdater(context(), c)
                .setType(OadUpdater.TYPE_APP_STACK), file("stack.hex", hex(image(APP)).getBytes()), 2));
        shadowOf(dev.awaitGatt()).setWriteCharacteristicResult(1); // no write goes through
        // Reused below: with the parameters made optional, the same updater finishes although
        // writes still fail.
        OadUpdater u = new OadUpdater(context(), c);
        assertEquals(Arrays.asList("onStart", "onError,ERROR_CONN_PARAMS_NOT_SET"), run(u, app, 2));
        u.setConnParamsOptional(true);
        assertEquals(Arrays.asList("onStart", "onFinish"), run(u, app, 2));

        BleConnection noOad = connect(device("11:22:33:44:55:69", false));
        // Without the OAD service the updater fails before onStart.
        assertEquals(Arrays.asList("onError,ERROR_NO_OAD_SERVICE"), run(new OadUpdater(context(), noOad), app, 1));
        assertEquals("ERROR_NO_OAD_CHARACTERISTIC ERROR_NOTIFY_ENABLE ERROR_UNKNOWN", OadBase.errorName(101)
                + " " + OadBase.errorName(109) + " " + OadBase.errorName(0));
    }

    @Test
    public void transferErrors() throws Exception {
        BleTestDevice dev = device("11:22:33:44:55:6A", true);
        BleConnection c = connect(dev);
        String app = file("app.bin", image(APP));
        run(new OadUpdater(context(), c), app, 2);
        // Index APP / 16 = 0xB00 is one past the last block, so the request ends the session with
        // a block write error.
        request(dev, APP / 16);
        assertEquals(Arrays.asList("onStart", "onFinish", "onError,ERROR_BLOCK_WRITE", "onNotifyChanged,false"),
                await(4));
        run(new OadUpdater(context(), c), app, 2);
        request(dev, 7);
        dev.connectionState(8, 0); // the link drops
        assertEquals(Arrays.asList("onStart", "onFinish", "onError,ERROR_DISCONNECT", "onNotifyChanged,false"),
                await(4));

        // A fresh device and connection, so no earlier session's state carries over.
        OadUpdater idle = new OadUpdater(context(), connect(device("11:22:33:44:55:6B", true)));
        run(idle, app, 2);
        // Each pass moves the clock one second, until the session's timeout has produced its
        // error.
        awaitTrue(() -> {
            idleFor(1);
            return calls.size() > 3;
        }, 10000);
        // no block request comes: the session ends, failed
        assertEquals(Arrays.asList("onStart", "onFinish", "onError,ERROR_BLOCK_WRITE", "onNotifyChanged,false"), calls);
        assertFalse(idle.isWriting());
    }

    @Test
    public void testRunnerChecksHeaders() throws Exception {
        byte[] img = new byte[APP];
        // Zero bytes leave a CRC started at 0 unchanged, so the CRC over bytes 4 onward equals
        // that of the final "123456789". Its header words read 00 2C.
        img[0] = 1; // the CRC skips the first word
        System.arraycopy("123456789".getBytes(), 0, img, APP - 9, 9);
        File f = new File(file("check.bin", img));
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The runner's output is captured here, and the finally block restores System.out even on
        // failure.
        System.setOut(new PrintStream(buf, true));
        try {
            // 0x31C3 is the published CRC-16/XMODEM check value of "123456789"
            new OadUpdater.OadTestRunner().runTestFile(f, OadUpdater.TYPE_APP,
                    "C3 31 FF FF 00 00 00 2C 45 45 45 45 00 04 01 FF", false);
            // This header differs from the first only in its last byte, so the check must print
            // FAIL.
            new OadUpdater.OadTestRunner().testFile(f, OadUpdater.TYPE_APP,
                    "C3 31 FF FF 00 00 00 2C 45 45 45 45 00 04 01 00");
            // The demo run must print FAIL for the two named demo images.
            OadUpdater.runDemos(null);
        } finally {
            System.setOut(out);
        }
        String s = buf.toString();
        assertTrue(s, s.contains("APP: check.bin PASS") && s.contains("APP: check.bin FAIL")
                && s.contains("15120319_10.bin FAIL") && s.contains("H_151229_12.bin FAIL"));
    }

    BlockOadUpdater block(BleConnection c, List<Character> asked) {
        // A 1000 ms timeout, 1 ms polling and no start delay keep the tests short. The resolver
        // logs each image type asked for and puts it into the path's %c.
        BlockOadUpdater.OadConfig cfg = new BlockOadUpdater.OadConfig();
        cfg.timeoutMs = 1000;
        cfg.pollIntervalMs = 1;
        cfg.startDelayMs = 0;
        return new BlockOadUpdater(context(), c).setConfig(cfg).setPathResolver((p, t) -> {
            asked.add(t);
            return String.format(p, t);
        });
    }

    /** A block image: version (odd: B, even: A), size 12 words: 3 blocks. */
    String blockImage(char type, byte[] img) throws Exception {
        // Changes img in place, so the caller's array matches the file that assertBlocks compares
        // against.
        img[4] = (byte) (type == 'B' ? 3 : 2);
        img[5] = 0;
        img[6] = 12;
        img[7] = 0;
        return file("img_" + type + ".bin", img);
    }

    @Test
    public void blockOadUpdaterWritesHeaderAndBlocks() throws Exception {
        BleTestDevice dev = device("11:22:33:44:55:70", true);
        BleConnection c = connect(dev);
        byte[] img = image(48);
        blockImage('B', img);
        List<Character> asked = new ArrayList<>();
        String path = tmp.getRoot() + "/img_%c.bin";
        // With type A set, the resolver is asked for B alone, the file written above.
        block(c, asked).setImageType('A').start(path, listener);
        assertEquals(Arrays.asList("onStart", "onFinish", "onNotifyChanged,true"), await(3));
        assertEquals(Arrays.asList('B'), asked);
        // Twelve bytes: the version and size from image bytes 4 to 7, image bytes 8 to 11, then
        // four zeros.
        assertArrayEquals(new byte[]{3, 0, 12, 0, img[8], img[9], img[10], img[11], 0, 0, 0, 0}, dev.lastWrite(FFC1));
        assertBlocks(dev, img, 0, 1, 2);
        // One third per block of the three.
        assertEquals(Arrays.asList(100f / 3, 200f / 3, 100f), progress);

        calls.clear();
        blockImage('A', image(48));
        // With type B set the updater asks for A, so img_A.bin is written first.
        BlockOadUpdater u = block(c, asked).setImageType('B');
        // The delay lets the test make writes fail after start returns but before the first block,
        // so every resend fails.
        u.getConfig().startDelayMs = 1000;
        u.start(path, listener);
        shadowOf(dev.awaitGatt()).setWriteCharacteristicResult(1); // every block write fails
        assertEquals(Arrays.asList("onStart", "onFinish", "onError,ERROR_RESEND_COUNT_OUT", "onNotifyChanged,false"),
                await(4));
        // asked keeps both runs: B from the first, A from this one.
        assertEquals(Arrays.asList('B', 'A'), asked);
    }

    @Test
    public void blockOadUpdaterAsksTheTarget() throws Exception {
        BleTestDevice dev = device("11:22:33:44:55:71", true);
        BleConnection c = connect(dev);
        String fileB = blockImage('B', image(48));
        List<Character> asked = new ArrayList<>();
        // No type is set, so the updater waits for the target to report its image on FFC1.
        block(c, asked).start(tmp.getRoot() + "/img_%c.bin", listener);
        dev.notifyNow(OAD, FFC1, (byte) 2, (byte) 0, (byte) 12, (byte) 0); // the target runs image A
        assertEquals(Arrays.asList("onStart", "onFinish", "onNotifyChanged,true"), await(3));
        assertEquals(Arrays.asList('B'), asked);

        calls.clear();
        // Without a resolver the path is used as given. That is image B, which a target running B
        // can't take.
        block(c, asked).setPathResolver(null).start(fileB, listener);
        dev.notifyNow(OAD, FFC1, (byte) 1, (byte) 0, (byte) 12, (byte) 0); // the target runs image B
        assertEquals(Arrays.asList("onStart", "onError,ERROR_IMAGE_INCOMPATIBLE"), await(2));

        calls.clear();
        // The target never reports. After the timeout the only call is the error, with no onStart
        // before it.
        block(c, asked).start(fileB, listener); // no answer
        awaitTrue(() -> {
            idleFor(1);
            return calls.size() > 0;
        }, 10000);
        assertEquals(Arrays.asList("onError,ERROR_IMAGE_TARGET_INFO_NOT_GOT"), calls);
    }
}

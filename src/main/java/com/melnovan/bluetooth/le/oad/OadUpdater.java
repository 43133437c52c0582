/*
 * Runs an OAD firmware update over a BLE connection. start loads a .bin or .hex image on a worker
 * thread and sets connection parameters, then opens a session that enables block notifications and
 * writes the image header to the identify characteristic. The device then asks for blocks by
 * index: onData answers each request with that 16-byte block prefixed by its index and advances
 * progress until blockIndex reaches blockCount, when finish stops the session and reports whether
 * every block was counted. A ConnectionWatchdog works on the same session state: a one-shot
 * timeout fails the session if no block request arrives, and a timer forces a disconnect when
 * requests stall or slow down. Nested classes build the image header, its CRC and the Intel HEX
 * conversion, and provide a console test runner.
 */
package com.melnovan.bluetooth.le.oad;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.melnovan.bluetooth.bytes.ByteUtils;
import com.melnovan.bluetooth.le.BleConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Over-the-air firmware update through the OAD GATT profile.
 */
public class OadUpdater extends OadBase {

    /**
     * Image types chosen with setType; each one selects the last flash address that load covers,
     * APP_END_ADDR or APP_STACK_END_ADDR.
     */
    public static final int TYPE_APP = 1;
    public static final int TYPE_APP_STACK = 2;

    /**
     * One block request carries BLOCK_SIZE bytes, which is four words of WORD_SIZE bytes, so
     * getBlockCount divides the word count by WORD_SIZE.
     */
    static final int BLOCK_SIZE = 16;
    static final int WORD_SIZE = 4;

    // With flash offset added
    static final int FLASH_START_ADDR = 0x1000;
    /**
     * An APP image spans 0x1000..0xBFFF, which is 0xB000 bytes; APP+Stack continues to 0x1CFFF,
     * which is 0x1C000 bytes.
     */
    static final int APP_START_ADDR = FLASH_START_ADDR;
    static final int APP_END_ADDR = 0xBFFF;
    static final int STACK_START_ADDR = 0xF000;
    static final int APP_STACK_END_ADDR = 0x1CFFF;

    /**
     * Read only when the image is loaded, so a change takes effect on the next start.
     */
    private int type = TYPE_APP;

    /**
     * When true, beginOad goes on to the session even if both connection-parameter attempts fail.
     */
    private boolean connParamsOptional = false;

    public OadUpdater(Context context, BleConnection connection) {
        super(context, connection);
    }

    public int getType() {
        return type;
    }

    /**
     * Value: {@link #TYPE_APP}, {@link #TYPE_APP_STACK}.
     * @return this
     */
    public OadUpdater setType(int type) {
        this.type = type;
        return this;
    }

    /**
     * allow failure of connection parameter setting.
     * @param connParamsOptional True: allow failure; False: not allow.
     */
    public void setConnParamsOptional(boolean connParamsOptional) {
        this.connParamsOptional = connParamsOptional;
    }

    /**
     * @param path   path of a .hex or .bin image file
     */
    @Override
    public void start(final String path, OadListener listener) {
        handler.setListener(listener);

        // When discoverService returns false, no worker thread is started and nothing more happens
        // here.
        if (discoverService()) {
            // load and transfer off the calling thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    beginOad(path);
                }
            }).start();
        }
    }

    @Override
    public void finish() {
        stopSession();
    }

    @Override
    protected void onData(String uuid, byte[] value) {
        // Notifications that arrive outside a session are dropped, whether before startSession
        // sets writing or after stopSession clears it.
        if (!writing) {
            return;
        }
        if (uuid.equals(blockChar.getUuid().toString())) {
            // The device sends the index little endian, but the high byte keeps its sign. So
            // {0x05, 0x01} gives 0x0105 = 261, while any high byte of 0x80 or more, e.g. {0x00,
            // 0x80}, gives -32768 and fails the session below.
            final int blockIndex = (value[1] << 8) + (value[0] & 0xFF);
            if (blockIndex < 0) {
                Log.w(TAG, "wrong block index: " + blockIndex);
                fail(ERROR_BLOCK_WRITE);
                finish();
                return;
            }
            // An index at or past blockCount fails the session instead of reading beyond the
            // image.
            if (blockIndex >= 0xFFFF || blockIndex >= progress.blockCount) {
                Log.w(TAG, "wrong block index: " + blockIndex);
                fail(ERROR_BLOCK_WRITE);
                finish();
                return;
            }

            // A failed write is only logged; the session goes on waiting for the next request or
            // for the watchdog.
            writeBlock(blockIndex);

            // Counts requests, not distinct indices; a repeated index also advances blockIndex.
            progress.blockIndex++;
            handler.notifyProgress();

            // onReceive cancels the initial timeout set in startSession and records the arrival
            // for the idle and rate checks.
            if (mWatchdog != null) {
                mWatchdog.onReceive();
            }

            // Reaching blockCount ends the session, and stopSession then reports it as finished.
            if (progress.blockIndex == progress.blockCount) {
                finish();
            }
        }
    }

    private void writeBlock(int blockIndex) {
        // getBlock returns its one shared buffer, so these bytes must be written before another
        // block is fetched.
        byte[] bytes = image.getBlock(blockIndex);
        if (!receiver.writeBytesWithTimeout(blockChar, bytes, -1)) {
            Log.w(TAG, "GATT write block failed");
        }
    }

    @Override
    protected void onStateChanged(String address, int newState) {
        // Only STATE_DISCONNECTED is handled; other states are ignored.
        switch (newState) {
            case BleConnection.STATE_DISCONNECTED:
                // Only a session in progress is failed; a disconnect outside a transfer is ignored.
                if (isWriting()) {
                    fail(ERROR_DISCONNECT);
                    finish();
                }
                break;
        }
    }

    /**
     * Set by loadImage, read by resetTransferState, startSession and writeBlock, and cleared by
     * stopSession.
     */
    private OadImage image;
    /**
     * Created for each session in startSession and dropped in stopSession, so it is null outside a
     * session.
     */
    private ConnectionWatchdog mWatchdog;

    private void beginOad(final String path) {
        // Runs on the worker thread started by start, not on the caller's thread.
        handler.notifyStart();

        // loadImage has already reported ERROR_FILE_OPEN_FAILED.
        if (!loadImage(path)) {
            Log.w(TAG, "OAD image file load failed");
            return;
        }

        // retry once with a shorter timeout
        boolean connected = setConnParams(3000);
        if (!connected) {
            connected = setConnParams(2000);
        }

        // Unless connParamsOptional is set, two failed attempts end the update with
        // ERROR_CONN_PARAMS_NOT_SET before any session starts.
        if (!connected && !connParamsOptional) {
            Log.w(TAG, "OAD set conn params failed");
            fail(ERROR_CONN_PARAMS_NOT_SET);
            return;
        }

        // Asks for a high-priority connection on Android M and later; the result is not checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connection.getGatt().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }

        // Reads block and byte counts from image, so the image must be loaded above.
        resetTransferState();

        // Start session after connection parameters been set
        if (connected && !connParamsOptional) {
            startSession();
        } else {
            Log.w(TAG, "OAD set conn params failed");
            // Wraps startSession so it can either run now or be posted to handler.
            Runnable runTask = new Runnable() {
                @Override
                public void run() {
                    startSession();
                }
            };
            if (connParamsOptional) {
                // immediately run task
                runTask.run();
            } else {
                // delay to run task
                handler.postDelayed(runTask, 2000L);
            }
        }
    }

    private void resetTransferState() {
        // The totals come from the loaded header: an APP image gives blockCount 2816 and byteCount
        // 45056.
        progress.bytesSent = 0;
        progress.blockIndex = 0;
        progress.blockCount = image.getBlockCount();
        progress.byteCount = image.getSize();
    }

    /**
     * writing is set before notifications are enabled so onData doesn't drop block requests that
     * arrive right away.
     */
    private void startSession() {
        receiver.register();

        writing = true;

        // Base wait for the first block request; each failed step below adds 1000 ms, so the
        // timeout ends up between 3000 and 5000 ms.
        long timeout = 3000;

        if (!receiver.setNotifyWithTimeout(blockChar, true, 2000)) {
            timeout += 1000;
        }

        // A new watchdog for each session; its timer starts now, but idle checks do nothing until
        // the first block arrives.
        mWatchdog = new ConnectionWatchdog();
        mWatchdog.start();

        // Header bytes go to the identify characteristic; if no block request cancels the timeout,
        // the session fails with ERROR_BLOCK_WRITE.
        byte[] bytes = image.getHeaderBytes();
        if (!receiver.writeBytesWithTimeout(identifyChar, bytes, 2000)) {
            timeout += 1000;
        }
        handler.notifyFinish();

        // schedule timeout
        mWatchdog.scheduleTimeout(timeout);
    }

    private void stopSession() {
        // Reached through finish from onData, onStateChanged, the timeout runnable or the caller,
        // so it may run on any of their threads.
        receiver.unregister();

        writing = false;
        image = null;

        if (mWatchdog != null) {
            mWatchdog.stop();
        }
        mWatchdog = null;

        // True only when the counted requests reached blockCount, so a failed or cut-off session
        // reports false.
        final boolean finished = progress.blockIndex == progress.blockCount;
        handler.notifyState(finished);
    }

    private boolean loadImage(String path) {
        // A fresh OadImage for each update; on failure it stays assigned but holds no header.
        image = new OadImage();
        boolean ret = image.loadFile(imageLoader, path, type);
        if (!ret) {
            fail(ERROR_FILE_OPEN_FAILED);
        }
        return ret;
    }

    /**
     * Guards a running session: block arrivals cancel a one-shot timeout, and a timer plus
     * TransferStats decide when to force a disconnect.
     */
    private class ConnectionWatchdog {

        private Timer timer;
        private long lastReceivedTime = -1L;
        private TransferStats stats;

        public void start() {
            // A second start while the timer runs is ignored, which keeps the first timer and
            // stats.
            if (timer != null) {
                return;
            }
            timer = new Timer();
            // The first idle check runs after 3000 ms and then every 6000 ms, on the Timer's own
            // thread rather than the handler.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkIdle();
                }
            }, 3000, 6000);

            stats = new TransferStats();
            stats.start();

            // -1 marks "no block yet", a state that checkIdle skips.
            lastReceivedTime = -1;
        }

        public void stop() {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            stats = null;

            // Also removes any pending receive timeout so it cannot fire after the session has
            // ended.
            cancelTimeout();
        }

        public void onReceive() {
            lastReceivedTime = System.currentTimeMillis();
            cancelTimeout();
            checkRate();
        }

        /**
         * With the 6000 ms period, a stall is caught between just over 5 and 11 seconds after the
         * last block. If that disconnect is reported while a transfer runs, onStateChanged fails
         * the session.
         */
        private void checkIdle() {
            // not start session
            if (lastReceivedTime == -1) {
                return;
            }

            // check if idle for 5 seconds
            if (System.currentTimeMillis() - lastReceivedTime > 5000) {
                // reconnect
                connection.disconnect(2);
            }
        }

        /**
         * Checks the rate once per session, on the 12th block. If at least 6000 ms have passed
         * since the watchdog started and the gap between the last two blocks exceeds 300 ms, the
         * link is dropped: 12 blocks in 7000 ms with a last gap of 400 ms disconnect, but a last
         * gap of 250 ms does not. Either way stats is then cleared, so later blocks skip the
         * check.
         */
        private void checkRate() {
            if (stats == null) {
                return;
            }
            stats.tick();
            if (stats.getCount() >= 12L) {
                if (stats.getElapsed() >= 6000L && stats.getInterval() > 300L) {
                    // reconnect
                    connection.disconnect(2);
                }
                stats = null;
            }
        }

        /**
         * Non-null only while a timeout is pending; cancelTimeout clears it.
         */
        private Runnable timeoutTask;

        public void scheduleTimeout(long delayMillis) {
            // Only one timeout can be pending; a second call keeps the first delay.
            if (timeoutTask != null) {
                return;
            }
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    // Skips the failure if cancelTimeout has already cleared the field by the time
                    // this runs.
                    if (timeoutTask == null) {
                        return;
                    }
                    Log.w(TAG, "receive timeout");
                    fail(ERROR_BLOCK_WRITE);
                    finish();
                }
            };
            handler.postDelayed(timeoutTask, delayMillis);
        }

        private void cancelTimeout() {
            if (timeoutTask == null) {
                return;
            }
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }

    }

    /**
     * Records block arrival times for checkRate, in wall-clock milliseconds.
     */
    private static class TransferStats {
        private long startTime;
        private long lastTime;
        private long previousTime;
        private long count;

        public void start() {
            startTime = System.currentTimeMillis();
            previousTime = -1;
            lastTime = -1;
            count = 0;
        }

        /**
         * Moves the last arrival into previousTime before recording the new one, so after two
         * ticks getInterval is the gap between the latest two.
         */
        public void tick() {
            if (lastTime != -1) {
                previousTime = lastTime;
            }
            lastTime = System.currentTimeMillis();
            count += 1;
        }

        public long getCount() {
            return count;
        }

        public long getElapsed() {
            return System.currentTimeMillis() - startTime;
        }

        /**
         * Returns -1 until two ticks have been recorded.
         */
        public long getInterval() {
            if (lastTime != -1 && previousTime != -1) {
                return lastTime - previousTime;
            }
            return -1;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Tests
    ///////////////////////////////////////////////////////////////////////////

    public static void runDemos(String[] args) {
        // Runs from a console; the image files are read relative to the working directory, under
        // app-demos/src/main/assets.
        OadTestRunner t = new OadTestRunner();

        String workDir = System.getProperty("user.dir");
        t.print("workDir: " + workDir);

        File root = new File(workDir, "app-demos/src/main/assets/");

        t.printBlankLine();
        // Each case passes when the header computed from the file, as hex text, equals the
        // expected string; the second case also dumps the image.
        t.testFile(new File(root, "15120319_10.bin"), TYPE_APP,
                "CC 53 FF FF 00 00 00 2C 45 45 45 45 00 04 01 FF");
        t.runTestFile(new File(root, "H_151229_12.bin"), TYPE_APP,
                "69 0B FF FF 00 00 00 70 45 45 45 45 00 04 01 FF", true);
    }

    /**
     * Loads image files the way loadFile does and checks the computed header; one OadImage is
     * reused for every test.
     */
    public static class OadTestRunner {

        private OadImage image;

        public OadTestRunner() {
            image = new OadImage();
        }

        public void printBlankLine() {
            System.out.println();
        }

        public void print(Object obj) {
            System.out.println(obj);
        }

        /**
         * Builds the test title; an unknown type throws before the file is read.
         */
        private String typeName(int type) {
            switch (type) {
                case TYPE_APP:
                    return "APP";
                case TYPE_APP_STACK:
                    return "APP+Stack";
                default:
                    throw new IllegalStateException("Unsupported type: " + type);
            }
        }

        public void testFile(File file, int type, String expected) {
            runTestFile(file, type, expected, false);
        }

        public void runTestFile(File file, int type, String expected, boolean dump) {
            String title = String.format("TEST %s: %s", typeName(type), file.getName());
            print(title);

            boolean pass = false;
            try {
                byte[] bytes;
                try (FileInputStream in = new FileInputStream(file)) {
                    bytes = readAll(in);
                }
                // .hex files are converted to the bin layout, which only TYPE_APP supports.
                if (file.getName().endsWith(".hex")) {
                    HexFileParser parser = new HexFileParser();
                    bytes = parser.parseHex(bytes, type);
                }
                image.load(bytes, 0, type);
                if (dump) {
                    image.dump();
                }
                // The check compares text, so expected must be written in the exact format that
                // bytesToHex produces.
                pass = ByteUtils.bytesToHex(image.header.toBytes()).equals(expected);
            } catch (IOException e) {
                e.printStackTrace();
            }
            print(title + (pass ? " PASS" : " FAIL"));
        }

        private byte[] readAll(InputStream inputStream) throws IOException {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int size;
            byte[] buf = new byte[1024];
            // Reads in 1 KiB chunks until read returns -1 at the end of the stream.
            while ((size = inputStream.read(buf)) > 0) {
                os.write(buf, 0, size);
            }
            return os.toByteArray();
        }
    }

    /**
     * Converts Intel HEX text to a flat byte image. Each record's data is placed by its 16-bit
     * load address, and the result starts at the range's first address.
     */
    public static class HexFileParser {

        // Character offset of the data field in a record line (':' + length + address + type)
        final int dataOffset = 9;
        // Characters per hex-encoded byte
        final int byteChars = 2;
        // Characters of the checksum field
        final int checksumChars = 2;

        /**
         * Parse hex file content using specified type.
         * @param data content of hex file
         * @param type OAD image type
         * @return image bytes in same order as bin file
         */
        public byte[] parseHex(byte[] data, int type) {
            // Only TYPE_APP is accepted. Its range runs from 0x1000 to 0x1CFFF, 0x1C000 bytes,
            // which is more than load uses for an APP image.
            switch (type) {
                case OadUpdater.TYPE_APP:
                    return parseHexRange(data, APP_START_ADDR, APP_STACK_END_ADDR);
                default:
                    throw new IllegalStateException("Unsupported type: " + type);
            }
        }

        /**
         * Parse Intel HEX file content, using the 16-bit address of each record.
         * Lines are expected to end with "\r\n".
         * @param data hex file content
         * @param start start address (inclusive)
         * @param finish finish address (inclusive)
         * @return data bytes within (start, finish), 0xFF where no data
         */
        public byte[] parseHexRange(byte[] data, int start, int finish) {
            int bytesPerLine = -1;
            // Scratch space for one field of up to four hex characters; only the first byteChars
            // or four entries are read back each time.
            byte[] buf = new byte[4];

            byte[] hexData = new byte[finish - start + 1];
            // 0xFF fills every address that no record covers.
            Arrays.fill(hexData, (byte) 0xFF);

            int lineStart = 0;
            int lineSize;
            // i and lineStart advance together, so parsing stops once a computed line start passes
            // the end of the data. The record type is never read, so every record's bytes are
            // placed by its address field.
            for (int i = 0, len = data.length; i < len; i += lineSize) {
                // Record address
                copyBytes(data, buf, lineStart + 3, 4);
                int address = Integer.valueOf(new String(buf, 0, 4), 16);

                // Record data length
                copyBytes(data, buf, lineStart + 1, byteChars);
                int byteCount = Integer.valueOf(new String(buf, 0, byteChars), 16);

                int byteIndex = 0;
                // For a record ":10100000" followed by 32 data characters, byteCount is 16 and the
                // address is 0x1000, so with start 0x1000 its bytes land at hexData[0..15].
                for (int hexOffset = 0; hexOffset < byteCount * 2; hexOffset += 2) {
                    copyBytes(data, buf, lineStart + hexOffset + dataOffset, byteChars);
                    int value = Integer.valueOf(new String(buf, 0, byteChars), 16);

                    // Cache binary data for flashing
                    int hexDataIndex = address + byteIndex;
                    // Bytes outside [start, finish] are dropped, for example any at address 0x0800
                    // when start is 0x1000.
                    if (hexDataIndex >= start && hexDataIndex <= finish) {
                        hexData[hexDataIndex - start] = (byte) value;
                    }
                    byteIndex++;
                }

                // Advance past line and newline chars
                lineSize = byteCount + byteCount + dataOffset + checksumChars + 2/*\r\n*/;
                // A 16-byte record takes 16+16+9+2+2 = 45 characters, and a record with no data
                // takes 13. A line that does not end in \r\n shifts every later offset.
                lineStart += lineSize;
            }

            return hexData;
        }

        /**
         * arraycopy throws IndexOutOfBoundsException if a field runs past the end of data.
         */
        private void copyBytes(byte[] data, byte[] buf, int offset, int size) {
            System.arraycopy(data, offset, buf, 0, size);
        }

    }

    /**
     * OAD image data split into numbered blocks, with its header.
     */
    public static class OadImage {

        /**
         * Held as given, not copied; blocks are read from it starting at baseOffset.
         */
        private byte[] imageData;
        private ImageHeader header;
        /**
         * One buffer reused by every getBlock call: two index bytes, then BLOCK_SIZE data bytes.
         */
        private final byte[] blockBuffer = new byte[BLOCK_SIZE + 2/*blockIndex*/];

        /**
         * Position in imageData of the byte for flash address FLASH_START_ADDR.
         */
        private int baseOffset = 0;

        public OadImage() {
        }

        public OadImage(byte[] bytes, int baseOffset, int type) {
            load(bytes, baseOffset, type);
        }

        /**
         * Guards getters that need a successful load; header is assigned only when load succeeds.
         */
        private void checkLoaded(Object field) {
            if (field == null) {
                throw new IllegalStateException("Please load data firstly");
            }
        }

        public void clear() {
            header = null;
            imageData = null;
        }

        /**
         * Byte size from the header word count: 0x2C00 words for APP gives 45056 bytes.
         */
        public int getSize() {
            return getWordCount() * WORD_SIZE;
        }

        public int getWordCount() {
            checkLoaded(header);
            return header.length;
        }

        /**
         * Counts whole 4096-byte pages; any remainder is dropped.
         */
        public int getPageCount() {
            return getSize() / 4096;
        }

        /**
         * Four words make one 16-byte block, so 0x2C00 words give 2816 blocks.
         */
        public int getBlockCount() {
            return getWordCount() / WORD_SIZE;
        }

        public byte[] getHeaderBytes() {
            checkLoaded(header);
            return header.toBytes();
        }

        public byte[] getBlock(int index) {
            byte[] data = imageData;
            // Block 2 with baseOffset 0 copies bytes 32..47; arraycopy throws if the block runs
            // past imageData.
            int offset = index * BLOCK_SIZE + baseOffset;

            // The index goes first, little endian, which is how onData reads it from the device's
            // request.
            blockBuffer[0] = ByteUtils.lowByte(index);
            blockBuffer[1] = ByteUtils.highByte(index);
            System.arraycopy(data, offset, blockBuffer, 2, BLOCK_SIZE);
            return blockBuffer;
        }

        /**
         * @param image       image data
         * @param baseOffset  start offset of image within data
         * @param type        {@link OadUpdater#TYPE_APP} or {@link OadUpdater#TYPE_APP_STACK}
         * @return Image bin file loaded (TRUE) or not (FALSE)
         */
        public boolean load(byte[] image, int baseOffset, int type) {
            // Every type starts at FLASH_START_ADDR; only the end address differs.
            int start = FLASH_START_ADDR;
            int end;

            switch (type) {
                case TYPE_APP:
                    end = APP_END_ADDR;
                    break;
                case TYPE_APP_STACK:
                    end = APP_STACK_END_ADDR;
                    break;
                default:
                    throw new IllegalStateException("Unsupported type: " + type);
            }
            int imageSize = end - start + 1;

            int offset = baseOffset;
            // length is the offset of the last byte, one less than imageSize, so it is 0xAFFF for
            // APP.
            int length = end - start;
            // The data must hold more than baseOffset + length bytes, which means the full image
            // after baseOffset; APP with baseOffset 0 needs 0xB000 bytes. A failed load keeps any
            // earlier header and data.
            if (image == null || image.length <= offset + length) {
                return false;
            }

            ImageHeader header = new ImageHeader();

            // CRC over the image, skipping its first word
            Crc16 crcCalculator = new Crc16();
            // Covers offset+4 through offset+length inclusive; see Crc16.computeCrc.
            header.crc0 = crcCalculator.computeCrc(image, offset, offset + length);
            header.crc1 = (short) 0xFFFF;

            header.version = 0x0000;

            // Length in words
            header.length = (short) (imageSize / 4);

            header.uid[0] = 'E';
            header.uid[1] = 'E';
            header.uid[2] = 'E';
            header.uid[3] = 'E';

            // Length and address are in words. APP gives length 0xB000/4 = 0x2C00 and address
            // 0x1000/4 = 0x400; APP+Stack gives length 0x7000, which still fits in a short.
            header.address = (short) (start / 4);
            header.imageType = 1;
            header.state = (byte) 0xFF;

            // The fields are set only after every check has passed, so a failed load leaves the
            // object as it was.
            this.header = header;
            this.imageData = image;
            this.baseOffset = baseOffset;
            return true;
        }

        /**
         * Load an image file; .hex files are converted to bin layout first.
         *
         * @param loader reader of the image file
         * @param path file path
         * @param type {@link OadUpdater#TYPE_APP}/{@link OadUpdater#TYPE_APP_STACK}
         * @return load or not
         */
        public boolean loadFile(ImageLoader loader, String path, int type) {
            // A null result from the loader fails the load without reporting why.
            byte[] bytes = loader.readBytes(path);
            if (bytes == null) {
                return false;
            }

            if (path.endsWith(".hex")) {
                // the parser takes APP images alone: another type fails the load
                if (type != TYPE_APP) {
                    return false;
                }
                HexFileParser parser = new HexFileParser();
                // The parsed array begins at address 0x1000, which matches load reading offset 0
                // as FLASH_START_ADDR.
                bytes = parser.parseHex(bytes, type);
            }
            return load(bytes, 0, type);
        }

        private void log(String s) {
            System.out.println(s);
        }

        public void dump() {
            if (this.header == null) {
                log("Metadata: null");
            } else {
                log("Metadata: " + ByteUtils.bytesToHex(this.header.toBytes()));
                log(this.header.toString());
            }
            if (this.imageData == null) {
                log("BinData: null");
            } else {
                log("BinData:");
                int bc = getBlockCount();
                for (int i = 0; i < bc; i++) {
                    // 256 blocks of 16 bytes make 4096 bytes, so a label is printed every 0x1000
                    // bytes; block 256, for example, is labelled 0x2000.
                    if (i % (BLOCK_SIZE * BLOCK_SIZE) == 0) {
                        int addr = APP_START_ADDR + 0x1000 * (i / (BLOCK_SIZE * BLOCK_SIZE));
                        log("0x" + Integer.toHexString(addr));
                    }
                    // Formatted at once because getBlock reuses its buffer.
                    byte[] buf = getBlock(i);
                    log(String.format("%4d: %s", i, ByteUtils.bytesToHex(buf)));
                }
            }
        }
    }

    /**
     * CRC16 (polynomial 0x1021) of OAD images.
     */
    public static class Crc16 {

        /**
         * Pages are 4096 bytes and both page numbers are inclusive, so pages 1..2 cover bytes
         * 4096..12287, less the first 4 that computeCrc skips.
         */
        public short crcPage(byte[] data, int startPage, int endPage) {
            return computeCrc(data, startPage * 1024 * 4, (endPage + 1) * 1024 * 4 - 1);
        }

        public short computeCrc(byte[] data, int start, int finish) {
            // Starts 4 bytes in, skipping the first word, then feeds two zero bytes so the last 16
            // data bits pass through the shift register.
            return crcUpdate(crcUpdate(crcRange(data, start + 4, finish), (byte) 0x00), (byte) 0x00);
        }

        public short crcRange(byte[] data, int start, int finish) {
            // Starts from 0 and includes data[finish].
            short crc = 0x0000;
            for (int i = start; i <= finish; i++) {
                crc = crcUpdate(crc, data[i]);
            }
            return crc;
        }

        private short crcUpdate(short crc, byte data) {
            // Bitwise, most significant bit first
            for (int i = 0; i < 8; ++i, data <<= 1) {
                boolean bit15 = (crc & 0x8000) == 0x8000;
                // The compound assignment narrows back to short, dropping the old bit 15, which
                // bit15 has already saved.
                crc <<= 1;
                if ((data & 0x80) == 0x80) crc |= 0x01;
                if (bit15) crc ^= 0x1021;
            }
            return crc;
        }

    }

    /**
     * OAD image header, 16 bytes in little endian order.
     *
     * length and address are in words (1 word = 4 bytes).
     */
    public static class ImageHeader {

        public short crc0;
        public short crc1;
        public short version;
        public short length;
        public byte[] uid = new byte[4];
        public short address;
        public byte imageType;
        public byte state;

        /**
         * Layout: crc0 at 0, crc1 at 2, version at 4, length at 6, uid at 8..11, address at 12,
         * imageType at 14 and state at 15; uid must hold at least 4 bytes.
         */
        public byte[] toBytes() {
            byte[] bytes = new byte[16];
            bytes[0] = ByteUtils.lowByte(crc0);
            bytes[1] = ByteUtils.highByte(crc0);
            bytes[2] = ByteUtils.lowByte(crc1);
            bytes[3] = ByteUtils.highByte(crc1);
            bytes[4] = ByteUtils.lowByte(version);
            bytes[5] = ByteUtils.highByte(version);
            bytes[6] = ByteUtils.lowByte(length);
            bytes[7] = ByteUtils.highByte(length);
            System.arraycopy(uid, 0, bytes, 8, 4);
            bytes[12] = ByteUtils.lowByte(address);
            bytes[13] = ByteUtils.highByte(address);
            bytes[14] = imageType;
            bytes[15] = state;
            return bytes;
        }

        public String toHex(short v) {
            return ByteUtils.bytesToHex(ByteUtils.toLittleEndianBytes(v));
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            Formatter fm = new Formatter(buf);

            // Each row shows the field name, its signed decimal value (CRC values above 0x7FFF
            // print as negative) and its little-endian hex bytes.
            final String pattern = "%8s: %8s | %s\n";
            fm.format(pattern, "crc0", crc0, toHex(crc0));
            fm.format(pattern, "crc1", crc1, toHex(crc1));
            fm.format(pattern, "ver", version, toHex(version));
            fm.format(pattern, "len", length, toHex(length));
            fm.format(pattern, "uid", "-", ByteUtils.bytesToHex(uid));
            fm.format(pattern, "addr", "-", toHex(address));
            fm.format(pattern, "imgType", imageType, ByteUtils.byteToHex(imageType));
            fm.format(pattern, "state", state, ByteUtils.byteToHex(state));
            fm.close();

            return buf.toString();
        }

    }

}

/*
 * Updates a BLE device's firmware by sending an image file in 16-byte blocks. start finds the OAD
 * services and learns which image type the device runs, either from setImageType or from the
 * identify notification handled in onData. beginUpdate then loads the file of the other type,
 * checks its header and writes that header to the identify characteristic. A WriteLoop thread
 * sends blocks until all are written, retries run out or the link drops, and finishWriting tells
 * the listener whether every block went out. Timing and retries come from OadConfig, which may be
 * replaced before start.
 */
package com.melnovan.bluetooth.le.oad;

import android.content.Context;
import android.util.Log;

import com.melnovan.bluetooth.bytes.ByteUtils;
import com.melnovan.bluetooth.le.BleConnection;

/**
 * 分块写入镜像的无线升级
 */
public class BlockOadUpdater extends OadBase {

    /**
     * NONE is the default and makes start ask the device for its running image type; A or B skips
     * that exchange and is taken as the device's type.
     */
    public static final char IMAGE_TYPE_NONE = '\0';
    public static final char IMAGE_TYPE_A    = 'A';
    public static final char IMAGE_TYPE_B    = 'B';

    /**
     * Timing and retry settings read by start and by the write thread; every time is in
     * milliseconds.
     */
    public static class OadConfig {
        public int timeoutMs       = 5000;
        public int startDelayMs    = 1000;
        public int pollIntervalMs  = 30;
        public int blocksPerLoop   = 4;
        public int writeTimeoutMs  = 300;
        public int ackInterval     = 10;
        public int maxRetries      = 10;
    }

    /**
     * Given the start path and the image type to load, which is the one the device is not running,
     * returns the file to read; with no resolver the start path is read as is.
     */
    public interface PathResolver {
        String resolve(String beginPath, char imageType);
    }

    /**
     * For the device only version, size and type are filled, or just type when setImageType chose
     * it; for the file all four fields come from the image header.
     */
    public class ImageHeader {

        short version;
        short size;
        char type;
        byte[] uid = new byte[4];

        public short getVersion() { return version; }

        public short getSize() { return size; }

        public char getType() { return type; }

        public byte[] getUid() { return uid; }
    }

    private OadConfig config = new OadConfig();

    private final int IMAGE_BUFFER_SIZE = 256 * 1024; // 256 kb

    private final int BLOCK_SIZE  = 16;
    private final int ACK_INTERVAL = 4;
    private final int PACKET_SIZE  = 2 + BLOCK_SIZE;
    private final int HEADER_SIZE  = 8;

    private final byte[] imageBuffer  = new byte[IMAGE_BUFFER_SIZE];
    private final byte[] packetBuffer = new byte[PACKET_SIZE];

    private String imagePath;
    private PathResolver pathResolver;
    private ImageHeader fileHeader = null;
    private ImageHeader targetHeader = null;
    private char imageType = IMAGE_TYPE_NONE;

    private int retries;

    public BlockOadUpdater(Context context, BleConnection connection) {
        super(context, connection);
    }

    public OadConfig getConfig() {
        return config;
    }

    public BlockOadUpdater setConfig(OadConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("Should not be null.");
        }
        this.config = config;
        return this;
    }

    public BlockOadUpdater setPathResolver(PathResolver pathResolver) {
        this.pathResolver = pathResolver;
        return this;
    }

    public BlockOadUpdater setImageType(char imageType) {
        this.imageType = imageType;
        return this;
    }

    public ImageHeader getFileHeader() { return fileHeader; }
    public ImageHeader getTargetHeader() { return targetHeader; }

    /**
     * 开始升级
     */
    @Override
    public void start(String startPath, OadListener listener) {
        imagePath = startPath;
        handler.setListener(listener);
        if (discoverService()) {
            fileHeader = null;
            targetHeader = null;
            if (imageType == IMAGE_TYPE_A || imageType == IMAGE_TYPE_B) {
                targetHeader = new ImageHeader();
                targetHeader.type = imageType;
                beginUpdate(startPath);
            } else {
                waitForTargetInfo(config.timeoutMs);
            }
        }
    }

    @Override
    public void finish() {
        finishWriting();
    }

    @Override
    protected void onData(String uuid, byte[] data) {
        if (uuid.equals(identifyChar.getUuid().toString())) {
            if (targetHeader == null) {
                targetHeader = new ImageHeader();
            }
            // Bytes 0-1 give the running image version and bytes 2-3 its size; the type comes from
            // the version's low bit, so version 3 reads as B and version 2 as A.
            targetHeader.version = ByteUtils.bytesToShort(data[1], data[0]);
            targetHeader.type    = (targetHeader.version & 1) == 1 ? IMAGE_TYPE_B : IMAGE_TYPE_A;
            targetHeader.size    = ByteUtils.bytesToShort(data[3], data[2]);
            // beginUpdate unregisters the receiver first, so a repeated notification cannot start
            // the update a second time.
            beginUpdate(imagePath);
        }
    }

    private void waitForTargetInfo(int timeout) {
        if (enableIdentify()) {
            // Runs after the timeout whether or not the answer came; if it came, targetHeader is
            // already set and nothing is reported.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkTargetInfo();
                }
            }, timeout);
        } else {
            Log.w(TAG, "Failed to get target info");
            fail(ERROR_IMAGE_TARGET_INFO_NOT_GOT);
        }
    }

    /**
     * Order matters: the listener hears onStart, notifications stop, the connection parameters are
     * written, and only a loaded, compatible image is sent. loadImage reports its own errors, so a
     * false return just ends here.
     */
    private void beginUpdate(String startPath) {
        handler.notifyStart();
        receiver.unregister();
        if (!setDefaultConnParams()) {
            Log.w(TAG, "OAD set conn params failed");
            fail(ERROR_CONN_PARAMS_NOT_SET);
            return;
        }
        if (!loadImage(startPath)) {
            Log.w(TAG, "OAD image file load failed");
            return;
        }
        startWriting();
    }

    /**
     * The receiver is registered before notifications are enabled so the answer is not missed;
     * each step runs only if the one before it succeeded.
     */
    private boolean enableIdentify() {
        receiver.register();
        boolean res = receiver.setNotify(identifyChar, true);
        if (res) {
            res = receiver.writeByte(identifyChar, (byte) 0);
        }
        if (res) {
            res = receiver.writeByte(identifyChar, (byte) 1);
        }
        return res;
    }

    private void checkTargetInfo() {
        receiver.unregister();

        // Fails only when no identify notification set targetHeader within the timeout.
        if (targetHeader == null) {
            fail(ERROR_IMAGE_TARGET_INFO_NOT_GOT);
        }
    }

    /**
     * 加载镜像文件 && 验证类型是否一致
     */
    private boolean loadImage(String startPath) {
        if (targetHeader == null) {
            fail(ERROR_IMAGE_TARGET_INFO_NOT_GOT);
            return false;
        }

        String filePath = startPath;
        if (pathResolver != null) {
            // The file asked for is the type the device is not running: a device on A gets a B
            // image, and any other type gets an A image.
            char imageType;
            if (targetHeader.type == IMAGE_TYPE_A) {
                imageType = IMAGE_TYPE_B;
            } else {
                imageType = IMAGE_TYPE_A;
            }
            filePath = pathResolver.resolve(startPath, imageType);
        }

        if (!imageLoader.loadInto(imageBuffer, filePath)) {
            return false;
        }
        if (fileHeader == null) {
            fileHeader = new ImageHeader();
        }
        // The file header sits at the start of the buffer: bytes 4-5 version, 6-7 size and 8-11
        // uid, with the type again taken from the version's low bit.
        fileHeader.version = ByteUtils.bytesToShort(imageBuffer[5], imageBuffer[4]);
        fileHeader.size    = ByteUtils.bytesToShort(imageBuffer[7], imageBuffer[6]);
        fileHeader.type    = (fileHeader.version & 1) == 1 ? IMAGE_TYPE_B : IMAGE_TYPE_A;
        System.arraycopy(imageBuffer, 8, fileHeader.uid, 0, 4);

        // The image must be of the other type than the one the device runs; the same type ends
        // with ERROR_IMAGE_INCOMPATIBLE.
        boolean res = fileHeader.type != targetHeader.type;
        if (!res) {
            fail(ERROR_IMAGE_INCOMPATIBLE);
        }
        return res;
    }

    private void resetProgress() {
        progress.imageOffset = 0; // current address in imageBuffer
        progress.blockIndex = 0; // block no
        // The size counts 4-byte units: a size of 8192 gives 2048 blocks of 16 bytes, 32768 bytes
        // in all.
        progress.blockCount = fileHeader.size / 4; // block total
        progress.byteCount = fileHeader.size * 4;
        retries = 0;
    }

    private void startWriting() {
        writing = true;

        // The header value holds version and size, low byte first, then the 4-byte uid at offset
        // 4; bytes 8-11 stay zero.
        byte[] data = new byte[12];
        data[0] = ByteUtils.lowByte(fileHeader.version);
        data[1] = ByteUtils.highByte(fileHeader.version);
        data[2] = ByteUtils.lowByte(fileHeader.size);
        data[3] = ByteUtils.highByte(fileHeader.size);

        System.arraycopy(fileHeader.uid, 0, data, 4, 4);

        receiver.writeBytes(identifyChar, data);
        resetProgress();

        // onFinish fires here, after the header write and before any block is sent.
        handler.notifyFinish();
        new Thread(new WriteLoop()).start();
    }

    private void finishWriting() {
        writing = false;
        boolean res = progress.blockIndex == progress.blockCount;
        handler.notifyState(res);
    }

    private void writeNextBlock() {
        if (progress.blockIndex < progress.blockCount) {

            writing = true;
            packetBuffer[0] = ByteUtils.lowByte(progress.blockIndex);
            packetBuffer[1] = ByteUtils.highByte(progress.blockIndex);

            System.arraycopy(imageBuffer, progress.imageOffset, packetBuffer, 2, BLOCK_SIZE);

            if (receiver.writeBytesWithTimeout(blockChar, packetBuffer, config.writeTimeoutMs)) {
                // write ok
                progress.blockIndex++;
                // The offset advances only on success, so a failed block keeps its index and is
                // resent on the next call.
                progress.imageOffset = progress.imageOffset + BLOCK_SIZE;

                // callback
                handler.notifyProgress();

                // 每写 ackInterval 个块后重置重试计数
                if (progress.blockIndex % config.ackInterval == 0) {
                    // With the default ackInterval of 10 this happens at blocks 10, 20 and so on;
                    // failures between two resets add up, and with maxRetries of 10 an eleventh
                    // one within that window ends the update.
                    retries = 0;
                }
            } else {
                Log.w(TAG, "GATT write block failed or timeout");
                // write failed
                // 检查是否已断开连接
                if (!checkConnected()) {
                    writing = false;
                } else if (retries < config.maxRetries) {
                    // 尝试重新写
                    retries++;
                } else {
                    writing = false;
                    // 尝试次数超过预期
                    fail(ERROR_RESEND_COUNT_OUT);
                }
            }

        } else {
            writing = false;
        }

        // Every stop goes through finishWriting, so after a failure the listener gets onError and
        // then onNotifyChanged(false).
        if (!writing) {
            finishWriting();
        }
    }

    /**
     * With the defaults the thread waits 1000 ms, then every 30 ms sends up to 4 blocks, stopping
     * mid-batch once writing turns false.
     */
    private class WriteLoop implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(config.startDelayMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            while (writing) {
                try {
                    Thread.sleep(config.pollIntervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                for (int i = 0; i < config.blocksPerLoop && writing; i++) {
                    writeNextBlock();
                }
            }
        }
    }
}

/*
 * Provides the shared steps of an over-the-air image update on a BLE connection: locating the OAD
 * and connection-control GATT services, writing characteristics and waiting for each write to
 * complete, reading image files, and reporting to an OadListener. StateReceiver, once registered,
 * feeds connection broadcasts into onData and onStateChanged and performs the waiting writes.
 * ProgressHandler carries every listener callback onto the main thread and can run a ProgressTimer
 * that shows an early ramp of progress; ImageLoader reads the image. discoverService must succeed
 * before any write, since it fills the characteristic fields, and fail both reports an error and
 * unregisters the receiver.
 */
package com.melnovan.bluetooth.le.oad;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.melnovan.bluetooth.bytes.ByteUtils;
import com.melnovan.bluetooth.le.BleConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 无线升级基类
 *
 * Base for over-the-air image updates. Subclasses find the services, write through the
 * receiver and report to the listener through the handler.
 */
@TargetApi(18)
public abstract class OadBase {

    static final String TAG = OadBase.class.getName();
    static final boolean DEBUG = false;

    /**
     * Codes passed to OadListener.onError; errorName turns each into its constant's name.
     */
    public static final int ERROR_NO_OAD_SERVICE           = 100;
    public static final int ERROR_NO_OAD_CHARACTERISTIC    = 101;
    public static final int ERROR_FILE_NOT_EXIST           = 102;
    public static final int ERROR_FILE_OPEN_FAILED         = 103;
    public static final int ERROR_IMAGE_INCOMPATIBLE       = 104;
    public static final int ERROR_IMAGE_TARGET_INFO_NOT_GOT = 105;
    public static final int ERROR_CONN_PARAMS_NOT_SET      = 106;
    public static final int ERROR_DISCONNECT               = 107;
    public static final int ERROR_RESEND_COUNT_OUT         = 108;
    public static final int ERROR_NOTIFY_ENABLE            = 109;

    public static final int ERROR_BLOCK_WRITE              = 110;

    /**
     * Wait in ms for the connection-parameter write done by setDefaultConnParams.
     */
    private final int DEFAULT_TIMEOUT_MS = 2000;

    protected Context context;
    protected BleConnection connection;
    protected ProgressHandler handler;
    protected StateReceiver receiver;

    /**
     * Being an inner class, the loader reports its file errors through this object's fail.
     */
    protected ImageLoader imageLoader = new ImageLoader();

    /**
     * Written by the subclass's write thread and read by ProgressHandler to compute percentages.
     */
    protected OadProgress progress = new OadProgress();

    /**
     * These service and characteristic fields stay null until discoverService succeeds, so it must
     * run before any write.
     */
    protected BluetoothGattService oadService;
    protected BluetoothGattService connService;

    protected BluetoothGattCharacteristic identifyChar;
    protected BluetoothGattCharacteristic blockChar;
    protected BluetoothGattCharacteristic controlChar;

    /**
     * The subclass sets this while blocks are being sent, and its write loop keeps running only
     * while it stays true.
     */
    protected boolean writing = false;

    /**
     * The handler is bound to the main looper; the receiver is created unregistered and hears
     * broadcasts only after register.
     */
    public OadBase(Context context, BleConnection connection) {
        this.context = context;
        this.connection = connection;
        this.handler = new ProgressHandler(this);
        this.receiver = new StateReceiver(this);
    }

    public OadProgress getProgress() { return progress; }

    public boolean isFromAssets() { return imageLoader.isFromAssets(); }
    public OadBase setFromAssets(boolean value) {
        imageLoader.setFromAssets(value);
        return this;
    }

    public boolean isWriting() { return writing; }

    public abstract void start(String startPath, OadListener listener);
    public abstract void finish();

    /**
     * Reports ERROR_DISCONNECT itself when the link is down, so callers only need to stop.
     */
    protected boolean checkConnected() {
        if (connection.isConnected()) {
            return true;
        } else {
            fail(ERROR_DISCONNECT);
            return false;
        }
    }

    /**
     * Looks up both services, then the identify and block characteristics in the OAD service and
     * the control characteristic in the connection-control service; any miss is reported and
     * returns false.
     */
    protected boolean discoverService() {
        if (!checkConnected()) { return false; }

        // 获得 oad 相关的 service characteristic
        oadService = connection.getService(OadGattProfile.OAD_SERVICE_UUID);
        connService = connection.getService(OadGattProfile.CC_SERVICE_UUID);

        // Each missing service is logged separately, but both cases report the single
        // ERROR_NO_OAD_SERVICE.
        if (oadService == null || connService == null) {
            if (oadService == null) {
                Log.w(TAG, "no oad service: " + OadGattProfile.OAD_SERVICE_UUID);
            }
            if (connService == null) {
                Log.w(TAG, "no connection control Service: " + OadGattProfile.CC_SERVICE_UUID);
            }
            fail(ERROR_NO_OAD_SERVICE);
            return false;
        }

        identifyChar = oadService.getCharacteristic(OadGattProfile.OAD_IDENTIFY_UUID);
        blockChar = oadService.getCharacteristic(OadGattProfile.OAD_BLOCK_UUID);
        controlChar = connService.getCharacteristic(OadGattProfile.CC_CHAR2_UUID);

        if (identifyChar == null || blockChar == null || controlChar == null) {
            Log.w(TAG, "no oad characteristics");
            fail(ERROR_NO_OAD_CHARACTERISTIC);
            return false;
        }

        // Only the block characteristic is switched to write-without-response; the others keep
        // their own write type.
        blockChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return true;
    }

    protected boolean setDefaultConnParams() {
        return setConnParams(DEFAULT_TIMEOUT_MS);
    }

    /**
     * The four connection values are fixed; only the wait for the write varies.
     */
    protected boolean setConnParams(int timeout) {
        return writeConnParams(
                (short) 9,
                (short) 12,
                (short) 0,
                (short) 2000,
                timeout);
    }

    private boolean writeConnParams(
            short minInterval, short maxInterval, short slaveLatency, short timeout, int writeTimeoutMs) {
        // Eight bytes: each value split with lowByte then highByte, in parameter order.
        byte[] value = new byte[] {
                ByteUtils.lowByte(minInterval), ByteUtils.highByte(minInterval),
                ByteUtils.lowByte(maxInterval), ByteUtils.highByte(maxInterval),
                ByteUtils.lowByte(slaveLatency), ByteUtils.highByte(slaveLatency),
                ByteUtils.lowByte(timeout), ByteUtils.highByte(timeout)
        };
        // Goes to the control characteristic and counts as success only if the write started and,
        // with a positive wait, enqueueOperation returned true.
        return receiver.writeBytesWithTimeout(controlChar, value, writeTimeoutMs);
    }

    // 由子类实现
    @SuppressWarnings("unused")
    protected void onData(String uuid, byte[] data) {}

    @SuppressWarnings("unused")
    protected void onStateChanged(String address, int newState) {}

    /**
     * Besides notifying the listener, which also stops any progress timer, it unregisters the
     * receiver so no further data or state broadcasts reach this object; the writing flag is left
     * to the caller.
     */
    protected void fail(int error) {
        handler.notifyError(error);
        receiver.unregister();
    }

    /**
     * Turns BleConnection broadcasts into onData and onStateChanged calls on the owner, and
     * performs characteristic writes and notification changes that wait for completion through
     * BleConnection.enqueueOperation.
     */
    protected static final class StateReceiver extends BroadcastReceiver {

        private OadBase owner;
        private boolean registered = false;
        /**
         * Broadcast setting found on register and put back on unregister.
         */
        private boolean wasBroadcastEnabled;

        private StateReceiver(OadBase owner) {
            setOwner(owner);
        }

        private StateReceiver setOwner(OadBase owner) {
            if (owner == null) throw new IllegalArgumentException();
            this.owner = owner;
            return this;
        }

        private Context getContext() { return owner.context; }
        private BleConnection getConnection() { return owner.connection; }

        /**
         * Repeated calls do nothing while registered. Synchronized with unregister, which fail can
         * reach from the write thread as well as from the main thread.
         */
        public synchronized void register() {
            if (registered) return;

            wasBroadcastEnabled = getConnection().isBroadcastEnabled();
            // Broadcasts are switched on while registered, whatever the caller had set.
            getConnection().setBroadcastEnabled(true);

            IntentFilter filter = new IntentFilter();
            filter.addAction(BleConnection.ACTION_STATE_CHANGED);
            filter.addAction(BleConnection.ACTION_DATA_NOTIFY);
            // From API 33 the receiver is registered as not exported, so only broadcasts from this
            // app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(this, filter);
            }
            registered = true;
        }

        public synchronized void unregister() {
            if (!registered) return;

            // The caller's broadcast setting is restored before the receiver is removed.
            getConnection().setBroadcastEnabled(wasBroadcastEnabled);
            // An exception from unregisterReceiver is only logged, and the flag is still cleared.
            try {
                getContext().unregisterReceiver(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            registered = false;
        }

        /**
         * writeByte and writeBytes wait a fixed 2000 ms for completion.
         */
        public boolean writeByte(BluetoothGattCharacteristic c, byte value) {
            return writeBytesWithTimeout(c, new byte[]{value}, 2000);
        }

        public boolean writeBytes(BluetoothGattCharacteristic c, byte[] value) {
            return writeBytesWithTimeout(c, value, 2000);
        }

        public boolean writeByteWithTimeout(BluetoothGattCharacteristic c, byte value, int timeout) {
            return writeBytesWithTimeout(c, new byte[]{value}, timeout);
        }

        /**
         * Sets the value and starts the write; if it started and timeout is positive, blocks in
         * enqueueOperation for the TYPE_WRITE result on this characteristic's UUID. With a timeout
         * of 0 or less it returns as soon as the write starts.
         */
        public boolean writeBytesWithTimeout(BluetoothGattCharacteristic c, byte[] value, int timeout) {
            c.setValue(value);
            boolean res = getConnection().writeCharacteristic(c);
            if (res && timeout > 0) {
                res = getConnection().enqueueOperation(
                        timeout, BleConnection.TYPE_WRITE, c.getUuid());
            }
            return res;
        }

        public boolean setNotify(BluetoothGattCharacteristic c, boolean enabled) {
            return setNotifyWithTimeout(c, enabled, 2000);
        }

        /**
         * Unlike writes, this always waits, since the timeout goes to enqueueOperation without a
         * check.
         */
        public boolean setNotifyWithTimeout(BluetoothGattCharacteristic c, boolean enabled, int timeout) {
            boolean res = getConnection().setNotification(c, enabled);
            if (res) {
                res = getConnection().enqueueOperation(
                        timeout, BleConnection.TYPE_NOTIFY, c.getUuid());
            }
            return res;
        }

        /**
         * Runs on the main thread, since the receiver is registered without a handler.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BleConnection.ACTION_DATA_NOTIFY.equals(action)) {
                byte[] value = intent.getByteArrayExtra(BleConnection.EXTRA_DATA);
                String uuid = intent.getStringExtra(BleConnection.EXTRA_UUID);
                owner.onData(uuid, value);
            } else if (BleConnection.ACTION_STATE_CHANGED.equals(action)) {
                String address = intent.getStringExtra(BleConnection.EXTRA_ADDRESS);
                // A state change without a status extra reads as -1 and is dropped.
                int newState = intent.getIntExtra(BleConnection.EXTRA_STATUS, -1);
                if (newState != -1) {
                    owner.onStateChanged(address, newState);
                }
            }
        }
    }

    /**
     * Shows early progress: for the first 6 s it reports a value rising linearly from 0 to 6
     * percent every 100 ms, then runs the callback once. Real progress reported meanwhile is
     * squeezed into 6-100 through scale.
     */
    private static final class ProgressTimer {

        private final long DURATION_MS  = 6000;

        private final float MAX_PERCENT = 6;
        private final long INTERVAL_MS  = 100;

        private ProgressHandler handler;

        private Runnable callback;
        private Runnable tick;

        public ProgressTimer(ProgressHandler handler) {
            this.handler = handler;
        }

        public void start(Runnable callback) {
            start(callback, 100);
        }

        public void start(final Runnable callback, long delay) {
            this.callback = callback;
            final Runnable tick = new Runnable() {
                final long startTime = System.currentTimeMillis();
                @Override
                public void run() {
                    // Once stop has cleared tick, a run that still fires ends without posting
                    // again.
                    if (ProgressTimer.this.tick == null) return;

                    long used = System.currentTimeMillis() - startTime;
                    if (used < DURATION_MS) {
                        // At 3000 ms this reports 6 * 3000 / 6000 = 3.0.
                        handler.notifyProgressValue(MAX_PERCENT * used / (float) DURATION_MS);
                        handler.postDelayed(this, INTERVAL_MS);
                    } else {
                        ProgressTimer.this.callback.run();
                        ProgressTimer.this.callback = null;
                        // Clearing tick marks the timer finished, so a later stop has nothing to
                        // remove.
                        ProgressTimer.this.tick = null;
                    }
                }
            };
            handler.postDelayed(tick, delay);
            this.tick = tick;
        }

        public void stop() {
            if (tick != null) {
                handler.removeCallbacks(tick);
            }
            tick = null;
        }

        /**
         * Maps 0-100 onto 6-100: scale(50) = 6 + 50 * 94 / 100 = 53.
         */
        public float scale(float percent) {
            return MAX_PERCENT + percent * (100 - MAX_PERCENT) / 100;
        }
    }

    /**
     * Delivers every listener callback on the main thread: each notify method calls the listener
     * directly when already there, otherwise it sends a message that handleMessage replays. A null
     * listener drops every event.
     */
    protected static final class ProgressHandler extends Handler {

        private final int MSG_FAIL      = 1;
        private final int MSG_START     = 2;
        private final int MSG_FINISH    = 3;
        private final int MSG_PROGRESS  = 4;
        private final int MSG_STATE     = 5;

        private OadBase owner;
        private OadListener listener;
        private ProgressTimer timer;

        private ProgressHandler(OadBase owner) {
            super(Looper.getMainLooper());
            setOwner(owner);
        }

        private ProgressHandler setOwner(OadBase owner) {
            if (owner == null) throw new IllegalArgumentException();
            this.owner = owner;
            return this;
        }

        public ProgressHandler setListener(OadListener listener) {
            this.listener = listener;
            return this;
        }

        private boolean isMainThread() {
            return Looper.myLooper() == Looper.getMainLooper();
        }

        /**
         * A new ProgressTimer starts on each call; notifyProgress scales real progress while one
         * is held.
         */
        public void startTimer(Runnable callback) {
            timer = new ProgressTimer(this);
            timer.start(callback);
        }

        public void startTimer(Runnable callback, long delay) {
            timer = new ProgressTimer(this);
            timer.start(callback, delay);
        }

        private void stopTimer() {
            if (timer != null) {
                timer.stop();
            }
            timer = null;
        }

        /**
         * The timer is stopped first, even with no listener, so no timer progress follows an
         * error.
         */
        private void notifyError(int error) {
            stopTimer();
            if (listener == null) return;
            if (isMainThread()) {
                listener.onError(owner, error);
            } else {
                sendMessage(obtainMessage(MSG_FAIL, error, 0));
            }
        }

        public void notifyStart() {
            if (listener == null) return;
            if (isMainThread()) {
                listener.onStart(owner);
            } else {
                sendEmptyMessage(MSG_START);
            }
        }

        public void notifyFinish() {
            if (listener == null) return;
            if (isMainThread()) {
                listener.onFinish(owner);
            } else {
                sendEmptyMessage(MSG_FINISH);
            }
        }

        public void notifyProgress() {
            if (listener == null) return;
            OadProgress progress = owner.getProgress();
            // For example, 512 of 2048 blocks gives 25 percent, shown as 29.5 while the timer
            // runs.
            float percent = progress.blockIndex * 100.0f / progress.blockCount;
            if (timer == null) {
                notifyProgressValue(percent);
            } else {
                // 计时阶段，按比例换算进度
                notifyProgressValue(timer.scale(percent));
            }
        }

        private void notifyProgressValue(float value) {
            if (listener == null) return;
            if (isMainThread()) {
                listener.onProgress(owner, value);
            } else {
                Message msg = obtainMessage(MSG_PROGRESS);
                // The float travels in the message's bundle under "progress", since arg1 and arg2
                // only hold ints.
                msg.getData().putFloat("progress", value);
                sendMessage(msg);
            }
        }

        /**
         * Like notifyError, it stops the timer before reporting.
         */
        public void notifyState(boolean newState) {
            stopTimer();
            if (listener == null) return;
            if (isMainThread()) {
                listener.onNotifyChanged(owner, newState);
            } else {
                sendMessage(obtainMessage(MSG_STATE, newState ? 1 : 0, 0));
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // The listener is read when the message is handled, not when it was sent, so events
            // queued before setListener go to the new listener.
            if (listener == null) return;
            switch (msg.what) {
                case MSG_FAIL:
                    listener.onError(owner, msg.arg1);
                    break;
                case MSG_START:
                    listener.onStart(owner);
                    break;
                case MSG_FINISH:
                    listener.onFinish(owner);
                    break;
                case MSG_PROGRESS:
                    float value = msg.getData().getFloat("progress");
                    listener.onProgress(owner, value);
                    break;
                case MSG_STATE:
                    listener.onNotifyChanged(owner, msg.arg1 == 1);
                    break;
            }
        }
    }

    /**
     * Reads image files from app assets or the file system; failures are reported through fail,
     * which reaches the owner's listener.
     */
    protected class ImageLoader {

        final int BUFFER_SIZE = 8192;

        private boolean fromAssets = false;

        public boolean isFromAssets() {
            return fromAssets;
        }

        public void setFromAssets(boolean value) {
            fromAssets = value;
        }

        public boolean loadInto(byte[] buffer, String path) {
            return loadInto(buffer, path, fromAssets);
        }

        /**
         * Makes one read of up to buffer.length bytes and returns true once the stream opened and
         * the read returned; FileNotFoundException maps to ERROR_FILE_NOT_EXIST, other I/O errors
         * to ERROR_FILE_OPEN_FAILED.
         */
        public boolean loadInto(byte[] buffer, String path, boolean fromAssets) {
            try (InputStream is = openStream(path, fromAssets)) {
                is.read(buffer, 0, buffer.length);
                return true;
            } catch (FileNotFoundException e) {
                fail(ERROR_FILE_NOT_EXIST);
            } catch (IOException e) {
                fail(ERROR_FILE_OPEN_FAILED);
            }
            return false;
        }

        public byte[] readBytes(String path) {
            return readBytes(path, fromAssets);
        }

        /**
         * Returns null after reporting the error when opening or reading fails.
         */
        public byte[] readBytes(String path, boolean fromAssets) {
            byte[] data = null;
            try (InputStream is = openStream(path, fromAssets)) {
                data = readStream(is);
            } catch (FileNotFoundException e) {
                fail(ERROR_FILE_NOT_EXIST);
            } catch (IOException e) {
                fail(ERROR_FILE_OPEN_FAILED);
            }
            return data;
        }

        /**
         * With fromAssets the path is resolved inside the app's assets, otherwise as a file system
         * path.
         */
        public InputStream openStream(String path, boolean fromAssets) throws IOException {
            if (fromAssets) {
                return context.getAssets().open(path);
            } else {
                return new FileInputStream(new File(path));
            }
        }

        /**
         * Copies in 8 KB chunks until read returns -1 and returns the byte count; an empty stream
         * gives 0.
         */
        public long copy(InputStream is, OutputStream os) throws IOException {
            long total = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            for (;;) {
                int n = is.read(buffer);
                if (n == -1) {
                    break;
                }
                os.write(buffer, 0, n);
                total += n;
            }
            return total;
        }

        public byte[] readStream(InputStream is) throws IOException {
            // available() only sizes the first buffer, at least 32 bytes; the output grows as copy
            // writes.
            ByteArrayOutputStream os = new ByteArrayOutputStream(Math.max(32, is.available()));
            copy(is, os);
            return os.toByteArray();
        }
    }

    /**
     * Codes outside the list give "ERROR_UNKNOWN".
     */
    public static String errorName(int error) {
        switch (error) {
            case ERROR_NO_OAD_SERVICE:
                return "ERROR_NO_OAD_SERVICE";
            case ERROR_NO_OAD_CHARACTERISTIC:
                return "ERROR_NO_OAD_CHARACTERISTIC";
            case ERROR_FILE_NOT_EXIST:
                return "ERROR_FILE_NOT_EXIST";
            case ERROR_FILE_OPEN_FAILED:
                return "ERROR_FILE_OPEN_FAILED";
            case ERROR_IMAGE_INCOMPATIBLE:
                return "ERROR_IMAGE_INCOMPATIBLE";
            case ERROR_IMAGE_TARGET_INFO_NOT_GOT:
                return "ERROR_IMAGE_TARGET_INFO_NOT_GOT";
            case ERROR_CONN_PARAMS_NOT_SET:
                return "ERROR_CONN_PARAMS_NOT_SET";
            case ERROR_DISCONNECT:
                return "ERROR_DISCONNECT";
            case ERROR_RESEND_COUNT_OUT:
                return "ERROR_RESEND_COUNT_OUT";
            case ERROR_NOTIFY_ENABLE:
                return "ERROR_NOTIFY_ENABLE";
            case ERROR_BLOCK_WRITE:
                return "ERROR_BLOCK_WRITE";
            default:
                return "ERROR_UNKNOWN";
        }
    }

    /**
     * Callbacks arrive on the main thread through ProgressHandler.
     */
    public interface OadListener {

        /**
         * 发生错误
         *
         * @param oad         产生改变的对象
         * @param error       错误码
         */
        void onError(OadBase oad, int error);

        /**
         * 开始
         */
        void onStart(OadBase oad);

        /**
         * 镜像头写入后被调用
         */
        void onFinish(OadBase oad);

        /**
         * 进度改变
         *
         * @param oad           产生改变的对象
         * @param value         进度百分比
         */
        void onProgress(OadBase oad, float value);

        /**
         * 写入结束
         *
         * @param oad            产生改变的对象
         * @param notifySuccess  是否所有块都已写入
         */
        void onNotifyChanged(OadBase oad, boolean notifySuccess);
    }

}

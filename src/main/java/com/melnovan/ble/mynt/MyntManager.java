/*
 * Tracks nearby Bluetooth LE devices whose advertised name starts with MYNT, connects to them and
 * exchanges GATT reads, writes and notifications with them. Scan results and connection events
 * arrive through the BluetoothLeAgent callback methods. These register each device under a serial
 * number and move its integer state from 1 (found) through 2 (connect requested) to 4 (connected).
 * A device is dropped again on connect failure, disconnect or found timeout. Public commands look
 * a device up by serial, require state 4 and send requests with timeouts and retries, while values
 * coming back are routed by service UUID into BroadcastDispatcher events. A Timer-driven scheduler
 * posts periodic rescans and found-timeout checks onto the dispatcher's handler, so both run on
 * that handler's thread.
 */
package com.melnovan.ble.mynt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import com.melnovan.ble.mynt.util.RetryRequest;
import com.melnovan.ble.mynt.util.ScanRecordParser;
import com.melnovan.ble.mynt.util.SerialNumberResolver;
import com.melnovan.ble.mynt.callback.EventCallback;
import com.melnovan.ble.mynt.callback.FoundCallback;
import com.melnovan.ble.mynt.callback.HIDCallback;
import com.melnovan.ble.mynt.callback.PairCallback;
import com.melnovan.ble.mynt.callback.StateCallback;
import com.melnovan.ble.mynt.dispatch.BroadcastDispatcher;
import com.melnovan.ble.mynt.model.Device;
import com.melnovan.ble.mynt.model.DeviceInfo;
import com.melnovan.bluetooth.BluetoothLeAgent;
import com.melnovan.bluetooth.BluetoothUtils;
import com.melnovan.bluetooth.HidProfileManager;
import com.melnovan.bluetooth.le.BleConnection;
import com.melnovan.bluetooth.le.BleEvent;
import com.melnovan.bluetooth.le.EventCallback2;
import com.melnovan.bluetooth.le.oad.BlockOadUpdater;
import com.melnovan.bluetooth.le.oad.OadBase;
import com.melnovan.bluetooth.le.oad.OadUpdater;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The ble* overrides receive the events of the BluetoothLeAgent built in the constructor with this
 * instance as its callback, and the UUID constants used unqualified throughout come from
 * MyntUuids.
 */
public class MyntManager implements MyntUuids, BluetoothLeAgent.BluetoothLeAgentCallback {

    static final String TAG = "MyntManager";

    static final boolean DEBUG = false;
    static final boolean VERBOSE = false;

    private Context context;

    /**
     * Scan results and connected HID devices are accepted only when their name starts with this
     * prefix; the test is case-sensitive, as String.startsWith is.
     */
    final String NAME_PREFIX = "MYNT";
    /**
     * Timeout in milliseconds handed to the agent for every single read, write or notification
     * attempt; each retry passes the same 2000 ms again.
     */
    final int TIMEOUT_MS = 2000;
    /**
     * Retry budget passed to RetryRequest by every command in this class; a value of 0 or less
     * would make the retry helpers skip the RetryRequest wrapper and send once.
     */
    final int MAX_RETRY = 2;

    /**
     * Maps a Bluetooth address to the serial the device was registered under; entries are added on
     * first sight and not removed here, so an address can still map to a serial whose Device has
     * left devicesBySn, and findDeviceByAddress then returns null.
     */
    private HashMap<String, String> snByAddress;
    /**
     * Registry keyed by serial number holding found, connecting and connected devices alike; only
     * the Device state field tells them apart.
     */
    private HashMap<String, Device> devicesBySn;
    /**
     * Replaced as a whole by setParameters; every use reads the field at that moment, so new
     * intervals take effect at the next scheduling call.
     */
    private Parameters parameters;

    protected BluetoothLeAgent agent;

    // 保存所有回调方法，如果需要替换回调可以直接调用接口来设置
    protected BroadcastDispatcher callbacks;
    // 搜索调度器
    protected SearchScheduler scheduler;
    // 搜索状态
    private boolean searching = false;

    // 上次开始搜索时间
    private long searchStartTime;


    /**
     * Order matters here: callbacks must exist before the SearchScheduler is built, because its
     * constructor takes the dispatcher's handler for posting timer tasks. The constructor itself
     * starts no scan; that happens through startSearch, setParameters or a Bluetooth-on event.
     */
    public MyntManager(Context context) {
        this.context = context;

        parameters = new Parameters();
        snByAddress = new HashMap<>();
        devicesBySn = new HashMap<>();

        agent = new BluetoothLeAgent(context, this);
        callbacks = new BroadcastDispatcher(context);
        scheduler = new SearchScheduler();

        // 默认行为
        setCallbackFromMainLooper(true);
        setCallbackBroadcast(false);

        // btManager is declared at the end of the class without an initializer, so it is null
        // until this line; addConnectedHidDevices and the HID helpers depend on it.
        btManager = new HidProfileManager(context);
        btManager.setEnabled(true);

    }

    public Context getContext() {
        return this.context;
    }
    /**
     * 获取底层蓝牙代理协议对象
     * @return 返回蓝牙代理对象
     */
    public BluetoothLeAgent getAgent() {
        return agent;
    }

    /**
     * 获取MYNT参数
     * @return 返回MYNT参数
     */
    public Parameters getParameters() {
        return parameters;
    }

    /**
     * 设置参数，主要是调整搜索间隔时间等，设置后将立即生效
     * @param params 传入参数
     */
    public void setParameters(Parameters params) {
        // Null is rejected before anything changes, so the previous Parameters stay in force.
        if (params == null) {
            throw new IllegalArgumentException("Should not be null.");
        }


        // The new object is swapped in before scheduler.start runs, because start forces a search
        // and re-arms both periodic jobs with intervals read from this field.
        parameters = params;

        // 重新调整调度器设置
        scheduler.start();
    }

    /**
     * 设置回调是否使用本地handler执行
     * @param local 默认true
     */
    public void setCallbackFromMainLooper(boolean local) {
        // The flag goes straight to the dispatcher's handler; this class keeps no copy of it.
        callbacks.getHandler().setAsyncEnabled(local);
    }

    /**
     * 设置回调是否使用发送广播完成
     * @param broadcast 默认false
     */
    public void setCallbackBroadcast(boolean broadcast) {
        callbacks.getLocalCallbacks().setEnabled(broadcast);
    }

    /**
     * 设置状态回调
     * @param callback 传入相应callback
     */
    public void setStateCallback(StateCallback callback) {
        // Each callback setter only forwards to the dispatcher's handler; events reach the
        // callbacks solely through the BroadcastDispatcher calls made in the event handlers of
        // this class.
        callbacks.getHandler().setStateCallback(callback);
    }


    /**
     * 设置发现设备回调
     * @param callback 传入相应callback
     */
    public void setFoundCallback(FoundCallback callback) {
        callbacks.getHandler().setFoundCallback(callback);
    }

    /**
     * 设置配对回调
     * @param callback 传入相应callback
     */
    public void setPairCallback(PairCallback callback) {
        callbacks.getHandler().setPairCallback(callback);
    }

    /**
     * 设置MYNT事件回调
     * @param callback 传入相应callback
     */
    public void setEventCallback(EventCallback callback) {
        callbacks.getHandler().setEventCallback(callback);
    }


    /**
     * 设置HID回调
     * @param callback 传入相应callback
     */
    public void setHIDCallback(HIDCallback callback) {
        callbacks.getHandler().setHIDCallback(callback);
    }



    /**
     * 查询设备序列号
     * @param d MYNTDevice
     * @return 返回序列号，设备为null时返回null
     */
    protected String snOf(Device d) {
        return d == null ? null : d.sn;
    }

    /**
     * 检查设备状态是否不等于指定状态，设备为null时返回true
     */
    protected boolean isStateNot(Device d, int state) {
        // A null device counts as not being in the given state, which lets callers use isNotFound
        // and isNotConnected as combined null-and-state guards.
        if (d == null) {
            return true;
        }

        return d.state != state;
    }

    /**
     * 检查是不是被发现过
     */
    protected boolean isNotFound(Device d) {
        // State 1 is the value recordFoundDevice, bleScanned and checkFoundTimeouts use for a
        // found but unconnected device.
        return isStateNot(d, 1);
    }

    /**
     * 检查是不是处于连接状态
     */
    protected boolean isNotConnected(Device d) {
        // Within this class state 4 is set only in bleConnectSuccess; the read, write, notify, OAD
        // and characteristic paths refuse a device that fails this check.
        return isStateNot(d, 4);
    }

    /**
     * 通过address查询MYNT设备
     */
    protected Device findDeviceByAddress(String address) {
        // Two-step lookup, address to serial and then serial to Device; a serial left behind after
        // its Device was removed yields null, so callers treat the address as unknown.
        String sn = snByAddress.get(address);
        return sn == null ? null : findDevice(sn);
    }

    /**
     * 查询已被发现的MYNT设备
     *
     * @param sn 传入MYNT设备序列号
     * @return 返回查询的MYNT设备
     */
    public Device findDevice(String sn) {
        return devicesBySn.get(sn);
    }

    /**
     * Only devices still in state 1 can be removed; connecting or connected devices are kept and
     * false is returned, as for an unknown serial. Listeners hear foundDeviceRemoved only when an
     * entry was actually removed.
     */
    public boolean removeFoundDevice(String sn) {
        Device d = findDevice(sn);
        boolean removed = d != null && d.state == 1;

        if (removed) {
            devicesBySn.remove(sn);
            // 触发subject的删除事件
            callbacks.foundDeviceRemoved(d);
        }

        return removed;
    }

    public void cleanFoundDevice() {
        // Iterator.remove lets entries be dropped during iteration without a
        // ConcurrentModificationException; only state-1 devices are removed, each one reported to
        // listeners.
        Iterator<Map.Entry<String, Device>> it = devicesBySn.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Device> item = it.next();
            if (item.getValue().state != 1) {
                continue;
            }

            it.remove();
            // 触发subject的删除事件
            callbacks.foundDeviceRemoved(item.getValue());
        }
    }

    /**
     * Registers or refreshes a device reported by the HID profile instead of a scan, taking the
     * serial from SerialNumberResolver applied to the address rather than from advertisement data.
     * A known device that is neither connecting (2) nor connected (4) is reset to state 1 and
     * reported as added again, so listeners see a fresh find.
     */
    private void recordFoundDevice(BluetoothDevice device, boolean hidConnectFlag) {
        Device d = findDeviceByAddress(device.getAddress()); //通过address查询MYNT设备
        String sn = SerialNumberResolver.resolve(device.getAddress()); //由address得到序列号
        boolean added = d == null;
        if (added) {
            d = new Device(device);
            d.sn = sn;
            d.state = 1; //设备已被发现
            devicesBySn.put(sn, d);
            snByAddress.put(device.getAddress(), d.sn);
        } else if (d.state != 2 && d.state != 4) {
            // 刷新push事件
            added = true;

            d.state = 1;
        }

        // The flag only ever sets HID mode; false leaves any mode chosen earlier untouched.
        if (hidConnectFlag) {
            d.mMyntConnectMode = MyntConnectMode.CONNECT_HID;
        }
        // Bluetooth object and lastFoundTime are refreshed even for connecting or connected
        // devices, whose state is left alone; checkFoundTimeouts only ages state-1 devices.
        d.updateBtDevice(device);
        d.lastFoundTime = System.currentTimeMillis();
        callbacks.foundDevice(d, added); //回调当前发现的MYNT设备

        // 重置timeout调度
        scheduler.scheduleTimeout();
    }

    /**
     * Entry point for a device already connected through the HID profile; it always marks the
     * device as HID mode.
     */
    public void foundHIDDevice(BluetoothDevice device) {
        recordFoundDevice(device, true);
    }

    /**
     * Starts one scan and makes sure the repeating rescan is scheduled. Connected HID devices are
     * merged in first, even when the throttle below returns early. While a scan runs and forced is
     * false, a call sooner than searchMinimumInterval after the last start is dropped: with 2000
     * ms, a call 1500 ms after the previous start only logs and returns.
     */
    protected void doStartSearch(boolean firstly, boolean forced) {
        addConnectedHidDevices();
        if (searching && !forced) {
            // 判断上次启动搜索时间
            if (System.currentTimeMillis() - searchStartTime < parameters.searchMinimumInterval) {
                Log.i(TAG, "start search too frequently");
                return;
            }
        }

        // Any running scan is stopped first with removeTask false, so the repeating search task
        // survives; only stopSearch cancels it.
        doStopSearch(false);


        // 通知实际开始搜索
        searching = true;
        // Flag and timestamp are set before the Bluetooth check, so the throttle clock restarts
        // even when Bluetooth is off; the branch below then clears searching again.
        searchStartTime = System.currentTimeMillis();

        // 开始实际搜索请求
        if (BluetoothUtils.isBluetoothEnabled()) {
            // The null argument goes straight to the agent together with searchDuration in
            // milliseconds, 2000 by default.
            agent.startScan(null, parameters.searchDuration);
        } else {
            Log.i(TAG, "stop stopSearch because bluetooth disabled!");
            doStopSearch(false);
            // Devices in state 2 or 4 also get a disconnect request when Bluetooth is found off.
            disconnectAll();
        }

        // Runs in both branches, so the repeating rescan stays armed and tries again later;
        // firstly true restarts its period from now.
        scheduler.restart(firstly);
    }

    private void addConnectedHidDevices() {
        // Devices already connected through the HID profile are added on each search start,
        // independent of scan results; a null list is skipped.
        List<BluetoothDevice> devices = btManager.getConnectedDevices();
        if (null != devices) {
            for (BluetoothDevice device : devices) {
                if (!isNotMyntDevice(device)) {
                    foundHIDDevice(device);
                }
            }
        }
    }

    /**
     * Used by the periodic task and the Bluetooth-on handler with firstly false, so neither resets
     * a pending rescan period; only startSearch passes true.
     */
    protected void restartSearch(boolean firstly) {
        doStartSearch(firstly, false);
    }

    public void startSearch() {
        restartSearch(true);
    }

    /**
     * stopScan is issued only when a scan is marked running; the scheduler call afterwards runs
     * either way, and with removeTask false it keeps the repeating search.
     */
    protected void doStopSearch(boolean removeTask) {
        if (searching) {
            searching = false;

            // 停止搜索请求，可能包括首次搜索
            agent.stopScan();
        } else {
            Log.w(TAG, "already stopped search");
        }
        // the repeating search is still scheduled after a start while Bluetooth was off
        scheduler.stop(removeTask);
    }

    /**
     * Stops the current scan and cancels the repeating rescan; the found-timeout check keeps
     * running until no found device remains.
     */
    public void stopSearch() {
        doStopSearch(true);
    }

    /**
     * connect
     * @param sn serial number
     * @return true sent
     */
    public boolean connect(String sn) {
        // The String overloads in this class share one pattern: resolve the serial through
        // devicesBySn, log and give up when it is unknown, otherwise delegate to the Device
        // overload.
        Device d = findDevice(sn);
        if (d == null) {
            Log.w(TAG, "(connect) not found this device: " + sn);
            return false;
        }

        return connect(d);
    }
    /**
     * connect
     * @param d MYNT device
     * @return true sent
     */
    public boolean connect(Device d) {
        // Only a device in state 1 may be connected. State 2 is set before the agent call, so a
        // second connect for the same device is refused until the outcome arrives; true means the
        // request was handed to the agent, not that a link exists.
        if (isNotFound(d)) {
            Log.i(TAG, "(connect) not found this device: " + snOf(d));
            return false;
        }

        Log.i(TAG, "connect device: " + d.sn);
        d.state = 2;
        agent.connect(d.getBtDevice());
        // The outcome arrives later through bleConnectSuccess or bleConnectFailed.
        callbacks.pairConnectStart(d);
        return true;
    }

    /**
     * disconnect
     * @param sn serial number
     * @return true sent
     */
    public boolean disconnect(String sn) {
        Device d = findDevice(sn);
        if (d == null) {
            Log.w(TAG, "(disconnect) not found this device: " + sn);
            return false;
        }

        return disconnect(d);
    }

    /**
     * Lets the caller choose the reason value handed to the agent; the single-argument overloads
     * use 1.
     */
    public boolean disconnect(String sn, int reason) {
        Device d = findDevice(sn);
        if (d == null) {
            Log.w(TAG, "(disconnect) not found this device: " + sn);
            return false;
        }

        return disconnectWith(d, reason);
    }
    /**
     * disconnect
     * @param d MYNT device
     * @return true sent
     */
    public boolean disconnect(Device d) {
        // disconnect(Device) always passes reason 1, while the internal failure paths use 2.
        return disconnectWith(d, 1);
    }

    /**
     * Accepts devices that are connecting (2) or connected (4), so a pending connection can be
     * cancelled too; null or any other state gives false. The device stays registered here, and
     * removal happens when bleDisconnect is delivered.
     */
    private boolean disconnectWith(Device d, int reason) {
        if (isStateNot(d, 4) && isStateNot(d, 2)) {
            Log.w(TAG, "(disconnect) not connected this device: " + snOf(d));
            return false;
        }

        agent.disconnect(d.getBtDevice(), reason);
        return true;
    }

    /**
     * 控制MYNT响铃触发
     * @param sn serial number
     * @param enabled true alarm
     */
    public void alarm(String sn, boolean enabled) {
        Device d = findDevice(sn);
        if (d == null) {
            Log.w(TAG, "(alarm) not found this device: " + sn);
            return;
        }

        alarm(d, enabled);
    }

    /**
     * 控制MYNT响铃触发
     * @param d MYNTDevice
     * @param enabled true alarm
     */
    public void alarm(Device d, boolean enabled) {
        // Writes one byte, 1 to enable and 0 to disable, to CHAR_1F12 in the CHAR_1F10 service
        // with logging only and two retries; the send result is not passed back to the caller.
        sendAsync(d, CHAR_1F10, CHAR_1F12, new byte[] { (byte) (enabled ? 1 : 0) }, defaultCallback,
                MAX_RETRY);

    }

    /**
     * 控制MYNT长时间响铃
     * @param sn serial number
     * @param enabled true alarm long
     */
    public void alarmLong(String sn, boolean enabled) {
        Device d = findDevice(sn);
        if (d == null) {
            Log.w(TAG, "(alarmLong) not found this device: " + sn);
            return;
        }

        alarmLong(d, enabled);
    }

    /**
     * 控制MYNT长时间响铃
     * @param d MYNTDevice
     * @param enabled true alarm long
     */
    public void alarmLong(Device d, boolean enabled) {
        // Same one-byte format as alarm but to CHAR_1F11, whose notifications are also enabled
        // after service discovery and whose values are reported through eventAlarmChanged.
        sendAsync(d, CHAR_1F10, CHAR_1F11, new byte[] { (byte) (enabled ? 1 : 0) }, defaultCallback,
                MAX_RETRY);
    }

    /**
     * 控制MYNT响铃次数
     * @param sn serial number
     * @param n 响铃次数
     */
    public void alarmNum(String sn, int n) {
        Device d = findDevice(sn);
        if (d == null) {
            Log.w(TAG, "(alarmNum) not found this device: " + sn);
            return;
        }

        alarmNum(d, n);
    }

    /**
     * 控制MYNT响铃次数
     * @param d MYNTDevice
     * @param n 响铃次数
     */
    public void alarmNum(Device d, int n) {
        // The count is narrowed with a byte cast, so only the low eight bits are sent: 3 goes out
        // as 0x03, 300 as 44 and 256 as 0.
        sendAsync(d, CHAR_1F10, CHAR_1F13, new byte[] { (byte) n }, defaultCallback, MAX_RETRY);
    }

    /**
     * 控制MYNT响铃延迟
     * @param sn serial number
     * @param n 响铃延迟
     */
    public void alarmDelay(String sn, int n) {
        Device d = findDevice(sn);
        if (d == null) {
            Log.w(TAG, "(alarmDelay) not found this device: " + sn);
            return;
        }

        alarmDelay(d, n);
    }

    /**
     * 控制MYNT响铃延迟
     * @param d MYNTDevice
     * @param n 响铃延迟
     */
    public void alarmDelay(Device d, int n) {
        // Narrowed to one byte like alarmNum; values above 127 go out with the high bit set, for
        // example 200 as 0xC8.
        sendAsync(d, CHAR_1F10, CHAR_1F14, new byte[] { (byte) n }, defaultCallback, MAX_RETRY);
    }

    /**
     * 请求rssi回调
     * @param sn serial number
     */
    public void requestRssi(String sn) {
        Device d = findDevice(sn);
        if (d == null) {
            Log.w(TAG, "(requestRssi) not found this device: " + sn);
            return;
        }

        requestRssi(d);
    }

    /**
     * 请求rssi回调
     * @param d MYNTDevice
     */
    public void requestRssi(Device d) {
        // Passed straight to the agent without the state check or retry of the other commands; a
        // successful result comes back through bleRssiChanged, which does require state 4.
        agent.readRssi(d.getBtDevice());
    }

    /**
     * 请求电池回调
     * @param sn serial number
     */
    public void requestBattery(String sn) {
        Device d = findDevice(sn);
        if (d == null) {
            Log.w(TAG, "(requestBattery) not found this device: " + sn);
            return;
        }

        requestBattery(d);
    }

    /**
     * 请求电池回调
     * @param d MYNTDevice
     */
    public void requestBattery(Device d) {
        // Reads the standard battery level characteristic; a value that arrives through
        // bleCharacteristicChanged is handled by handleBatteryCharacteristic and reported as
        // eventBatteryChanged.
        readAsync(d, BATTERY_SERVICE, BATTERY_LEVEL, defaultCallback, MAX_RETRY);
    }

    /**
     * 请求密码回调
     * @param sn serial number
     */
    public void requestPassword(String sn) {
        Device d = findDevice(sn);
        if (d == null) {
            Log.w(TAG, "(requestPassword) not found this device: " + sn);
            return;
        }

        requestPassword(d);
    }

    public void requestPassword(Device d) {
        // Writes 0x01 to CHAR_1F01 in MYNT_SERVICE with a DisconnectCallback, so a final failure
        // drops the link with reason 2; values arriving on CHAR_1F02 are handled by
        // handlePasswordCharacteristic.
        sendAsync(d, MYNT_SERVICE, CHAR_1F01, new byte[] {0x01}, new DisconnectCallback(this, d), MAX_RETRY);
    }
    /**
     * 请求设备信息回调
     * @param sn serial number
     */
    public void requestInfo(String sn) {
        Device d = findDevice(sn);
        if (d == null) {
            Log.w(TAG, "(requestDeviceInfo) not found this device: " + sn);
            return;
        }

        requestInfo(d);
    }

    /**
     * 请求设备信息回调
     * @param d MYNTDevice
     */
    public void requestInfo(Device d) {
        readInfo(d, defaultCallback);
    }

    /**
     * Clearing the cached info first keeps checkVersionFull in handleInfoCharacteristic from
     * passing on old values; the three reads are issued back to back and each result fills one
     * field.
     */
    private void readInfo(Device d, EventCallback2 callback) {
        DeviceInfo.reset(d.deviceInfo);

        readAsync(d, DEVICE_INFO_SERVICE, FIRMWARE_REVISION, callback, MAX_RETRY);
        readAsync(d, DEVICE_INFO_SERVICE, HARDWARE_REVISION, callback, MAX_RETRY);
        readAsync(d, DEVICE_INFO_SERVICE, SOFTWARE_REVISION, callback, MAX_RETRY);

    }

    public void requestHIDMode(Device d) {
        // Two failure paths end in the same disconnect with reason 2: the read cannot be issued at
        // all, handled here, or it fails after its retries, handled by DisconnectCallback.
        if (!readAsync(d, CHAR_1F30, CHAR_1F31, new DisconnectCallback(this, d), MAX_RETRY)) {
            disconnectWith(d, 2);
        }
    }


    public void requestClickMode(Device d) {
        // Reads the five-byte click layout, which handleHidCharacteristic decodes into the Device
        // click fields.
        readAsync(d, CHAR_1F30, CHAR_1F32, defaultCallback, MAX_RETRY);
    }

    public void sendPassword(String sn, byte[] passwdBytes) {
        Device d = findDevice(sn);
        if (d == null) {
            Log.w(TAG, "(sendPassword) not found this device: " + sn);
            return;
        }

        sendPassword(d, passwdBytes);
    }
    /**
     * 发送密码cmd
     * @param d device
     * @param passwdBytes bytes
     */
    public void sendPassword(Device d, byte[] passwdBytes) {
        // The bytes are written unchanged; values notified later on CHAR_1F03 are turned into
        // pairBindOver by handlePasswordCharacteristic.
        sendAsync(d, MYNT_SERVICE, CHAR_1F02, passwdBytes, defaultCallback, MAX_RETRY);
    }

    /**
     * 发送OAD Image
     * @param sn serial number
     * @param type 文件路径
     * @param type2 是否从assets读取
     * @param listener 回调
     */
    public void sendOADFile(String sn, String path, boolean fromAssets, OadBase.OadListener listener) {
        Device d = findDevice(sn);
        if (d == null) {
            Log.w(TAG, "(sendOADFile) not found this device: " + sn);
            return;
        }

        sendOADFile(d, path, fromAssets, listener);
    }

    /**
     * 发送OAD Image
     * @param d device
     * @param type 文件路径
     * @param type2 是否从assets读取
     * @param listener 回调
     */
    public void sendOADFile(Device d, String path, boolean fromAssets, OadBase.OadListener listener) {
        // Three preconditions come before any updater is built: state 4, a connector reporting
        // isConnected, and a non-empty firmware version filled in by an earlier info read. Failing
        // any one only logs and returns, and the listener is never called.
        if (isNotConnected(d)) {
            Log.w(TAG, "(sendOADFile) not connected this device: " + snOf(d));
            return;
        }

        BleConnection connector = getAgent().getConnector(d.getBtDevice());
        if (!connector.isConnected()) {
            Log.w(TAG, "(sendOADFile) not services discovered: " + snOf(d));
            return;
        }

        String fw = d.deviceInfo.firmwareVersion();
        if (fw == null || fw.length() <= 0) {
            Log.w(TAG, "(sendOADFile) not got firmwareVersion: " + snOf(d));
            return;
        }

        OadBase oadController = null;
        if (fw.contains("")) {
            int ver;
            try {
                // The software revision must parse as a decimal integer; null, blank or text such
                // as 1.2 throws and aborts the update. Below 12, for example 11, selects
                // TYPE_APP_STACK, while 12 and above select TYPE_APP.
                ver = Integer.parseInt(d.deviceInfo.softwareVersion());
            } catch (Exception e) {
                Log.w(TAG, "(sendOADFile) not got softwareVersion: " + snOf(d));
                return;
            }

            OadUpdater oadUpdater = new OadUpdater(getContext(), connector);
            // 软件版本低于 12 时使用类型 2
            if (ver < 12) {
                oadUpdater.setType(OadUpdater.TYPE_APP_STACK);
            } else {
                oadUpdater.setType(OadUpdater.TYPE_APP);
            }
            oadController = oadUpdater;
        } else if (fw.contains("")) {
            char imageType;
            // The block updater takes its image type from the first character of the hardware
            // revision: A or B is passed through, and any other character or a missing revision
            // gives the character value 0.
            BlockOadUpdater blockOadUpdater = new BlockOadUpdater(getContext(), connector);
            String hw = d.deviceInfo.hardwareVersion();
            if (hw == null || hw.length() < 1) {
                imageType = 0;
            } else {
                char hwType = hw.charAt(0);
                imageType = hwType == 'A' || hwType == 'B' ? hwType : 0;
            }

            blockOadUpdater.setImageType(imageType);
            // The resolver formats the path it receives with the image type as its only argument,
            // so a path like fw_%c.bin with type A resolves to fw_A.bin.
            blockOadUpdater.setPathResolver(new BlockOadUpdater.PathResolver() {
                @Override
                public String resolve(String path, char type) {
                    return String.format(path, type);
                }
            });
            oadController = blockOadUpdater;
        } else {
            Log.w(TAG, "(sendOADFile) unaccepted firmwareVersion: " + fw);
            return;
        }

        // Both updater kinds are started through the shared OadBase calls here.
        oadController.setFromAssets(fromAssets).start(path, listener);
        Log.i(TAG, String.format("sendOADFile: %s, firmware: %s", snOf(d), fw));
    }

    /**
     * 设置HID模式
     */
    public void setMyntHIDMode(String sn, MyntControlMode mode) {
        Device d = findDevice(sn);
        if (d == null) {
            Log.w(TAG, "(setMyntHIDMode) not found this device: " + sn);
            return;
        }
        // Devices bound in BLE mode are skipped without a log; the mode goes out as one byte to
        // CHAR_1F31, the same characteristic requestHIDMode reads.
        if (d.mMyntConnectMode == MyntConnectMode.CONNECT_BLE) {
            return;
        }
        sendAsync(d, CHAR_1F30, CHAR_1F31, new byte[]{(byte) mode.getModeValue()}, defaultCallback, MAX_RETRY);
    }

    /**
     * 设置自定义HID模式
     */
    public void setCustomClick(String sn, MyntClickMode click, MyntClickMode doubleClick,
                               MyntClickMode tripleClick, MyntClickMode longClick,
                               MyntClickMode clickHold) {
        Device d = findDevice(sn);
        if (d == null) {
            Log.w(TAG, "(setCustomClick) not found this device: " + sn);
            return;
        }
        // Like setMyntHIDMode, BLE-mode devices are skipped silently. All five modes must be
        // non-null, because getName is called on each for the log line.
        if (d.mMyntConnectMode == MyntConnectMode.CONNECT_BLE) {
            return;
        }

        Log.i(TAG, "setCustomClick:" + click.getName() + "|" + doubleClick.getName() + "|" +
                tripleClick.getName() + "|" + longClick.getName() + "|" + clickHold.getName() + "|");

        // Byte order is click, double, triple, long press, hold, matching the indexes 0 to 4 that
        // handleHidCharacteristic reads back from CHAR_1F32.
        sendAsync(d, CHAR_1F30, CHAR_1F32, new byte[]{(byte) click.getClickValue(), (byte) doubleClick.getClickValue(),
                (byte) tripleClick.getClickValue(), (byte) longClick.getClickValue(), (byte) clickHold.getClickValue()}, defaultCallback, MAX_RETRY);
    }
    /**
     * 异步请求读
     * @param sn serial
     * @param service uuid
     * @param characteristic uuid
     * @param callback 回调
     * @param maxRetry retry num
     * @return 发送成功标示
     */
    public boolean readAsync(String sn, UUID service, UUID characteristic,
                             EventCallback2 callback, int maxRetry) {
        // An unknown serial gives null here, which the Device overload treats as not connected and
        // answers with false.
        return readAsync(findDevice(sn), service, characteristic, callback, maxRetry);
    }

    /**
     * 异步请求读
     * @param d device
     * @param service uuid
     * @param characteristic uuid
     * @param callback 回调
     * @param maxRetry retry num
     * @return 发送成功标示
     */
    public boolean readAsync(Device d, UUID service, UUID characteristic,
                             EventCallback2 callback, int maxRetry) {
        // Requires state 4; the result only reports whether the first attempt was handed to the
        // agent.
        if (isNotConnected(d)) {
            Log.w(TAG, "(readAsync) not connected this device: " + snOf(d));
            return false;
        }

        return readWithRetry(d.getBtDevice(), service, characteristic, callback, maxRetry);
    }

    /**
     * 异步请求写
     * @param sn serial
     * @param service uuid
     * @param characteristic uuid
     * @param value bytes
     * @param callback 回调
     * @param maxRetry retry num
     * @return 发送成功标示
     */
    public boolean sendAsync(String sn, UUID service, UUID characteristic,
                             byte[] value, EventCallback2 callback, int maxRetry) {
        return sendAsync(findDevice(sn), service, characteristic, value, callback, maxRetry);
    }

    /**
     * 异步请求写
     * @param d device
     * @param service uuid
     * @param characteristic uuid
     * @param value bytes
     * @param callback 回调
     * @param maxRetry retry num
     * @return 发送成功标示
     */
    public boolean sendAsync(Device d, UUID service, UUID characteristic, byte[] value,
                             EventCallback2 callback, int maxRetry) {
        // Same guard as readAsync; the value array is passed unchanged to every attempt, retries
        // included.
        if (isNotConnected(d)) {
            Log.w(TAG, "(sendAsync) not connected this device: " + snOf(d));
            return false;
        }

        return writeWithRetry(d.getBtDevice(), service, characteristic, value, callback, maxRetry);
    }

    /**
     * 异步监听请求
     * @param sn serial
     * @param service uuid
     * @param characteristic uuid
     * @param enabled true 监听
     * @param callback 回调
     * @param maxRetry retry num
     * @return 发送成功标示
     */
    public boolean notificationAsync(String sn, UUID service, UUID characteristic,
                                     boolean enabled, EventCallback2 callback, int maxRetry) {
        return notificationAsync(findDevice(sn), service, characteristic,
                enabled, callback, maxRetry);
    }
    /**
     * 异步监听请求
     * @param d device
     * @param service uuid
     * @param characteristic uuid
     * @param enabled true 监听
     * @param callback 回调
     * @param maxRetry retry num
     * @return 发送成功标示
     */
    public boolean notificationAsync(Device d, UUID service, UUID characteristic,
                                     boolean enabled, EventCallback2 callback, int maxRetry) {
        // Same guard again; enabled is forwarded unchanged to every attempt.
        if (isNotConnected(d)) {
            Log.w(TAG, "(notificationAsync) not connected this device: " + snOf(d));
            return false;
        }

        return notifyWithRetry(d.getBtDevice(), service, characteristic,
                enabled, callback, maxRetry);
    }

    /**
     * 实际读写uuid
     * @param device 选取device
     * @param service 获取service
     * @param characteristic 获取 characteristic
     * @param callback 回调
     * @return 发送成功标示
     */
    private boolean readOnce(BluetoothDevice device, UUID service, UUID characteristic,
                             EventCallback2 callback) {
        return agent.readValueAsync(service, characteristic, device, TIMEOUT_MS, callback);
    }

    /**
     * 实际读写uuid，失败时重试
     * @param device 选取device
     * @param service 获取service
     * @param characteristic 获取 characteristic
     * @param callback 回调
     * @param maxRetry 重试次数
     * @return 发送成功标示
     */
    private boolean readWithRetry(final BluetoothDevice device, final UUID service,
                                  final UUID characteristic, EventCallback2 callback, int maxRetry) {
        // With maxRetry 0 or less, the caller's callback gets the result of a single attempt.
        // Otherwise a RetryRequest wraps the callback, and its listener re-sends the same read
        // with the RetryRequest itself as callback, so each new result passes through the wrapper
        // again.
        if (maxRetry <= 0) {
            return readOnce(device, service, characteristic, callback);
        } else {
            final EventCallback2 wrapper = new RetryRequest(maxRetry, new RetryLogCallback() {

                @Override
                public boolean onRetry(RetryRequest request, int retryCount, BleEvent event) {
                    // 请求超时重试
                    super.onRetry(request, retryCount, event);

                    // super.onRetry only writes the log line; its false is ignored and the
                    // listener returns whether the re-send was issued.
                    return readOnce(device, service, characteristic, request);
                }
            }, callback);

            return readOnce(device, service, characteristic, wrapper);
        }
    }

    private boolean writeOnce(BluetoothDevice device, UUID service, UUID characteristic,
                              byte[] value, EventCallback2 callback) {
        return agent.writeValueAsync(service, characteristic, device, value, TIMEOUT_MS, callback);
    }

    private boolean writeWithRetry(final BluetoothDevice device, final UUID service,
                                   final UUID characteristic, final byte[] value,
                                   EventCallback2 callback, int maxRetry) {
        // Mirrors readWithRetry; the listener captures the same array object, so changes the
        // caller makes to it afterwards would show in later retries.
        if (maxRetry <= 0) {
            return writeOnce(device, service, characteristic, value, callback);
        } else {
            final EventCallback2 wrapper = new RetryRequest(maxRetry, new RetryLogCallback() {

                @Override
                public boolean onRetry(RetryRequest request, int retryCount, BleEvent event) {
                    // 请求超时重试
                    super.onRetry(request, retryCount, event);

                    return writeOnce(device, service, characteristic, value, request);
                }
            }, callback);

            return writeOnce(device, service, characteristic, value, wrapper);
        }
    }

    private boolean notifyOnce(BluetoothDevice device, UUID service, UUID characteristic,
                               boolean enabled, EventCallback2 callback) {
        return agent.notificationAsync(service, characteristic, device,
                enabled, TIMEOUT_MS, callback);
    }

    private boolean notifyWithRetry(final BluetoothDevice device, final UUID service,
                                    final UUID characteristic, final boolean enabled,
                                    EventCallback2 callback, int maxRetry) {
        // Mirrors readWithRetry for turning notifications on or off; bleServicesDiscoveredSuccess
        // calls it directly with a CountedCallback as final callback.
        if (maxRetry <= 0) {
            return notifyOnce(device, service, characteristic, enabled, callback);
        } else {
            final EventCallback2 wrapper = new RetryRequest(maxRetry, new RetryLogCallback() {

                @Override
                public boolean onRetry(RetryRequest request, int retryCount, BleEvent event) {
                    // 请求超时重试
                    super.onRetry(request, retryCount, event);

                    return notifyOnce(device, service, characteristic, enabled, request);
                }
            }, callback);

            return notifyOnce(device, service, characteristic, enabled, wrapper);
        }
    }

    private boolean ensureHidConnected(Device d) {
        // Returns true at once when the HID profile already reports STATE_CONNECTED; otherwise it
        // returns whatever btManager.connect reports.
        boolean connected = btManager.getConnectionState(d.getBtDevice()) == BluetoothProfile.STATE_CONNECTED;
        if (!connected) {
            return btManager.connect(d.getBtDevice());
        }
        return true;
    }

    /**
     * Acts only on HID-mode devices, with null or BLE-mode devices giving false; isConnect chooses
     * between reconnecting and disconnecting the HID profile link.
     */
    private boolean setHidConnection(Device d, boolean isConnect) {
        if (null == d) {
            return false;
        }

        if (d.mMyntConnectMode != MyntConnectMode.CONNECT_HID) {
            return false;
        }

        if (isConnect) {
            return btManager.reconnect(d.getBtDevice());
        } else {
            return btManager.disconnect(d.getBtDevice());
        }
    }

    @Override
    public void bleStateChanged(int state) {
        // Only STATE_OFF and STATE_ON act here; every state, transitional ones included, is still
        // forwarded to listeners afterwards.
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                // 蓝牙关闭，重置所有设备状态
                Log.i(TAG, "bluetooth off, stop search");
                doStopSearch(false);
                // Devices in state 2 or 4 are asked to disconnect with reason 2; found-only
                // devices stay registered and age out through checkFoundTimeouts.
                disconnectAll();
                break;
            case BluetoothAdapter.STATE_ON:
                // 蓝牙打开，重新开启搜索
                Log.i(TAG, "bluetooth on, restart search");
                // firstly false keeps any rescan period already pending.
                restartSearch(false);
                break;
        }

        callbacks.bluetoothStateChanged(state);
    }

    private void disconnectAll() {
        // disconnectWith changes no map entry, so the entry set can be iterated directly; devices
        // not in state 2 or 4 are refused with a warning log.
        for (Map.Entry<String, Device> item : devicesBySn.entrySet()) {
            Log.i(TAG, "bluetooth disconnectAll:" + item.getValue().sn);
            disconnectWith(item.getValue(), 2);
        }
    }

    @Override
    public void bleScanFailed(int errorCode) {
        // The error code is passed on unchanged; searching stays true and the repeating rescan
        // stays scheduled.
        callbacks.foundFailed(errorCode);
    }

    private boolean isIgnoredScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // A scan is ignored when the name is missing or lacks the MYNT prefix, or when the scan
        // record is absent or shorter than 21 bytes.
        if (device == null || device.getName() == null || !device.getName().startsWith(NAME_PREFIX)) {
            return true;
        }

        return scanRecord == null || scanRecord.length < 21;
    }

    /**
     * Same name test as isIgnoredScan without the scan-record check, used for HID-connected
     * devices, which come without advertisement data.
     */
    private boolean isNotMyntDevice(BluetoothDevice device) {
        if (device == null || device.getName() == null || !device.getName().startsWith(NAME_PREFIX)) {
            return true;
        }
        return false;
    }

    @Override
    public void bleScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (isIgnoredScan(device, rssi, scanRecord)) {
            return;
        }

        // For an unknown address the serial is the first manufacturer-specific entry of the
        // advertisement decoded as UTF-8; any exception while parsing drops this scan without
        // registering the device.
        Device d = findDeviceByAddress(device.getAddress());
        boolean added = d == null;
        if (added) {
            String sn;
            try {
                // 从manufacturer中获取序列号
                ScanRecordParser parser = ScanRecordParser.parse(scanRecord);
                SparseArray<byte[]> data = parser.getManufacturerSpecificData();
                // 获取序列号数据
                byte[] result = data.valueAt(0);
                // 编码为string类型
                sn = new String(result, "UTF-8");
            } catch (Exception e) {
                Log.w(TAG, "parse serial number failed");
                e.printStackTrace();

                return;
            }

            // A new Device starts in state 1 and is entered in both maps. A known device keeps its
            // state here, unlike in recordFoundDevice, and is reported with added false.
            d = new Device(device);
            d.sn = sn;
            d.state = 1;

            devicesBySn.put(sn, d);
            snByAddress.put(device.getAddress(), d.sn);
        }

        d.updateBtDevice(device);
        // RSSI is refreshed from the scan; connected devices get updates through bleRssiChanged
        // instead.
        d.updateRssi(rssi);
        d.lastFoundTime = System.currentTimeMillis();

        // 触发事件
        callbacks.foundDevice(d, added);

        // 重置timeout调度
        scheduler.scheduleTimeout();
    }

    @Override
    public void bleConnectSuccess(BluetoothDevice device) {
        // A connect event for an address without a registered Device is logged and ignored.
        Device d = findDeviceByAddress(device.getAddress());
        if (d == null) {
            Log.i(TAG, "bleConnectSuccess Device null");
            return;
        }
        Log.i(TAG, "bleConnectSuccess device: " + device.getAddress());

        // State 4 is set before the callbacks; foundDeviceRemoved tells listeners the device has
        // left the found list although it stays in devicesBySn, and pairConnectOver reports 0 as
        // both error code and status.
        d.state = 4;

        callbacks.foundDeviceRemoved(d);

        callbacks.pairConnectOver(d, 0, 0);
    }

    @Override
    public void bleConnectFailed(BluetoothDevice device, int errorCode, int status) {
        final Device d = findDeviceByAddress(device.getAddress());
        if (d == null) {
            Log.i(TAG, "bleConnectFailed Device null");
            return;
        }
        
        Log.i(TAG, "bleConnectFailed Device" + device.getAddress());
        // The device leaves devicesBySn only; its address still maps to the serial, so
        // findDeviceByAddress returns null and the next scan of it registers a fresh Device in
        // state 1.
        devicesBySn.remove(d.sn);
        callbacks.foundDeviceRemoved(d);

        callbacks.pairConnectOver(d, errorCode, status);
    }

    @Override
    public void bleServicesDiscoveredSuccess(final BluetoothDevice device) {
        final String address = device.getAddress();
        final Device d = findDeviceByAddress(address);
        if (isNotConnected(d)) {
            Log.w(TAG, "(bleServicesDiscoveredSuccess) not connected this device: " + address);
            return;
        }
		Log.i(TAG, "bleServicesDiscoveredSuccess device: " + device.getAddress() + ", state: " + d.state);

        // Runs once every notification request below has finished. Only when all succeeded is a
        // connect mode chosen: MYNT_SERVICE without the CHAR_1F30 service marks a BLE bind and
        // fires pairBindStart, the reverse case reads the HID mode, and with both or neither
        // present no mode is set here. pairServicesDiscovered(true) follows in every success case;
        // any failure disconnects with reason 2.
        CountedCallback counter = new CountedCallback() {

            @Override
            public void onAllFinished(boolean allSuccess) {

                Log.i(TAG, "onAllResultFinish: " + allSuccess);
                if (allSuccess) {
                    BluetoothGattService modeService = getAgent().getService(device, CHAR_1F30);
                    BluetoothGattService myntService = getAgent().getService(device, MYNT_SERVICE);
                    if (myntService!= null && modeService == null ) {
                        //ble bind flag
                        d.mMyntConnectMode = MyntConnectMode.CONNECT_BLE;
                        callbacks.pairBindStart(d);
                        Log.i(TAG, d.address + ", " + "connectMode: " + MyntConnectMode.CONNECT_BLE.name() );
                    } else if (myntService == null && modeService != null) {
                        requestHIDMode(d);
                    }
                    callbacks.pairServicesDiscovered(d, true);
                } else {
                    disconnectWith(d, 2);
                }
            }
        };
        // This first acquire keeps the count above zero while the requests are issued, so an early
        // result cannot fire onAllFinished before all are counted; the final release drops it.
        // Example: five sends with two refused leave a count of 3 after that last release, and the
        // three results bring it to zero.
        counter.acquire();

        // Five notifications are enabled: CHAR_1F02 and CHAR_1F03 in MYNT_SERVICE, FFE1_CHAR,
        // battery level and CHAR_1F11, each taking its own count.
        if (!notifyWithRetry(device, MYNT_SERVICE, CHAR_1F02, true, counter.acquire(), MAX_RETRY)) {
            // A request the agent refuses is released at once without touching allSuccess, so only
            // results delivered through onResult can make the outcome false.
            counter.release();
        }

        if (!notifyWithRetry(device, MYNT_SERVICE, CHAR_1F03, true, counter.acquire(), MAX_RETRY)) {
            counter.release();
        }

        if (!notifyWithRetry(device, FFE0_SERVICE, FFE1_CHAR, true, counter.acquire(), MAX_RETRY)) {
            counter.release();
        }

        if (!notifyWithRetry(device, BATTERY_SERVICE, BATTERY_LEVEL, true, counter.acquire(), MAX_RETRY)) {
            counter.release();
        }

        if (!notifyWithRetry(device, CHAR_1F10, CHAR_1F11, true, counter.acquire(), MAX_RETRY)) {
            counter.release();
        }

        counter.release();
    }

    @Override
    public void bleServicesDiscoveredFailed(BluetoothDevice device, int status) {
        String address = device.getAddress();
        Device d = findDeviceByAddress(address);
        // A discovery failure for a connected device is reported to listeners and then answered
        // with a disconnect using reason 2, as the timeout handler below does.
        if (isNotConnected(d)) {
            Log.w(TAG, "(bleServicesDiscoveredFailed) not connected this device: " + address);
            return;
        }

        Log.w(TAG, "services discovered failed: " + status);

        callbacks.pairServicesDiscovered(d, false);

        disconnectWith(d, 2);
    }

    @Override
    public void bleServicesDiscoveredTimeout(BluetoothDevice device) {
        String address = device.getAddress();
        Device d = findDeviceByAddress(address);
        if (isNotConnected(d)) {
            Log.w(TAG, "(bleServicesDiscoveredTimeout) not connected this device: " + address);
            return;
        }

        // The timeout has its own listener event instead of pairServicesDiscovered(false),
        // followed by the same reason-2 disconnect.
        callbacks.pairServicesDiscoveredTimeout(d);

        disconnectWith(d, 2);
    }

    @Override
    public void bleDisconnect(BluetoothDevice device, int reason) {
        String address = device.getAddress();
        Device d = findDeviceByAddress(address);
        if (d == null) {
            Log.w(TAG, "(bleDisconnect) not found this device: " + address);
            return;
        }
        Log.i(TAG, "bleDisconnect device " + d.sn);

        // Before the device is dropped the HID profile link is adjusted: any reason other than 3
        // reconnects it, reason 3 disconnects it, and non-HID devices are left alone.
        // pairDisconnect later gets reason == 1 as its flag, so reason 1 gives true and 2 gives
        // false.
        setHidConnection(d, reason != 3);
        devicesBySn.remove(d.sn);
        callbacks.foundDeviceRemoved(d);

        callbacks.pairDisconnect(d, reason == 1);
    }

    @Override
    public void bleDisconnectError(BluetoothDevice device, int errorCode, int status) {
        // Disconnect errors leave the device registered with its state unchanged; only listeners
        // are told.
        Device d = findDeviceByAddress(device.getAddress());
        if (d != null) {
            callbacks.pairDisconnectError(d, errorCode, status);
        }
    }

    @Override
    public void bleCharacteristicChanged(BluetoothDevice device,
            BluetoothGattCharacteristic sourceChar, int operation, int status) {
        // Results are dropped unless the GATT status is success, the operation is not a write and
        // the device is in state 4.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, "(bleCharacteristicChanged) failed, status: " + status);
            return;
        }

        // 写操作的结果不在此处理
        if (operation == BleConnection.TYPE_WRITE) {
            return;
        }

        final String address = device.getAddress();
        Device d = findDeviceByAddress(address);
        if (isNotConnected(d)) {
            Log.w(TAG, "(bleCharacteristicChanged) not connected this device: " + address);
            return;
        }

        // Routing uses the UUID of the characteristic's service, then each handler checks the
        // characteristic UUID; other services are ignored. CHAR_1F10 and CHAR_1F30 serve as
        // service UUIDs here, as they do in the alarm and HID requests.
        UUID serviceId = sourceChar.getService().getUuid();
        if (serviceId.equals(MYNT_SERVICE)) {
            handlePasswordCharacteristic(d, sourceChar);
        } else if (serviceId.equals(FFE0_SERVICE)) {
            handleEventCharacteristic(d, sourceChar);
        } else if (serviceId.equals(BATTERY_SERVICE)) {
            handleBatteryCharacteristic(d, sourceChar);
        } else if (serviceId.equals(CHAR_1F10)) {
            handleAlarmCharacteristic(d, sourceChar);
        } else if (serviceId.equals(DEVICE_INFO_SERVICE)) {
            handleInfoCharacteristic(d, sourceChar);
        } else if (serviceId.equals(CHAR_1F30)) {
            handleHidCharacteristic(d, sourceChar);
        }

    }

    private void handleHidCharacteristic(Device d, BluetoothGattCharacteristic sourceChar) {
        UUID uuid = sourceChar.getUuid();

        if (uuid.equals(CHAR_1F31)) {
            // Only the first byte is decoded. CONTROL_MODE_NONE switches the device to BLE mode;
            // any other mode sets HID mode and needs the HID profile link, and only when that link
            // is up or its connect call succeeds is the click layout read and hidBindOver fired.
            // Otherwise the link is dropped with reason 2.
            d.mMyntHIDMode = MyntControlMode.getMyntControlMode(sourceChar.getValue()[0]);
            if (d.mMyntHIDMode == MyntControlMode.CONTROL_MODE_NONE) {
                d.mMyntConnectMode = MyntConnectMode.CONNECT_BLE;
                Log.i(TAG, d.address + ", " + "connectMode: " + MyntConnectMode.CONNECT_BLE.name() );
                callbacks.hidBindOver(d);
            } else {
                d.mMyntConnectMode = MyntConnectMode.CONNECT_HID;
                Log.i(TAG, d.address + ", " + "connectMode: " + MyntConnectMode.CONNECT_HID.name() );
                if (ensureHidConnected(d)) {
                    requestClickMode(d);
                    callbacks.hidBindOver(d);
                } else {
                    disconnectWith(d, 2);
                }
            }
        } else if (uuid.equals(CHAR_1F32)) {
            byte[] clickMode = sourceChar.getValue();
            // Layouts shorter than five bytes are ignored and keep the old click fields; indexes 0
            // to 4 map to click, double, triple, long press and hold in the order setCustomClick
            // writes them.
            if (clickMode.length >= 5) {
                d.click =  MyntClickMode.getMyntClickMode(clickMode[0]);
                d.doubleClick =  MyntClickMode.getMyntClickMode(clickMode[1]);
                d.tripleClick =  MyntClickMode.getMyntClickMode(clickMode[2]);
                d.longClick =  MyntClickMode.getMyntClickMode(clickMode[3]);
                d.clickHold =  MyntClickMode.getMyntClickMode(clickMode[4]);
                callbacks.onHIDClickChanged(d);
            }
        }
    }

    private void handlePasswordCharacteristic(final Device d, BluetoothGattCharacteristic sourceChar) {
        UUID uuid = sourceChar.getUuid();

        if (uuid.equals(CHAR_1F02)) {
            byte[] passwdBytes = sourceChar.getValue();
            // Only the first two bytes are forwarded as a new array, so a longer value is cut:
            // 0x12 0x34 0x56 is reported as 0x12 0x34.
            if (passwdBytes.length >= 2) {
                callbacks.eventPasswordReceived(d, new byte[] { passwdBytes[0], passwdBytes[1] });
            } else {
                Log.w(TAG, "unaccepted password value");
            }
        } else if (uuid.equals(CHAR_1F03)) {
            byte[] data = sourceChar.getValue();
            if (data != null && data.length > 0) {
                // The first byte decides the bind outcome: exactly 1 gives true, any other value
                // false.
                callbacks.pairBindOver(d, data[0] == 1);
            } else {
                Log.w(TAG, "unaccepted feedback value");
            }
        }
    }

    private void handleEventCharacteristic(Device d, BluetoothGattCharacteristic sourceChar) {
        if (sourceChar.getUuid().equals(FFE1_CHAR)) {
            byte[] data = sourceChar.getValue();
            if (data != null && data.length > 0) {
                // Codes 0x01, 0x02, 0x03 and 0x09 map to fixed MyntEvent values; any other first
                // byte is looked up as a MyntClickMode and fired in that form, so listeners
                // receive two kinds of event objects from this characteristic.
                byte originCode = data[0];
                boolean mappedEvent = true;

                switch (originCode) {
                    case 0x01:
                        callbacks.eventFired(d, MyntEvent.Click);
                        break;
                    case 0x02:
                        callbacks.eventFired(d, MyntEvent.DoubleClick);
                        break;
                    case 0x03:
                        callbacks.eventFired(d, MyntEvent.TripleClick);
                        break;
                    case 0x09:
                        callbacks.eventFired(d, MyntEvent.LongPress);
                        break;
                    default:
                        mappedEvent = false;
                        break;
                }

                // 如果上面没有对应相关事件类型，抛出原始事件码
                if (!mappedEvent) {
                    MyntClickMode clickMode = MyntClickMode.getMyntClickMode(originCode);
                    // 触发事件
                    callbacks.eventFired(d, clickMode);
                    Log.i(TAG, clickMode.getName());
                }
            }
        }
    }

    private void handleBatteryCharacteristic(final Device d, BluetoothGattCharacteristic sourceChar) {
        if (sourceChar.getUuid().equals(BATTERY_LEVEL)) {
            byte[] data = sourceChar.getValue();
            if (data != null && data.length > 0) {
                // The first byte is passed as a signed Java byte, so 100 arrives as 100 but 0xC8
                // would arrive as -56.
                callbacks.eventBatteryChanged(d, data[0]);
            }
        }
    }

    private void handleAlarmCharacteristic(final Device d, BluetoothGattCharacteristic sourceChar) {
        if (sourceChar.getUuid().equals(CHAR_1F11)) {
            byte[] data = sourceChar.getValue();
            if (data != null && data.length > 0) {
                // Only a first byte equal to 1 reports the alarm as on.
                callbacks.eventAlarmChanged(d, data[0] == 1);
            }
        }
    }

    private void handleInfoCharacteristic(final Device d,
                                          BluetoothGattCharacteristic sourceChar) {
        UUID uuid = sourceChar.getUuid();

        if (uuid.equals(MODEL_NUMBER)) {
            // Each value is decoded with the platform default charset of new String(byte[]); the
            // completeness check below runs after every update, including fields readInfo does not
            // request.
            d.deviceInfo.model(new String(sourceChar.getValue()));
        } else if (uuid.equals(SERIAL_NUMBER)) {
            d.deviceInfo.serialNum(new String(sourceChar.getValue()));
        } else if (uuid.equals(HARDWARE_REVISION)) {
            d.deviceInfo.hardwareVersion(new String(sourceChar.getValue()));
        } else if (uuid.equals(FIRMWARE_REVISION)) {
            d.deviceInfo.firmwareVersion(new String(sourceChar.getValue()));
        } else if (uuid.equals(SOFTWARE_REVISION)) {
            d.deviceInfo.softwareVersion(new String(sourceChar.getValue()));
        } else if (uuid.equals(MANUFACTURER_NAME)) {
            d.deviceInfo.manufacturer(new String(sourceChar.getValue()));
        }

        if (DeviceInfo.checkVersionFull(d.deviceInfo)) {
            callbacks.eventInfoChanged(d, d.deviceInfo);
        }
    }

    @Override
    public void bleDescriptorChanged(BluetoothDevice device, BluetoothGattDescriptor sourceDesc,
                                     int operation, int status) {

    }

    @Override
    public void bleRssiChanged(BluetoothDevice device, int rssi, int status) {
        // Failed reads and devices not in state 4 are ignored; otherwise the cached RSSI is
        // updated before listeners are told.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, "(bleRssiChanged) failed, status: " + status);
            return;
        }
        String address = device.getAddress();
        Device d = findDeviceByAddress(address);
        if (isNotConnected(d)) {
            Log.w(TAG, "(bleRssiChanged) not connected this device: " + address);
            return;
        }

        d.updateRssi(rssi);
        callbacks.eventRssiChanged(d, rssi);
    }

    /**
     * Runs on the dispatcher's handler. Each state-1 device whose last sighting is at least
     * foundTimeout old is removed and reported; with 15000 ms, a device last seen 16000 ms ago
     * goes, while one seen 9000 ms ago stays and is counted. When no found device remains, the
     * check is cancelled until the next sighting schedules it again.
     */
    private void checkFoundTimeouts() {
        long now = System.currentTimeMillis();
        int foundCount = 0;
        Iterator<Map.Entry<String, Device>> it = devicesBySn.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Device> item = it.next();
            if (item.getValue().state != 1) {
                continue;
            }

            long delta = now - item.getValue().lastFoundTime;
            if (delta >= parameters.foundTimeout) {
                // 触发删除事件
                it.remove();
                // 触发subject的删除事件
                callbacks.foundDeviceRemoved(item.getValue());
            } else {
                foundCount++;
            }
        }

        if (foundCount == 0) {
            // 没有found设备，取消timeout调度
            scheduler.cancelTimeout();
        }
    }

    public static class Parameters {

        /**
         * Plain mutable holder read at each use; all values are in milliseconds.
         */
        public int searchDuration = 2000; // 每次搜索持续2秒钟
        public int searchInterval = 5000; // 每5秒钟周期性搜索，假定搜索周期为2秒
        public int searchMinimumInterval = 2000; // 最小搜索间隔时间，保护调用

        public int foundTimeout = 15000; // 设备在15s内没有push广播，则失效
        /**
         * Computed once when the object is created, 15000 / 2 giving 7500; changing foundTimeout
         * later leaves it as is, so both fields need setting when tuning.
         */
        public int foundTimeoutInterval = foundTimeout / 2; // 每检查一次间隔时间
    }

    /**
     * Runs Runnables periodically through one java.util.Timer, posting each run to a Handler so
     * the work executes on that handler's thread instead of the timer thread. The tasks map keys
     * each Runnable to its current TimerTask, keeping at most one schedule per Runnable and
     * letting it be cancelled by the Runnable alone.
     */
    private static class RunnableScheduler {

        private Handler handler;
        private final Timer timer;
        private final HashMap<Runnable, HandlerTask> tasks;

        public RunnableScheduler(Handler handler) {
            this.handler = handler;
            timer = new Timer();
            tasks = new HashMap<>();
        }

        public boolean isScheduled(Runnable r) {
            return tasks.containsKey(r);
        }

        /**
         * force cancels any existing schedule and starts a new one from now; without it an
         * existing schedule is kept and the new interval is ignored. Timer.schedule uses
         * fixed-delay periods, so interval and period 5000 give a first run after about 5 s and
         * later ones roughly every 5 s.
         */
        public void schedule(Runnable r, long interval, long period, boolean force) {
            if (force) {
                cancel(r);
            } else if (isScheduled(r)) {
                return;
            }

            scheduleTask(r, interval, period);
        }

        public void cancel(Runnable r) {
            // The map entry is removed first, so isScheduled turns false even before the TimerTask
            // is cancelled; an unknown Runnable yields null, which cancelTask ignores.
            cancelTask(tasks.remove(r));
        }

        /**
         * Timer.cancel ends the timer for good, so any later schedule call on this instance fails.
         */
        public void cancelAll() {
            synchronized (timer) {
                timer.cancel();
                tasks.clear();
            }
        }

        private void scheduleTask(Runnable r, long interval, long period) {
            synchronized (timer) {
                // A new HandlerTask is made for each schedule because a TimerTask cannot be
                // scheduled twice.
                HandlerTask hTask = new HandlerTask(handler, r);

                // 执行调度
                timer.schedule(hTask, interval, period);

                // 记录task
                tasks.put(r, hTask);
            }
        }

        private void cancelTask(HandlerTask hTask) {
            if (hTask == null) {
                return;
            }

            synchronized (timer) {
                hTask.cancel();
                // purge removes cancelled tasks from the timer queue now rather than when they
                // would next fall due.
                timer.purge();
            }
        }

    }

    /**
     * Runs on the Timer thread and only posts the Runnable to the handler, so the scheduled work
     * itself never runs on the timer thread.
     */
    private static class HandlerTask extends TimerTask {

        private Handler handler;
        private Runnable task;

        public HandlerTask(Handler h, Runnable r) {
            this.handler = h;
            this.task = r;
        }

        @Override
        public void run() {
            handler.post(task);
        }

    }

    /**
     * Owns two periodic jobs on the dispatcher's handler, the repeating rescan and the
     * found-timeout check, each taking its interval from parameters when scheduled.
     */
    private class SearchScheduler {

        private RunnableScheduler runnableScheduler;

        private Runnable searchRunnable = new Runnable() {

            @Override
            public void run() {

                restartSearch(false);
            }
        };

        private Runnable timeoutRunnable = new Runnable() {

            @Override
            public void run() {
                checkFoundTimeouts();

            }
        };

        public SearchScheduler() {
            // callbacks must already be set when this inner object is built, which the constructor
            // order provides.
            assert callbacks != null;
            runnableScheduler = new RunnableScheduler(callbacks.getHandler());
        }

        private void scheduleRepeat(Runnable r, long interval, boolean force) {
            runnableScheduler.schedule(r, interval, interval, force);
        }

        /**
         * Only jobs already pending are rescheduled, so a parameter change never restarts a job
         * that was stopped.
         */
        private void rescheduleIfPending(Runnable r, long interval) {
            if (runnableScheduler.isScheduled(r)) {
                scheduleRepeat(r, interval, true);
            }
        }

        // 仅当已触发一次以及时间间隔更改的情况下，改变设置才会生效
        public void start() {
            // 强制开始搜索
            doStartSearch(false, true);

            // 重置两个周期调度，如果已有调度的话
            rescheduleIfPending(searchRunnable, parameters.searchInterval);
            rescheduleIfPending(timeoutRunnable, parameters.foundTimeoutInterval);
        }

        /**
         * Example with searchInterval 5000: startSearch at 3 s, with a rescan due at 5 s, moves
         * the next rescan to about 8 s, while a firstly-false call leaves it at 5 s.
         */
        public void restart(boolean firstly) {
            // 尚未调度或首次启动时重新调度
            if (!runnableScheduler.isScheduled(searchRunnable) || firstly) {
                scheduleRepeat(searchRunnable, parameters.searchInterval, true);
            }
        }

        /**
         * Without force nothing happens, which is how doStopSearch(false) keeps the rescan alive;
         * the timeout check is never cancelled here.
         */
        public void stop(boolean force) {
            if (force) {
                runnableScheduler.cancel(searchRunnable);
            }
        }

        /**
         * With force false a pending check keeps its period, so repeated sightings do not push the
         * check back; they only start it when none is pending.
         */
        public void scheduleTimeout() {
            // 已存在检查则不再调度
            scheduleRepeat(timeoutRunnable, parameters.foundTimeoutInterval, false);
        }

        public void cancelTimeout() {

            runnableScheduler.cancel(timeoutRunnable);
        }
    }

    // 用于包装多个回调，并等待结果统一返回
    private static abstract class CountedCallback extends LogCallback {

        /**
         * Pending count, guarded by this object's lock; onAllFinished runs when it returns to
         * zero.
         */
        private int count = 0;
        private boolean allSuccess = true;

        // 增加请求
        public CountedCallback acquire() {
            synchronized (this) {
                count++;
            }

            return this;
        }

        /**
         * Releasing below zero throws, which exposes a release without a matching acquire.
         * onAllFinished is called outside the lock, on whichever thread makes the last release.
         */
        public CountedCallback release() {
            boolean end = false;
            synchronized (this) {
                if (count <= 0) {
                    throw new IllegalStateException("attempt to release an not acquired object: " + this);
                }

                count--;
                end = count == 0;
            }

            if (end) {
                onAllFinished(allSuccess);
            }

            return this;
        }

        public abstract void onAllFinished(boolean allSuccess);

        @Override
        public void onResult(BleEvent event, boolean success) {
            super.onResult(event, success);

            // Every result releases one count, and a single failure makes the final outcome false
            // however the others end.
            if (!success) {
                allSuccess = false;
            }

            release();
        }

    }

    /**
     * Logs the result and, on failure, disconnects the device with reason 2; it keeps the manager
     * so this static class can reach the private disconnectWith.
     */
    private static class DisconnectCallback extends LogCallback {

        private MyntManager manager;
        private Device device;

        public DisconnectCallback(MyntManager manager, Device device) {
            this.manager = manager;
            this.device = device;
        }

        @Override
        public void onResult(BleEvent event, boolean success) {
            super.onResult(event, success);

            if (!success) {
                manager.disconnectWith(device, 2);
            }
        }
    }

    private static class RetryLogCallback implements RetryRequest.RetryListener {

        /**
         * Logs the event and retry count and returns false; the anonymous subclasses in the retry
         * helpers call it for the log line and return their own re-send result.
         */
        @Override
        public boolean onRetry(RetryRequest request, int retryCount, BleEvent event) {
            Log.i(TAG, event.toString() + ", retryCount: " + retryCount);
            return false;
        }
    }

    /**
     * Logs every result at info level and serves as base for the counted and disconnecting
     * callbacks.
     */
    private static class LogCallback implements EventCallback2 {

        @Override
        public void onResult(BleEvent event, boolean success) {
            Log.i(TAG, event.toString() + ", success: " + success);
        }
    }

    /**
     * Shared logging callback for commands whose outcome needs no action; it keeps no state, so
     * one instance serves all devices.
     */
    private EventCallback2 defaultCallback = new LogCallback();
    /**
     * Assigned in the constructor; used for connected-device lists, connection state, connect,
     * reconnect and disconnect on the HID profile.
     */
    private HidProfileManager btManager;

}

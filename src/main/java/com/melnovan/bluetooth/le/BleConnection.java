package com.melnovan.bluetooth.le;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@TargetApi(18)
public class BleConnection extends LeState {

	static final String				TAG = BleConnection.class.getSimpleName();
	
	static final boolean			DEBUG = false;
	
	// 应用层连接状态
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_DISCOVERING = STATE_CONNECTING + 1;
	public static final int STATE_CONNECTED = STATE_DISCOVERING + 1;
	public static final int STATE_DISCONNECTED = STATE_CONNECTED + 1;
	public static final int STATE_FAILED = STATE_DISCONNECTED + 1;
	
	// 通知层层类型
	public static final int MSG_STATE_CHANGED = 0x1;
	public static final int MSG_ERROR = MSG_STATE_CHANGED + 1;
	public static final int MSG_DATA = MSG_ERROR + 1;
	
	// 内部连接状态
	static final int STATE_DISCONNECTING = STATE_CONNECTED + 1;
	static final int STATE_TIMEOUT = STATE_DISCONNECTING + 1;
	
	// GATT操作类型
	public static final int TYPE_NOTIFY = 0x1;
	public static final int TYPE_READ = TYPE_NOTIFY + 1;
	public static final int TYPE_WRITE = TYPE_READ + 1;
	// descriptor and rssi operations
	public static final int TYPE_DESCRIPTOR_READ = TYPE_WRITE + 1;
	public static final int TYPE_DESCRIPTOR_WRITE = TYPE_DESCRIPTOR_READ + 1;
	public static final int TYPE_RSSI_READ = TYPE_DESCRIPTOR_WRITE + 1;
	
	
	/**
	 * Event(notification) listener
	 */
	public interface GattEventListener {

		/**
         * Indicates the connection has changed from one state to another
         * identified by newState.
         * *可以是底层状态，或者是其中间状态..STATE_TIMEOUT | STATE_FAILED
         */
		void onStateChanged(int newState, int status);

		/**
		 * Indicates failure
		 */
		void onError(int error, int status);

		/**
		 * The result of a characteristic operation
		 */
		void onCharacteristicResult(BluetoothGattCharacteristic characteristic, int type, int status);

		/**
		 * The result of a descriptor operation
		 */
		void onDescriptorResult(BluetoothGattDescriptor descriptor, int type, int status);


		/**
		 * Rssi of connection
		 */
		void onRssiRead(int newRssi, int status);
	}

	/**
	 * Names of intents/actions
	 */
	static final String PREFIX = "com.melnovan.ble.";
	static final String ACTION_PREFIX = PREFIX + "action.";
	static final String EXTRA_PREFIX = PREFIX + "extra.";

	public static final String ACTION_ERROR = ACTION_PREFIX + "ERROR";
	public static final String ACTION_STATE_CHANGED = ACTION_PREFIX + "STATE_CHANGED";
	public static final String ACTION_DATA_READ = ACTION_PREFIX + "DATA_READ";
	public static final String ACTION_DATA_WRITE = ACTION_PREFIX + "DATA_WRITE";
	public static final String ACTION_DATA_NOTIFY = ACTION_PREFIX + "DATA_NOTIFY";
	public static final String ACTION_DATA_RSSI = ACTION_PREFIX + "DATA_RSSI";
	

	public static final String EXTRA_ADDRESS = EXTRA_PREFIX + "ADDRESS";
	public static final String EXTRA_DATA = EXTRA_PREFIX + "DATA";
	public static final String EXTRA_ERROR = EXTRA_PREFIX + "ERROR";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_TYPE = EXTRA_PREFIX + "TYPE";
	public static final String EXTRA_UUID = EXTRA_PREFIX + "UUID";

	// whether to send broadcasts
	private boolean mBroadcastEnabled = false;
	
	// current state
	private int mState = STATE_DISCONNECTED;
	
	private String mAddress;
	
	private BluetoothGatt mGatt;
	
	private EventDispatcher mAsyncProcessor;
	
	private GattEventListener mListener;
	
	private CallbackHandler mCallbackHandler;
	
	// operation waiter
	private AckWaiter mAckWaiter;
	
	// timer for service discovery
	private CountdownTimer mTimeoutTimer;
	private static final int TIMEOUT_MS = 15000;
	
	/**
	 * Create a new BleConnection instance within the given context.
	 *
	 * @param context
	 */
	public BleConnection(Context context) {
		super(context);

		// create handlers
		mCallbackHandler = new CallbackHandler(context.getMainLooper());

		// create ack waiter
		mAckWaiter = new AckWaiter(this);

		// create timer
		mTimeoutTimer = new CountdownTimer(TIMEOUT_MS, 1000,
				context.getMainLooper()) {

			@Override
			public void onTimeout() {
				// Runs on the main looper, because the timer was built with it. It fires only if
				// onServicesDiscovered has not stopped the timer within TIMEOUT_MS.
				updateState(STATE_TIMEOUT, 2);
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
		};
	}

	/**
	 * Sets whether to send broadcast intents upon events
	 *
	 * @param enabled
	 */
	public void setBroadcastEnabled(boolean enabled) {
		mBroadcastEnabled = enabled;
	}

	/**
	 * Whether broadcast intents are sent on events
	 */
	public boolean isBroadcastEnabled() {
		return mBroadcastEnabled;
	}

	/**
	 * Return the current app-level state of the connection.
	 */
	public int getState() {
		return mState;
	}

	/**
	 * @return whether we are connecting or connected
	 */
	public boolean isConnectingOrConnected() {
		// STATE_CONNECTING is not counted. This is true only once the link itself has reported
		// connected.
		return (mState == STATE_DISCOVERING || mState == STATE_CONNECTED);
	}

	/**
	 * @return whether we are connected
	 */
	public boolean isConnected() {
		return (mState == STATE_CONNECTED);
	}

	/**
	 * start AsycProcessor for this ble connection, for msg queue
	 */
	private void startAsyncProcessor() {
		if (mAsyncProcessor == null) {
			mAsyncProcessor = new EventDispatcher(this);
			mAsyncProcessor.start();
		}
	}

	/**
	 * stop AsycProcessor for this ble connection, when clear msg queue
	 */
	private void stopAsyncProcessor() {
		if (mAsyncProcessor != null) {
			mAsyncProcessor.shutdown();
			mAsyncProcessor = null;
		}
	}

	/**
	 * Connect to a BLE device by its address
	 *
	 * @param address
	 *            the address of the device to connect to
	 */
	public boolean connect(String address) {
		return connect(address, null);
	}

	/**
	 * Connect to a BLE device by its address
	 *
	 * @param address
	 *            the address of the device to connect to
	 * @see android.bluetooth.BluetoothAdapter#getRemoteDevice(String)
	 */
	public boolean connect(String address, GattEventListener listener) {
		if (address == null) {
			throw new IllegalArgumentException("unspecified address");
		}

		// stop timer
		mTimeoutTimer.stop();

		// close any existing gatt
		disconnect(2);

		// store listener
		mListener = listener;
		mAddress = address;

		// verify bluetooth state
		int err = checkBluetoothState();
		if (err != SUCCESS) {
			Log.w(TAG, "BluetoothAdapter not initialized or Bluetooth off.");
			notifyError(err, BluetoothGatt.GATT_FAILURE);
			return false;
		}

		// attempt to get the remote device
		BluetoothDevice device = null;
		try {
			device = adapter.getRemoteDevice(address);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, e.getMessage());
			// invalid address
			notifyError(ERROR_ADDRESS_INVALID,
					BluetoothGatt.GATT_FAILURE);
			return false;
		}

		// update state
		updateState(STATE_CONNECTING, BluetoothProfile.STATE_CONNECTING);

		// connect gatt
		// Callbacks for this gatt arrive in mGattCallback. autoConnect is false, so this is a
		// direct connection attempt.
		mGatt = device.connectGatt(context, false, mGattCallback);
		// The result is ignored. A failed refresh does not stop the connection.
		refreshDeviceCache(mGatt);

		// start the async processor
		startAsyncProcessor();
		return true;
	}
	
	/**
	 * Calls the non-public BluetoothGatt "refresh" method by reflection. It returns false for a
	 * null gatt, and also when the call throws, for example because the method is absent.
	 */
	private boolean refreshDeviceCache(BluetoothGatt gatt) {
		if (gatt == null) {
			return false;
		}
		
		try {
			Method refreshMethod = gatt.getClass().getMethod("refresh", new Class[0]);
			if (refreshMethod != null) {
				return (Boolean) refreshMethod.invoke(gatt);
			}
			
		} catch (Exception e) {
			Log.e(TAG, "An exception occured while refreshing device");
		}
		return false;
	}

	/**
	 * Initiates a discovery of services.
	 */
	public boolean discoverServices() {
		if (isGattUnavailable()) {
			return false;
		}
		
		return mGatt.discoverServices();
	}
	
	/**
	 * @return reference to underlying gatt instance
	 */
	public BluetoothGatt getGatt() {
		return mGatt;
	}

	/**
	 * @return remote BluetoothDevice
	 */
	public BluetoothDevice getDevice() {
		if (isGattUnavailable()) {
			return null;
		}

		return mGatt.getDevice();
	}

	/**
	 * Get a reference to a service by its UUID
	 *
	 * @param uuid
	 *            the UUID of the service
	 */
	public BluetoothGattService getService(UUID uuid) {
		if (isGattUnavailable()) {
			return null;
		}

		return mGatt.getService(uuid);
	}

	/**
	 * @return a list of the remote device's services
	 */
	public List<BluetoothGattService> getServices() {
		if (isGattUnavailable()) {
			return null;
		}

		return mGatt.getServices();
	}

	/**
	 * Disconnect gatt
	 */
	public void disconnect(int finalState) {
		// stop timer
		mTimeoutTimer.stop();

		// update state and close gatt
		updateState(STATE_DISCONNECTING, finalState);
		// Always runs, even if the gatt is already gone, so the async processor is shut down too.
		closeGatt();
	}

	/**
	 * Close gatt
	 */
	synchronized private void closeGatt() {
		// stop the async processor
		stopAsyncProcessor();

		// close gatt
		if (isGattUnavailable()) {
			return;
		}
		
		mGatt.disconnect();
		mGatt.close();
		mGatt = null;
	}

	/**
	 * Retrieves the value of a specified characteristic. The read result is
	 * reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 *
	 * @param characteristic
	 *            The characteristic to read from.
	 * @return true, if reading was initiated successfully
	 */
	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (isGattUnavailable() || characteristic == null) {
			return false;
		}
		
		// initiate the char read
		mAckWaiter.start();
		if (mGatt.readCharacteristic(characteristic)) {
			return true;
		} else {
			mAckWaiter.stop();
			return false;
		}
	}

	/**
	 * Write the value of a characteristic to the device
	 * <p>
	 * Once the write is completed the
	 * {@link android.bluetooth.BluetoothGattCallback#onCharacteristicWrite()}
	 * callback is triggered.
	 * 
	 * @param characteristic
	 *            The characteristic to write. The value should already be set
	 *            using the setValue() command.
	 * 
	 * @return true, if the writing operation was initiated successfully
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (isGattUnavailable() || characteristic == null) {
			return false;
		}
		// initiate the char write
		mAckWaiter.start();
		if (mGatt.writeCharacteristic(characteristic)) {
			return true;
		} else {
			mAckWaiter.stop();
			return false;
		}
	}

	/**
	 * Retrieves the value of a specific descriptor. The read result is reported
	 * asynchronously through the
	 * {@link android.bluetooth.BluetoothGattCallback#onDescriptorRead()}
	 * callback.
	 * 
	 * @param descriptor
	 *            the descriptor to read from.
	 * @return true, if the read operation was initiated successfully
	 */
	public boolean readDescriptor(BluetoothGattDescriptor descriptor) {
		if (isGattUnavailable() || descriptor == null) {
			return false;
		}

		// initiate the desc read
		mAckWaiter.start();
		if (mGatt.readDescriptor(descriptor)) {
			return true;
		} else {
			mAckWaiter.stop();
			return false;
		}
	}

	/**
	 * Write the value of a given descriptor to the associated remote device.
	 * <p>
	 * A {@link android.bluetooth.BluetoothGattCallback#onDescriptorWrite()}
	 * callback is triggered to report the result of the write operation.
	 * 
	 * @param descriptor
	 *            the descriptor to write to.
	 * @return true, if the write operation was initiated successfully
	 */
	public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
		if (isGattUnavailable() || descriptor == null) {
			return false;
		}
		// initiate the desc write
		mAckWaiter.start();
		if (mGatt.writeDescriptor(descriptor)) {
			return true;
		} else {
			mAckWaiter.stop();
			return false;
		}
	}

	/**
	 * Enable or disable notifications for the given characteristic
	 * 
	 * @param characteristic
	 *            the characteristic to be configured
	 * @param enable
	 *            whether notifications are being enabled or disabled
	 * @return true, if the config update was initiated successfully
	 */
	public boolean setNotification(BluetoothGattCharacteristic characteristic,
			boolean enable) {
		if (isGattUnavailable() || characteristic == null) {
			return false;
		}
		// enable/disable local notification
		if (!mGatt.setCharacteristicNotification(characteristic, enable)) {
			Log.w(TAG, "setCharacteristicNotification failed");
			return false;
		}

		// enable/disable remote notification
		BluetoothGattDescriptor clientConfig = characteristic
				.getDescriptor(UuidUtils.clientConfigUuid);
		if (clientConfig == null) {
			Log.w(TAG, "client config descriptor not found");
			return false;
		}

		if (enable) {
			clientConfig
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		} else {
			clientConfig
					.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		}

		// onDescriptorWrite acks this write as TYPE_NOTIFY, keyed by the characteristic UUID
		// rather than the descriptor UUID.
		mAckWaiter.start();
		if (mGatt.writeDescriptor(clientConfig)) {
			return true;
		} else {
			mAckWaiter.stop();
			return false;
		}
	}

	/**
	 * @return whether notifications are currently enabled
	 */
	public boolean isNotificationEnabled(BluetoothGattCharacteristic characteristic) {
		if (isGattUnavailable() || characteristic == null) {
			return false;
		}
		// get the client config desc for this characteristic
		BluetoothGattDescriptor clientConfig = characteristic
				.getDescriptor(UuidUtils.clientConfigUuid);
		if (clientConfig == null) {
			Log.w(TAG, "client config descriptor not found");
			return false;
		}

		// return whether notify is enabled (default is disabled)
		return Arrays.equals(clientConfig.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	}

	/**
	 * Retrieves the RSSI for the ble connection regardless the peripheral is in
	 * a connected or disconnected state. The rssi read result is reported
	 * asynchronously through the {@#onReadRemoteRssi} callback.
	 * 
	 * @return true, if reading was initiated successfully
	 */
	public boolean readRemoteRssi() {
		if (isGattUnavailable()) {
			return false;
		}

		try {
			// initiate rssi read
			mAckWaiter.start();
			if (mGatt.readRemoteRssi()) {
				return true;
			} else {
				mAckWaiter.stop();
			}
		} catch (Exception e) {
			disconnect(2);
			Log.e(TAG, "readRemoteRssi exception :" + e.getMessage());
		}

		mAckWaiter.stop();
		return false;
	}

	/**
	 * Waits up to timeoutMillis for the ack of an operation of the given type on uuid
	 * @return whether the ack came
	 */
	public boolean enqueueOperation(int timeoutMillis, int operationType, UUID uuid) {
		return mAckWaiter.waitForAck(timeoutMillis, operationType, uuid);
	}

	/**
	 * Waits up to timeoutMillis while an operation is pending
	 */
	public void enableOperationType(int timeoutMillis) {
		mAckWaiter.waitWhilePending(timeoutMillis);
	}

	/**
	 * Marks an operation pending and waits up to timeoutMillis for its ack
	 */
	public void disableOperationType(int timeoutMillis) {
		mAckWaiter.startWait(timeoutMillis);
	}

	/**
	 * @return whether gatt instance is unavailable
	 */
	private boolean isGattUnavailable() {
		if (mGatt == null) {
			Log.w(TAG, "BluetoothGatt not initialized.");
			return true;
		}

		return false;
	}

	/**
	 * Asynchrounously processes the operation
	 *
	 * @param event
	 *            The message to process
	 */
	public boolean registerCallback(BleEvent event) {
		// Returns false while no processor is running, that is, before connect or after the gatt
		// is closed. The same applies to every *Async method below.
		if (mAsyncProcessor != null) {
			mAsyncProcessor.enqueue(event);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A simplied, asynchronous method of reading a characteristic
	 * 
	 * @param characteristic
	 * @return
	 */
	public boolean readCharacteristicAsync(
			final BluetoothGattCharacteristic characteristic,
			final int timeoutMillis,
			final EventCallback2 callback) {
		if (mAsyncProcessor != null) {
			mAsyncProcessor.readCharacteristic(characteristic, timeoutMillis, callback);
			return true;
		}
		
		Log.i(TAG, "mAsyncProcessor");
		
		return false;
	}

	/**
	 * A simplified, asynchronous method of writing a characteristic
	 * 
	 * @param characteristic
	 * @return
	 */
	public boolean writeCharacteristicAsync(
			final BluetoothGattCharacteristic characteristic,
			final byte[] value, 
			final int timeoutMillis,
			final EventCallback2 callback) {
		if (mAsyncProcessor != null) {
			mAsyncProcessor.writeCharacteristic(characteristic, value, timeoutMillis, callback);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A simplified, asynchronous method of reading a descriptor
	 * 
	 * @param descriptor
	 * @return
	 */
	public boolean readDescriptorAsync(BluetoothGattDescriptor descriptor,
			final int timeoutMillis,
			final EventCallback2 callback) {
		if (mAsyncProcessor != null) {
			mAsyncProcessor.readDescriptor(descriptor, timeoutMillis, callback);			
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A simplified, asynchronous method of writing a descriptor
	 * 
	 * @param descriptor
	 * @return
	 */
	public boolean writeDescriptorAsync(BluetoothGattDescriptor descriptor,
			final byte[] value, 
			final int timeoutMillis,
			final EventCallback2 callback) {
		if (mAsyncProcessor != null) {
			mAsyncProcessor.writeDescriptor(descriptor, value, timeoutMillis, callback);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A simplified, asynchronous method of toggling notification for a
	 * characteristic
	 * 
	 * @param characteristic
	 * @return
	 */
	public boolean setNotificationAsync(
			BluetoothGattCharacteristic characteristic,
			final boolean enabled, 
			final int timeoutMillis,
			final EventCallback2 callback) {
		if (mAsyncProcessor != null) {
			mAsyncProcessor.setCharacteristicNotify(characteristic, enabled, timeoutMillis, callback);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A simplifed, asychronous method of reading the RSSI
	 */
	public boolean processAsync(final int timeoutMillis, final EventCallback2 callback) {
		if (mAsyncProcessor != null) {
			mAsyncProcessor.readRssi(timeoutMillis, callback);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Notify the app of a GATT protocol error
	 */
	private void notifyError(int error, int status) {
		mCallbackHandler.postError(error, status);
		broadcastError(error, status);
	}

	/**
	 * Notify the app of a state change
	 */
	private void updateState(int newState, int status) {
		// return if unchanged
		if (mState == newState) {
			return;
		}

		mState = newState;

		// notify callback
		mCallbackHandler.postStateChange(newState, status);

		// notify ble service
		broadcastStateChange(newState);
	}

	private void broadcastError(int error, int status) {
		if (!mBroadcastEnabled) {
			return;
		}

		Intent intent = new Intent(ACTION_ERROR);
		intent.putExtra(EXTRA_ADDRESS, mAddress);
		intent.putExtra(EXTRA_ERROR, error);
		intent.putExtra(EXTRA_STATUS, status);
		context.sendBroadcast(intent);
	}

	private void broadcastStateChange(int newState) {
		if (!mBroadcastEnabled) {
			return;
		}

		Intent intent = new Intent(ACTION_STATE_CHANGED);
		intent.putExtra(EXTRA_ADDRESS, mAddress);
		// The new state travels under EXTRA_STATUS; no separate state extra exists.
		intent.putExtra(EXTRA_STATUS, newState);
		context.sendBroadcast(intent);
	}

	private void broadcastCharacteristic(String action, int type,
			BluetoothGattCharacteristic characteristic, int status) {
		if (!mBroadcastEnabled) {
			return;
		}

		// Characteristic and descriptor broadcasts carry no EXTRA_ADDRESS. Descriptor events share
		// ACTION_DATA_READ and ACTION_DATA_WRITE with characteristics, and only EXTRA_TYPE tells
		// them apart.
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
		intent.putExtra(EXTRA_TYPE, type);
		intent.putExtra(EXTRA_DATA, characteristic.getValue());
		intent.putExtra(EXTRA_STATUS, status);
		context.sendBroadcast(intent);
	}

	private void broadcastCharacteristicRead(
			BluetoothGattCharacteristic characteristic, int status) {
		broadcastCharacteristic(ACTION_DATA_READ, TYPE_READ, characteristic,
				status);
	}

	private void broadcastCharacteristicWrite(
			BluetoothGattCharacteristic characteristic, int status) {
		broadcastCharacteristic(ACTION_DATA_WRITE, TYPE_WRITE, characteristic,
				status);
	}

	private void broadcastCharacteristicChanged(
			BluetoothGattCharacteristic characteristic, int status) {
		broadcastCharacteristic(ACTION_DATA_NOTIFY, TYPE_NOTIFY,
				characteristic, status);
	}

	private void broadcastDescriptor(String action, int type,
			BluetoothGattDescriptor descriptor, int status) {
		if (!mBroadcastEnabled) {
			return;
		}

		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_UUID, descriptor.getUuid().toString());
		intent.putExtra(EXTRA_TYPE, type);
		intent.putExtra(EXTRA_DATA, descriptor.getValue());
		intent.putExtra(EXTRA_STATUS, status);
		context.sendBroadcast(intent);
	}

	private void broadcastDescriptorRead(BluetoothGattDescriptor descriptor,
			int status) {
		broadcastDescriptor(ACTION_DATA_READ, TYPE_DESCRIPTOR_READ, descriptor,
				status);
	}

	private void broadcastDescriptorWrite(BluetoothGattDescriptor descriptor,
			int status) {
		broadcastDescriptor(ACTION_DATA_WRITE, TYPE_DESCRIPTOR_WRITE,
				descriptor, status);
	}

	private void broadcastRssi(int rssi, int status) {
		if (!mBroadcastEnabled) {
			return;
		}

		Intent intent = new Intent(ACTION_DATA_RSSI);
		intent.putExtra(EXTRA_ADDRESS, mAddress);
		intent.putExtra(EXTRA_DATA, rssi);
		intent.putExtra(EXTRA_STATUS, status);
		context.sendBroadcast(intent);
	}

	abstract class CountdownTimer {

		private final long mTimeoutMs;
		private final long mIntervalMs;

		private long mDeadline;
		private boolean mStopped = false;

		private Handler mHandler;

		private static final int MSG_TICK = 1;

		public CountdownTimer(final long timeoutMs, final long intervalMs, Looper looper) {
			mTimeoutMs = timeoutMs;
			mIntervalMs = intervalMs;

			mHandler = new Handler(looper) {

				@Override
				public void handleMessage(Message msg) {
					// Holds the same lock as stop(). A message that was already taken off the
					// queue still sees mStopped, so a stopped timer never fires onTimeout or
					// schedules another tick.
					synchronized (CountdownTimer.this) {
						if (mStopped) {
							return;
						}

						final long millisLeft = mDeadline - SystemClock.elapsedRealtime();

						if (millisLeft <= 0) {
							onTimeout();
						} else if (millisLeft < mIntervalMs) {
							sendMessageDelayed(obtainMessage(MSG_TICK), millisLeft);
						} else {
							long lastTickStart = SystemClock.elapsedRealtime();
							onTick(millisLeft);

							// take into account user's onTick taking time to
							// execute
							long delay = lastTickStart + mIntervalMs - SystemClock.elapsedRealtime();

							// special case: user's onTick took more than
							// interval to
							// complete, skip to next interval
							while (delay < 0)
								delay += mIntervalMs;

							sendMessageDelayed(obtainMessage(MSG_TICK), delay);
						}
					}
				}
			};
		}

		/**
		 * Cancel the timer
		 */
		public final synchronized void stop() {
			mStopped = true;
			mHandler.removeMessages(MSG_TICK);
		}

		/**
		 * Start the timer
		 */
		public final synchronized CountdownTimer start() {
			mStopped = false;
			// A zero or negative timeout calls onTimeout at once, on the calling thread, rather
			// than on the looper.
			if (mTimeoutMs <= 0) {
				onTimeout();
				return this;
			}
			mDeadline = SystemClock.elapsedRealtime() + mTimeoutMs;
			// The first tick is sent with no delay, so onTick first reports close to the full
			// timeout.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_TICK));
			return this;
		}

		/**
		 * Timeout exceeded
		 */
		public abstract void onTimeout();

		/**
		 * Progress timeout
		 */
		public abstract void onTick(long millisUntilFinished);
	}


	/**
	 * InnerClass : CallbackHandler , Main_Thread Callback
	 */
	private class CallbackHandler extends Handler {
		static final int MSG_NOTIFY_STATE = 0x1;
		static final int MSG_NOTIFY_ERROR = MSG_NOTIFY_STATE + 1;

		public CallbackHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// the listener may have been replaced since the message was posted
			if (mListener == null) {
				return;
			}
			switch (msg.what) {
			case MSG_NOTIFY_STATE:
				mListener.onStateChanged(msg.arg1, msg.arg2);
				break;
			case MSG_NOTIFY_ERROR:
				mListener.onError(msg.arg1, msg.arg2);
				break;
			}
		}

		public void postStateChange(int state, int status) {
			// make sure there is a listener
			if (mListener != null) {
				sendMessage(Message.obtain(this, MSG_NOTIFY_STATE, state,
						status));
			}
		}

		public void postError(int error, int status) {
			// make sure there is a listener
			if (mListener != null) {
				sendMessage(Message.obtain(this, MSG_NOTIFY_ERROR, error,
						status));
			}
		}
	}

	/**
	 * Interface for handling GATT events
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		// connection state
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			
			// check for errors
			if (status != BluetoothGatt.GATT_SUCCESS) {

				// notify error
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					notifyError(ERROR_CONNECT_FAILED, status);
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED){
					notifyError(ERROR_DISCONNECT_ABNORMAL, status);
				}
				// disconnect
				disconnect(STATE_FAILED);
				return;
			}

			// services discovery
			if (newState == BluetoothProfile.STATE_CONNECTED) {

				// update state
				updateState(STATE_DISCOVERING, 4);
				
				// start timeout and attempt to discover services
				boolean result = gatt.discoverServices();
				if (result) {
					mTimeoutTimer.start();
				}
				
				// notify failure to intitiate
				if (!result) {
					notifyError(ERROR_DISCOVER_FAILED, status);
				}
				
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// A clean disconnect stops the discovery timer, reports state 4 and closes the gatt.
				disconnect(STATE_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// stop the timer
			mTimeoutTimer.stop();

			if (status == BluetoothGatt.GATT_SUCCESS) {
				updateState(STATE_CONNECTED, 4);
			} else {
				notifyError(ERROR_DISCOVER_FAILED, status);
			}
		}

		// characteristic operations
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic,
				int status) {
			// update waiter
			mAckWaiter.onAck(TYPE_READ, characteristic.getUuid());

			// notify client
			if (mListener != null) {
				mListener.onCharacteristicResult(characteristic, TYPE_READ, status);
			}
			
			// notify broadcast
			broadcastCharacteristicRead(characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic,
				int status) {
			// update waiter
			mAckWaiter.onAck(TYPE_WRITE, characteristic.getUuid());

			// notify client
			if (mListener != null) {
				mListener.onCharacteristicResult(characteristic, TYPE_WRITE, status);
			}
			
			// notify broadcast
			broadcastCharacteristicWrite(characteristic, status);
		}

		// descriptor operations
		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			// update waiter
			mAckWaiter.onAck(TYPE_DESCRIPTOR_READ, descriptor.getUuid());

			// notify client
			if (mListener != null) {
				mListener.onDescriptorResult(descriptor, TYPE_DESCRIPTOR_READ, status);
			}
			
			// notify broadcast
			broadcastDescriptorRead(descriptor, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			// A write to the client config descriptor is acked as TYPE_NOTIFY by characteristic
			// UUID, matching setNotification. The listener still sees TYPE_DESCRIPTOR_WRITE.
			if (descriptor.getUuid().equals(UuidUtils.clientConfigUuid)) {
				mAckWaiter.onAck(TYPE_NOTIFY, descriptor
						.getCharacteristic().getUuid());
			} else {
				mAckWaiter.onAck(TYPE_DESCRIPTOR_WRITE,
						descriptor.getUuid());
			}

			// notify client
			if (mListener != null) {
				mListener.onDescriptorResult(descriptor, TYPE_DESCRIPTOR_WRITE, status);
			}
			
			// notify broadcast
			broadcastDescriptorWrite(descriptor, status);
		}

		// characteristic "notify" changed
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// update waiter
			mAckWaiter.onAck(TYPE_NOTIFY, characteristic.getUuid());

			// notify client
			if (mListener != null) {
				mListener.onCharacteristicResult(characteristic, TYPE_NOTIFY, 0);
			}
			
			// notify broadcast
			broadcastCharacteristicChanged(characteristic, 0);
		}

		// read RSSI callback
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// update waiter
			mAckWaiter.onAck(TYPE_RSSI_READ, null);

			// notify client
			if (mListener != null) {
				mListener.onRssiRead(rssi, status);
			}
			
			// notify broadcast
			broadcastRssi(rssi, status);
		}
	};

}

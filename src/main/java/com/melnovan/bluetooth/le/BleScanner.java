package com.melnovan.bluetooth.le;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class BleScanner extends LeState {

	/**
	 * Scan callback interface
	 */
	public interface ScanListener {
		
		/**
         * Indicates scanning has started.
         */
		void onScanStart();
		
		/**
		 * Indicates a scanned device
		 */
		void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

		/**
         * Indicates scanning has stopped.
         */
		void onScanStop();
		
		/**
		 * Indicates a scan error.
		 */
		void onScanError(int errorCode);
	}

	/**
	 * Scan interface
	 */
	private interface ScanStrategy {
		boolean startScan(UUID[] defaultUuids);
		boolean stopScan();
	}

	/**
	 * Scan implementation
	 */
	private static class LollipopScanStrategy implements ScanStrategy {

		protected BleScanner mOwner;
		
		/**
		 * Receives the scan results.
		 */
		private ScanCallback mScanCallback = new ScanCallback() {

			@Override
			public void onScanResult(int callbackType, ScanResult result) {

				ScanRecord scanRecord = result.getScanRecord();

				mOwner.onDeviceFound(result.getDevice(), result.getRssi(),
						scanRecord == null ? null : scanRecord.getBytes());
			}

			@Override
			public void onScanFailed(int errorCode) {
				mOwner.onScanFailed(errorCode);
			}
		};
		
		public LollipopScanStrategy(BleScanner owner) {
			mOwner =  owner;
		}
		
		private BluetoothLeScanner getBluetoothLeScanner() {
			BluetoothAdapter adapter = mOwner.adapter;
			if (adapter != null) {
				return adapter.getBluetoothLeScanner();
			}
			return null;
		}
		
		@Override
		public boolean startScan(UUID[] uuids) {
			// create settings
			ScanSettings settings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
			
			// one filter per service uuid; without uuids every advertiser is reported
			List<ScanFilter> filters = null;
			if (uuids != null) {
				filters = new ArrayList<ScanFilter>();
				for (UUID uuid : uuids) {
					filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
				}
			}

			// start the scan
			BluetoothLeScanner leScanner = getBluetoothLeScanner();
			if (leScanner != null) {
				leScanner.startScan(filters, settings, mScanCallback);
				return true;
			}
			return false;
		}

		@Override
		public boolean stopScan() {
			try {
				BluetoothLeScanner leScanner = getBluetoothLeScanner();
				if (leScanner == null) {
					return false;
				}
				leScanner.stopScan(mScanCallback);
				return true;
			} catch (IllegalStateException e) {
				// Bluetooth is not turned on
				Log.e("LeDeviceScanner", e.getMessage());
				return false;
			}
		}
	}

	/**
	 * Scan implementation
	 */
	private static class LegacyScanStrategy implements
			BluetoothAdapter.LeScanCallback, ScanStrategy {

		protected BleScanner mOwner;
		
		public LegacyScanStrategy(BleScanner owner) {
			mOwner = owner;
		}
		
		@Override
		public boolean startScan(UUID[] uuids) {
			BluetoothAdapter adapter = mOwner.adapter;
			//可以过滤
			return adapter != null && adapter.startLeScan(uuids, this);
		}

		@Override
		public boolean stopScan() {
			BluetoothAdapter adapter = mOwner.adapter;
		    if(adapter != null) {
		    	adapter.stopLeScan(this);
		    	return true;
		    }
		    return false;
		}
		
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			mOwner.onDeviceFound(device, rssi, scanRecord);
		}
	}

	
	// constants
	public static final long SCAN_PERIOD_MS = 5000;
	public static final long SCAN_FOREVER = -1;
	
	// scanner instance
	private ScanStrategy mScanStrategy;

	//handler on main thread
	private Handler mHandler;
	
	// scan callback
	private ScanListener mListener;
	
	// thread running the current scan
	private ScanThread mScanThread;
	
	// whether scanning
	private boolean mScanning = false;
	
	/**
	 * Create a new BleScanner instance within the given context.
	 * 
	 * @param context
	 */
	public BleScanner(Context context) {
		super(context);
		
		mHandler = new Handler(context.getMainLooper());
	}
	
	/**
	 * Whether the scanner is active 
	 */
	public boolean isScanning() {
		return mScanning;
	}
	
	/**
	 * Start scan
	 */
	public void startScan(ScanListener listener) {
		startScan(null, listener, SCAN_PERIOD_MS);
	}
	
	/**
	 * The async method of performing a scan for nearby BLE devices 
	 * The result is reported asynchronously through the {@link ScanListener#onDeviceFound}
	 * @param uuids
	 * 				the service UUIDs to search for
	 * 
	 * @param listener
	 * 				the scan callback
	 * 
	 * @param timeoutMs
	 * 				the timeout in ms, or -1 to scan indefinitely
	 */
	public void startScan(UUID[] uuids, ScanListener listener, long timeoutMs) {
		if (listener == null) {
			throw new IllegalArgumentException("unspecified callback");
		}

		// store listener
		mListener = listener;

		// verify bluetooth state
		int err = checkBluetoothState();
		if (err != SUCCESS) {
			// A Bluetooth state error is reported synchronously on the caller's thread and leaves
			// any running scan untouched.
			mListener.onScanError(err);
			return;
		}
		
		// stop existing scan
		endScan();
		if (mScanThread != null) {
			mScanThread.cancel();
		}

		// create and run thread
		mScanThread = new ScanThread(uuids, timeoutMs);
		mScanThread.start();
	}

	/**
	 * Stop a previously started a scan
	 */
	public void stopScan() {
		// interrupt
		if (mScanThread != null) {
			mScanThread.cancel();
		}

		// end the scan	
		endScan();
	}
	
	private class ScanThread extends Thread {
		
		private UUID[] mUuids;
		private long mTimeoutMs;
		private boolean mCancelled;
		
		public ScanThread(UUID[] uuids, long timeoutMs) {
			mUuids = uuids;
			mTimeoutMs = timeoutMs;
			mCancelled = false;
		}
		
		private void cancel() {
			mCancelled = true;
			synchronized(this) {
				notifyAll();
			}
		}
		
		@Override
		public void run() {
			// A thread cancelled before it ran never starts scanning.
			if (mCancelled) {
				return;
			}
			
			beginScan(mUuids);
			
			// wait for the timeout, then end the scan
			if (mTimeoutMs != BleScanner.SCAN_FOREVER) {
	            if (mTimeoutMs <= 0) {
	            	// Any other non-positive timeout falls back to the default: 0 or -5 becomes
	            	// 5000 ms.
	            	mTimeoutMs = BleScanner.SCAN_PERIOD_MS;
	            }
	          
	        	synchronized(this) {
					try {
						// cancel() wakes this wait early through notifyAll. The canceller has ended
						// the scan already, so a cancelled thread leaves the scan that replaced it.
						wait(mTimeoutMs);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
	        	
	        	if (!mCancelled) {
	        		endScan();
	        	}
	        }
		}
	}
	
	/**
	 * Begin the scan
	 */
	synchronized private void beginScan(UUID[] uuids) {
		// attempt to start
		if (getScanStrategy().startScan(uuids)) {
			mScanning = true;
			dispatchScanStart();
		} else {
			// scan could not be started
			dispatchScanError(ERROR_SCAN_FAILED);
		}
	}
	
	/**
	 * End the scan
	 */
	synchronized private void endScan() {
		// attempt to end
		getScanStrategy().stopScan();

		// The strategy is always told to stop, but onScanStop is sent only once for each scan that
		// actually began.
		if (this.mScanning) {
			this.mScanning = false;
			dispatchScanStop();
		}
	}

	/**
	 * @return the scan strategy to use on the current platform
	 */
	private ScanStrategy getScanStrategy() {
		if (mScanStrategy == null) {
			// Chosen once per scanner instance: the legacy callback API below API 21, ScanCallback
			// from API 21 on.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				mScanStrategy = new LegacyScanStrategy(this);
			} else {
				mScanStrategy = new LollipopScanStrategy(this);
			}
		}
		return mScanStrategy;
	}
	
	private boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}
	
	private void dispatchScanStart() {
		if (mListener == null) {
			return;
		}
		
		// Called inline on the main thread, otherwise posted there. A posted runnable reads
		// mListener when it runs, not when it was posted.
		if (isMainThread()) {
			mListener.onScanStart();
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onScanStart();
				}
			});
		}
	}
	
	private void dispatchDeviceFound(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
		
		if (mListener == null) {
			return;
		}
		
		if (isMainThread()) {
			mListener.onDeviceFound(device, rssi, scanRecord);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onDeviceFound(device, rssi, scanRecord);
				}
			});
		}
	}
	
	private void dispatchScanStop() {
		if (mListener == null) {
			return;
		}
		
		if (isMainThread()) {
			mListener.onScanStop();
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onScanStop();
				}
			});
		}
	}
	
	private void dispatchScanError(final int errorCode) {
		if (mListener == null) {
			return;
		}
		
		if (isMainThread()) {
			mListener.onScanError(errorCode);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onScanError(errorCode);
				}
			});
		}
	}
	
	/**
	 * Notify the listener of a device
	 */
	protected void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
		dispatchDeviceFound(device, rssi, scanRecord);
	}

	/**
	 * Notify the listener of a failed scan and stop scanning
	 */
	protected void onScanFailed(int errorCode) {
		// The error is dispatched first, then the scan thread is cancelled and the scan is ended.
		dispatchScanError(errorCode);
		stopScan();
	}

}

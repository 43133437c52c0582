/*
 * Sits between a BLE request and its EventCallback2 and counts failures in one counter per
 * instance. The listener re-sends the request with this same instance as its callback, so the
 * count carries across attempts, and one instance serves exactly one request.
 */
package com.melnovan.ble.mynt.util;

import com.melnovan.bluetooth.le.BleEvent;
import com.melnovan.bluetooth.le.EventCallback2;

/**
 * Wraps a request's callback: a failure asks the listener to send the request again, up to
 * maxRetry times, and the callback hears of it only when no retry is left or could be sent.
 */
public class RetryRequest implements EventCallback2 {

    public interface RetryListener {
        /**
         * Sends the request again with the given RetryRequest as its callback.
         * @return whether the request was sent
         */
        boolean onRetry(RetryRequest request, int retryCount, BleEvent event);
    }

    private final int maxRetry;
    private final RetryListener listener;
    private final EventCallback2 callback;
    /**
     * Never reset, so reusing an instance for another request leaves fewer retries for it.
     */
    private int retryCount = 0;

    public RetryRequest(int maxRetry, RetryListener listener, EventCallback2 callback) {
        this.maxRetry = maxRetry;
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public void onResult(BleEvent event, boolean success) {
        // Trace with maxRetry 2: a first failure sets the count to 1 and retries, a second sets it
        // to 2 and retries, and a third fails the check 2 < 2 and reaches the callback. That makes
        // three attempts in all. A success passes straight through.
        if (!success && retryCount < maxRetry) {
            retryCount++;
            // If the listener could not send, control falls through and the callback gets this
            // failure at once. The count is already used up.
            if (listener.onRetry(this, retryCount, event)) {
                return;
            }
        }

        // With no callback the final result is dropped.
        if (callback != null) {
            callback.onResult(event, success);
        }
    }
}

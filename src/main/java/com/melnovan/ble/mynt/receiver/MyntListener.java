/*
 * Listens at runtime for ACTION_EVENT broadcasts on the given Context and hands each received
 * intent to a CallbackDispatcher. The dispatcher calls whichever state, found, pair and event
 * callbacks were set through the chained setters. Callbacks can be set before or after register,
 * because the receiver only reaches the dispatcher when a broadcast arrives. register and
 * unregister work as a pair: register adds at most one receiver, and unregister removes it so that
 * register can be called again.
 */
package com.melnovan.ble.mynt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.melnovan.ble.mynt.MyntCallbacks;
import com.melnovan.ble.mynt.MyntConstants;
import com.melnovan.ble.mynt.callback.EventCallback;
import com.melnovan.ble.mynt.callback.FoundCallback;
import com.melnovan.ble.mynt.callback.PairCallback;
import com.melnovan.ble.mynt.callback.StateCallback;

public class MyntListener implements MyntConstants {

    private Context mContext;
    private BroadcastReceiver mReceiver;
    private MyntCallbacks.CallbackDispatcher mCallbacksHelper;

    public MyntListener(Context context) {
        mContext = context;

        mCallbacksHelper = new MyntCallbacks.CallbackDispatcher();
    }

    public MyntListener setStateCallback(StateCallback cb) {
        mCallbacksHelper.setStateCallback(cb);
        return this;
    }

    public MyntListener setFoundCallback(FoundCallback cb) {
        mCallbacksHelper.setFoundCallback(cb);
        return this;
    }

    public MyntListener setPairCallback(PairCallback cb) {
        mCallbacksHelper.setPairCallback(cb);
        return this;
    }

    public MyntListener setEventCallback(EventCallback cb) {
        mCallbacksHelper.setEventCallback(cb);
        return this;
    }

    public void register() {
        if (mReceiver == null) {
            // The null check makes repeated register calls harmless; without it a second receiver
            // would be added and every event would be delivered twice.
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    mCallbacksHelper.dispatchIntent(intent);
                }
            };
            IntentFilter filter = new IntentFilter(ACTION_EVENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13 and later accept an export flag, and NOT_EXPORTED keeps broadcasts
                // sent by other apps away from this receiver.
                mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mReceiver, filter);
            }
        }
    }

    public void unregister() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

}

/*
 * Marker interface: the dispatchers share the MyntCallbacks methods without adding any.
 */
package com.melnovan.ble.mynt.dispatch;

import com.melnovan.ble.mynt.MyntCallbacks;

public interface DispatchCallbacks extends MyntCallbacks {
}

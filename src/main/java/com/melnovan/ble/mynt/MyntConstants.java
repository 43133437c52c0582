/*
 * Holds the broadcast action, the Bundle keys and the numeric event codes shared by
 * MyntBroadcaster and CallbackDispatcher. Codes are grouped in bands of one hundred, and dispatch
 * routes by comparing against each band's base. A new code must stay below the next base or it is
 * routed to the wrong listener.
 */
package com.melnovan.ble.mynt;

/**
 * Constants used in Mynt SDK
 */
public interface MyntConstants {

    static final String PACKAGE_PREFIX = "com.melnovan.ble.mynt.";
    /**
     * Gives "com.melnovan.ble.mynt.action.", so ACTION_EVENT is that prefix followed by "EVENT".
     */
    static final String ACTION_PREFIX = PACKAGE_PREFIX + "action.";

    static final String ACTION_EVENT = ACTION_PREFIX + "EVENT";

    // extras
    static final String EXTRA_CODE = "CODE";
    /**
     * The key for the Device parcelable. OBJ1 and OBJ2 hold the first and second extra argument,
     * in the order of each callback's parameters.
     */
    static final String EXTRA_DEVICE = "DEVICE";
    static final String EXTRA_OBJ1 = "OBJ1";
    static final String EXTRA_OBJ2 = "OBJ2";

    // Mynt Manager state callback
    static final int CODE_STATE_BASE = 100;
    static final int CODE_BLUETOOTH_STATE_CHANGED = CODE_STATE_BASE + 1;

    // Mynt Manager found callback
    static final int CODE_FOUND_BASE = 200;
    static final int CODE_FOUND_FAILED = CODE_FOUND_BASE + 1;
    static final int CODE_FOUND_DEVICE = CODE_FOUND_BASE + 2;
    static final int CODE_FOUND_DEVICE_REMOVED = CODE_FOUND_BASE + 3;

    // Mynt Manager pair / disconnect callback
    static final int CODE_PAIR_BASE = 300;
    static final int CODE_PAIR_CONNECT_START = CODE_PAIR_BASE + 1;
    static final int CODE_PAIR_CONNECT_OVER = CODE_PAIR_BASE + 2;
    static final int CODE_PAIR_SERVICES_DISCOVERED = CODE_PAIR_BASE + 3;
    static final int CODE_PAIR_BIND_START = CODE_PAIR_BASE + 4;
    static final int CODE_PAIR_BIND_OVER = CODE_PAIR_BASE + 5;
    static final int CODE_PAIR_DISCONNECT = CODE_PAIR_BASE + 6;
    static final int CODE_PAIR_DISCONNECT_ERROR = CODE_PAIR_BASE + 7;
    /**
     * Uses a pair-band number, so it is delivered to the pair listener.
     */
    static final int CODE_HID_BIND_OVER = CODE_PAIR_BASE + 8;
    static final int CODE_PAIR_SERVICES_DISCOVERED_TIMEOUT = CODE_PAIR_BASE + 9;

    // Mynt event callback
    static final int CODE_EVENT_BASE = 400;
    static final int CODE_EVENT_FIRED = CODE_EVENT_BASE + 1;
    static final int CODE_EVENT_PASSWORD_RECEIVED = CODE_EVENT_BASE + 2;
    static final int CODE_EVENT_INFO_CHANGED = CODE_EVENT_BASE + 3;
    static final int CODE_EVENT_RSSI_CHANGED = CODE_EVENT_BASE + 4;
    static final int CODE_EVENT_BATTERY_CHANGED = CODE_EVENT_BASE + 5;
    static final int CODE_EVENT_ALARM_CHANGED = CODE_EVENT_BASE + 6;
    /**
     * Sits in the event band, but dispatch sends it to the HID listener.
     */
    static final int CODE_EVENT_HID_CLICK_CHANGED = CODE_EVENT_BASE + 7;
    static final int CODE_EVENT_CLICK_MODE_FIRED = CODE_EVENT_BASE + 8;

}

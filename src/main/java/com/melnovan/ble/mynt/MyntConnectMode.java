package com.melnovan.ble.mynt;

/**
 * 连接方式
 */
public enum MyntConnectMode {
    /**
     * Carries no wire value or label, unlike the click and control modes.
     */
    CONNECT_BLE, //BLE连通手机
    CONNECT_HID; //HID作为连通手机
}

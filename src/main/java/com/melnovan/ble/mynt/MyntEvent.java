/*
 * Lists the press gestures reported through eventFired; they cross broadcasts as their constant
 * names.
 */
package com.melnovan.ble.mynt;

/**
 * Mynt点击控制事件
 */
public enum  MyntEvent {
    Click,
    DoubleClick,
    TripleClick,
    LongPress;
}

/*
 * Lists the control modes a click can drive, each with a numeric value and a lowercase label.
 * getMyntControlMode turns a raw value back into a mode.
 */
package com.melnovan.ble.mynt;

/**
 * 点击后的控制模式
 */
public enum  MyntControlMode {

    CONTROL_MODE_NONE(0x00, "mode_none"), //无效果
    CONTROL_MODE_MUSIC(0x01, "mode_music"), //音乐模式，控制音乐播放
    CONTROL_MODE_CAMERA(0x02, "mode_camera"), //照相模式，控制拍摄照片
    CONTROL_MODE_PPT(0x03, "mode_ppt"), //PPT模式，控制PPT播放
    CONTROL_MODE_CUSTOM(0x04, "mode_custom"); //自定义模式，自定义点击功能

    private int mode;
    private String name;

    MyntControlMode(int mode, String name) {
        this.mode = mode;
        this.name = name;
    }

    public int getModeValue() {
        return mode;
    }

    public String getName() {
        return name;
    }

    /**
     * Unlike the click-mode lookup, this compares the full int with no byte narrowing. Any
     * unlisted value, e.g. 0x05 or -1, becomes CONTROL_MODE_CUSTOM rather than NONE.
     */
    public static MyntControlMode getMyntControlMode(int mode) {
        switch (mode) {
            case 0x00:
                return MyntControlMode.CONTROL_MODE_NONE;
            case 0x01:
                return MyntControlMode.CONTROL_MODE_MUSIC;
            case 0x02:
                return MyntControlMode.CONTROL_MODE_CAMERA;
            case 0x03:
                return MyntControlMode.CONTROL_MODE_PPT;
            case 0x04:
                return MyntControlMode.CONTROL_MODE_CUSTOM;
            default:
                return MyntControlMode.CONTROL_MODE_CUSTOM;
        }
    }
}

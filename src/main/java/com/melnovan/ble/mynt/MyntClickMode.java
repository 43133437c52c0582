/*
 * Maps each click action a device can be set to between its one-byte protocol value, a lowercase
 * label and the enum constant. getMyntClickMode decodes a value read from the device. The
 * constant's own name(), not the label, is what travels through broadcasts.
 */
package com.melnovan.ble.mynt;

/**
 * Mynt支持的点击模式列表
 */
public enum MyntClickMode {

    CLICK_NONE(0x00, "click_none"),                 //单击无效果
    CLICK_PLAY_PAUSE(0x01, "play_pause"),           //单击播放暂停

    CLICK_PLAY_NEXT(0x02, "play_next"),             //下一曲
    CLICK_PLAY_PREVIOUS(0x03, "play_previous"),     //上一曲

    CLICK_VOLUME_UP(0x04, "volume_up"),             //单击音量加
    CLICK_VOLUME_DOWN(0x05, "volume_down"),         //单击音量减

    CLICK_PPT_NEXT_PAGE(0x06, "next_page"),         //单击下一页
    CLICK_PPT_PREVIOUS(0x07, "ppt_previous"),       //单击上一页
    CLICK_PPT_INTERRUPT(0x08, "ppt_interrupt"),     //终止ppt

    CLICK_CAMERA_SHUTTER(0x09, "camera_shutter"),   //单击快门
    CLICK_CAMERA_BURST(0x0a, "camera_burst"),       //连拍

    CLICK_PHONE_FLASH(0xa0, "phone_flash"),         //单击手机闪光灯
    CLICK_PHONE_ALARM(0xa1, "phone_alarm"),         //单击手机响铃

    APP_STOP_ALARM(0xa2, "stop_alarm");             //手机App停止响铃

    /**
     * Protocol byte value. Values run 0x00 to 0x0a for media, slide and camera actions and 0xa0 to
     * 0xa2 for phone actions.
     */
    private int clickValue;
    /**
     * A lowercase label returned by getName. It is separate from Enum.name(), which gives the
     * constant name (e.g. "CLICK_PLAY_PAUSE") that the broadcast path depends on.
     */
    private String name;

    MyntClickMode(int clickValue, String name) {
        this.clickValue = clickValue;
        this.name = name;
    }

    public int getClickValue() {
        return clickValue;
    }

    public String getName() {
        return name;
    }

    /**
     * Compares only the low byte, so a signed byte widened to int still matches. For example, -96
     * and 0x1a0 both narrow to (byte) 0xa0 and give CLICK_PHONE_FLASH. An unlisted value such as
     * 0x0b falls to CLICK_NONE.
     */
    public static MyntClickMode getMyntClickMode(int clickValue) {
        switch ((byte) clickValue) {
            case (byte) 0x00:
                return MyntClickMode.CLICK_NONE;
            case (byte) 0x01:
                return MyntClickMode.CLICK_PLAY_PAUSE;
            case (byte) 0x02:
                return MyntClickMode.CLICK_PLAY_NEXT;
            case (byte) 0x03:
                return MyntClickMode.CLICK_PLAY_PREVIOUS;
            case (byte) 0x04:
                return MyntClickMode.CLICK_VOLUME_UP;
            case (byte) 0x05:
                return MyntClickMode.CLICK_VOLUME_DOWN;
            case (byte) 0x06:
                return MyntClickMode.CLICK_PPT_NEXT_PAGE;
            case (byte) 0x07:
                return MyntClickMode.CLICK_PPT_PREVIOUS;
            case (byte) 0x08:
                return MyntClickMode.CLICK_PPT_INTERRUPT;
            case (byte) 0x09:
                return MyntClickMode.CLICK_CAMERA_SHUTTER;
            case (byte) 0x0a:
                return MyntClickMode.CLICK_CAMERA_BURST;
            case (byte) 0xa0:
                return MyntClickMode.CLICK_PHONE_FLASH;
            case (byte) 0xa1:
                return MyntClickMode.CLICK_PHONE_ALARM;
            case (byte) 0xa2:
                return MyntClickMode.APP_STOP_ALARM;
            default:
                return MyntClickMode.CLICK_NONE;
        }
    }

}

/*
 * Holds six strings read from a device: manufacturer, model, serial number and firmware, hardware
 * and software versions. Each is null until its value arrives. Every value has a no-argument
 * getter, and a one-argument setter that returns this so calls chain. The static reset clears all
 * six before the values are read again, and checkVersionFull tells when the three version strings
 * are in. The values are parceled as six strings in one fixed order.
 */
package com.melnovan.ble.mynt.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Information read from a Mynt device.
 */
public class DeviceInfo implements Parcelable {

    /**
     * All six fields stay null until a setter or the Parcel constructor fills them.
     */
    private String manufacturer;
    private String model;
    private String serialNum;
    private String firmwareVersion;
    private String hardwareVersion;
    private String softwareVersion;

    /**
     * Leaves every value null, so checkVersionFull is false until versions are set.
     */
    public DeviceInfo() {
    }

    /**
     * Must read in the same order writeToParcel writes: manufacturer, model, serial, firmware,
     * hardware, software.
     */
    protected DeviceInfo(Parcel in) {
        manufacturer = in.readString();
        model = in.readString();
        serialNum = in.readString();
        firmwareVersion = in.readString();
        hardwareVersion = in.readString();
        softwareVersion = in.readString();
    }

    public String manufacturer() { return manufacturer; }
    /**
     * Returns this, so one chain can set every value, as in info.manufacturer("m").model("o").
     */
    public DeviceInfo manufacturer(String value) { manufacturer = value; return this; }

    public String model() { return model; }
    public DeviceInfo model(String value) { model = value; return this; }

    public String serialNum() { return serialNum; }
    public DeviceInfo serialNum(String value) { serialNum = value; return this; }

    public String firmwareVersion() { return firmwareVersion; }
    public DeviceInfo firmwareVersion(String value) { firmwareVersion = value; return this; }

    public String hardwareVersion() { return hardwareVersion; }
    public DeviceInfo hardwareVersion(String value) { hardwareVersion = value; return this; }

    public String softwareVersion() { return softwareVersion; }
    public DeviceInfo softwareVersion(String value) { softwareVersion = value; return this; }

    /**
     * Clears every value before the info is read again.
     */
    public static void reset(DeviceInfo info) {
        info.manufacturer = null;
        info.model = null;
        info.serialNum = null;
        info.firmwareVersion = null;
        info.hardwareVersion = null;
        info.softwareVersion = null;
    }

    /**
     * True once the firmware, hardware and software versions are all in.
     */
    public static boolean checkVersionFull(DeviceInfo info) {
        // Manufacturer, model and serial number do not count. With only firmware and hardware set
        // the result is false, and it turns true once software is set as well.
        return info.firmwareVersion != null && info.hardwareVersion != null
                && info.softwareVersion != null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null value is written as a null string and read back as null.
        dest.writeString(manufacturer);
        dest.writeString(model);
        dest.writeString(serialNum);
        dest.writeString(firmwareVersion);
        dest.writeString(hardwareVersion);
        dest.writeString(softwareVersion);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a DeviceInfo through the Parcel constructor; Device uses it when it reads its
     * nested info.
     */
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}

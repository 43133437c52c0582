/*
 * Mutable record of one device as the manager tracks it: search data (sn, state, address, rssi,
 * last found time), connect and HID modes, the five gesture click modes, the info read from it and
 * the platform BluetoothDevice. It can be flattened into a Parcel so it can travel inside an
 * Intent. writeToParcel and the Parcel constructor must handle the same fields in the same order.
 * Enums travel by name, so a null enum comes back as null.
 */
package com.melnovan.ble.mynt.model;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.melnovan.ble.mynt.MyntClickMode;
import com.melnovan.ble.mynt.MyntConnectMode;
import com.melnovan.ble.mynt.MyntControlMode;

/**
 * A Mynt device as the manager knows it.
 *
 * state: 1 found, 2 connecting, 4 connected.
 */
public class Device implements Parcelable {

    public String sn;
    /**
     * Uses the values listed in the class comment.
     */
    public int state;
    public String address;
    public int rssi;
    public long lastFoundTime;

    public MyntConnectMode mMyntConnectMode;
    public MyntControlMode mMyntHIDMode;

    public MyntClickMode click;
    public MyntClickMode doubleClick;
    public MyntClickMode tripleClick;
    public MyntClickMode longClick;
    public MyntClickMode clickHold;

    /**
     * Starts empty rather than null, so readers can fill it in at once.
     */
    public DeviceInfo deviceInfo = new DeviceInfo();

    /**
     * Kept private so that updateBtDevice is the only setter outside parceling, which keeps
     * address in step with it.
     */
    private BluetoothDevice btDevice;

    /**
     * The address is taken from the BluetoothDevice, so a null device throws NullPointerException
     * here.
     */
    public Device(BluetoothDevice device) {
        updateBtDevice(device);
    }

    /**
     * Reads in exactly the order writeToParcel writes; moving or adding a field on only one side
     * shifts every field after it.
     */
    protected Device(Parcel in) {
        sn = in.readString();
        state = in.readInt();
        address = in.readString();
        rssi = in.readInt();
        lastFoundTime = in.readLong();
        mMyntConnectMode = readEnum(in, MyntConnectMode.class);
        mMyntHIDMode = readEnum(in, MyntControlMode.class);
        click = readEnum(in, MyntClickMode.class);
        doubleClick = readEnum(in, MyntClickMode.class);
        tripleClick = readEnum(in, MyntClickMode.class);
        longClick = readEnum(in, MyntClickMode.class);
        clickHold = readEnum(in, MyntClickMode.class);
        // deviceInfo and btDevice come back as null if they were written as null.
        deviceInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
        btDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
    }

    public BluetoothDevice getBtDevice() {
        return btDevice;
    }

    /**
     * Replaces the platform device and copies its address, so the two never disagree.
     */
    public void updateBtDevice(BluetoothDevice device) {
        btDevice = device;
        address = device.getAddress();
    }

    public void updateRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * A null name gives null. A name that matches no constant of the type makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    private static <T extends Enum<T>> T readEnum(Parcel in, Class<T> type) {
        String name = in.readString();
        return name == null ? null : Enum.valueOf(type, name);
    }

    /**
     * Writes the constant's name, not its ordinal, so reordering constants does not change what is
     * read back, but renaming one does.
     */
    private static void writeEnum(Parcel dest, Enum<?> value) {
        dest.writeString(value == null ? null : value.name());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the contract with the Parcel constructor: strings, ints and the long
        // first, then the seven enums, then the two nested parcelables.
        dest.writeString(sn);
        dest.writeInt(state);
        dest.writeString(address);
        dest.writeInt(rssi);
        dest.writeLong(lastFoundTime);
        writeEnum(dest, mMyntConnectMode);
        writeEnum(dest, mMyntHIDMode);
        writeEnum(dest, click);
        writeEnum(dest, doubleClick);
        writeEnum(dest, tripleClick);
        writeEnum(dest, longClick);
        writeEnum(dest, clickHold);
        dest.writeParcelable(deviceInfo, flags);
        dest.writeParcelable(btDevice, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by the platform and by readParcelable to rebuild a Device; it delegates to the Parcel
     * constructor.
     */
    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}

package com.melnovan.bluetooth.le;

import java.util.UUID;

/**
 * 由整数和 UUID 组合而成的键
 */
class UuidKey {

    public int handle;
    public UUID uuid;

    public UuidKey(int handle, UUID uuid) {
        this.handle = handle;
        this.uuid = uuid;
    }

    /**
     * A null uuid hashes to the handle alone, matching equals, where two keys with null uuids are
     * equal exactly when their handles match.
     */
    @Override
    public int hashCode() {
        if (uuid == null) {
            return handle;
        } else {
            return handle * 31 ^ uuid.hashCode();
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (other == this) {
            return true;
        }

        if (other.getClass() != getClass()) {
            return false;
        }

        UuidKey that = (UuidKey) other;
        if (uuid == null) {
            return (handle == that.handle) && (that.uuid == null);
        } else {
            return (handle == that.handle) && (uuid.equals(that.uuid));
        }
    }
}

package com.melnovan.bluetooth.le;

import java.util.UUID;

/**
 * 由整数和 UUID 组合而成的键
 */
class UuidKey {

    public int operationType;
    public UUID uuid;

    public UuidKey(int operationType, UUID uuid) {
        this.operationType = operationType;
        this.uuid = uuid;
    }

    /**
     * A null uuid hashes to the operation type alone, matching equals, where two keys with null
     * uuids are equal exactly when their operation types match.
     */
    @Override
    public int hashCode() {
        if (uuid == null) {
            return operationType;
        } else {
            return operationType * 31 ^ uuid.hashCode();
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
            return (operationType == that.operationType) && (that.uuid == null);
        } else {
            return (operationType == that.operationType) && (uuid.equals(that.uuid));
        }
    }
}

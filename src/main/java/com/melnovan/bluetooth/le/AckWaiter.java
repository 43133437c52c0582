/*
 * Lets one thread wait, by polling every 10 ms, until another thread reports an acknowledgement
 * for an operation type and UUID, or until a shared pending flag is cleared. waitForAck registers
 * its key as expected before polling the acked set, and onAck records only keys already expected;
 * both paths, and any timeout, clear pending.
 */
package com.melnovan.bluetooth.le;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * 确认等待器
 *
 * 不同于 util.concurrent 等待在某个变量上，这里等待一个生命周期之内的tag
 * 即在进入等待之前设置一个 tag ，在另一线程设置同样的tag
 */
class AckWaiter {

    private volatile boolean pending = false;

    private Set<UuidKey> acked;
    private Set<UuidKey> expected;
    private BleConnection owner;

    public AckWaiter(BleConnection owner) {
        this.owner = owner;
        acked    = new HashSet<>();
        expected = new HashSet<>();
    }

    public void start() {
        pending = true;
    }

    public void stop() {
        pending = false;
    }

    public void onAck(int operationType, UUID uuid) {
        synchronized (this) {
            // An ack for a key that nobody is waiting on is dropped, so waitForAck has to register
            // the key before the ack arrives.
            if (expected.contains(new UuidKey(operationType, uuid))) {
                acked.add(new UuidKey(operationType, uuid));
            }
        }
        pending = false;
    }

    public boolean waitForAck(int timeout, int operationType, UUID uuid) {
        int i;
        UuidKey key = new UuidKey(operationType, uuid);
        synchronized (this) {
            expected.add(key);
        }
        // A timeout of 2000 gives at most 200 polls; below 10 no poll runs and false is returned.
        for (i = timeout / 10 ; i > 0 ; i--) {
            synchronized (this) {
                if (acked.contains(key)) {
                    break;
                }
            }
            pause(10);
        }
        synchronized (this) {
            acked.remove(key);
            expected.remove(key);
        }
        pending = false;
        return i > 0;
    }

    public void waitWhilePending(int timeout) {
        int i;
        for (i = timeout / 10 ; i > 0 && pending ; i--) {
            pause(10);
        }
        pending = false;
    }

    public void startWait(int timeout) {
        pending = true;
        waitWhilePending(timeout);
    }

    private void pause(int timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            // keeps the interrupt, so the remaining polls end the wait at once
            Thread.currentThread().interrupt();
        }
    }
}

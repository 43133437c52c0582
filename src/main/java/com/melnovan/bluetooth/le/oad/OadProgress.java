/*
 * Mutable counters of an image transfer: the offset into the image, blocks sent out of blockCount,
 * and bytes sent out of byteCount.
 */
package com.melnovan.bluetooth.le.oad;

/**
 * Transfer state of an image update.
 */
public class OadProgress {

    // current offset in the image buffer
    public int imageOffset;
    // blocks sent so far
    public int blockIndex;
    public int blockCount;
    public int bytesSent;
    public int byteCount;
}

package com.pos.sdk.utils;

/**
 * Stand-in for the POS SDK's output byte buffer: the SDK call that takes it fills buffer and len.
 */
public class PosByteArray {
    public byte[] buffer;
    public int len;

    public PosByteArray() {
    }
}

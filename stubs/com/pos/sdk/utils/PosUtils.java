package com.pos.sdk.utils;

/**
 * Stand-in for the POS SDK's utility class: hex text of a byte array.
 */
public class PosUtils {

    public static String bytesToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}

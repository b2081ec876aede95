package com.basewin.verify;

/**
 * Stand-in for the Basewin usage metering (counts of cards read, scans started and printed
 * height). Nothing reads the counts, so every member is a no-op. The library answers to
 * obfuscated and plain names alike: a() is getInstance(), g(int) is addHeight(int).
 */
public class DataVerify {

    private static final DataVerify instance = new DataVerify();

    public static DataVerify getInstance() {
        return instance;
    }

    public static DataVerify a() {
        return getInstance();
    }

    /** Service started. */
    public void b() {
    }

    /** Chip card inserted. */
    public void d() {
    }

    /** Card swiped. */
    public void e() {
    }

    /** Contactless card tapped. */
    public void f() {
    }

    /** Printed height in dots. */
    public void addHeight(int height) {
    }

    public void g(int height) {
        addHeight(height);
    }

    /** Camera scan started. */
    public void h() {
    }
}

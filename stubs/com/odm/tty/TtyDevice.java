package com.odm.tty;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the vendor serial port library (JNI over a tty device node). The system property
 * "tty.path", when set, names the file or named pipe that is opened instead of the device path the
 * app gives. What the app writes is appended to it; reading takes the bytes not read yet: from a
 * file, from its start onwards (so a prepared file is what the other end sent, and what the app
 * wrote comes back after it); from a pipe, whatever is waiting in it. 0 means no data yet.
 */
public class TtyDevice {

    private static final String TAG = "TtyDevice";

    private final String path;
    private RandomAccessFile port;
    private FileInputStream pending;
    private long readPos;

    public TtyDevice(String path) {
        this.path = System.getProperty("tty.path", path);
    }

    /** Opens the port; no file is created. 0 on success, -1 when it can't be opened. */
    public int ttyOpen(int flags) {
        if (!new File(path).exists()) {
            Log.e(TAG, "no such device " + path);
            return -1;
        }
        try {
            port = new RandomAccessFile(path, "rw");
            pending = new FileInputStream(port.getFD());
            readPos = 0;
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "open " + path + ": " + e);
            return -1;
        }
    }

    public int ttyInit(int baudrate, byte databit, byte parity, byte stopbit) {
        Log.i(TAG, "init " + baudrate + " " + databit + " parity " + parity + " stop " + stopbit);
        return isOpened() ? 0 : -1;
    }

    public int ttyUsbInit(boolean usb) {
        Log.i(TAG, "usb init " + usb);
        return isOpened() ? 0 : -1;
    }

    /** Number of bytes read into buf, 0 when nothing is waiting, -1 on error. */
    public synchronized int ttyRead(byte[] buf) {
        if (!isOpened()) {
            return -1;
        }
        try {
            if (new File(path).isFile()) {
                port.seek(readPos);
                int n = Math.max(port.read(buf), 0);
                readPos += n;
                return n;
            }
            int n = Math.min(pending.available(), buf.length);
            return n > 0 ? port.read(buf, 0, n) : 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Number of bytes written, -1 on error. */
    public synchronized int ttyWrite(byte[] data) {
        if (!isOpened()) {
            return -1;
        }
        try {
            if (new File(path).isFile()) {
                port.seek(port.length());
            }
            port.write(data);
            return data.length;
        } catch (IOException e) {
            return -1;
        }
    }

    public synchronized int ttyClose() {
        if (!isOpened()) {
            return -1;
        }
        try {
            port.close();
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            port = null;
        }
    }

    public boolean isOpened() {
        return port != null;
    }
}

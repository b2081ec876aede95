package com.pos.sdk.accessory;

import android.graphics.Bitmap;
import android.util.Log;

import com.pos.sdk.utils.PosByteArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import paper.Paper;

/**
 * Stand-in for the vendor POS SDK's accessory manager, the app's way to the secure processor (SP).
 * Versions come from the system properties "pos.version.1" .. "pos.version.9" (1 SP, 2 MP, 3 AP,
 * 4 HW, 5 SDK, 6 PSN, 7 DSN, 8 DSN2/KSN, 9 kernel; unset means ""). The SP clock is this machine's
 * clock moved by what setDateTime set. The beeper and the LEDs keep the state they were last set to,
 * for reading back.
 * Raw SP frames (0x02, length (2 bytes), sn, cmd, data, 0x03, XOR of the bytes from the length to
 * the 0x03): the SP answers each one, on the caller's thread, to the registered listeners and in
 * the output buffer, with 0x02 00 04 sn cmd s1 s2 0x03 XOR. Command 0x32 prints a block (block byte
 * = line count | 0x80, then 48-byte rows) and answers 00 00, or FD A7 without paper ("print.paper"
 * = "false"), or FD A6 when overheated ("print.overheat" = "true"), or FD 01 for a malformed frame
 * (bad length, trailer, checksum or line count). The rows of one job (its sn starting at 1) make
 * one page, written again after each block as sp-N.png (see paper.Paper for "print.out").
 * Other commands (0x31 print speed) answer 00 00. With "print.sp.error" set to a number, a print
 * block gets no answer: the listeners get onError(this, that number, sn) instead.
 */
public class PosAccessoryManager {

    private static final String TAG = "PosAccessoryManager";
    private static PosAccessoryManager instance;

    private long clockOffsetMs;
    private int ledsOn;
    private final Map<Integer, int[]> ledsFlashing = new HashMap<>();
    private boolean beepOn;
    private int beepFrequency;
    private int beepDuration;
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Bitmap> jobRows = new ArrayList<>();
    private String jobPage;

    /** Replies and events of the SP. */
    public interface EventListener {
        void onError(PosAccessoryManager manager, int error, int data);

        void onInfo(PosAccessoryManager manager, int code, int value);

        void onTransmitRawCmdRet(PosAccessoryManager manager, byte[] frame);
    }

    public static synchronized PosAccessoryManager getDefault() {
        if (instance == null) {
            instance = new PosAccessoryManager();
        }
        return instance;
    }

    /** Version text of the given part; null for a selector outside 1..9. */
    public String getVersion(int type) {
        if (type < 1 || type > 9) {
            return null;
        }
        return System.getProperty("pos.version." + type, "");
    }

    public String getSpVersion() {
        return getVersion(1);
    }

    /** SP clock as 7 BCD bytes: yyyy (2 bytes) MM dd HH mm ss. */
    public synchronized byte[] getDateTime() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + clockOffsetMs);
        int[] fields = {c.get(Calendar.YEAR) / 100, c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
        byte[] out = new byte[7];
        for (int i = 0; i < 7; i++) {
            out[i] = (byte) ((fields[i] / 10) << 4 | fields[i] % 10);
        }
        return out;
    }

    /** Sets the SP clock from 7 BCD bytes as getDateTime returns them; 0 on success, -1 otherwise. */
    public synchronized int setDateTime(byte[] dateTime) {
        if (dateTime == null || dateTime.length < 7) {
            return -1;
        }
        int[] f = new int[7];
        for (int i = 0; i < 7; i++) {
            int hi = (dateTime[i] >> 4) & 0x0F;
            int lo = dateTime[i] & 0x0F;
            if (hi > 9 || lo > 9) {
                return -1;
            }
            f[i] = hi * 10 + lo;
        }
        Calendar c = Calendar.getInstance();
        c.setLenient(false);
        c.clear();
        c.set(f[0] * 100 + f[1], f[2] - 1, f[3], f[4], f[5], f[6]);
        try {
            clockOffsetMs = c.getTimeInMillis() - System.currentTimeMillis();
        } catch (IllegalArgumentException e) {
            return -1;
        }
        Log.i(TAG, "SP clock set, offset " + clockOffsetMs + " ms");
        return 0;
    }

    public synchronized void setBeep(boolean on, int frequency, int durationMs) {
        beepOn = on;
        beepFrequency = frequency;
        beepDuration = durationMs;
        Log.i(TAG, "beep " + on + " " + frequency + " Hz " + durationMs + " ms");
    }

    /** Turns the LEDs in the bit mask steadily on or off (this ends their flashing). */
    public synchronized void setLed(int mask, boolean on) {
        ledsOn = on ? ledsOn | mask : ledsOn & ~mask;
        for (int bit = 1; bit != 0; bit <<= 1) {
            if ((mask & bit) != 0) {
                ledsFlashing.remove(bit);
            }
        }
        Log.i(TAG, "LEDs on: 0x" + Integer.toHexString(ledsOn));
    }

    /** Makes the LEDs in the bit mask flash: onMs lit, offMs dark. */
    public synchronized void setLedFlash(int mask, int onMs, int offMs) {
        ledsOn &= ~mask;
        for (int bit = 1; bit != 0; bit <<= 1) {
            if ((mask & bit) != 0) {
                ledsFlashing.put(bit, new int[]{onMs, offMs});
            }
        }
        Log.i(TAG, "LEDs 0x" + Integer.toHexString(mask) + " flash " + onMs + "/" + offMs + " ms");
    }

    /** Bit mask of the LEDs that are steadily on. */
    public synchronized int getLedsOn() {
        return ledsOn;
    }

    /** {onMs, offMs} of a flashing LED (one bit), or null when it does not flash. */
    public synchronized int[] getLedFlash(int led) {
        return ledsFlashing.get(led);
    }

    public synchronized boolean isBeepOn() {
        return beepOn;
    }

    public synchronized int getBeepFrequency() {
        return beepFrequency;
    }

    public synchronized int getBeepDuration() {
        return beepDuration;
    }

    public void registerListener(EventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    public int transmitRawCmd(boolean flag, byte[] frame, PosByteArray out) {
        return transmitRawCmdEx(0, flag, frame, out);
    }

    /** Sends a frame to SP number spIndex; answers 0 once the reply is delivered, -1 after an error event. */
    public int transmitRawCmdEx(int spIndex, boolean flag, byte[] frame, PosByteArray out) {
        Integer error = Integer.getInteger("print.sp.error");
        if (error != null && frame.length > 4 && frame[4] == 0x32) {
            for (EventListener l : listeners) {
                l.onError(this, error, frame[3]);
            }
            return -1;
        }
        byte[] status = answer(frame);
        byte[] reply = {0x02, 0x00, 0x04, frame.length > 3 ? frame[3] : 0, frame.length > 4 ? frame[4] : 0,
                status[0], status[1], 0x03, 0};
        for (int i = 1; i < 8; i++) {
            reply[8] ^= reply[i];
        }
        if (out != null) {
            out.buffer = reply;
            out.len = reply.length;
        }
        for (EventListener l : listeners) {
            l.onTransmitRawCmdRet(this, reply.clone());
        }
        return 0;
    }

    private synchronized byte[] answer(byte[] frame) {
        int n = frame.length;
        int len = n >= 5 ? (frame[1] & 0xFF) << 8 | (frame[2] & 0xFF) : -1;
        byte sum = 0;
        for (int i = 1; i < n - 1; i++) {
            sum ^= frame[i];
        }
        if (len != n - 5 || frame[0] != 0x02 || frame[n - 2] != 0x03 || sum != frame[n - 1]) {
            Log.w(TAG, "malformed frame of " + n + " bytes");
            return new byte[]{(byte) 0xFD, 0x01};
        }
        if (frame[4] != 0x32) {
            Log.i(TAG, "command 0x" + Integer.toHexString(frame[4] & 0xFF));
            return new byte[]{0, 0};
        }
        int lines = frame[5] & 0x7F;
        if (n < 8 || lines * 48 != n - 8) {
            return new byte[]{(byte) 0xFD, 0x01};
        }
        if (!Paper.hasPaper()) {
            return new byte[]{(byte) 0xFD, (byte) 0xA7};
        }
        if (Paper.overheated()) {
            return new byte[]{(byte) 0xFD, (byte) 0xA6};
        }
        if (frame[3] == 1 || jobPage == null) {
            jobRows.clear();
            jobPage = Paper.nextPage("sp");
        }
        if (lines > 0) {
            jobRows.add(Paper.fromRows(frame, 6, lines * 48));
            Paper.save(jobPage, Paper.stack(jobRows));
        }
        return new byte[]{0, 0};
    }
}

package com.pos.sdk.accessory;

import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the vendor POS SDK's accessory manager, the app's way to the secure processor (SP).
 * Versions come from the system properties "pos.version.1" .. "pos.version.9" (1 SP, 2 MP, 3 AP,
 * 4 HW, 5 SDK, 6 PSN, 7 DSN, 8 DSN2/KSN, 9 kernel; unset means ""). The SP clock is this machine's
 * clock moved by what setDateTime set. The beeper and the LEDs keep the state they were last set to,
 * for reading back.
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
}

/*
 * Appends TLVs to an in-memory stream in call order: tag bytes first, then the length, then the
 * value. add returns the builder so calls can be chained. toByteArray and build both return
 * everything written so far.
 */
package tlv;

import java.io.ByteArrayOutputStream;

import app.util.HexUtil;

/**
 * Writes TLVs one after another with BER definite lengths: one byte below 0x80, else 81 xx,
 * 82 xx xx or 83 xx xx xx.
 */
public class TlvBuilder {
    private final ByteArrayOutputStream out;

    public TlvBuilder() {
        this(256);
    }

    public TlvBuilder(int capacity) {
        out = new ByteArrayOutputStream(capacity);
    }

    public TlvBuilder add(Tlv tlv) {
        byte[] value = tlv.getValue();
        int len = value.length;
        out.write(tlv.tag.bytes, 0, tlv.tag.bytes.length);
        // n is the number of length bytes that follow the 0x8n prefix, e.g. 200 gives n 1 and 81
        // C8, and 300 gives 82 01 2C.
        int n = len < 0x80 ? 0 : len <= 0xFF ? 1 : len <= 0xFFFF ? 2 : 3;
        if (n > 0) {
            out.write(0x80 | n);
        }
        // Writes n bytes, high byte first, or the single short length when n is 0; write keeps
        // only the low 8 bits of each shifted int.
        for (int i = n == 0 ? 0 : n - 1; i >= 0; i--) {
            out.write(len >>> (8 * i));
        }
        out.write(value, 0, len);
        return this;
    }

    /** Writes the decimal digits of value packed as hex nibbles: 2500 gives 25 00. */
    public TlvBuilder addInt(TlvTag tag, int value) {
        return add(new Tlv(tag, HexUtil.hexToBytes(String.valueOf(value))));
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    public byte[] build() {
        return toByteArray();
    }
}

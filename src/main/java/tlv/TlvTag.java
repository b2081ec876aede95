/*
 * Holds tag bytes for lookups in TlvTree and for writing by TlvBuilder. equals and hashCode both
 * use the byte content, so equal tags also match as hash map keys.
 */
package tlv;

import app.util.HexUtil;
import java.util.Arrays;

/**
 * A BER-TLV tag of one to three bytes. Tags made from hex text and from bytes compare equal when
 * their bytes are equal.
 */
public class TlvTag {
    final byte[] bytes;

    public TlvTag(String hex) {
        this(HexUtil.hexToBytes(hex));
    }

    public TlvTag(byte[] bytes) {
        // Cloned, so later changes to the caller's array can't alter the tag or its hash.
        this.bytes = bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TlvTag && Arrays.equals(bytes, ((TlvTag) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return HexUtil.toHex(bytes, 0, bytes.length);
    }
}

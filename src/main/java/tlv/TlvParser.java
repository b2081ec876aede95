/*
 * Walks the block one TLV at a time, where the end of each value is where the next tag starts, and
 * collects copies of the values in a TlvTree.
 */
package tlv;

import app.util.ByteUtil;
import app.util.HexUtil;
import java.util.Arrays;

/**
 * Splits a BER-TLV block into its top-level TLVs.
 */
public class TlvParser {

    /**
     * Empty input gives an empty tree. A tag or length that runs past the end, or a value longer
     * than the bytes left, throws IllegalArgumentException naming the offset.
     */
    public TlvTree parse(byte[] data) {
        TlvTree tree = new TlvTree();
        int off = 0;
        while (off < data.length) {
            // As used here, head holds the tag as an int, the offset where the value starts and
            // the value length; null means the header could not be read.
            int[] head = ByteUtil.parseIntTags(data, off);
            // Compares the value's end offset with the block length, e.g. a header announcing 8
            // value bytes with only 4 left throws here instead of copying past the end.
            if (head == null || head[1] + head[2] > data.length) {
                throw new IllegalArgumentException("malformed TLV at offset " + off + ": "
                        + HexUtil.toHex(data, off, data.length - off));
            }
            tree.add(new Tlv(new TlvTag(HexUtil.intToBytes(head[0])),
                    Arrays.copyOfRange(data, head[1], head[1] + head[2])));
            // Skips over the whole value, so constructed tags are kept as raw bytes and not
            // descended into.
            off = head[1] + head[2];
        }
        return tree;
    }
}

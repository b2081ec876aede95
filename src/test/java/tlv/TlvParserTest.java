/*
 * Checks that TagPair, TlvParser and the flat ByteUtil scanners handle TLV input consistently:
 * input cut short in the tag, length or value must fail or come back empty, while multi-byte tags,
 * long lengths and empty values must parse.
 */
package tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.util.ByteUtil;
import app.util.HexUtil;
import emv.TagPair;
import org.junit.Test;

public class TlvParserTest {

    /** A value or long-form length cut short is reported, for the models and the flat parsers. */
    @Test
    public void truncatedTlvIsReportedNotLoopedOn() {
        // Each input stops early: a 5-byte value with only 3 bytes present, a long-form length
        // with no length byte, a lone tag byte, and a 256-byte length with one byte present.
        for (String bad : new String[]{"9F0105A00000", "9F0181", "9F", "9F01820100AA"}) {
            try {
                new TagPair().load(bad);
                fail(bad);
            } catch (IllegalArgumentException e) {
                assertEquals("malformed TLV at offset 0: " + bad, e.getMessage());
            }
        }
        assertNull(ByteUtil.parseIntTags(HexUtil.hexToBytes("DF81"), 0));
        assertEquals(0, ByteUtil.parseShortTags(HexUtil.hexToBytes("9F0181"), 0).length);
    }

    /** Three-byte tags, long lengths and zero-length values, side by side at the top level. */
    @Test
    public void parsesMultiByteTagsAndLongLengths() {
        byte[] data = HexUtil.hexToBytes("DF81190108" + "9F06820102" + HexUtil.toHex(new byte[0x102], 0, 0x102) + "9F0200" + "5A01AA");
        TlvTree tree = new TlvParser().parse(data);
        assertEquals(8, tree.find(new TlvTag("DF8119")).getIntValue());
        assertEquals(0x102, tree.find(new TlvTag(new byte[]{(byte) 0x9F, 0x06})).getValue().length);
        assertEquals(0, tree.find(new TlvTag("9F02")).getValue().length);
        assertEquals("AA", tree.find(new TlvTag("5A")).getValueHex());
        // From offset 5 the scanner meets 9F06, and 10 is 5 plus 2 tag bytes plus 3 length bytes,
        // where the 0x102-byte value starts.
        assertArrayEquals(new short[]{(short) 0x9F06, 10, 0x102}, ByteUtil.parseShortTags(data, 5));
    }
}

/*
 * Keeps the TLVs in parse order. add is package-private, so only classes in this package such as
 * TlvParser fill it. Both lookups scan the list in order, comparing tags with equals.
 */
package tlv;

import java.util.ArrayList;
import java.util.List;

/**
 * The top-level TLVs of one parsed block, in order. Nested values are left unparsed.
 */
public class TlvTree {
    private final List<Tlv> items = new ArrayList<>();

    void add(Tlv tlv) {
        items.add(tlv);
    }

    /** The first TLV with this tag, or null. */
    public Tlv find(TlvTag tag) {
        for (Tlv t : items) {
            if (t.tag.equals(tag)) {
                return t;
            }
        }
        return null;
    }

    /**
     * All TLVs with the tag, in parse order; the list is new on each call and empty when nothing
     * matches.
     */
    public List<Tlv> findAll(TlvTag tag) {
        List<Tlv> found = new ArrayList<>();
        for (Tlv t : items) {
            if (t.tag.equals(tag)) {
                found.add(t);
            }
        }
        return found;
    }
}

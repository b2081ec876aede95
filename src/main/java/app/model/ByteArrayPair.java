/*
 * Fixes two PosByteArray values at construction. The fields are private with no setters, and only
 * the first is readable.
 */
package app.model;

import com.pos.sdk.utils.PosByteArray;

public class ByteArrayPair {
    private PosByteArray first;
    private PosByteArray second;

    public ByteArrayPair(PosByteArray first, PosByteArray second) {
        this.first = first;
        this.second = second;
    }

    public PosByteArray getFirst() {
        return this.first;
    }
}

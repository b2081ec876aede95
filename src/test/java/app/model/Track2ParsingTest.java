/*
 * Follows card data into the Intent extras of a card result: a magnetic-stripe track 2 through
 * Track2Intent, and chip tags 57 and 5A through CardInfoWriter, with TrackParser, BcdCodec,
 * LogFormatter and ByteUtil doing the parsing.
 */
package app.model;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import app.util.BcdCodec;
import app.util.ByteUtil;
import app.util.HexUtil;
import app.util.LogFormatter;
import app.util.TrackParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Track2ParsingTest {

    /** Magnetic stripe, as the card search fills its Track2Intent from the track 2 text. */
    @Test
    public void magneticTrack2GivesPanExpiryAndServiceCode() {
        // Worked example: the PAN is the 19 digits before '=', the next four, 2512, are the expiry
        // and the three after them, 201, the service code; the mask keeps the first six and last
        // four digits and stars the nine between.
        byte[] track2 = "6222021234567890123=25122011234567890".getBytes();
        Track2Intent t2 = new Track2Intent(new Intent());
        t2.setServiceCode(TrackParser.getServiceCode(track2));
        t2.setExpiredDate(TrackParser.getExpiredDate(track2));
        t2.setPan(TrackParser.getPan(track2, track2.length));
        t2.setMaskedPan(TrackParser.maskPan(TrackParser.getPan(track2, track2.length), true));

        Intent intent = t2.getIntent();
        assertEquals("6222021234567890123", intent.getStringExtra("pan"));
        assertEquals("622202*********0123", intent.getStringExtra("maskedPAN"));
        assertEquals("2512", intent.getStringExtra("expiredDate"));
        assertEquals("201", intent.getStringExtra("serviceCode"));
    }

    /** Chip: tag 57 expanded to digits ('D' separator, 'F' pad) and the PAN from tag 5A. */
    @Test
    public void chipTrack2AndPanFillTheCardInfo() {
        byte[] tag57 = HexUtil.hexToBytes("4761739001010010D22122011143804400000F");
        // Two digits per byte, so the length is twice the byte count: 19 bytes give 38 characters,
        // with D at the separator and a trailing F.
        byte[] digits = BcdCodec.expand(tag57, 0, tag57.length * 2, false);
        CardInfoWriter writer = new CardInfoWriter(new Intent());
        // formatTrack2 turns the D into '=' and drops the F pad, giving the track2 extra asserted
        // below.
        writer.setTrack2(LogFormatter.formatTrack2(new String(digits)));
        writer.setExpiredDate(TrackParser.getExpiredDate(digits));
        // The tag 5A value ends in FF padding, which hexToTrack2 removes, leaving the 16-digit
        // PAN; its mask stars the 6 digits between the first six and last four.
        String pan = ByteUtil.hexToTrack2("4761739001010010FF");
        writer.setPan(pan);
        writer.setMaskedPan(TrackParser.maskPan(pan, true));

        Intent intent = writer.getIntent();
        assertEquals("4761739001010010=22122011143804400000", intent.getStringExtra("track2"));
        assertEquals("2212", intent.getStringExtra("expiredDate"));
        assertEquals("4761739001010010", intent.getStringExtra("PAN"));
        assertEquals("476173******0010", intent.getStringExtra("maskedPAN"));
        // getPan on the expanded digits stops at the D separator and gives the same PAN as tag 5A.
        assertEquals("4761739001010010", TrackParser.getPan(digits, digits.length));
    }
}

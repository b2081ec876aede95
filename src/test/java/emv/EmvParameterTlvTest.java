/*
 * Checks that the EMV parameter models encode to fixed hex BER-TLV lines and rebuild the same line
 * from that hex, through the roundTrip helper. The risk and limits builders feed one set of values
 * into several models, so their amounts recur across lines. The later tests look inside single
 * lines: the nested risk amounts of ExtendedPbocParameter, the tags StartKernel emits, and the
 * encoding and toString of models with nothing set.
 */
package emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.util.HexUtil;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Function;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import tlv.Tlv;
import tlv.TlvParser;
import tlv.TlvTag;
import tlv.TlvTree;

/**
 * The parameter models with the values EmvParamManager builds as defaults: each encodes to the
 * BER-TLV line the parameter files hold, and parses back to the same encoding.
 */
@RunWith(RobolectricTestRunner.class)
public class EmvParameterTlvTest {

    /**
     * Converts the whole array; the expected literals are upper-case, so toHex must produce
     * upper-case digits for the comparisons to match.
     */
    private static String hex(byte[] b) {
        return HexUtil.toHex(b, 0, b.length);
    }

    /** Encodes, parses the hex into a fresh model, encodes again and expects the same hex. */
    private static String roundTrip(byte[] encoded, Function<String, byte[]> parseAndEncode) {
        String line = hex(encoded);
        assertEquals(line, hex(parseAndEncode.apply(line)));
        return line;
    }

    /**
     * Sets flags 01 to 04, 06, 08 and 09 and leaves 05 and 07 false, which encodes as the nine
     * flag bytes 01 01 01 01 00 01 00 01 01. The values go out as decimal digits read as hex: 4000
     * becomes 9F02 02 4000.
     */
    private static QvsdcRiskParam risk() {
        QvsdcRiskParam rp = new QvsdcRiskParam();
        rp.setFlag01(true);
        rp.setFlag02(true);
        rp.setFlag03(true);
        rp.setFlag04(true);
        rp.setFlag06(true);
        rp.setFlag08(true);
        rp.setFlag09(true);
        rp.setValue02(4000);
        rp.setValue03(3000);
        rp.setValue04(1200);
        rp.setValue05(1200);
        return rp;
    }

    /**
     * Builds n identical limit records, each carrying the amounts 20000, 12000 and 10000.
     */
    private static AmountLimits[] limits(int n, boolean flag) {
        AmountLimits[] out = new AmountLimits[n];
        for (int i = 0; i < n; i++) {
            out[i] = new AmountLimits();
            out[i].setFlag(flag);
            out[i].setAmountLimit03(20000);
            out[i].setAmountLimit04(12000);
            out[i].setAmountLimit05(10000);
        }
        return out;
    }

    /**
     * Builds long hex moduli: 16 copies of 16 digits give a 128-byte modulus, and 62 copies of 8
     * digits give 248 bytes.
     */
    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    @Test
    public void everyModelEncodesToItsLineAndParsesBackEqual() {
        KernelConfig kernel = new KernelConfig();
        // No setter is called, so this line is the encoding of KernelConfig's own defaults.
        assertEquals("9F0119010100010101010101010101010101000100000101010001009F0201019F0301009F0401229F0503E0E9C89F0605F000F0F001",
                roundTrip(kernel.encode(), s -> { KernelConfig k = new KernelConfig(); k.parse(s); return k.encode(); }));

        MirParameter mir = new MirParameter();
        assertEquals("9F010D000001010100010000000000019F0201009F0301009F0401009F0501009F0601009F0701009F08015A",
                roundTrip(mir.encode(), s -> { MirParameter m = new MirParameter(); m.parse(s); return m.encode(); }));

        RuPayParameter rupay = new RuPayParameter();
        // Only the first of the 20 service slots is filled, and the line holds a single nested
        // service: 9F08 0B wraps the service ID "FFFF" as the ASCII bytes 46464646.
        ServicesParam[] services = new ServicesParam[20];
        services[0] = new ServicesParam();
        services[0].setServiceId("FFFF");
        rupay.setServices(services);
        rupay.setFlag2(true);
        rupay.setFlag3(true);
        rupay.setFlag4(true);
        rupay.setAmountOther(800);
        rupay.setTransactionLimit(1000);
        rupay.setOfflineLimit(1000);
        rupay.setUiIndex(30);
        // The amounts follow the same digit rule: 800 becomes 9F03 02 0800, 1000 becomes 1000, and
        // the UI index 30 becomes 9F07 01 30.
        assertEquals("9F0107000101010001009F0201009F030208009F040210009F050210009F0701309F080B9F0101009F020446464646",
                roundTrip(rupay.encode(), s -> { RuPayParameter r = new RuPayParameter(); r.decode(s); return r.encode(); }));

        DiscoverParameter discover = new DiscoverParameter();
        discover.setData(risk());
        // The risk block nests under 9F02 with length 0x20: a 12-byte flag TLV plus four 5-byte
        // amount TLVs make 32 bytes.
        assertEquals("9F010C0101010001010101010101019F02209F01090101010101010001019F020240009F030230009F040212009F05021200",
                roundTrip(discover.encode(), s -> { DiscoverParameter d = new DiscoverParameter(); d.load(s); return d.encode(); }));

        QpbocParameter qpboc = new QpbocParameter();
        qpboc.setRiskParam(risk());
        // This is the same nested risk block as Discover's, behind a different 11-byte 9F01 flag
        // set.
        assertEquals("9F010B00010000010100010101019F02209F01090101010101010001019F020240009F030230009F040212009F05021200",
                roundTrip(qpboc.encode(), s -> { QpbocParameter q = new QpbocParameter(); q.parse(s); return q.encode(); }));

        TerminalInfoKernel term = new TerminalInfoKernel();
        // The string fields are stored as their ASCII bytes, so "Terminal" encodes as 9F01 08
        // 5465726D696E616C.
        term.setTerminalId("Terminal".getBytes());
        term.setTerminalCountryCode("0840".getBytes());
        term.setTerminalEntryMode("07".getBytes());
        term.setMerchantId("000000000000000".getBytes());
        term.setMerchantCategoryCode("4112".getBytes());
        term.setMerchantLocation("Railway Operator".getBytes());
        term.setTransCurrencyCode("0840".getBytes());
        term.setTransCurrencyExponent("02".getBytes());
        term.setTransRefCurrencyCode("0840".getBytes());
        term.setTransRefCurrencyExponent("02".getBytes());
        assertEquals("9F01085465726D696E616C9F0204303834309F030230379F040F3030303030303030303030303030309F0504343131329F06105261696C776179204F70657261746F729F0704303834309F080230329F0904303834309F10023032",
                roundTrip(term.encode(), s -> { TerminalInfoKernel t = new TerminalInfoKernel(); t.decode(s); return t.encode(); }));

        AidParameters aid = new AidParameters();
        aid.setAcquirerId(HexUtil.hexToBytes("B0000003330101"));
        aid.setAmountAuthorised(HexUtil.hexToBytes("0030"));
        aid.setHasAmountOther(true);
        aid.setAmountOther(HexUtil.hexToBytes("9F3704"));
        aid.setMerchantId(HexUtil.hexToBytes("9F3704"));
        aid.setCountryCode(HexUtil.hexToBytes("0000000000"));
        aid.setMerchantName(HexUtil.hexToBytes("0000000000"));
        aid.setMerchantCategory(HexUtil.hexToBytes("0000000000"));
        // The amounts take as many bytes as their even-padded digits need: 15000 becomes 9F08 03
        // 015000 and 6000 becomes 9F12 02 6000. The unset 9F19 still appears, as 20 zero bytes.
        aid.setTransactionLimit(15000);
        aid.setFloorLimit(10000);
        aid.setMaxTargetAmount(6000);
        aid.setThresholdValue(20000);
        aid.setTacLimit(10000);
        aid.setSecondaryLimit(5000);
        AidList aids = new AidList();
        // AidList wraps each AID record in a 9F06 TLV, here 0x70 bytes long.
        aids.add(aid);
        assertEquals("9F06709F0107B00000033301019F020200309F0301019F04039F37049F16039F37049F050500000000009F060500000000009F070500000000009F08030150009F09030100009F120260009F13030200009F14030100009F150250009F19140000000000000000000000000000000000000000",
                roundTrip(aids.encode(), s -> { AidList a = new AidList(); a.parse(s); return a.encode(); }));

        RecordList revoked = new RecordList();
        for (String serial : new String[]{"F1022644", "F2122644"}) {
            RecordData r = new RecordData();
            r.setTag9F01Data(HexUtil.hexToBytes("A000000003"));
            r.setTag9F02Data(HexUtil.hexToBytes(serial.substring(0, 2)));
            // Each serial is split into its first byte and the rest. A record is then 8 + 4 + 6 =
            // 18 bytes, so each record carries the 9F06 12 header.
            r.setTag9F03Data(HexUtil.hexToBytes(serial.substring(2)));
            revoked.addRecord(r);
        }
        assertEquals("9F06129F0105A0000000039F0201F19F03030226449F06129F0105A0000000039F0201F29F0303122644",
                roundTrip(revoked.encode(), s -> { RecordList r = new RecordList(); r.parse(s); return r.encode(); }));

        TagPairList exceptions = new TagPairList();
        TagPair pair = new TagPair();
        pair.setFirst(HexUtil.hexToBytes("373737345678904F"));
        pair.setSecond(HexUtil.hexToBytes("00"));
        exceptions.add(pair);
        // TagPairList uses buildTlv and load rather than encode and parse. Its record of 11 + 4
        // bytes sits under 9F06 0F.
        assertEquals("9F060F9F0108373737345678904F9F020100",
                roundTrip(exceptions.buildTlv(), s -> { TagPairList t = new TagPairList(); t.load(s); return t.buildTlv(); }));

        AmexParameters amex = new AmexParameters();
        amex.setTerminalParameters(risk());
        amex.setRecords(limits(17, true));
        // Only the length is checked: 1262 hex digits, or 631 bytes, for the risk block and 17
        // limit records.
        assertEquals(1262, roundTrip(amex.encode(), s -> { AmexParameters a = new AmexParameters(); a.parse(s); return a.encode(); }).length());

        QvsdcParameter qvsdc = new QvsdcParameter();
        qvsdc.setRiskParam1(risk());
        qvsdc.setRiskParam2(risk());
        qvsdc.setRiskParam3(risk());
        qvsdc.setRiskParam4(risk());
        qvsdc.setLimits(limits(16, false));
        // Four risk blocks and 16 limit records give 1412 hex digits, or 706 bytes.
        assertEquals(1412, roundTrip(qvsdc.encode(), s -> { QvsdcParameter q = new QvsdcParameter(); q.parse(s); return q.encode(); }).length());

        // A 248-byte modulus needs the 81 F8 length, and its record the 82 xx xx one.
        CapkList capks = new CapkList();
        capks.add(new CapkRecord("A000000333", "80", repeat("CCDBA686E2EFB84C", 16), "010001", "A5E44BB0E1FA4F96A11709186670D0835057D35E"));
        // This record's length is 0x0123 = 291 bytes: 8 for the RID, 4 for the index, and 252 for
        // the modulus with its 9F03 81 F8 header, leaving 27 for the exponent and hash TLVs.
        capks.add(new CapkRecord("A000000003", "53", repeat("BCD83721", 62), "03", "AC213A2E0D2C0CA35AD0201323536D58097E4E57"));
        String capkLine = roundTrip(capks.encode(), s -> { CapkList c = new CapkList(); c.parse(s); return c.encode(); });
        // The 128-byte modulus keeps the first record's length in the one-byte 81 form, so the
        // indexOf lands on the second record. Its first 25 bytes are compared.
        assertEquals("9F068201239F0105A0000000039F0201539F0381F8BCD83721", capkLine.substring(capkLine.indexOf("9F068201"), capkLine.indexOf("9F068201") + 50));
    }

    /**
     * The amounts of the nested risk block go through addInt, decimal digits as hex: 2500 must
     * come back as 2500. ProfileParameter adds its empty nested blocks on the first parse, so the
     * line is stable from the second encoding on.
     */
    @Test
    public void extendedPbocParameterKeepsItsRiskAmounts() {
        ExtendedPbocParameter ext = new ExtendedPbocParameter();
        ext.setFlag01(true);
        ext.setFlag11(true);
        ext.setTag9F03Data(HexUtil.hexToBytes("C0"));
        ext.setTag9F04Data(HexUtil.hexToBytes("90"));
        ext.setTag9F05Data(HexUtil.hexToBytes("00"));
        RiskParameter rp = new RiskParameter();
        rp.setFlag01(true);
        rp.setValue02(10000);
        rp.setValue03(2500);
        rp.setValue04(5000);
        rp.setValue05(6000);
        ext.setRiskParam(rp);
        // Ten profile slots are given, and only the first is filled.
        ProfileParameter[] records = new ProfileParameter[10];
        records[0] = new ProfileParameter();
        records[0].setValue9F01(HexUtil.padLeftHex("D9999999991010", 14));
        records[0].setValue9F07(HexUtil.hexToBytesPadded("010203040506070809", 18));
        ext.setRecords(records);

        Function<String, byte[]> reparse = s -> { ExtendedPbocParameter e = new ExtendedPbocParameter(); e.parse(s); return e.encode(); };
        // The first encoding is never compared; the second is the first stable line, and roundTrip
        // checks that a third encoding equals it.
        byte[] first = ext.encode();
        byte[] second = reparse.apply(hex(first));
        roundTrip(second, reparse);
        // With only flag01 set, the flag TLV is 01 followed by eight zero bytes. The amount 10000
        // needs three bytes (010000), while 2500, 5000 and 6000 need two.
        Tlv risk = new TlvParser().parse(second).find(new TlvTag("9F02"));
        assertEquals("9F0109010000000000000000" + "9F0203010000" + "9F03022500" + "9F04025000" + "9F05026000",
                risk.getHexValue());
    }

    @Test
    public void startKernelCarriesAmountDateAndFlags() {
        // The amount is kept as text under 9F02, and the null second argument yields an empty 9F03
        // rather than a missing tag.
        StartKernel kernel = new StartKernel("1500", null);
        kernel.setFlag2(true);
        TlvTree tree = new TlvParser().parse(kernel.encode());
        assertEquals("1500", tree.find(new TlvTag("9F02")).getStringValue());
        assertEquals(0, tree.find(new TlvTag("9F03")).getValue().length);
        // 9A must hold today's date as yyMMdd digits read as hex, for example 250314 for that day.
        assertEquals(new SimpleDateFormat("yyMMdd").format(new Date()), tree.find(new TlvTag("9A")).getHexValue());
        assertEquals("05", tree.find(new TlvTag("9C")).getHexValue());
        assertEquals("01", tree.find(new TlvTag("9F70")).getHexValue());
        assertEquals("01", tree.find(new TlvTag("9F75")).getHexValue());
        assertNull(tree.find(new TlvTag("9F76")));
        // 9F21 holds the time as three bytes. Only its length is checked, since the clock moves
        // during the test.
        assertEquals(6, tree.find(new TlvTag("9F21")).getHexValue().length());
    }

    /** Parts never set: a StartKernel made without arguments encodes, and toString shows null. */
    @Test
    public void unsetPartsEncodeAndPrint() {
        TlvTree tree = new TlvParser().parse(new StartKernel().encode());
        // Even with nothing set, 9F72 is still emitted, with an empty value.
        assertEquals(0, tree.find(new TlvTag("9F72")).getValue().length);
        assertTrue(new TerminalInfoKernel().toString().endsWith("m_IFD_Serial_Number=null]"));
        assertTrue(new ServicesParam().toString().contains("m_ServiceQualifier=null"));
        assertTrue(new PrMacqParam().toString().contains("m_PRMacqKey=null"));
    }
}

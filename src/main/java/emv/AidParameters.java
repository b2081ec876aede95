/*
 * Holds one application's parameter set and converts it to and from TLV under tags 9F01 to 9F21.
 * encode always writes the fixed tags. It writes the optional tags only when their flag is set, a
 * value is non-null or a number is non-zero. It packs four optional groups into a 20-byte 9F19
 * block whose byte 0 is a bitmap. parse reads the same layout back into the fields that the
 * setters also fill.
 */
package emv;

import java.io.Serializable;

import log.Logger;
import tlv.Tlv;
import tlv.TlvBuilder;
import tlv.TlvParser;
import tlv.TlvTag;
import tlv.TlvTree;
import util.ByteUtil;

public class AidParameters implements Serializable {

    /**
     * Copied into 9F19 from offset 1 when hasFlags1 is set; parse always fills it with exactly
     * four bytes.
     */
    private byte[] flags1Data;
    private boolean hasFlags1 = false;

    /**
     * Only its first byte reaches 9F19, at offset 5, and only when flags3Present is set.
     */
    private byte[] flags2Data;
    /**
     * Controls bit 0x02 of the 9F19 bitmap together with flags2Data.
     */
    private boolean flags3Present = false;

    private boolean batchFlag = false;

    /**
     * Controls bit 0x04 of the 9F19 bitmap; when set, flags3Value is written at offset 6.
     */
    private boolean flags2Present = false;

    private boolean flags3Value = false;

    /**
     * Controls bit 0x08 of the 9F19 bitmap; flags4Value and flags4Extra go to offsets 7 and 8.
     */
    private boolean flags4Present = false;
    private boolean flags4Value = false;

    private boolean flags4Extra = false;

    private byte[] acquirerId;

    private byte[] amountAuthorised;

    /**
     * Carried only by the presence of 9F03, whose value is always the single byte 0x01.
     */
    private boolean hasAmountOther = false;

    private byte[] amountOther;

    private byte[] merchantId;
    private byte[] merchantName;

    private byte[] merchantCategory;

    private byte[] countryCode;

    private long transactionLimit;

    private long floorLimit;

    /**
     * Zero means absent: encode leaves out 9F10, and parse sets 0 when the tag is missing.
     */
    private int issuerData1;

    /**
     * Follows the same zero-means-absent rule for 9F11.
     */
    private int issuerData2;

    private long maxTargetAmount;

    private long thresholdValue;

    private long tacLimit;

    private long extraData2;

    /**
     * Null leaves out 9F18; parse keeps the previous value when the tag is absent.
     */
    private byte[] appData;

    private byte[] extraData1;

    private byte[] extraData3;

    /**
     * Sets flags2Present, which controls bit 0x04 and the byte at offset 6 of 9F19.
     */
    public  void  enableFlags3Present(boolean enable){
            flags2Present = enable;
    }

    /**
     * Sets flags3Present, which controls bit 0x02 and the byte at offset 5 of 9F19.
     */
    public void  setFlags2Present(boolean enabled){
        flags3Present = enabled;
    }

    public void setBatchFlag(boolean flag){
        batchFlag = flag;
    }

    public void setFlags1Present(boolean enabled){
        hasFlags1 = enabled;
    }

    public void setFlags4Present(boolean enabled){
        flags4Present = enabled;
    }

    public byte[] encode() {
        TlvBuilder builder = new TlvBuilder();

        // The tags without a condition are written on every call, in the order added here, so
        // their fields need values before encode.
        builder.add(new Tlv(new TlvTag("9F01"), acquirerId));

        builder.add(new Tlv(new TlvTag("9F02"), amountAuthorised));

        if (hasAmountOther) {
            builder.add(new Tlv(new TlvTag("9F03"), new byte[]{0x01}));
        }

        builder.add(new Tlv(new TlvTag("9F04"), amountOther));

        builder.add(new Tlv(new TlvTag("9F16"), merchantId));
        builder.add(new Tlv(new TlvTag("9F05"), merchantName));
        builder.add(new Tlv(new TlvTag("9F06"), merchantCategory));
        builder.add(new Tlv(new TlvTag("9F07"), countryCode));

        // Each number's decimal digits go to hexToBytes as text. parse reverses this by taking the
        // value's hex text and parsing it as decimal, so a floor limit of 5000 travels as the text
        // 5000 and comes back as 5000.
        builder.add(new Tlv(new TlvTag("9F08"), ByteUtil.hexToBytes(transactionLimit + "")));
        builder.add(new Tlv(new TlvTag("9F09"), ByteUtil.hexToBytes(floorLimit + "")));
        if (issuerData1 != 0) {
            builder.add(new Tlv(new TlvTag("9F10"), ByteUtil.hexToBytes(issuerData1 + "")));
        }
        if (issuerData2 != 0) {
            builder.add(new Tlv(new TlvTag("9F11"), ByteUtil.hexToBytes(issuerData2 + "")));
        }
        builder.add(new Tlv(new TlvTag("9F12"), ByteUtil.hexToBytes(maxTargetAmount + "")));
        builder.add(new Tlv(new TlvTag("9F13"), ByteUtil.hexToBytes(thresholdValue + "")));
        builder.add(new Tlv(new TlvTag("9F14"), ByteUtil.hexToBytes(tacLimit + "")));
        builder.add(new Tlv(new TlvTag("9F15"), ByteUtil.hexToBytes(extraData2 + "")));

        if (batchFlag) {
            builder.add(new Tlv(new TlvTag("9F17"), new byte[]{0x01}));
        }

        if (appData != null) {
            builder.add(new Tlv(new TlvTag("9F18"), appData));
        }

        if (extraData1 != null) {
            builder.add(new Tlv(new TlvTag("9F20"), extraData1));
        }

        if(extraData3 != null){
            builder.add(new Tlv(new TlvTag("9F21"), extraData3));
        }

        // 9F19: byte 0 is a bitmap telling which of the following bytes are set
        byte[] flags = new byte[20];

        // Byte 0 gets one bit per group: 0x01 for flags1Data from byte 1, 0x02 for byte 5, 0x04
        // for byte 6 and 0x08 for bytes 7 and 8; bytes 9 to 19 stay zero. With hasFlags1 and
        // flags4Present set, byte 0 becomes 0x09.
        if(hasFlags1){
            flags[0] = (byte) (flags[0] | 0x01);
            if(flags1Data != null){
                // Keep flags1Data to four bytes: parse reads only bytes 1 to 4 back, and byte 5
                // belongs to flags2Data. A null array leaves those bytes zero.
                System.arraycopy(flags1Data,0,flags,0x01,flags1Data.length);
            }
        }

        if (flags3Present) {
            flags[0] = (byte) (flags[0] | 0x02);
            if (flags2Data != null) {
                // When non-null, flags2Data must hold at least one byte.
                System.arraycopy(flags2Data, 0, flags, 0x05, 1); // 使用第一个字节
            }
        }

        if (flags2Present) {
            flags[0] = (byte) (flags[0] | 0x04);
            // Stored as 1 or 0; parse treats any non-zero byte as true.
            flags[6] = (byte) (flags3Value ? 1 : 0);
        }

        if(flags4Present){
            flags[0] = (byte)(flags[0] | 0x08);
            flags[7] = (byte) (flags4Value ? 1 : 0);
            flags[8] = (byte) (flags4Extra ? 1 : 0);
        }

        // 9F19 is written on every call, even when byte 0 is zero.
        builder.add(new Tlv(new TlvTag("9F19"), flags));

        byte[] data = builder.toByteArray();

        Logger.debug(getClass(), "AidKernel：" + ByteUtil.bytesToHex(data,0,data.length));

        return data;
    }


    public byte[] getAcquirerId() {
        return acquirerId;
    }

    /**
     * Reads one entry from hex text. 9F01, 9F02, 9F04 to 9F09 and 9F12 to 9F16 are used without a
     * null check and must be present; the other tags are optional.
     */
    public void parse(String taglist) {
        TlvParser parser = new TlvParser();
        TlvTree tree = parser.parse(ByteUtil.hexToBytes(taglist));

        this.setAcquirerId(tree.find(new TlvTag("9F01")).getValue());

        this.setAmountAuthorised(tree.find(new TlvTag("9F02")).getValue());

        // Only presence matters; the value of 9F03 is ignored.
        Tlv amountOtherTlv = tree.find(new TlvTag("9F03"));

        if (amountOtherTlv != null) {
            this.setHasAmountOther(true);
        } else {
            this.setHasAmountOther(false);
        }

        this.setAmountOther(tree.find(new TlvTag("9F04")).getValue());

        this.setMerchantId(tree.find(new TlvTag("9F16")).getValue());
        this.setMerchantName(tree.find(new TlvTag("9F05")).getValue());
        this.setMerchantCategory(tree.find(new TlvTag("9F06")).getValue());
        this.setCountryCode(tree.find(new TlvTag("9F07")).getValue());

        // getValueHex must yield decimal digits only, or Long.parseLong throws
        // NumberFormatException.
        this.setTransactionLimit(Long.parseLong(tree.find(new TlvTag("9F08")).getValueHex()));
        this.setFloorLimit(Long.parseLong(tree.find(new TlvTag("9F09")).getValueHex()));

        if (tree.find(new TlvTag("9F10")) != null) {
            this.setIssuerData1(Integer.parseInt(tree.find(new TlvTag("9F10")).getValueHex()));
        } else {
            this.setIssuerData1(0);
        }

        if (tree.find(new TlvTag("9F11")) != null) {
            this.setIssuerData2(Integer.parseInt(tree.find(new TlvTag("9F11")).getValueHex()));
        } else {
            this.setIssuerData2(0);
        }
        this.setMaxTargetAmount(Long.parseLong(tree.find(new TlvTag("9F12")).getValueHex()));

        this.setThresholdValue(Long.parseLong(tree.find(new TlvTag("9F13")).getValueHex()));

        this.setTacLimit(Long.parseLong(tree.find(new TlvTag("9F14")).getValueHex()));

        // 9F15 lands in extraData2 through setSecondaryLimit.
        this.setSecondaryLimit(Long.parseLong(tree.find(new TlvTag("9F15")).getValueHex()));

        if (tree.find(new TlvTag("9F17")) != null) {
            this.setBatchFlag(true);
        } else {
            this.setBatchFlag(false);
        }

        // When 9F18, 9F20 or 9F21 is absent, the field keeps its previous value instead of being
        // cleared.
        if (tree.find(new TlvTag("9F18")) != null) {
            this.appData = tree.find(new TlvTag("9F18")).getValue();
        }
        if (tree.find(new TlvTag("9F20")) != null) {
            this.extraData1 = tree.find(new TlvTag("9F20")).getValue();
        }

        if (tree.find(new TlvTag("9F21")) != null) {
            this.extraData3 = tree.find(new TlvTag("9F21")).getValue();
        }

        // A set bit restores its group. A clear bit leaves that group's fields as they were, and
        // only a missing 9F19 clears all four presence flags. The block must reach every offset a
        // set bit reads, up to byte 8 for bit 0x08.
        if (tree.find(new TlvTag("9F19")) != null) {
            byte[] data = tree.find(new TlvTag("9F19")).getValue();
            if ((data[0] & 0x01) == 0x01) {
                // Always four bytes from offset 1, whatever length was encoded.
                flags1Data = new byte[4];
                hasFlags1 = true;
                System.arraycopy(data, 0x01, flags1Data, 0, 0x04);
            }
            if ((data[0] & 0x02) == 0x02) {
                flags2Data = new byte[1];
                flags3Present = true;
                System.arraycopy(data, 0x05, flags2Data, 0, 1);
            }
            if ((data[0] & 0x04) == 0x04) {
                flags2Present = true;
                flags3Value = data[0x06] != 0x00;
            }
            if ((data[0] & 0x08) == 0x08) {
                flags4Present = true;
                flags4Value = data[0x07] != 0x00;
                flags4Extra = data[0x08] != 0x00;
            }
        } else {
            hasFlags1 = false;
            flags3Present = false;
            flags2Present = false;
            flags4Present = false;
        }

    }

    public void setFlags3Value(boolean flags3Value) {
        this.flags3Value = flags3Value;
    }

    public void setFlags4Value(boolean value){
      this.flags4Value = value;
    }

    /**
     * Stores into extraData2, which encode writes under 9F15.
     */
    public void setSecondaryLimit(long extraData2) {
        this.extraData2 = extraData2;
    }

    public void setTacLimit(long tacLimit) {
        this.tacLimit = tacLimit;
    }

    public void setThresholdValue(long thresholdValue) {
        this.thresholdValue = thresholdValue;
    }

    public void setAmountOther(byte[] amountOther) {
        this.amountOther = amountOther;
    }

    public void setMerchantId(byte[] merchantId) {
        this.merchantId = merchantId;
    }

    public void setMaxTargetAmount(long maxAmount) {
        this.maxTargetAmount = maxAmount;
    }

    public void setFlags2Data(byte[] flags2Data) {
        this.flags2Data = flags2Data;
    }


    public void setHasAmountOther(boolean hasAmountOther) {
        this.hasAmountOther = hasAmountOther;
    }

    public void setIssuerData2(int issuerData2) {
        this.issuerData2 = issuerData2;
    }

    public void setCountryCode(byte[] countryCode) {
        this.countryCode = countryCode;
    }

    public void setMerchantName(byte[] merchantName) {
        this.merchantName = merchantName;
    }

    public void setMerchantCategory(byte[] merchantCategory) {
        this.merchantCategory = merchantCategory;
    }

    /** The TAC online goes under 9F06, the tag the defaults fill with a 5-byte TAC. */
    public void setTacOnline(byte[] tacOnline) {
        setMerchantCategory(tacOnline);
    }

    public void setIssuerData1(int issuerData) {
        this.issuerData1 = issuerData;
    }

    public void setAppData(byte[] appData) {
        this.appData = appData;
    }

    public void setTransactionLimit(long transactionLimit) {
        this.transactionLimit = transactionLimit;
    }


    @Override
    public String toString() {
        // acquirerId must be set; it is shown as hex.
        return "[AID=" + ByteUtil.bytesToHex(acquirerId, 0, acquirerId.length) + "]";
    }


    /**
     * Stores into extraData3, which encode writes under 9F21.
     */
    public void setExtraData2(byte[] extraData2) {
        this.extraData3 = extraData2;
    }

    public void setFloorLimit(long floorLimit) {
        this.floorLimit = floorLimit;
    }

    /**
     * Reaches 9F19 only when setFlags1Present(true) has also been called.
     */
    public void setFlags1Data(byte[] flags1Data) {
        this.flags1Data = flags1Data;
    }

    public void setFlags4Extra(boolean flags4Extra) {
        this.flags4Extra = flags4Extra;
    }

    public void setAcquirerId(byte[] acquirerId) {
        this.acquirerId = acquirerId;
    }

    public void setAmountAuthorised(byte[] amountAuthorised) {
        this.amountAuthorised = amountAuthorised;
    }
}

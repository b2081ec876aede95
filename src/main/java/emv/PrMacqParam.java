/*
 * Holds one indexed key and its check value, and turns them into TLV bytes under tags 9F05, 9F06
 * and 9F07 or reads them back from hex text. toTlv writes only the fields that are set, and
 * fromTlv sets only the fields whose tags are present. ServicesParam nests these blocks inside its
 * own encoding.
 */
package emv;

import java.io.Serializable;
import common.ByteUtil;
import tlv.TlvBuilder;
import tlv.TlvParser;
import tlv.TlvTag;
import tlv.TlvTree;
import tlv.Tlv;

public class PrMacqParam implements Serializable {
	private byte index;
	private byte[] key;
	private byte[] kcv;

	private String bytesToString(byte[] bytes) {
		return bytes == null ? "null" : ByteUtil.bytesToHex(bytes, 0, bytes.length);
	}

	/**
	 * An index of zero counts as unset and is left out, so a zero index is never sent.
	 */
	public byte[] toTlv() {
		TlvBuilder builder = new TlvBuilder();
		if (index != 0)
			builder.add(new Tlv(new TlvTag("9F05"), new byte[] { index }));
		if (key != null)
			builder.add(new Tlv(new TlvTag("9F06"), key));
		if (kcv != null)
			builder.add(new Tlv(new TlvTag("9F07"), kcv));
		return builder.toByteArray();
	}
	public byte[] getKey() {
		return key;
	}


	/**
	 * Fields whose tags are absent keep their earlier values. An empty 9F05 value would throw on
	 * the [0] read.
	 */
	public void fromTlv(String tlv) {
		TlvParser parser = new TlvParser();
		TlvTree tree = parser.parse(ByteUtil.hexToBytes(tlv));
        if (tree.find(new TlvTag("9F05")) != null)
        	index=tree.find(new TlvTag("9F05")).getValue()[0];
        if (tree.find(new TlvTag("9F06")) != null)
        	key=tree.find(new TlvTag("9F06")).getValue();
        if (tree.find(new TlvTag("9F07")) != null)
        	kcv=tree.find(new TlvTag("9F07")).getValue();
	}
	@Override
	public String toString() {
		return "RuPayPRMacqParam [m_PRMacqIndex=" + index + ", m_PRMacqKey="
				+ bytesToString(key) + ", m_PRMacqKCV="
				+ bytesToString(kcv) + "]";
	}

}

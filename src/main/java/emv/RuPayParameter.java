/*
 * Packs seven flags, four amounts, an AID, a UI index and up to twenty service blocks into one TLV
 * byte array, and decodes the same layout from a hex string. encode writes the flags as a
 * seven-byte 01/00 bitmap under 9F01 and each number as its decimal digits handed to hexToBytes.
 * Each service that has a service id goes under its own tag from 9F08 up. decode looks each tag up
 * in the parsed tree and replaces every service slot, so the array holds no nulls afterwards.
 */
package emv;

import common.ByteUtil;
import java.io.Serializable;
import logging.Logger;
import tlv.Tlv;
import tlv.TlvBuilder;
import tlv.TlvParser;
import tlv.TlvTag;
import tlv.TlvTree;

public class RuPayParameter implements Serializable {
	private boolean flag1 = false; // 1
	private boolean flag2; // 2
	private boolean flag3; // 3
	private boolean flag4; // 4
	private boolean flag5; // 5
	private boolean flag6 = true;// 6
	private boolean flag7; // 7
	private int amountAuthorized; // 9F02
	private int amountOther; // 9F03
	private int transactionLimit; // 9F04
	private int offlineLimit; // 9F05
	private byte[] aid; // 9F06
	private int uiIndex = 0; // 9F07
	/**
	 * Slot i (0-based) maps to tag 9F followed by the byte 0x08+i, so the default twenty slots
	 * span 9F08 to 9F1B.
	 */
	private ServicesParam services[] = new ServicesParam[20]; // 9F08 onwards

	private void appendBit(boolean b, StringBuilder hex) {
		hex.append(b ? "01" : "00");
	}

	public byte[] encode() {
		TlvBuilder builder = new TlvBuilder();
		// Each flag adds one byte, 01 or 00, in the fixed order flag1 to flag7. decode reads them
		// back by position, two hex characters per flag.
		StringBuilder hexBitmap = new StringBuilder();
		appendBit(flag1, hexBitmap);
		appendBit(flag2, hexBitmap);
		appendBit(flag3, hexBitmap);
		appendBit(flag4, hexBitmap);
		appendBit(flag5, hexBitmap);
		appendBit(flag6, hexBitmap);
		appendBit(flag7, hexBitmap);
		builder.add(new Tlv(new TlvTag("9F01"), ByteUtil.hexToBytes(hexBitmap.toString())));

		// The decimal text is passed to hexToBytes as if it were hex, so 1500 gives the bytes 15
		// 00. decode undoes this by parsing the hex text back as a decimal int.
		builder.add(new Tlv(new TlvTag("9F02"), ByteUtil
				.hexToBytes(new StringBuilder(String.valueOf(amountAuthorized)).toString())));
		builder.add(new Tlv(new TlvTag("9F03"), ByteUtil
				.hexToBytes(new StringBuilder(String.valueOf(amountOther)).toString())));
		builder.add(new Tlv(new TlvTag("9F04"), ByteUtil
				.hexToBytes(new StringBuilder(String.valueOf(transactionLimit)).toString())));
		builder.add(new Tlv(new TlvTag("9F05"), ByteUtil
				.hexToBytes(new StringBuilder(String.valueOf(offlineLimit)).toString())));
		builder.add(new Tlv(new TlvTag("9F07"), ByteUtil
				.hexToBytes(new StringBuilder(String.valueOf(uiIndex)).toString())));

		if (aid != null) {
			builder.add(new Tlv(new TlvTag("9F06"), aid));
		}

		// Slots that are null or have no service id are skipped, which leaves gaps in the tag
		// sequence. decode looks each tag up on its own, so the gaps do no harm.
		for (int index = 1; index <= services.length; index++) {
			if (services[index - 1] != null
					&& services[index - 1].getServiceId() != null) {
				builder.add(new Tlv(new TlvTag(new byte[] {
						(byte) 0x9F,
						(byte) (0x08 + index - 1) }), services[index - 1]
						.encode()));
			}
		}
		byte[] result = builder.toByteArray();
		Logger.debug(getClass(), "RuPayParameter:"+ByteUtil.bytesToHex(result, 0, result.length));
		return result;
	}

	public void decode(String tlv) {
		TlvParser parser = new TlvParser();
		TlvTree tree = parser.parse(ByteUtil.hexToBytes(tlv));

		// Tags 9F01 to 9F05 must be present. find returns null for a missing tag, as the checks
		// further down show, and getValue or getHexValue on that null throws.
		byte[] v = tree.find(new TlvTag("9F01")).getValue();
		String s = ByteUtil.bytesToHex(v, 0, v.length);
		flag1 = s.substring(0, 2).equals("01") ? true : false;
		flag2 = s.substring(2, 4).equals("01") ? true : false;
		flag3 = s.substring(4, 6).equals("01") ? true : false;
		flag4 = s.substring(6, 8).equals("01") ? true : false;
		flag5 = s.substring(8, 10).equals("01") ? true : false;
		flag6 = s.substring(10, 12).equals("01") ? true : false;
		// A six-byte bitmap is accepted and leaves flag7 at its previous value. Fewer than six
		// bytes makes substring throw.
		if(s.length()>=14)
			flag7 = s.substring(12, 14).equals("01") ? true : false;

		amountAuthorized = Integer.parseInt(tree.find(new TlvTag("9F02"))
				.getHexValue());
		amountOther = Integer.parseInt(tree.find(new TlvTag("9F03"))
				.getHexValue());
		transactionLimit = Integer.parseInt(tree.find(new TlvTag("9F04"))
				.getHexValue());
		offlineLimit = Integer.parseInt(tree.find(new TlvTag("9F05"))
				.getHexValue());
		if (tree.find(new TlvTag("9F06")) != null)
			aid = tree.find(new TlvTag("9F06")).getValue();

		if (tree.find(new TlvTag("9F07")) != null)
			uiIndex = Integer.parseInt(tree
					.find(new TlvTag("9F07")).getHexValue());

		// Each slot gets a fresh ServicesParam even when its tag is absent. Such a slot ends with
		// a null service id, so encode skips it again.
		for (int index = 1; index <= services.length; index++) {
			Tlv tv = tree.find(new TlvTag(new byte[] {
					(byte) 0x9F,
					(byte) (0x08 + index - 1) }));
			services[index - 1] = new ServicesParam();
			if (tv != null) {
				services[index - 1].decode(tv.getHexValue());
			}
		}
	}

	public void setFlag4(boolean flag4) {
		this.flag4 = flag4;
	}

	public void setFlag2(boolean flag2) {
		this.flag2 = flag2;
	}

	public void setFlag3(boolean flag3) {
		this.flag3 = flag3;
	}

	public void setAmountOther(int amountOther) {
		this.amountOther = amountOther;
	}

	public void setTransactionLimit(int transactionLimit) {
		this.transactionLimit = transactionLimit;
	}

	public void setFlag5(boolean flag5) {
		this.flag5 = flag5;
	}

	public void setOfflineLimit(int offlineLimit) {
		this.offlineLimit = offlineLimit;
	}

	public void setUiIndex(int uiIndex) {
		this.uiIndex = uiIndex;
	}

	/**
	 * The array is stored as given. encode and decode both loop over its own length, so a
	 * different size changes how many service tags are written or read.
	 */
	public void setServices(ServicesParam[] services) {
		this.services = services;
	}

}

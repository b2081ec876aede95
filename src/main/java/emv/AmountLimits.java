/*
 * Holds one set of amount limits and options and converts it between TLV bytes and a hex string:
 * encode produces the bytes, and parse reads them back into the fields. Tag 9F01 is always
 * written. Tags 9F02 to 9F05 are written only when their field carries a value. 9F07 and 9F09 are
 * written only together with 9F06 and 9F08 respectively. The three amounts are packed as twelve
 * decimal digits, so parse gets the same number back by reading the hex text as a decimal number.
 */
package emv;

import java.io.Serializable;
import tlv.Tlv;
import tlv.TlvBuilder;
import tlv.TlvParser;
import tlv.TlvTag;
import tlv.TlvTree;
import util.ByteUtil;

public class AmountLimits implements Serializable
{
	private boolean flag;
	private String extraData;
	// 0xffffffff (-1) marks a limit that is not sent
	private long amountLimit03;
	private long amountLimit04;
	private long amountLimit05;
	private boolean enabled06;
	private boolean value07 = true;
	private boolean enabled08;
	private boolean value09 = true;

	public byte[] encode()
	{
		TlvBuilder builder = new TlvBuilder();

		Tlv tlv = this.flag ? new Tlv(new TlvTag("9F01"), ByteUtil.hexToBytes("01")) : new Tlv(new TlvTag("9F01"), ByteUtil.hexToBytes("00"));
		builder.add(tlv);

		if(extraData != null)
		{
			tlv = new Tlv(new TlvTag("9F02"), extraData.getBytes());
			builder.add(tlv);
		}

		// 0xffffffff is the int -1, widened here to long -1, so only a limit equal to -1 is
		// skipped. For example, 12345 is formatted as 000000012345 and packed into the six bytes
		// 00 00 00 01 23 45.
		if(amountLimit03 != 0xffffffff)
		{
			tlv = new Tlv(new TlvTag("9F03"), ByteUtil.hexToBytes(String.format("%012d", amountLimit03)));
			builder.add(tlv);
		}

		if(amountLimit04 != 0xffffffff)
		{
			tlv = new Tlv(new TlvTag("9F04"), ByteUtil.hexToBytes(String.format("%012d", amountLimit04)));
			builder.add(tlv);
		}

		if(amountLimit05 != 0xffffffff)
		{
			tlv = new Tlv(new TlvTag("9F05"), ByteUtil.hexToBytes(String.format("%012d", amountLimit05)));
			builder.add(tlv);
		}

		if(enabled06)
		{
			tlv = new Tlv(new TlvTag("9F06"), ByteUtil.hexToBytes("01"));
			builder.add(tlv);

			tlv = value07 ? new Tlv(new TlvTag("9F07"), ByteUtil.hexToBytes("01")) : new Tlv(new TlvTag("9F07"), ByteUtil.hexToBytes("00"));
			builder.add(tlv);
		}

		if(enabled08)
		{
			tlv = new Tlv(new TlvTag("9F08"), ByteUtil.hexToBytes("01"));
			builder.add(tlv);

			tlv = value09 ? new Tlv(new TlvTag("9F09"), ByteUtil.hexToBytes("01")) : new Tlv(new TlvTag("9F09"), ByteUtil.hexToBytes("00"));
			builder.add(tlv);
		}

		return builder.build();
	}

	public void parse(String data)
	{
		TlvParser parser = new TlvParser();
		TlvTree tree = parser.parse(ByteUtil.hexToBytes(data));

		// 9F01
		Tlv tlv = tree.find(new TlvTag("9F01"));
		byte[] bytes = tlv.getValue();
		String value = ByteUtil.bytesToHex(bytes, 0, bytes.length);
		// Only the first byte of 9F01 is used, and only the exact byte 01 gives true.
		flag = value.substring(0, 2).equals("01") ? true : false;

		// When 9F02 is absent, extraData keeps whatever value it held before this call.
		if(tree.find(new TlvTag("9F02")) != null)
		{
			tlv = tree.find(new TlvTag("9F02"));
			extraData = tlv.getStringValue();
		}

		// The hex text of the value is read as a decimal number, which undoes the packing in
		// encode: bytes 00 00 00 01 23 45 give 12345. An absent tag resets the field to -1, so a
		// later encode leaves it out.
		if(tree.find(new TlvTag("9F03")) != null)
		{
			tlv = tree.find(new TlvTag("9F03"));
			amountLimit03 = Long.parseLong(tlv.getHexValue());
		}
		else
			amountLimit03 = 0xffffffff;

		if(tree.find(new TlvTag("9F04")) != null)
		{
			tlv = tree.find(new TlvTag("9F04"));
			amountLimit04 = Long.parseLong(tlv.getHexValue());
		}
		else
			amountLimit04 = 0xffffffff;

		if(tree.find(new TlvTag("9F05")) != null)
		{
			tlv = tree.find(new TlvTag("9F05"));
			amountLimit05 = Long.parseLong(tlv.getHexValue());
		}
		else
			amountLimit05 = 0xffffffff;

		if(tree.find(new TlvTag("9F06")) != null)
		{
			enabled06 = true;

			// 9F07 is read only when 9F06 is present, mirroring encode. When 9F06 is absent,
			// value07 keeps its previous value, which is true for a new object.
			tlv = tree.find(new TlvTag("9F07"));
			if(tlv.getIntValue() == 0x01)
				value07 = true;
			else
				value07 = false;
		}
		else
			enabled06 = false;

		if(tree.find(new TlvTag("9F08")) != null)
		{
			enabled08 = true;

			tlv = tree.find(new TlvTag("9F09"));
			if(tlv.getIntValue() == 0x01)
				value09 = true;
			else
				value09 = false;
		}
		else
			enabled08 = false;
	}

	public void setFlag(boolean flag)
	{
		this.flag = flag;
	}

	/**
	 * The int argument widens to long, so passing -1 marks this limit as not sent; the same holds
	 * for the other two setters.
	 */
	public void setAmountLimit04(int amountLimit04)
	{
		this.amountLimit04 = amountLimit04;
	}

	public void setAmountLimit05(int amountLimit05)
	{
		this.amountLimit05 = amountLimit05;
	}

	public void setAmountLimit03(int amountLimit03)
	{
		this.amountLimit03 = amountLimit03;
	}

}

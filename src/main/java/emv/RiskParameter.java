/*
 * Holds nine one-byte flags and four int values mapped to TLV tags 9F01 to 9F05. encode writes the
 * flags as one byte each and hands the numbers to TlvBuilder.addInt. parse reads each number back
 * by taking the value's hex text as a decimal number through Integer.parseInt. All five tags are
 * written on every encode and are read without null checks on every parse.
 */
package emv;

import java.io.Serializable;
import tlv.ByteUtil;
import tlv.Tlv;
import tlv.TlvBuilder;
import tlv.TlvParser;
import tlv.TlvTag;
import tlv.TlvTree;

public class RiskParameter implements Serializable
{
	private boolean flag01;
	private int value02;
	private boolean flag02;
	private int value03;
	private boolean flag03;
	private boolean flag04;
	private boolean flag05;
	private int value04;
	private int value05;
	private boolean flag06;
	private boolean flag07;
	private boolean flag08;
	private boolean flag09;

	// each flag becomes one byte: 01 when set, 00 otherwise
	private void appendBit(boolean flag, StringBuilder sb)
	{
		sb.append(flag == true ? "01" : "00");
	}

	public byte[] encode()
	{
		TlvBuilder builder = new TlvBuilder();
		StringBuilder sb = new StringBuilder();

		// The call order fixes each flag's byte position in 9F01, matching the offsets parse
		// reads.
		appendBit(flag01, sb);
		appendBit(flag02, sb);
		appendBit(flag03, sb);
		appendBit(flag04, sb);
		appendBit(flag05, sb);
		appendBit(flag06, sb);
		appendBit(flag07, sb);
		appendBit(flag08, sb);
		appendBit(flag09, sb);

		builder.add(new Tlv(new TlvTag("9F01"), ByteUtil.hexToBytes(sb.toString())));
		// All four values are always written, including zero.
		builder.addInt(new TlvTag("9F02"), value02);
		builder.addInt(new TlvTag("9F03"), value03);
		builder.addInt(new TlvTag("9F04"), value04);
		builder.addInt(new TlvTag("9F05"), value05);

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
		// Needs at least 9 bytes in 9F01, or substring throws; only the exact byte 01 gives true.
		// The four numbers after the flags are each read from their own tag, which must be
		// present.
		flag01 = value.substring(0, 2).equals("01") ? true : false;
		flag02 = value.substring(2, 4).equals("01") ? true : false;
		flag03 = value.substring(4, 6).equals("01") ? true : false;
		flag04 = value.substring(6, 8).equals("01") ? true : false;
		flag05 = value.substring(8, 10).equals("01") ? true : false;
		flag06 = value.substring(10, 12).equals("01") ? true : false;
		flag07 = value.substring(12, 14).equals("01") ? true : false;
		flag08 = value.substring(14, 16).equals("01") ? true : false;
		flag09 = value.substring(16, 18).equals("01") ? true : false;

		// 9F02
		this.value02 = Integer.parseInt(tree.find(new TlvTag("9F02")).getHexValue());
		// 9F03
		this.value03 = Integer.parseInt(tree.find(new TlvTag("9F03")).getHexValue());
		// 9F04
		this.value04 = Integer.parseInt(tree.find(new TlvTag("9F04")).getHexValue());
		// 9F05
		this.value05 = Integer.parseInt(tree.find(new TlvTag("9F05")).getHexValue());
	}

	public void setFlag03(boolean flag03)
	{
		this.flag03 = flag03;
	}

	public void setFlag01(boolean flag01)
	{
		this.flag01 = flag01;
	}

	public void setFlag02(boolean flag02)
	{
		this.flag02 = flag02;
	}

	public void setFlag06(boolean flag06)
	{
		this.flag06 = flag06;
	}

	public void setFlag08(boolean flag08)
	{
		this.flag08 = flag08;
	}

	public void setValue03(int value03)
	{
		this.value03 = value03;
	}

	public void setValue04(int value04)
	{
		this.value04 = value04;
	}

	public void setFlag04(boolean flag04)
	{
		this.flag04 = flag04;
	}

	public void setValue02(int value02)
	{
		this.value02 = value02;
	}

	public void setValue05(int value05)
	{
		this.value05 = value05;
	}

	public void setFlag05(boolean flag05)
	{
		this.flag05 = flag05;
	}

	public void setFlag09(boolean flag09)
	{
		this.flag09 = flag09;
	}

}

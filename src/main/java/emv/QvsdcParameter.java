/*
 * Builds and reads a quick payment parameter block. Nineteen one-byte flags go under 9F01, four
 * nested QvsdcRiskParam blocks under 9F02 to 9F05, and sixteen AmountLimits blocks under 9F06 to
 * 9F15. encode writes every part without checks, so all four risk parameters and every limit slot
 * must be filled by setters or parse first. A successful parse fills each slot again, creating an
 * empty AmountLimits where a tag is missing, so it leaves no part null.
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

public class QvsdcParameter implements Serializable
{
	// 9F01
	private boolean flag01 = true;
	private boolean flag02 = true;
	private boolean flag03 = false;
	private boolean flag04 = false;
	private boolean flag05 = true;
	private boolean flag06 = true;
	private boolean flag07 = false;
	private boolean flag08 = false;
	private boolean flag09 = true;
	private boolean flag10 = true;
	private boolean flag11 = true;
	private boolean flag12 = true;
	private boolean flag13 = true;
	private boolean flag14 = true;
	private boolean flag15 = false;
	private boolean flag16 = false;
	private boolean flag17 = false;
	private boolean flag18 = true;
	private boolean flag19 = true;

	// 9F02: Quick VSDC Risk Parameter 1
	private QvsdcRiskParam riskParam1;
	// 9F03: Quick VSDC Risk Parameter 2
	private QvsdcRiskParam riskParam2;
	// 9F04: Quick VSDC Risk Parameter 3
	private QvsdcRiskParam riskParam3;
	// 9F05: Quick VSDC Risk Parameter 4
	private QvsdcRiskParam riskParam4;

	private AmountLimits[] limits;

	public QvsdcParameter()
	{
		// Slots start as null. encode calls encode on each slot, so all sixteen must be filled
		// through setLimits or parse before encoding.
		limits = new AmountLimits[16];
	}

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
		appendBit(flag10, sb);
		appendBit(flag11, sb);
		appendBit(flag12, sb);
		appendBit(flag13, sb);
		appendBit(flag14, sb);
		appendBit(flag15, sb);
		appendBit(flag16, sb);
		appendBit(flag17, sb);
		appendBit(flag18, sb);
		appendBit(flag19, sb);

		// 9F01
		builder.add(new Tlv(new TlvTag("9F01"), ByteUtil.hexToBytes(sb.toString())));
		// 9F02
		builder.add(new Tlv(new TlvTag("9F02"), this.riskParam1.encode()));
		// 9F03
		builder.add(new Tlv(new TlvTag("9F03"), this.riskParam2.encode()));
		// 9F04
		builder.add(new Tlv(new TlvTag("9F04"), this.riskParam3.encode()));
		// 9F05
		builder.add(new Tlv(new TlvTag("9F05"), this.riskParam4.encode()));

		// 9F06~9F15
		for(int i = 1; i <= this.limits.length; i++)
		{
			// Slot i-1 goes under tag 9F(0x06+i-1): slot 0 under 9F06 and slot 15 under 9F15. The
			// loop follows limits.length, so an array of another length from setLimits writes a
			// different tag range.
			TlvTag tag = new TlvTag(new byte[] { (byte) 0x9F, (byte) (0x06 + i - 1) });
			// An empty AmountLimits holds 0 in its amounts, not the -1 that marks them absent, so
			// it still writes 9F01 plus zero amounts under 9F03 to 9F05.
			byte[] bb = this.limits[i - 1].encode();
			builder.add(new Tlv(tag, bb));
		}

		byte[] bb = builder.build();
		Logger.debug(this.getClass(), "QvsdcParameter:" + ByteUtil.bytesToHex(bb, 0, bb.length));
		return bb;
	}

	public void parse(String data)
	{
		TlvParser parser = new TlvParser();
		TlvTree tree = parser.parse(ByteUtil.hexToBytes(data));

		// 9F01
		Tlv tlv = tree.find(new TlvTag("9F01"));
		byte[] bytes = tlv.getValue();
		String value = ByteUtil.bytesToHex(bytes, 0, bytes.length);
		// The first 17 flags need at least 17 bytes in 9F01, or substring throws; only the exact
		// byte 01 counts as true.
		flag01 = value.substring(0, 2).equals("01") ? true : false;
		flag02 = value.substring(2, 4).equals("01") ? true : false;
		flag03 = value.substring(4, 6).equals("01") ? true : false;
		flag04 = value.substring(6, 8).equals("01") ? true : false;
		flag05 = value.substring(8, 10).equals("01") ? true : false;
		flag06 = value.substring(10, 12).equals("01") ? true : false;
		flag07 = value.substring(12, 14).equals("01") ? true : false;
		flag08 = value.substring(14, 16).equals("01") ? true : false;
		flag09 = value.substring(16, 18).equals("01") ? true : false;
		flag10 = value.substring(18, 20).equals("01") ? true : false;
		flag11 = value.substring(20, 22).equals("01") ? true : false;
		flag12 = value.substring(22, 24).equals("01") ? true : false;
		flag13 = value.substring(24, 26).equals("01") ? true : false;
		flag14 = value.substring(26, 28).equals("01") ? true : false;
		flag15 = value.substring(28, 30).equals("01") ? true : false;
		flag16 = value.substring(30, 32).equals("01") ? true : false;
		flag17 = value.substring(32, 34).equals("01") ? true : false;
		// the last two flags are optional
		if(value.length() > 34)
		{
			// With exactly 17 bytes, the hex string is 34 characters long, so these two lines are
			// skipped and flag18 and flag19 keep their previous values, which are true on a new
			// object.
			flag18 = value.substring(34, 36).equals("01") ? true : false;
			flag19 = value.substring(36, 38).equals("01") ? true : false;
		}

		// 9F02
		this.riskParam1 = new QvsdcRiskParam();
		// All four risk tags are required, because each value is read without a null check; each
		// nested block is parsed from its own hex text.
		tlv = tree.find(new TlvTag("9F02"));
		String bb = tlv.getHexValue();
		this.riskParam1.parse(bb);

		// 9F03
		this.riskParam2 = new QvsdcRiskParam();
		tlv = tree.find(new TlvTag("9F03"));
		bb = tlv.getHexValue();
		this.riskParam2.parse(bb);

		// 9F04
		this.riskParam3 = new QvsdcRiskParam();
		tlv = tree.find(new TlvTag("9F04"));
		bb = tlv.getHexValue();
		this.riskParam3.parse(bb);

		// 9F05
		this.riskParam4 = new QvsdcRiskParam();
		tlv = tree.find(new TlvTag("9F05"));
		bb = tlv.getHexValue();
		this.riskParam4.parse(bb);

		// 9F06~9F15
		for(int i = 1; i <= this.limits.length; i++)
		{
			// This uses the same slot-to-tag mapping as encode, in reverse: tag 9F06 fills slot 0.
			TlvTag tag = new TlvTag(new byte[] { (byte) 0x9F, (byte) (0x06 + i - 1) });
			tlv = tree.find(tag);
			if(tlv != null)
			{
				this.limits[i - 1] = new AmountLimits();
				this.limits[i - 1].parse(tlv.getHexValue());
			}
			else
			{
				// A missing tag still gets an empty object, so encode never meets a null slot
				// after parse.
				this.limits[i - 1] = new AmountLimits();
			}
		}
	}

	public QvsdcRiskParam getRiskParam1()
	{
		return riskParam1;
	}

	public void setLimits(AmountLimits[] limits)
	{
		this.limits = limits;
	}

	public void setRiskParam2(QvsdcRiskParam riskParam2)
	{
		this.riskParam2 = riskParam2;
	}

	public void setRiskParam3(QvsdcRiskParam riskParam3)
	{
		this.riskParam3 = riskParam3;
	}

	public void setRiskParam1(QvsdcRiskParam riskParam1)
	{
		this.riskParam1 = riskParam1;
	}

	public void setRiskParam4(QvsdcRiskParam riskParam4)
	{
		this.riskParam4 = riskParam4;
	}
}

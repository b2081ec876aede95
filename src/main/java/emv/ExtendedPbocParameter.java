/*
 * Packs an extended parameter set into TLV bytes and reads it back from a hex string. Twenty-one
 * flags form the fixed 9F01 value, one byte each. An optional nested RiskParameter goes under
 * 9F02, three optional raw byte blocks under 9F03 to 9F05, and ProfileParameter entries under
 * consecutive tags starting at 9F10. encode skips any part that is null. parse rebuilds riskParam
 * and records on every call but leaves the raw blocks untouched when their tags are absent.
 */
package emv;

import java.io.Serializable;
import tlv.ByteUtil;
import tlv.Tlv;
import tlv.TlvBuilder;
import tlv.TlvParser;
import tlv.TlvTag;
import tlv.TlvTree;

public class ExtendedPbocParameter implements Serializable
{
	// 9F01
	private boolean flag01;
	private boolean flag02;
	private boolean flag03;
	private boolean flag04;
	private boolean flag05;
	private boolean flag06;
	private boolean flag07;
	private boolean flag08;
	private boolean flag09;
	private boolean flag10;
	private boolean flag11;
	private boolean flag12;
	private boolean flag13;
	private boolean flag14;
	private boolean flag15;
	private boolean flag16;
	private boolean flag17;
	private boolean flag18;
	private boolean flag19;
	private boolean flag20;
	private boolean flag21;
	// 9F02
	private RiskParameter riskParam;

	// 9F03
	private byte[] tag9F03Data;
	private byte[] tag9F04Data;
	private byte[] tag9F05Data;
	// 9F10 onwards, one tag per entry
	private ProfileParameter[] records;

	// each flag becomes one byte: 01 when set, 00 otherwise
	private void appendBit(boolean flag, StringBuilder sb)
	{
		sb.append(flag == true ? "01" : "00");
	}

	public byte[] encode()
	{
		TlvBuilder builder = new TlvBuilder();

		StringBuilder sb = new StringBuilder();
		// The order of these calls is the layout of 9F01: each flag is identified only by its byte
		// position, and parse reads the same positions back.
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
		appendBit(flag20, sb);
		appendBit(flag21, sb);

		Tlv tlv = new Tlv(new TlvTag("9F01"), ByteUtil.hexToBytes(sb.toString()));
		builder.add(tlv);

		if(riskParam != null)
		{
			// The risk parameter is encoded as its own TLV sequence, and that whole sequence
			// becomes the value of 9F02.
			tlv = new Tlv(new TlvTag("9F02"), riskParam.encode());
			builder.add(tlv);
		}

		// The three raw blocks are written exactly as stored, and only when set.
		if(tag9F03Data != null)
		{
			tlv = new Tlv(new TlvTag("9F03"), tag9F03Data);
			builder.add(tlv);
		}
		if(tag9F04Data != null)
		{
			tlv = new Tlv(new TlvTag("9F04"), tag9F04Data);
			builder.add(tlv);
		}
		if(tag9F05Data != null)
		{
			tlv = new Tlv(new TlvTag("9F05"), tag9F05Data);
			builder.add(tlv);
		}

		// 9F10 onwards
		if(records != null)
		{
			// Index i counts from 1, so slot i-1 is written under tag 9F(0x10+i-1): slot 0 goes
			// under 9F10 and slot 3 under 9F13. A null slot is skipped without shifting later
			// tags, so each entry keeps its own tag.
			for(int i = 1; i <= records.length; i++)
			{
				if(records[i - 1] != null)
				{
					tlv = new Tlv(new TlvTag(new byte[] { (byte) 0x9f, (byte) (0x10 + i - 1) }), records[i - 1].buildTlv());
					builder.add(tlv);
				}
			}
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

		// Each flag is the two hex characters at offset 2n. If the 9F01 value holds fewer than 21
		// bytes, substring throws StringIndexOutOfBoundsException. Only the exact byte 01 counts
		// as true.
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
		flag18 = value.substring(34, 36).equals("01") ? true : false;
		flag19 = value.substring(36, 38).equals("01") ? true : false;
		flag20 = value.substring(38, 40).equals("01") ? true : false;
		flag21 = value.substring(40, 42).equals("01") ? true : false;

		// 9F02
		riskParam = new RiskParameter();
		// riskParam is replaced by a new object before the lookup, so after parse it is never
		// null, even when 9F02 is absent and its fields stay at their defaults.
		if(tree.find(new TlvTag("9F02")) != null)
		{
			tlv = tree.find(new TlvTag("9F02"));
			String bb = tlv.getHexValue();
			riskParam.parse(bb);
		}
		// Each raw block is overwritten only when its tag is present; otherwise it keeps the value
		// from a setter or an earlier parse.
		if(tree.find(new TlvTag("9F03")) != null)
		{
			tlv = tree.find(new TlvTag("9F03"));
			byte[] bb = tlv.getValue();
			tag9F03Data = bb;
		}

		if(tree.find(new TlvTag("9F04")) != null)
		{
			tlv = tree.find(new TlvTag("9F04"));
			byte[] bb = tlv.getValue();
			tag9F04Data = bb;
		}

		if(tree.find(new TlvTag("9F05")) != null)
		{
			tlv = tree.find(new TlvTag("9F05"));
			byte[] bb = tlv.getValue();
			tag9F05Data = bb;
		}

		// 9F10~9F13
		records = new ProfileParameter[4];
		// The array is always rebuilt with four slots, so only tags 9F10 to 9F13 are read. A
		// missing tag leaves its slot null, which encode then skips.
		for(int i = 1; i <= records.length; i++)
		{
			tlv = tree.find(new TlvTag(new byte[] { (byte) 0x9f, (byte) (0x10 + i - 1) }));
			if(tlv != null)
			{
				String bb = tlv.getHexValue();
				records[i - 1] = new ProfileParameter();
				records[i - 1].load(bb);
			}
		}
	}

	public void setTag9F04Data(byte[] data)
	{
		tag9F04Data = data;
	}

	public void setTag9F05Data(byte[] data)
	{
		tag9F05Data = data;
	}

	/**
	 * The array is stored as given; its length decides how many consecutive tags from 9F10 encode
	 * walks.
	 */
	public void setRecords(ProfileParameter[] records)
	{
		this.records = records;
	}

	public void setTag9F03Data(byte[] data)
	{
		tag9F03Data = data;
	}

	public void setFlag03(boolean flag03)
	{
		this.flag03 = flag03;
	}

	public void setFlag04(boolean flag04)
	{
		this.flag04 = flag04;
	}

	public void setRiskParam(RiskParameter param)
	{
		this.riskParam = param;
	}

	public void setFlag21(boolean flag21)
	{
		this.flag21 = flag21;
	}

	public void setFlag11(boolean flag11)
	{
		this.flag11 = flag11;
	}

	public void setFlag12(boolean flag12)
	{
		this.flag12 = flag12;
	}

	public void setFlag20(boolean flag20)
	{
		this.flag20 = flag20;
	}

	public void setFlag08(boolean flag08)
	{
		this.flag08 = flag08;
	}

	public void setFlag18(boolean flag18)
	{
		this.flag18 = flag18;
	}

	public void setFlag02(boolean flag02)
	{
		this.flag02 = flag02;
	}

	public void setFlag01(boolean flag01)
	{
		this.flag01 = flag01;
	}

	public void setFlag17(boolean flag17)
	{
		this.flag17 = flag17;
	}

	public void setFlag13(boolean flag13)
	{
		this.flag13 = flag13;
	}

	public void setFlag10(boolean flag10)
	{
		this.flag10 = flag10;
	}

	public void setFlag14(boolean flag14)
	{
		this.flag14 = flag14;
	}

	public void setFlag05(boolean flag05)
	{
		this.flag05 = flag05;
	}

	public void setFlag07(boolean flag07)
	{
		this.flag07 = flag07;
	}

	public void setFlag09(boolean flag09)
	{
		this.flag09 = flag09;
	}

	public void setFlag15(boolean flag15)
	{
		this.flag15 = flag15;
	}

	public void setFlag06(boolean flag06)
	{
		this.flag06 = flag06;
	}

	public void setFlag16(boolean flag16)
	{
		this.flag16 = flag16;
	}

	public void setFlag19(boolean flag19)
	{
		this.flag19 = flag19;
	}

}

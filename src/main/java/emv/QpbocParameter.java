/*
 * Holds a quick-payment parameter set and converts it to TLV bytes and back from hex: eleven
 * one-byte flags go under 9F01 and a QvsdcRiskParam is nested under 9F02. The flag defaults give a
 * new object a fixed 9F01 value. riskParam, however, must be set or parsed before encode, which
 * uses it without a check. encode also logs the finished bytes as hex at debug level.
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

public class QpbocParameter implements Serializable
{
	// 9F01
	private boolean flag01 = false;
	private boolean flag02 = true;
	private boolean flag03 = false;
	private boolean flag04 = false;
	private boolean flag05 = true;
	private boolean flag06 = true;
	private boolean flag07 = false;
	private boolean flag08 = true;
	private boolean flag09 = true;
	private boolean flag10 = true;
	private boolean flag11 = true;

	// 9F02
	private QvsdcRiskParam riskParam;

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

		Tlv tlv = new Tlv(new TlvTag("9F01"), ByteUtil.hexToBytes(sb.toString()));
		builder.add(tlv);

		// This part has no null guard, so a null riskParam throws NullPointerException here.
		tlv = new Tlv(new TlvTag("9F02"), riskParam.encode());
		builder.add(tlv);
		byte[] bytes = builder.build();
		Logger.debug(this.getClass(), "QpbocParameter:" + ByteUtil.bytesToHex(bytes, 0, bytes.length));
		return bytes;
	}

	public void parse(String data)
	{
		TlvParser parser = new TlvParser();
		TlvTree tree = parser.parse(ByteUtil.hexToBytes(data));

		// 9F01
		Tlv tlv = tree.find(new TlvTag("9F01"));
		byte[] bytes = tlv.getValue();
		String value = ByteUtil.bytesToHex(bytes, 0, bytes.length);

		// Needs at least 11 bytes in 9F01, or substring throws; only the exact byte 01 gives true.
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
		riskParam = new QvsdcRiskParam();
		// 9F02 must be present in the input, because its value is read without a null check.
		tlv = tree.find(new TlvTag("9F02"));
		String bb = tlv.getHexValue();
		riskParam.parse(bb);
	}

	public QvsdcRiskParam getRiskParam()
	{
		return riskParam;
	}

	public void setRiskParam(QvsdcRiskParam riskParam)
	{
		this.riskParam = riskParam;
	}
}

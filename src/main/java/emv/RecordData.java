/*
 * Holds one record of three raw byte values and converts it to and from a TLV sequence under tags
 * 9F01, 9F02 and 9F03. encode always writes all three tags in that order, and parse expects all
 * three in its hex input.
 */
package emv;

import java.io.Serializable;
import tlv.Tlv;
import tlv.TlvBuilder;
import tlv.TlvParser;
import tlv.TlvTag;
import tlv.TlvTree;
import util.ByteUtil;

/**
 * 一条记录
 *
 */
public class RecordData implements Serializable
{
	private byte[] tag9F01Data;
	private byte[] tag9F02Data;
	private byte[] tag9F03Data;

	public byte[] encode()
	{
		TlvBuilder builder = new TlvBuilder();

		Tlv tlv = new Tlv(new TlvTag("9F01"), tag9F01Data);
		builder.add(tlv);

		tlv = new Tlv(new TlvTag("9F02"), tag9F02Data);
		builder.add(tlv);
		
		tlv = new Tlv(new TlvTag("9F03"), tag9F03Data);
		builder.add(tlv);
		
		return builder.build();
	}

	public void parse(String data)
	{
		TlvParser parser = new TlvParser();
		// Each tag's raw bytes are stored through the setters, replacing earlier data. Each lookup
		// is used without a null check, so every tag must be present.
		TlvTree tree = parser.parse(ByteUtil.hexToBytes(data));

		// 9F01
		setTag9F01Data(tree.find(new TlvTag("9F01")).getValue());
		// 9F02
		setTag9F02Data(tree.find(new TlvTag("9F02")).getValue());
		// 9F03
		setTag9F03Data(tree.find(new TlvTag("9F03")).getValue());
	}

	public void setTag9F02Data(byte[] tag9F02Data)
	{
		this.tag9F02Data = tag9F02Data;
	}

	public void setTag9F01Data(byte[] tag9F01Data)
	{
		this.tag9F01Data = tag9F01Data;
	}

	public void setTag9F03Data(byte[] tag9F03Data)
	{
		this.tag9F03Data = tag9F03Data;
	}

}

/*
 * Keeps an ordered list of RecordData and encodes it as a sequence of 9F06 TLVs, each wrapping one
 * record's own encoding. parse reverses this by decoding every 9F06 found in a hex string.
 */
package emv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import tlv.Tlv;
import tlv.TlvBuilder;
import tlv.TlvParser;
import tlv.TlvTag;
import tlv.TlvTree;
import util.ByteUtil;

public class RecordList implements Serializable
{
	// 记录组
	private List<RecordData> records;

	public RecordList()
	{
		records = new ArrayList<RecordData>();
	}

	public void addRecord(RecordData record)
	{
		// Null records are refused here, because encode calls encode on every entry.
		Objects.requireNonNull(record);
		records.add(record);
	}

	public List<RecordData> getRecords()
	{
		return records;
	}

	public byte[] encode()
	{
		TlvBuilder builder = new TlvBuilder();

		for(int i = 0; i < records.size(); i++)
		{
			// Every record uses the same tag, 9F06, so only the order in the list tells records
			// apart.
			Tlv tlv = new Tlv(new TlvTag("9F06"), records.get(i).encode());
			builder.add(tlv);
		}

		return builder.build();
	}

	public List<RecordData> parse(String data)
	{
		// parse replaces the list contents instead of appending, and returns the same live list
		// that getRecords exposes.
		records.clear();

		TlvParser parser = new TlvParser();
		TlvTree tree = parser.parse(ByteUtil.hexToBytes(data));

		List<Tlv> list = tree.findAll(new TlvTag("9F06"));
		for(Tlv tlv : list)
		{
			RecordData record = new RecordData();
			record.parse(tlv.getHexValue());
			records.add(record);
		}
		return records;
	}
}

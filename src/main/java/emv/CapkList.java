/*
 * Keeps a list of CapkRecord keys and converts it to and from TLV, with each record wrapped under
 * tag 9F06. Records are matched by the pair of key index and RID, compared as hex text without
 * regard to case.
 */
package emv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import tlv.HexUtil;
import tlv.Tlv;
import tlv.TlvBuilder;
import tlv.TlvParser;
import tlv.TlvTag;
import tlv.TlvTree;
import util.ByteUtil;

public class CapkList implements Serializable {

	private List<CapkRecord> records = new ArrayList<CapkRecord>();
	
	public void add(CapkRecord record) {
		Objects.requireNonNull(record);
		records.add(record);
	}

	public List<CapkRecord> getRecords() {
		return records;
	}
	
	public byte[] encode() {
		TlvBuilder builder = new TlvBuilder(100 * 1024);
		for (int idx = 0; idx < records.size(); ++idx) {
			builder.add(new Tlv(new TlvTag("9F06"), records.get(idx).encode()));
		}
		return builder.toByteArray();
	}
	
	/**
	 * Removes only the first record with both the same index and the same RID and returns 0;
	 * returns -1 when none matches.
	 */
	public int remove(CapkRecord record) {
		Objects.requireNonNull(record);
		for (int idx = 0; idx < records.size(); ++idx) {
			if (HexUtil.toHex(record.getKeyIndex())
					.equalsIgnoreCase(HexUtil.toHex(records.get(idx).getKeyIndex())) &&
					HexUtil.toHex(record.getRid()).equalsIgnoreCase(
							HexUtil.toHex(records.get(idx).getRid()))) {
				records.remove(idx);
				return 0;
			}
		}
		return -1;
	}


	/**
	 * Clears the existing records first; the returned list is the backing list.
	 */
	public List<CapkRecord> parse(String taglist) {

		this.records.clear();

		TlvParser parser = new TlvParser();
		TlvTree tree = parser.parse(ByteUtil.hexToBytes(taglist));

		List<Tlv> tlvs = tree.findAll(new TlvTag("9F06"));

		for(Tlv tlv:tlvs){
			CapkRecord record  = new CapkRecord();
			record.parse(tlv.getValueHex());
			records.add(record);
		}

		return records;
	}

	/**
	 * Adds only after removing a matching record, which replaces it and moves the new one to the
	 * end; with no match nothing is added.
	 */
	public int addIfAbsent(CapkRecord record) {
		Objects.requireNonNull(record);
		if (remove(record) == 0) {
			add(record);
			return 0;
		}
		return -1;
	}
}

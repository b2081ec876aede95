/*
 * Holds an ordered list of AidParameters and turns it to and from one TLV byte stream, with each
 * entry's encoding wrapped under tag 9F06. encode and parse are inverses over that wrapper. remove
 * and addIfAbsent match entries only by acquirer id.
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

/**
 * 管理应用参数的集合
 */
public class AidList implements Serializable {
	
	/**
	 * add accepts duplicates; only remove and addIfAbsent look at the acquirer id.
	 */
	private List<AidParameters> entries = new ArrayList<AidParameters>();
	
	public void add(AidParameters aid) {
		Objects.requireNonNull(aid);
		entries.add(aid);
	}
	
	/**
	 * Returns the backing list itself, so a caller that changes it changes this collection.
	 */
	public List<AidParameters> getEntries() {
		return entries;
	}
	
	public byte[] encode() {
		TlvBuilder builder = new TlvBuilder();
		for (int idx = 0; idx < entries.size(); ++idx) {
			builder.add(new Tlv(new TlvTag("9F06"), entries.get(idx).encode()));
		}
		return builder.toByteArray();
	}

	/**
	 * Compares acquirer ids as hex text, ignoring case. Removes only the first match and returns
	 * 0, or returns -1 when nothing matches.
	 */
	public int remove(AidParameters parameters) {
		Objects.requireNonNull(parameters);
		for (int i = 0; i < entries.size(); i++) {
			if(ByteUtil.bytesToHex(entries.get(i).getAcquirerId(),0,entries.get(i).getAcquirerId().length)
                    .equalsIgnoreCase(ByteUtil.bytesToHex(parameters.getAcquirerId(),0,parameters.getAcquirerId().length))) {
				entries.remove(i);
                return 0;
            }
        }
		return -1;
    }

    /**
     * Clears the current entries first, so the result holds only what taglist contains.
     */
    public List<AidParameters> parse(String taglist){

        this.entries.clear();

        TlvParser parser = new TlvParser();
        TlvTree tree = parser.parse(ByteUtil.hexToBytes(taglist));

        List<Tlv> tlvs = tree.findAll(new TlvTag("9F06"));

        for(Tlv tlv:tlvs){
            AidParameters parameters = new AidParameters();
            parameters.parse(tlv.getValueHex());
            entries.add(parameters);
        }

        return entries;
    }

	/**
	 * Adds only after remove has found an entry with the same acquirer id. That replaces the old
	 * entry and moves the new one to the end; with no match nothing is added and -1 is returned.
	 */
	public int addIfAbsent(AidParameters aid) {
		Objects.requireNonNull(aid);
		if (remove(aid) == 0) {
			add(aid);
			return 0;
		}
		return -1;
	}
}

/*
 * Holds one public key record and converts it to and from TLV tags 9F01 to 9F05. The record
 * consists of RID, key index, modulus, expiry and checksum. A record marked as default carries a
 * 9F06 marker instead of expiry and checksum, and parse uses that marker to decide which tags to
 * read.
 */
package emv;

import java.io.Serializable;

import tlv.HexUtil;
import tlv.Tlv;
import tlv.TlvBuilder;
import tlv.TlvParser;
import tlv.TlvTag;
import tlv.TlvTree;
import util.ByteUtil;

public class CapkRecord implements Serializable {
	private byte keyIndex[];
	private byte rid[];
	private byte keyModulus[];
	private byte keyExpiry[];
	private byte keyChecksum[];
	/**
	 * Set only by parse, and only ever to true. When set, encode writes the 9F06 marker and leaves
	 * out 9F04 and 9F05.
	 */
	private boolean isDefaultRecord;

	public CapkRecord(){}

	/**
	 * Each argument is hex text turned into bytes; a record built this way is not marked as
	 * default.
	 */
	public CapkRecord(String rid,String index,String modulus,String expiry,String checksum){
		this.setRid(HexUtil.fromHex(rid));
		this.setKeyIndex(HexUtil.fromHex(index));
		this.setKeyModulus(HexUtil.fromHex(modulus));
		this.setKeyExpiry(HexUtil.fromHex(expiry));
		this.setKeyChecksum(HexUtil.fromHex(checksum));
	}

	public byte[] encode() {
		TlvBuilder builder = new TlvBuilder();
		if(isDefaultRecord){
			// The marker value is the bytes of the text "01"; parse checks only that the tag
			// exists.
			builder.add(new Tlv(new TlvTag("9F06"), "01".getBytes()));
		}
		builder.add(new Tlv(new TlvTag("9F01"), rid));
		builder.add(new Tlv(new TlvTag("9F02"), keyIndex));
		builder.add(new Tlv(new TlvTag("9F03"), keyModulus));
		if(!isDefaultRecord) {
			builder.add(new Tlv(new TlvTag("9F04"), keyExpiry));
			builder.add(new Tlv(new TlvTag("9F05"), keyChecksum));
		}
		return builder.toByteArray();
	}
	
	public byte[] getKeyIndex() {
		return keyIndex;
	}

	public byte[] getRid() {
		return rid;
	}

	/**
	 * 9F01 to 9F03 must be present, and 9F04 and 9F05 must be too unless 9F06 is found.
	 */
	public void parse(String taglist) {
		TlvParser parser = new TlvParser();
		TlvTree   tree   = parser.parse(ByteUtil.hexToBytes(taglist));
		if(tree.find(new TlvTag("9F06")) != null){
			isDefaultRecord = true;
		}
		this.setRid(tree.find(new TlvTag("9F01")).getValue());
		this.setKeyIndex(tree.find(new TlvTag("9F02")).getValue());
		this.setKeyModulus(tree.find(new TlvTag("9F03")).getValue());
		if(!isDefaultRecord) {
			this.setKeyExpiry(tree.find(new TlvTag("9F04")).getValue());
			this.setKeyChecksum(tree.find(new TlvTag("9F05")).getValue());
		}
	}

	public void setKeyIndex(byte[] keyIndex) {
		this.keyIndex = keyIndex;
	}

	public void setKeyChecksum(byte[] keyChecksum) {
		this.keyChecksum = keyChecksum;
	}

	public void setKeyExpiry(byte[] keyExpiry) {
		this.keyExpiry = keyExpiry;
	}

	public void setKeyModulus(byte[] keyModulus) {
		this.keyModulus = keyModulus;
	}

	public void setRid(byte[] rid) {
		this.rid = rid;
	}
	
}

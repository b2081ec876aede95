/*
 * Encodes one service entry as TLV bytes and decodes it from a hex string: an active flag, a
 * service id, a qualifier, data and up to ten key blocks. RuPayParameter nests this encoding under
 * its per-service tags, and this class nests each PrMacqParam encoding under tags 5F01 to 5F0A.
 */
package emv;

import java.io.Serializable;
import common.ByteUtil;
import tlv.Tlv;
import tlv.TlvBuilder;
import tlv.TlvParser;
import tlv.TlvTag;
import tlv.TlvTree;

public class ServicesParam implements Serializable {
	private boolean active;					//01
	private String serviceId;				//02
	private byte[] qualifier;				//03
	private byte[] data;					//04
	private PrMacqParam parameters[]=new PrMacqParam[10]; //5F01 .. 5F0A
	
	private String bytesToString(byte[] bytes) {
		return bytes == null ? "null" : ByteUtil.bytesToHex(bytes, 0, bytes.length);
	}

	public byte[] encode(){
		TlvBuilder builder=new TlvBuilder();
		// The active flag is always written, as a single byte 01 or 00.
		if(active)builder.add(new Tlv(new TlvTag("9F01"), ByteUtil.hexToBytes("01")));
		else builder.add(new Tlv(new TlvTag("9F01"), ByteUtil.hexToBytes("00")));
		// The id is written as the bytes of the string in the platform default charset, and decode
		// reads it back with getStringValue.
		if(serviceId!=null)builder.add(new Tlv(new TlvTag("9F02"), serviceId.getBytes()));
		if(qualifier!=null)builder.add(new Tlv(new TlvTag("9F03"), qualifier));
		if(data!=null)builder.add(new Tlv(new TlvTag("9F04"), data));
		// Key block i (1-based) goes under tag 5F followed by the byte i. Only blocks that hold a
		// key are written.
		for(int index=1;index<=parameters.length;index++){
			if(parameters[index-1]!=null && parameters[index-1].getKey()!=null){
				builder.add(new Tlv(new TlvTag(new byte[] {(byte)0x5F, (byte)(index)}), parameters[index-1].toTlv()));
			}
		}
		return builder.toByteArray();
	}
	public String getServiceId() {
		return serviceId;
	}

	public void decode(String tlv) {
		TlvParser parser=new TlvParser();
        TlvTree tree=parser.parse(ByteUtil.hexToBytes(tlv));

        // 9F01 is required, because a missing tag makes getValue throw on null. Any first byte
        // other than 01 decodes as inactive.
        byte[] v=tree.find(new TlvTag("9F01")).getValue();
        String s=bytesToString(v);
        active=s.substring(0, 2).equals("01")?true:false;
        
        if(tree.find(new TlvTag("9F02")) !=null)
        	serviceId=tree.find(new TlvTag("9F02")).getStringValue();
        if(tree.find(new TlvTag("9F03")) !=null)
        	qualifier=tree.find(new TlvTag("9F03")).getValue();
        if(tree.find(new TlvTag("9F04")) !=null)
        	data=tree.find(new TlvTag("9F04")).getValue();

        // Every slot is replaced with a new PrMacqParam, so keys decoded earlier are lost even
        // when their tag is absent.
        for(int index=1;index<=parameters.length;index++){
			Tlv tv=tree.find(new TlvTag(new byte[] {(byte)0x5F, (byte)(index)}));

			this.parameters[index-1]=new PrMacqParam();
			if(tv!=null){
				parameters[index-1].fromTlv(tv.getHexValue());
			}
		}
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}
	
	@Override
	public String toString() {
		return "RuPayServicesParam [m_Active=" + active
				+ ", m_ServiceID=" + serviceId
				+ ", m_ServiceQualifier="
				+ bytesToString(qualifier) + ", m_ServiceData="
				+ bytesToString(data) + "]";
	}

}

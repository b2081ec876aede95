/*
 * Builds one TLV byte array of transaction values: two amount strings, a type, date and time, a
 * random number, a sequence number, a floor limit and five optional flags. The two-argument
 * constructor fills in everything but the amounts and flags. encode then writes the values in a
 * fixed order, adds each set flag as a 01 value under its own tag, and logs the result in hex.
 */
package emv;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import logging.Logger;
import tlv.Tlv;
import tlv.TlvBuilder;
import tlv.TlvTag;
import tlv.ByteUtil;
import util.RandomGenerator;

public class StartKernel implements Serializable{

	/**
	 * flag1 defaults to true, so 9F70 is written unless it is turned off. The other four flags
	 * default to false.
	 */
	private boolean flag1=true; // 9F70
	private boolean flag2=false; // 9F75
	private boolean flag3=false; // 9F76
	private boolean flag4=false; // 9F77
	private boolean flag5=false; // 9F79

	private String amountAuthorized;// 9F02
	private String amountOther;// 9F03
	private int transactionType;// 9C
	private String transactionDate;//9A
	private String transactionTime;//9F21
	private String unpredictableNumber;//9F72
	private int sequenceNumber;//9F74
	private int terminalFloorLimit;//9F73

	/**
	 * Leaves the amounts, date, time and random number null and the numbers zero. encode still
	 * writes every tag that is not a flag.
	 */
	public StartKernel() {
	}
	public StartKernel(String amountAuthorized,
			String amountOther) {
		super();

		this.amountAuthorized = amountAuthorized;
		this.amountOther = amountOther;
		this.transactionType=5;
		
        // The clock is read once, here, and not in encode. Characters 2 to 7 of the formatted text
        // give the two-digit year, month and day for 9A, and the rest gives hours, minutes and
        // seconds for 9F21.
        SimpleDateFormat format=new SimpleDateFormat("yyyyMMddHHmmss");
		Date d = new Date(System.currentTimeMillis());
		String s=format.format(d);
		transactionDate=s.substring(2, 8);
		transactionTime=s.substring(8);
		// The random value from the RandomGenerator singleton is kept as decimal text.
		this.unpredictableNumber=""+RandomGenerator.getInstance().nextNumber();
		// These fixed starting values can be changed only for the sequence number; the floor limit
		// has no setter.
		this.sequenceNumber=16;
		this.terminalFloorLimit=14;
	}
	public byte[] encode(){
		TlvBuilder builder=new TlvBuilder();
		// Two ByteUtil classes are in use. This call and the log line use common.ByteUtil, while
		// the other conversions use the imported tlv.ByteUtil.
		builder.add(new Tlv(new TlvTag("9C"),common.ByteUtil.hexToBytes(transactionType+"")));
		
        // Amounts are sent as the characters of their strings. A null amount gives a zero-length
        // value instead of leaving the tag out.
        builder.add(new Tlv(new TlvTag("9F02"),amountAuthorized !=null?amountAuthorized.getBytes():new byte[0]));
        builder.add(new Tlv(new TlvTag("9F03"),amountOther !=null?amountOther.getBytes():new byte[0]));
        builder.add(new Tlv(new TlvTag("9A"),ByteUtil.toBytes(transactionDate)));
        builder.add(new Tlv(new TlvTag("9F21"),ByteUtil.toBytes(transactionTime)));
        
        if(flag1)builder.add(new Tlv(new TlvTag("9F70"),ByteUtil.toBytes("01")));
        
        // The unpredictable number is sent as the characters of its decimal string, not as
        // hex-packed digits; a null one, like a null amount, gives a zero-length value.
        builder.add(new Tlv(new TlvTag("9F72"),unpredictableNumber !=null?unpredictableNumber.getBytes():new byte[0]));
        // The floor limit and sequence number go to tlv.ByteUtil.toBytes as their decimal text,
        // the same path the date and time take.
        builder.add(new Tlv(new TlvTag("9F73"),ByteUtil.toBytes(terminalFloorLimit+"")));
        builder.add(new Tlv(new TlvTag("9F74"),ByteUtil.toBytes(sequenceNumber+"")));
        
        if(flag2)builder.add(new Tlv(new TlvTag("9F75"),ByteUtil.toBytes("01")));
        if(flag3)builder.add(new Tlv(new TlvTag("9F76"),ByteUtil.toBytes("01")));
        if(flag4)builder.add(new Tlv(new TlvTag("9F77"),ByteUtil.toBytes("01")));
        if(flag5)builder.add(new Tlv(new TlvTag("9F79"),ByteUtil.toBytes("01")));
        
        byte[] result=builder.toByteArray();
        Logger.debug(getClass(), "StartKernel:"+common.ByteUtil.bytesToHex(result, 0, result.length));
        return result;
	}

	public void setFlag1(boolean flag1) {
		this.flag1 = flag1;
	}
	public void setFlag2(boolean flag2) {
		this.flag2 = flag2;
	}
	public void setFlag3(boolean flag3) {
		this.flag3 = flag3;
	}
	public void setFlag4(boolean flag4) {
		this.flag4 = flag4;
	}
	public void setFlag5(boolean flag5) {
		this.flag5 = flag5;
	}
	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public void setTransactionType(int transactionType) {
		this.transactionType = transactionType;
	}
}

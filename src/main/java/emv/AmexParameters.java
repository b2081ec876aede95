/*
 * Holds one scheme's kernel settings and converts them to and from TLV: fifteen on/off flags, a
 * QvsdcRiskParam block and up to seventeen AmountLimits records. encode packs the flags one byte
 * each under 9F01 and the risk block under 9F02. It writes each non-null record under its own tag
 * from 9F06 upward. parse reads the same tags back into new objects.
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

public class AmexParameters implements Serializable{
	
	/**
	 * The appendFlag order in encode and the substring offsets in parse fix each flag's byte
	 * position, with pseSupported at byte 0 and tacIacSkip at byte 14.
	 */
	private boolean pseSupported = true;
	private boolean cardholderConfirm = true;
	private boolean preferredDisplayOrder = false;
	private boolean languageSelect = false;
	private boolean revocationCheck = true;
	private boolean defaultDdol = true;
	private boolean bypassPinEntry = false;
	private boolean subsequentBypassPin = true;
	private boolean pinTryCounter = true;
	private boolean floorLimitChecking = true;
	private boolean randomSelection = true;
	private boolean velocityChecking = true;
	private boolean transactionLog = true;
	private boolean exceptionFile = false;
	private boolean tacIacSkip = false;
	private QvsdcRiskParam terminalParameters;
	/**
	 * Slot i-1 maps to tag 9F(05+i): slot 0 is 9F06 and slot 16 is 9F16.
	 */
	private AmountLimits[] records = new AmountLimits[17];
	
	private void appendFlag(boolean flag, StringBuilder builder) {
		builder.append(flag ? "01" : "00");
	}
	
	public byte[] encode() {
		TlvBuilder builder = new TlvBuilder();
		StringBuilder flags = new StringBuilder();
		
		appendFlag(pseSupported, flags);
		appendFlag(cardholderConfirm, flags);
		appendFlag(preferredDisplayOrder, flags);
		appendFlag(languageSelect, flags);
		appendFlag(revocationCheck, flags);
		appendFlag(defaultDdol, flags);
		appendFlag(bypassPinEntry, flags);
		appendFlag(subsequentBypassPin, flags);
		appendFlag(pinTryCounter, flags);
		appendFlag(floorLimitChecking, flags);
		appendFlag(randomSelection, flags);
		appendFlag(velocityChecking, flags);
		appendFlag(transactionLog, flags);
		appendFlag(exceptionFile, flags);
		appendFlag(tacIacSkip, flags);
		
		builder.add(new Tlv(new TlvTag("9F01"), ByteUtil.hexToBytes(flags.toString())));
		// terminalParameters must be set before encode, because its encode result is used
		// directly.
		builder.add(new Tlv(new TlvTag("9F02"), terminalParameters.encode()));
		// For i = 3 the second tag byte is 0x05 + 3 = 0x08, so that record goes out as 9F08. Null
		// slots are skipped.
		for (int i = 1; i <= records.length; ++i) {
			if (records[i - 1] == null) continue;
			byte[] tag = new byte[2];
			tag[0] = (byte) 0x9F;
			tag[1] = (byte) (0x5 + i);
			builder.add(new Tlv(new TlvTag(tag), records[i - 1].encode()));
		}
		byte[] data = builder.toByteArray();
		Logger.debug(getClass(), "AmexParameter:" + ByteUtil.bytesToHex(data, 0, data.length));
		return data;
	}
	
	public QvsdcRiskParam getTerminalParameters() {
		return terminalParameters;
	}
	 
	public void parse(String taglist) {
		TlvParser parser = new TlvParser();
		TlvTree tree = parser.parse(ByteUtil.hexToBytes(taglist));
		
		// 9F01 and 9F02 must be present, and 9F01 must hold at least 14 bytes for the substrings
		// below.
		byte[] data = tree.find(new TlvTag("9F01")).getValue();
		String flags = ByteUtil.bytesToHex(data, 0, data.length);
		pseSupported = flags.substring(0, 2).equals("01");
		cardholderConfirm = flags.substring(2, 4).equals("01");
		preferredDisplayOrder = flags.substring(4, 6).equals("01");
		languageSelect = flags.substring(6, 8).equals("01");
		revocationCheck = flags.substring(8, 10).equals("01");
		defaultDdol = flags.substring(10, 12).equals("01");
		bypassPinEntry = flags.substring(12, 14).equals("01");
		subsequentBypassPin = flags.substring(14, 16).equals("01");
		pinTryCounter = flags.substring(16, 18).equals("01");
		floorLimitChecking = flags.substring(18, 20).equals("01");
		randomSelection = flags.substring(20, 22).equals("01");
		velocityChecking = flags.substring(22, 24).equals("01");
		transactionLog = flags.substring(24, 26).equals("01");
		exceptionFile = flags.substring(26, 28).equals("01");
		// A 14-byte flag block is accepted, and tacIacSkip then keeps its current value.
		if(flags.length() >= 30)
			tacIacSkip = flags.substring(28, 30).equals("01");
		
		terminalParameters = new QvsdcRiskParam();
		terminalParameters.parse(tree.find(new TlvTag("9F02")).getValueHex());
		
		for (int i = 1; i <= records.length; ++i) {
			byte[] tt = new byte[2];
			tt[0] = (byte) 0x9F;
			tt[1] = (byte) (0x5 + i);
			Tlv tlv = tree.find(new TlvTag(tt));
			// When a tag is absent, its slot keeps whatever it held before.
			if (tlv != null) {
				records[i - 1] = new AmountLimits();
				records[i - 1].parse(tlv.getValueHex());
			}
		}
	}

	/**
	 * The array length sets how many tags encode and parse cover: length n uses 9F06 through
	 * 9F(05+n).
	 */
	public void setRecords(AmountLimits[] records) {
		this.records = records;
	}

	public void setTerminalParameters(QvsdcRiskParam terminalParameters) {
		this.terminalParameters = terminalParameters;
	}
	
}

/*
 * Holds terminal kernel settings and converts them to and from TLV: twenty-five on/off flags, two
 * method bytes and three terminal capability byte arrays. encode writes the flags one byte each
 * under 9F01, the methods under 9F02 and 9F03, and the arrays under 9F04 to 9F06. parse reads them
 * back, keeping the current values when 9F01 to 9F03 are missing but requiring 9F04 to 9F06. The
 * field initialisers supply the values used until parse or a setter replaces them.
 */
package emv;

import log.Logger;
import tlv.Tlv;
import tlv.TlvBuilder;
import tlv.TlvParser;
import tlv.TlvTag;
import tlv.TlvTree;
import util.ByteUtil;

public class KernelConfig {
	
	/**
	 * The appendFlag order in encode and the substring offsets in parse fix each flag's byte:
	 * pseSupported is byte 0 and accountTypeSelection is byte 24.
	 */
	private boolean pseSupported = true;
	
	private boolean cardholderConfirm = true;
	
	private boolean preferredDisplayOrder = false;
	
	private boolean languageSelect = true;
	
	private boolean revocationCheck = true;
	
	private boolean defaultDdol = true;
	
	private boolean bypassPinEntry = true;
	
	private boolean subsequentBypassPin = true;
	
	private boolean pinTryCounter = true;
	
	private boolean floorLimitChecking = true;
	
	private boolean randomSelection = true;
	
	private boolean velocityChecking = true;
	
	private boolean transactionLog = true;
	
	private boolean exceptionFile =true;
	
	private boolean terminalActionCode = true;
	
	private boolean tacIacSkip = false;
	
	private boolean cdaFailureCheck = true;
	
	private boolean forcedOnline = false;
	
	private boolean forcedAcceptance = false;
	
	private boolean advices = true;
	
	private boolean issuerReferral = true;
	
	private boolean batchDataCapture = true;
	
	private boolean onlineDataCapture = false;
	
	private boolean defaultTdol = true;
	
	private boolean accountTypeSelection = false;
	
	/**
	 * Encoded as the decimal text of the byte passed to hexToBytes, and read back through
	 * getIntValue.
	 */
	private byte defaultActionCodeMethod = 1;
	
	private byte cdaMethod = 0;
	
	/**
	 * These three arrays must stay non-null for toString, which prints each one as hex.
	 */
	private byte terminalType[] = ByteUtil.hexToBytes("22");
	
	private byte terminalCapabilities[] = ByteUtil.hexToBytes("E0E9C8");
	
	private byte additionalTerminalCapabilities[] = ByteUtil.hexToBytes("F000F0F001");
	
	/**
	 * Each flag becomes two hex characters, which is one byte once the string is converted.
	 */
	private void appendFlag(boolean flag, StringBuilder builder){
		builder.append(flag ? "01" : "00");
	}
	
	/**
	 * Output order is 9F01 to 9F06, and the result is also logged as hex at debug level.
	 */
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
		appendFlag(terminalActionCode, flags);
		appendFlag(tacIacSkip, flags);
		appendFlag(cdaFailureCheck, flags);
		appendFlag(forcedOnline, flags);
		appendFlag(forcedAcceptance, flags);
		appendFlag(advices, flags);
		appendFlag(issuerReferral, flags);
		appendFlag(batchDataCapture, flags);
		appendFlag(onlineDataCapture, flags);
		appendFlag(defaultTdol, flags);
		appendFlag(accountTypeSelection, flags);
		
		// 25 flags give 50 hex characters, so 9F01 holds 25 bytes. With every flag at its default,
		// the first four bytes are 01 01 00 01.
		builder.add(new Tlv(new TlvTag("9F01"), ByteUtil.hexToBytes(flags.toString())));
		builder.add(new Tlv(new TlvTag("9F02"), ByteUtil.hexToBytes(defaultActionCodeMethod + "")));
		builder.add(new Tlv(new TlvTag("9F03"), ByteUtil.hexToBytes(cdaMethod + "")));
		builder.add(new Tlv(new TlvTag("9F04"), terminalType));
		builder.add(new Tlv(new TlvTag("9F05"), terminalCapabilities));
		builder.add(new Tlv(new TlvTag("9F06"), additionalTerminalCapabilities));
		
		byte[] data = builder.toByteArray();
		Logger.debug(getClass(),"ConfigKernel:"+ ByteUtil.bytesToHex(data,0,data.length));
		return data;
	}

	public byte[] getTerminalCapabilities() {
		return terminalCapabilities;
	}

	public void parse(String taglist){
	    TlvParser parser = new TlvParser();
	    TlvTree tree = parser.parse(ByteUtil.hexToBytes(taglist));

	    // A present 9F01 must hold all 25 bytes, or substring throws
	    // StringIndexOutOfBoundsException.
	    if (null!=tree.find(new TlvTag("9F01"))){
			byte[] flags_1 = tree.find(new TlvTag("9F01")).getValue();
			String flags = ByteUtil.bytesToHex(flags_1,0,flags_1.length);
			// Only the exact byte 01 reads as true; any other value, such as 02, reads as false.
			pseSupported =  flags.substring(0,2).equals("01");
			cardholderConfirm = flags.substring(2,4).equals("01");
			preferredDisplayOrder =	flags.substring(4,6).equals("01");
			languageSelect = flags.substring(6,8).equals("01");
			revocationCheck = flags.substring(8,10).equals("01");
			defaultDdol = flags.substring(10,12).equals("01");
			bypassPinEntry = flags.substring(12,14).equals("01");
			subsequentBypassPin = flags.substring(14,16).equals("01");
			pinTryCounter = flags.substring(16,18).equals("01");
			floorLimitChecking = flags.substring(18,20).equals("01");
			randomSelection = flags.substring(20,22).equals("01");
			velocityChecking = flags.substring(22,24).equals("01");
			transactionLog = flags.substring(24,26).equals("01");
			exceptionFile = flags.substring(26,28).equals("01");
			terminalActionCode = flags.substring(28,30).equals("01");
			tacIacSkip = flags.substring(30,32).equals("01");
			cdaFailureCheck = flags.substring(32,34).equals("01");
			forcedOnline = flags.substring(34,36).equals("01");
			forcedAcceptance = flags.substring(36,38).equals("01");
			advices = flags.substring(38,40).equals("01");
			issuerReferral = flags.substring(40,42).equals("01");
			batchDataCapture = flags.substring(42,44).equals("01");
			onlineDataCapture = flags.substring(44,46).equals("01");
			defaultTdol = flags.substring(46,48).equals("01");
			accountTypeSelection = flags.substring(48,50).equals("01");
		}

		// getIntValue's result is cut to a byte, so only its low eight bits are kept.
		if (null != tree.find(new TlvTag("9F02"))){
			defaultActionCodeMethod = (byte) tree.find(new TlvTag("9F02")).getIntValue();
		}

		if (null != tree.find(new TlvTag("9F03"))){
			cdaMethod = (byte) tree.find(new TlvTag("9F03")).getIntValue();
		}

		// Unlike 9F01 to 9F03, these three tags are read without a null check and must be present.
		terminalType = tree.find(new TlvTag("9F04")).getValue();
		terminalCapabilities = tree.find(new TlvTag("9F05")).getValue();
		additionalTerminalCapabilities = tree.find(new TlvTag("9F06")).getValue();
	}

	public void setAdditionalTerminalCapabilities(byte[] additionalTerminalCapabilities) {
		this.additionalTerminalCapabilities = additionalTerminalCapabilities;
	}

	public void setForcedOnline(boolean forcedOnline) {
		this.forcedOnline = forcedOnline;
	}

	public void setTerminalCapabilities(byte[] terminalCapabilities) {
		this.terminalCapabilities = terminalCapabilities;
	}

	public void setTerminalType(byte[] terminalType) {
		this.terminalType = terminalType;
	}

	@Override
	public String toString() {
		// The labels printed here differ from the field names, so search by field when matching
		// output to code.
		return "ConfigKernel [m_PSE=" + this.pseSupported
				+ ", m_CardHolderConfirm=" + this.cardholderConfirm
				+ ", m_PreferredDisplayOrder=" + this.preferredDisplayOrder
				+ ", m_LanguateSelect=" + this.languageSelect
				+ ", m_RevocationOfIssuerPublicKey=" + this.revocationCheck
				+ ", m_Default_DDOL=" + this.defaultDdol
				+ ", m_Bypass_PIN_Entry=" + this.bypassPinEntry
				+ ", m_Subsequent_Bypass_PIN_Entry=" + this.subsequentBypassPin
				+ ", m_Getdata_For_PIN_Try_Counter=" + this.pinTryCounter
				+ ", m_Floor_Limit_Checking=" + this.floorLimitChecking
				+ ", m_Random_Transaction_Selection=" + this.randomSelection
				+ ", m_Velocity_Checking=" + this.velocityChecking
				+ ", m_TransactionLog=" + this.transactionLog
				+ ", m_Exception_File=" + this.exceptionFile
				+ ", m_TerminalActionCode=" + this.terminalActionCode
				+ ", m_TAC_IAC_Default_SkipedWhenUnableToGoOnline=" + this.tacIacSkip
				+ ", m_CDA_FailureDetectedPriorTerminalActionAnalysis=" + this.cdaFailureCheck
				+ ", m_ForcedOnline=" + this.forcedOnline
				+ ", m_ForcedAcceptance=" + this.forcedAcceptance
				+ ", m_Advices=" + this.advices
				+ ", m_Issuer_Referral=" + this.issuerReferral
				+ ", m_BatchDataCapture=" + this.batchDataCapture
				+ ", m_OnlineDataCapture=" + this.onlineDataCapture
				+ ", m_Default_TDOL=" + this.defaultTdol
				+ ", m_Terminal_SupportAccountTypeSelection=" + this.accountTypeSelection
				+ ", m_DefaultActionCodeMethod=" + this.defaultActionCodeMethod
				+ ", m_CDA_Method=" + this.cdaMethod
				+ ", m_TerminalType=" + ByteUtil.bytesToHex(terminalType, 0, terminalType.length)
				+ ", m_TerminalCapabilities=" + ByteUtil.bytesToHex(terminalCapabilities, 0, terminalCapabilities.length)
				+ ", m_AddtionalTerminalCapabilities=" + ByteUtil.bytesToHex(additionalTerminalCapabilities, 0, additionalTerminalCapabilities.length) + "]";
	}

}

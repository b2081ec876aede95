/*
 * Holds eleven optional terminal and merchant byte values and converts them to and from a flat TLV
 * byte array, one tag per field from 9F01 to 9F11. encode writes only the fields that are set, in
 * a fixed order, and logs the result. decode parses a hex string and overwrites only the fields
 * whose tags it finds, so setters and one or more messages can fill the same object together.
 * toString prints each field as hex, or null when unset.
 */
package emv;

import java.io.Serializable;
import common.ByteUtil;
import logging.Logger;
import tlv.Tlv;
import tlv.TlvBuilder;
import tlv.TlvParser;
import tlv.TlvTag;
import tlv.TlvTree;

public class TerminalInfoKernel implements Serializable{
	/**
	 * Each value is raw bytes of whatever length and format the caller supplies; nothing here
	 * checks, pads or trims them.
	 */
	private byte[] terminalId;
	private byte[] terminalCountryCode;
	private byte[] terminalEntryMode;
	private byte[] merchantId;
	private byte[] merchantCategoryCode;
	private byte[] merchantLocation;
	private byte[] transCurrencyCode;
	private byte[] transCurrencyExponent;
	private byte[] transRefCurrencyCode;
	private byte[] transRefCurrencyExponent;
	/**
	 * ifdSerialNumber has no setter, so only decode can give it a value.
	 */
	private byte[] ifdSerialNumber;

	private String bytesToString(byte[] bytes) {
		return bytes == null ? "null" : ByteUtil.bytesToHex(bytes, 0, bytes.length);
	}

	/**
	 * Fields are written in tag order. A field set to an empty array is still written with a
	 * zero-length value, while a null field is left out.
	 */
	public byte[] encode() {
		TlvBuilder builder = new TlvBuilder();
		if (terminalId != null)
			builder.add(new Tlv(new TlvTag("9F01"), terminalId));
		if (terminalCountryCode != null)
			builder.add(new Tlv(new TlvTag("9F02"), terminalCountryCode));
		if (terminalEntryMode != null)
			builder.add(new Tlv(new TlvTag("9F03"), terminalEntryMode));
		if (merchantId != null)
			builder.add(new Tlv(new TlvTag("9F04"), merchantId));
		if (merchantCategoryCode != null)
			builder.add(new Tlv(new TlvTag("9F05"), merchantCategoryCode));
		if (merchantLocation != null)
			builder.add(new Tlv(new TlvTag("9F06"), merchantLocation));
		if (transCurrencyCode != null)
			builder.add(new Tlv(new TlvTag("9F07"), transCurrencyCode));
		if (transCurrencyExponent != null)
			builder.add(new Tlv(new TlvTag("9F08"), transCurrencyExponent));
		if (transRefCurrencyCode != null)
			builder.add(new Tlv(new TlvTag("9F09"), transRefCurrencyCode));
		// Tags are counted in hex, so 9F10 and 9F11 come straight after 9F09. This class never
		// writes or reads 9F0A to 9F0F.
		if (transRefCurrencyExponent != null)
			builder.add(new Tlv(new TlvTag("9F10"), transRefCurrencyExponent));
		if (ifdSerialNumber != null)
			builder.add(new Tlv(new TlvTag("9F11"), ifdSerialNumber));
		byte[] result=builder.toByteArray();
		// The log line prints the whole encoding in hex, every field included.
		Logger.debug(getClass(), "TerminalInfoKernel:"+ByteUtil.bytesToHex(result, 0, result.length));
		return result;
	}

	/**
	 * The input is hex text, not bytes. Each tag is looked up twice, once for the null check and
	 * once for the value. A tag missing from the input leaves that field's earlier value in place,
	 * so decoding never clears a field.
	 */
	public void decode(String tlv) {
		TlvParser parser = new TlvParser();
		TlvTree tree = parser.parse(ByteUtil.hexToBytes(tlv));

		if (tree.find(new TlvTag("9F01")) != null)
			terminalId = tree.find(new TlvTag("9F01")).getValue();
		if (tree.find(new TlvTag("9F02")) != null)
			terminalCountryCode = tree.find(new TlvTag("9F02")).getValue();
		if (tree.find(new TlvTag("9F03")) != null)
			terminalEntryMode = tree.find(new TlvTag("9F03")).getValue();
		if (tree.find(new TlvTag("9F04")) != null)
			merchantId = tree.find(new TlvTag("9F04")).getValue();
		if (tree.find(new TlvTag("9F05")) != null)
			merchantCategoryCode = tree.find(new TlvTag("9F05")).getValue();
		if (tree.find(new TlvTag("9F06")) != null)
			merchantLocation = tree.find(new TlvTag("9F06")).getValue();
		if (tree.find(new TlvTag("9F07")) != null)
			transCurrencyCode = tree.find(new TlvTag("9F07")).getValue();
		if (tree.find(new TlvTag("9F08")) != null)
			transCurrencyExponent = tree.find(new TlvTag("9F08")).getValue();
		if (tree.find(new TlvTag("9F09")) != null)
			transRefCurrencyCode = tree.find(new TlvTag("9F09")).getValue();
		if (tree.find(new TlvTag("9F10")) != null)
			transRefCurrencyExponent = tree.find(new TlvTag("9F10")).getValue();
		if (tree.find(new TlvTag("9F11")) != null)
			ifdSerialNumber = tree.find(new TlvTag("9F11")).getValue();
	}

	/**
	 * Each setter stores the array it is given, not a copy, so later changes the caller makes to
	 * that array show up in the next encode or toString.
	 */
	public void setMerchantCategoryCode(byte[] merchantCategoryCode) {
		this.merchantCategoryCode = merchantCategoryCode;
	}

	public void setMerchantId(byte[] merchantId) {
		this.merchantId = merchantId;
	}

	public void setMerchantLocation(byte[] merchantLocation) {
		this.merchantLocation = merchantLocation;
	}

	public void setTerminalCountryCode(byte[] terminalCountryCode) {
		this.terminalCountryCode = terminalCountryCode;
	}

	public void setTerminalEntryMode(byte[] terminalEntryMode) {
		this.terminalEntryMode = terminalEntryMode;
	}

	public void setTerminalId(byte[] terminalId) {
		this.terminalId = terminalId;
	}

	public void setTransCurrencyCode(byte[] transCurrencyCode) {
		this.transCurrencyCode = transCurrencyCode;
	}

	public void setTransCurrencyExponent(byte[] transCurrencyExponent) {
		this.transCurrencyExponent = transCurrencyExponent;
	}

	public void setTransRefCurrencyCode(byte[] transRefCurrencyCode) {
		this.transRefCurrencyCode = transRefCurrencyCode;
	}

	public void setTransRefCurrencyExponent(byte[] transRefCurrencyExponent) {
		this.transRefCurrencyExponent = transRefCurrencyExponent;
	}

	/**
	 * Each byte field goes through bytesToString, which prints null for an unset field and hex for
	 * a set one, so a log shows which fields are missing.
	 */
	@Override
	public String toString() {
		return "TerminalInfoKernel [m_TerminalID=" + bytesToString(terminalId)
				+ ", m_TerminalCountryCode="
				+ bytesToString(terminalCountryCode)
				+ ", m_TerminalEntryMode=" + bytesToString(terminalEntryMode)
				+ ", m_Merchant_ID=" + bytesToString(merchantId)
				+ ", m_Merchant_Category_Code="
				+ bytesToString(merchantCategoryCode)
				+ ", m_Merchant_Location=" + bytesToString(merchantLocation)
				+ ", m_Trans_Currency_Code=" + bytesToString(transCurrencyCode)
				+ ", m_Trans_Currency_Exp=" + bytesToString(transCurrencyExponent)
				+ ", m_Trans_Ref_Currency_Code=" + bytesToString(transRefCurrencyCode)
				+ ", m_Trans_Ref_Currency_Exp=" + bytesToString(transRefCurrencyExponent)
				+ ", m_IFD_Serial_Number=" + bytesToString(ifdSerialNumber) + "]";
	}

}

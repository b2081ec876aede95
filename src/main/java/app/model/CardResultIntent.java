/*
 * Reads and writes card outcome extras on one Intent. The getters use the same keys their matching
 * setters write, so a value set here reads back unchanged.
 */
package app.model;

import android.content.Intent;

public class CardResultIntent extends IntentWrapper {
	public CardResultIntent(Intent intent) {
		super(intent);
	}

	public String getExpiredDate() {
		return this.intent.getStringExtra("expiredDate");
	}

	public String getMaskedPan() {
		return this.intent.getStringExtra("maskedPAN");
	}

	public String getPan() {
		return this.intent.getStringExtra("PAN");
	}

	public void setIcData(String icData) {
		this.intent.putExtra("icData", icData);
	}

	public void setCardSeqNum(String cardSeqNum) {
		this.intent.putExtra("cardSeqNum", cardSeqNum);
	}

	/**
	 * Stored as a byte extra, so a reader has to use getByteExtra; getIntExtra on this key returns
	 * its default instead.
	 */
	public void setCvmCode(byte cvm) {
		this.intent.putExtra("cvmcode", cvm);
	}

	public void setExpiredDate(String expiredDate) {
		this.intent.putExtra("expiredDate", expiredDate);
	}

	public void setMaskedPan(String setPan) {
		this.intent.putExtra("maskedPAN", setPan);
	}

	/**
	 * Uses upper-case PAN. Track2Intent writes lower-case pan, and Intent keys are case-sensitive,
	 * so neither sees the other's value.
	 */
	public void setPan(String setPan) {
		this.intent.putExtra("PAN", setPan);
	}

	public void setTrack2(String track2) {
		this.intent.putExtra("track2", track2);
	}
}

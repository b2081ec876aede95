/*
 * Writes card details into the wrapped Intent as string extras. The setters return nothing, so
 * calls cannot be chained.
 */
package app.model;

import android.content.Intent;

public class CardInfoWriter extends IntentWrapper {
	public CardInfoWriter(Intent intent) {
		super(intent);
	}

	public void setCardSequenceNumber(String sequenceNumber) {
		this.intent.putExtra("cardSequenceNumber", sequenceNumber);
	}

	public void setExpiredDate(String expiryDate) {
		this.intent.putExtra("expiredDate", expiryDate);
	}

	/**
	 * maskedPAN and PAN are the same keys CardResultIntent reads, so a CardResultIntent over this
	 * Intent returns these values.
	 */
	public void setMaskedPan(String maskedPan) {
		this.intent.putExtra("maskedPAN", maskedPan);
	}

	public void setPan(String pan) {
		this.intent.putExtra("PAN", pan);
	}

	public void setTrack2(String track2) {
		this.intent.putExtra("track2", track2);
	}

	public void setTrack2Ex(String track2Ex) {
		this.intent.putExtra("track2Ex", track2Ex);
	}
}

/*
 * Writes the card type as an int extra and the serial bytes as a byte-array extra under mserialno.
 */
package app.model;

import android.content.Intent;

public class TerminalInfoIntent extends IntentWrapper {
	public TerminalInfoIntent(Intent intent) {
		super(intent);
	}
	public void setCardType(int cardType) {
		this.intent.putExtra("cardType", cardType);
	}

	public void setMserialNo(byte[] mserialNo) {
		this.intent.putExtra("mserialno", mserialNo);
	}
}

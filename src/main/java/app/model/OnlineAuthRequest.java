/*
 * Fills an online authorisation request into the wrapped Intent: IC data, PAN, card sequence
 * number, AA result, and reversal and TC data. The setters are void and cannot be chained.
 */
package app.model;

import android.content.Intent;

public class OnlineAuthRequest extends IntentWrapper {
	public OnlineAuthRequest(Intent intent) {
		super(intent);
	}

	public void setIcData(String icData) {
		this.intent.putExtra("icData", icData);
	}

	public void setAaResult(int tagName) {
		this.intent.putExtra("AA_result", tagName);
	}

	public void setCardSeqNum(String paramString) {
		this.intent.putExtra("cardSeqNum", paramString);
	}

	/**
	 * Writes the same icData key as setIcData, so whichever of the two runs last wins.
	 */
	public void setIcDataAlt(String icData) {
		this.setIcData(icData);
	}

	public void setPan(String pan) {
		this.intent.putExtra("PAN", pan);
	}

	/**
	 * reversalData and tcData are the same keys ScriptResultIntent writes.
	 */
	public void setReversalData(String reversalData) {
		this.intent.putExtra("reversalData", reversalData);
	}

	public void setTcData(String tcData) {
		this.intent.putExtra("tcData", tcData);
	}
}

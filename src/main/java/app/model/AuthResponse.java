/*
 * Reads an authorisation response from the wrapped Intent as three string extras. Each getter
 * returns null when its key is absent, and the keys are case-sensitive.
 */
package app.model;

import android.content.Intent;

public class AuthResponse extends IntentWrapper {

	public AuthResponse(Intent intent) {
		super(intent);
	}

	public String getAuthCode() {
		return this.intent.getStringExtra("authCode");
	}

	public String getIcData() {
		return this.intent.getStringExtra("icData");
	}

	public String getRespCode() {
		return this.intent.getStringExtra("respCode");
	}
}

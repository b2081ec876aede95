/*
 * Writes a currency code and an int balance into the wrapped Intent. It returns this, so the call
 * chains straight into build().
 */
package app.model;

import android.content.Intent;

public class BalanceIntent extends IntentWrapper {
	public BalanceIntent(Intent intent) {
		super(intent);
	}

	public BalanceIntent setCurrencyAndBalance(String currencyCode, int balance) {
		this.intent.putExtra("currency", currencyCode);
		this.intent.putExtra("balance", balance);

		return this;
	}
}

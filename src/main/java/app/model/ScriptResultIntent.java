/*
 * Writes an int result plus script, reversal and TC data strings into the wrapped Intent.
 * reversalData and tcData match the keys OnlineAuthRequest writes.
 */
package app.model;

import android.content.Intent;

public class ScriptResultIntent extends IntentWrapper {
	public ScriptResultIntent(Intent intent) {
		super(intent);
	}

	public void setResult(int result) {
		this.intent.putExtra("result", result);
	}

	public void setReversalData(String strReversal) {
		this.intent.putExtra("reversalData", strReversal);
	}

	public void setScriptData(String strScriptResult) {
		this.intent.putExtra("scriptData", strScriptResult);
	}

	public void setTcData(String strTCdata) {
		this.intent.putExtra("tcData", strTCdata);
	}
}

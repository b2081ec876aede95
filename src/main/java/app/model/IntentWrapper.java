/*
 * Base of the Intent helpers: it wraps one Intent and puts a fresh empty Intent in place of null,
 * so subclasses call putExtra without null checks. getIntent and build return that same instance,
 * so writes made after build() still reach it.
 */
package app.model;

import android.content.Intent;

public class IntentWrapper {
    protected Intent intent = null;

    public IntentWrapper(Intent intent) {
        this.intent = intent == null ? new Intent() : intent;
    }

    public Intent getIntent() {
        return this.intent;
    }

    public Intent build() {
        return getIntent();
    }
}

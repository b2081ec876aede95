/*
 * Writes numbered records into the wrapped Intent under record plus the index, with the count
 * under record_num. Both setters return this so they chain.
 */
package app.model;

import android.content.Intent;

public class RecordIntent extends IntentWrapper {
    public RecordIntent(Intent intent) {
        super(intent);
    }

    /**
     * Index 0 becomes key record0 and index 12 becomes record12. Writing the same index again
     * replaces the earlier text.
     */
    public RecordIntent setRecord(int index, String record) {
        this.intent.putExtra("record" + index, record);
        return this;
    }

    public RecordIntent setRecordNum(int recordNum) {
        this.intent.putExtra("record_num", recordNum);
        return this;
    }
}

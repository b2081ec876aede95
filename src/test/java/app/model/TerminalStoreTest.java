/*
 * Shows that TerminalStore writes merchant and terminal ids to the term_file SharedPreferences
 * under the keys MerchantID and termId, so a second TerminalStore on the same context reads them
 * back.
 */
package app.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TerminalStoreTest {

    @Test
    public void merchantAndTerminalIdsOutliveTheInstance() {
        Context context = RuntimeEnvironment.getApplication();
        TerminalStore store = new TerminalStore(context);
        store.setMerchantId("123456789012345");
        store.setMerchantName("Panaderia Sol");
        store.setTermId("T0001");

        // A new instance returning the name shows the value is kept in shared storage, not only in
        // the first object.
        assertEquals("Panaderia Sol", new TerminalStore(context).getMerchantName());
        SharedPreferences prefs = context.getSharedPreferences("term_file", Context.MODE_PRIVATE);
        assertEquals("123456789012345", prefs.getString("MerchantID", null));
        assertEquals("T0001", prefs.getString("termId", null));
    }
}

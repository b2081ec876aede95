/*
 * Checks DataStoreFiles.getDataStoreFile: a name resolves to a file in a datastore folder under
 * the app's files directory, e.g. settings.pb becomes datastore/settings.pb there, and a null name
 * throws NullPointerException.
 */
package app.datastore;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DataStoreFilesTest {

    @Test
    public void fileLiesUnderDatastoreInFilesDir() {
        Context context = RuntimeEnvironment.getApplication();
        File file = DataStoreFiles.getDataStoreFile(context, "settings.pb");
        assertEquals(new File(context.getFilesDir(), "datastore/settings.pb"), file);
    }

    @Test(expected = NullPointerException.class)
    public void nullNameIsRefused() {
        DataStoreFiles.getDataStoreFile(RuntimeEnvironment.getApplication(), null);
    }
}

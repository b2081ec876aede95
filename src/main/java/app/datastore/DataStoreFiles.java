/*
 * Builds the File for a named datastore entry in a datastore folder under the application's
 * private files directory, after rejecting a null context or name.
 */
package app.datastore;

import android.content.Context;

import java.io.File;

import runtime.ParamChecks;

public final class DataStoreFiles {

    public static final File getDataStoreFile(Context context, String fileName) {

        ParamChecks.checkNotNullParam(context, "<this>");
        ParamChecks.checkNotNullParam(fileName, "fileName");

        return new File(
                context.getApplicationContext().getFilesDir(),
                ParamChecks.concat("datastore/", fileName)
        );
    }

}

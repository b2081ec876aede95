/*
 * Looks up resource IDs by name at run time in the app's own package, for code that knows a
 * resource only as text.
 */
package app.util;

import android.content.Context;

/**
 * Looks up the app's resources by type and name ("layout", "id", ...); 0 when there is none.
 */
public final class ResourceResolver {

    private ResourceResolver() {
    }

    public static int getIdentifier(Context context, String type, String name) {
        // The package name limits the search to this app's resources; getIdentifier takes the name
        // before the type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getResourceId(Context context, String type, String name) {
        return getIdentifier(context, type, name);
    }
}

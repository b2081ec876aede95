package callback;

/**
 * {@link app.callback.LocationCallback} under the name that MainActivity imports.
 */
public interface LocationCallback extends app.callback.LocationCallback {
}

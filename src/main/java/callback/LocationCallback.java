package callback;

/**
 * Location callback, the same as {@link app.callback.LocationCallback}.
 */
public interface LocationCallback extends app.callback.LocationCallback {
}

/*
 * Outcome of a location request: a GpsLocation fix, or an error message.
 */
package app.callback;

import app.model.GpsLocation;

/**
 * 定位结果回调.
 */
public interface LocationCallback {
    void onLocation(GpsLocation location);

    void onError(String message);
}

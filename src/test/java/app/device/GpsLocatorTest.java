/*
 * Drives the GPS locator of a started service manager under Robolectric, with a location receiver
 * registered that answers from the gps.* system properties. setUp sets the properties, registers
 * the receiver, then starts the manager. Each test requests fixes through one of the locator's
 * entry points, moves the main looper's clock forward with idle, and counts what reached the
 * shared fixes list. The callback's onError throws, so any error reported by the locator fails the
 * test. tearDown clears the properties so no test inherits another's coordinates.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.mdm.location.LocationReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.callback.LocationCallback;
import app.model.GpsLocation;

@RunWith(RobolectricTestRunner.class)
public class GpsLocatorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<GpsLocation> fixes = new ArrayList<>();
    private final LocationCallback callback = new LocationCallback() {
        @Override
        public void onLocation(GpsLocation location) {
            fixes.add(location);
        }

        @Override
        public void onError(String message) {
            throw new AssertionError(message);
        }
    };
    private GpsLocator gps;

    @Before
    public void setUp() throws Exception {
        System.setProperty("gps.latitude", "-34.6037");
        // The key is spelled gps.lontitude here and in tearDown alike, so the clear matches the
        // set.
        System.setProperty("gps.lontitude", "-58.3816");
        System.setProperty("gps.city", "Buenos Aires");
        LocationReceiver.register(app);
        gps = ServiceManagerTest.started().getGPS();
    }

    @After
    public void tearDown() {
        System.clearProperty("gps.latitude");
        System.clearProperty("gps.lontitude");
        System.clearProperty("gps.city");
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startsTheServiceAndDeliversTheFix() {
        // Starting the manager has already asked for the location service by action and package,
        // before any request is made.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.mdm.location.service", started.getAction());
        assertEquals("com.mdm.location", started.getPackage());

        gps.requestLocation(callback, "gps", 0);
        // idle(0) runs only what is already due on the main looper, so the single request has
        // delivered its one fix by the assert.
        idle(0);
        assertEquals(1, fixes.size());
        assertEquals("-34.6037", fixes.get(0).getLatitude());
        assertEquals("-58.3816", fixes.get(0).getLongitude());
        assertEquals("Buenos Aires", fixes.get(0).getCity());
    }

    @Test
    public void repeatedFixesStopWhenClosed() {
        gps.requestLocationWithMode(callback, "gps", 1000, 1, false);
        // Three fixes in 2500 ms of looper time fit one fix at once and one every 1000 ms, at 0,
        // 1000 and 2000.
        idle(2500);
        assertEquals(3, fixes.size());
        gps.closeGPS();
        // A further 5000 ms after closeGPS adds nothing, so closing cancels the pending repeats.
        idle(5000);
        assertEquals(3, fixes.size());
    }

    @Test
    public void closingWithoutARequestOnlyStops() {
        gps.closeGPS();
        gps.requestLocation(callback, "gps", 0);
        idle(0);
        gps.closeGPS();
        gps.closeGPS();
        assertEquals(1, fixes.size());
        // Each of the three closeGPS calls sends bd.stop.location, whether or not a request was
        // active at the time.
        assertEquals(3, shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getAction().equals("bd.stop.location")).count());
    }

    @Test
    public void onceModeAndStartGpsAnswerOnce() {
        // With the last flag true, the repeating request answers once: 3000 ms at a 1000 ms
        // interval still yields a single fix.
        gps.requestLocationWithMode(callback, "gps", 1000, 1, true);
        idle(3000);
        assertEquals(1, fixes.size());
        gps.closeGPS();

        // After a close, startGPS delivers exactly one new fix, so the close left the locator
        // usable.
        gps.startGPS(callback);
        idle(3000);
        assertEquals(2, fixes.size());
        assertEquals("Buenos Aires", fixes.get(1).getCity());
    }
}

/*
 * Tests the ServiceManager singleton's life cycle: getters throw ServiceException until init,
 * initForNoSP or forceinit has run, and then return the device bridges. fresh() clears the private
 * static instance field by reflection, so each test starts as a new process would. started() is
 * shared with other test classes that need a manager already initialised on the test application.
 */
package app.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import errors.ServiceException;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A new ServiceManager for each test, as in a new process. */
    public static ServiceManager fresh() throws Exception {
        // Depends on the private static field being named instance; renaming it breaks every test
        // that calls fresh or started.
        Field instance = ServiceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return ServiceManager.getInstence();
    }

    /** A new ServiceManager initialised on the test application, as the app's start leaves it. */
    public static ServiceManager started() {
        try {
            ServiceManager manager = fresh();
            manager.init(RuntimeEnvironment.getApplication());
            return manager;
        } catch (Exception e) {
            // Turns the checked reflection failures into an AssertionError so started() can be
            // used in field initialisers, which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    private ServiceManager manager;

    @Before
    public void setUp() throws Exception {
        manager = fresh();
    }

    /**
     * Only ServiceException counts as a refusal; any other exception escapes and fails the test,
     * and the AssertionError from fail is not caught.
     */
    private static void assertRefused(Runnable getter) {
        try {
            getter.run();
            fail("getter before init must throw");
        } catch (ServiceException expected) {
        }
    }

    @Test
    public void gettersBeforeInitThrow() {
        assertRefused(manager::getBeeper);
        assertRefused(manager::getPrinter);
        assertRefused(manager::getPboc);
    }

    @Test
    public void initHandsOutEveryBridge() throws Exception {
        manager.init(context);
        assertNotNull(manager.getBeeper());
        assertNotNull(manager.getDeviceinfo());
        assertNotNull(manager.getLed());
        assertNotNull(manager.getPboc());
        assertNotNull(manager.getPinpad());
        assertNotNull(manager.getPrinter());
        assertNotNull(manager.getScan());
        assertNotNull(manager.getSerialPort());
        assertNotNull(manager.getGPS());
        // Repeated calls return the same object, so the getters hand out bridges built at init
        // rather than new ones.
        assertSame(manager.getBeeper(), manager.getBeeper());
    }

    @Test
    public void initForNoSpServesTheGetters() throws Exception {
        manager.initForNoSP(context);
        assertNotNull(manager.getBeeper());
        assertNotNull(manager.getGPS());
    }

    @Test
    public void forceinitRebuildsEveryBridge() throws Exception {
        manager.init(context);
        BeeperBinder beeper = manager.getBeeper();
        final boolean[] called = new boolean[1];
        // The callback has run by the time forceinit returns, and the beeper is a different object
        // afterwards, so forceinit rebuilds bridges an earlier init built.
        manager.forceinit(context, () -> called[0] = true);
        assertTrue(called[0]);
        assertNotSame(beeper, manager.getBeeper());
    }

    @Test
    public void forceinitAloneServesTheGetters() throws Exception {
        final boolean[] called = new boolean[1];
        manager.forceinit(context, () -> called[0] = true);
        assertTrue(called[0]);
        assertNotNull(manager.getPrinter());
    }

    @Test
    public void reinitKeepsBridges() throws Exception {
        manager.init(context);
        BeeperBinder beeper = manager.getBeeper();
        // A second plain init, unlike forceinit, keeps the bridges the first one built.
        manager.init(context);
        assertSame(beeper, manager.getBeeper());
        assertFalse(manager.getPinpad() == null);
    }
}

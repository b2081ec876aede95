/*
 * Drives the serial-port bridge handed out by a started ServiceManager, with the tty.path system
 * property naming a fresh temporary file for each test. The tests cover the open, init, send, read
 * and close round trip, the read timeout, and the exceptions thrown when the port is used unopened
 * or cannot be opened. assertFails matches on part of the exception message, so those message
 * texts are part of what is tested.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SerialPortJsBridgeTest {

    /**
     * Built once per test, since JUnit makes a new instance for every test method, and started()
     * resets the ServiceManager singleton first.
     */
    private final SerialPortJsBridge port = ServiceManagerTest.started().getSerialPort();
    private File wire;

    @Before
    public void setUp() throws Exception {
        wire = File.createTempFile("tty", ".bin");
        // Must be set before port.open() runs, because open reads the path at that point, as
        // portMustBeOpen shows by changing it just before open.
        System.setProperty("tty.path", wire.getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("tty.path");
        wire.delete();
    }

    /**
     * Passes only if call throws an Exception whose message contains message; fail() throws an
     * AssertionError, which is not an Exception, so a call that returns normally is not caught
     * here.
     */
    private static void assertFails(String message, Runnable call) {
        try {
            call.run();
            fail(message);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void sendsReadsBackAndCloses() throws Exception {
        // The bytes already in the file are read back before the sent ones, and the file then ends
        // with all five bytes, so sending appends to what is there.
        Files.write(wire.toPath(), "AT".getBytes(StandardCharsets.US_ASCII));
        assertTrue(port.open());
        assertTrue(port.init(115200, (byte) 8, (byte) 1, (byte) 0, false));
        assertTrue(port.init(0, (byte) 0, (byte) 0, (byte) 0, true));
        assertTrue(port.sendData(new byte[]{1, 2, 3}));
        assertArrayEquals(new byte[]{'A', 'T', 1, 2, 3}, port.readData(500));
        assertArrayEquals(new byte[]{'A', 'T', 1, 2, 3}, Files.readAllBytes(wire.toPath()));
        assertTrue(port.close());
        assertFails("Unopened serial port", port::close);
    }

    @Test
    public void readWithoutDataEndsAtTheTimeout() {
        port.open();
        long start = System.currentTimeMillis();
        // The temporary file starts empty, so readData(200) waits out its timeout and throws; the
        // elapsed time must be at least 200 ms and under 2 s.
        assertFails("A serial port timeout", () -> port.readData(200));
        long took = System.currentTimeMillis() - start;
        assertTrue("took " + took, took >= 200 && took < 2000);
    }

    @Test
    public void portMustBeOpen() {
        assertFails("Unopened serial port", () -> port.init(9600, (byte) 8, (byte) 1, (byte) 0, false));
        assertFails("Unopened serial port", () -> port.sendData(new byte[]{1}));
        assertFails("Unopened serial port", () -> port.readData(10));
        System.setProperty("tty.path", new File(wire.getParent(), "no-such-tty").getPath());
        assertFails("ttyOpen failed -1", port::open);
    }
}

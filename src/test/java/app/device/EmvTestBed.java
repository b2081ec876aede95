/*
 * Prepares each EMV test. start clears static singletons by reflection, initialises a fresh
 * ServiceManager and returns its EmvJsInterface. card publishes the path of a card properties
 * file, or of an edited copy, in the emv.card system property. Events collects listener callbacks
 * in a queue and hands them out in order while advancing Robolectric's main looper. Tests call
 * start in setUp, card before a transfer and card(null) when done, since a system property
 * outlives the test.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.listener.TransferListener;
import app.util.AppConfig;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Shared by the EMV tests: puts back the singletons that the EMV code keeps between the tests of
 * one run, starts the program, and presents a simulated card from src/test/resources/cards.
 */
public final class EmvTestBed {

    /**
     * Pairs of class name and static field that start sets to null, so no instance from an earlier
     * test is found.
     */
    private static final String[][] SINGLETONS = {
            {"app.model.PosCapabilities", "instance"}, {"app.device.EmvJsInterface", "cardChecker"},
            {"app.cardsearch.CardSearchService", "instance"}, {"app.cardsearch.CardSearchService", "cardReader"},
            {"app.cardsearch.ListenerRegistry", "instance"}};

    /**
     * As on a device where the overseas kernel library loads: Robolectric makes System.loadLibrary
     * a no-op in the classes of instrumented packages, so init's probe finds the library.
     */
    public static final String OVERSEAS = "app.model";

    private EmvTestBed() {
    }

    /** As in a new process: init, then the EmvJsInterface the program hands out. */
    public static EmvJsInterface start(Context context) throws Exception {
        // AppConfig stays (the contact flow keeps it); the card search's first use needs its context
        AppConfig.getInstance().context = context;
        // These are nulled before init so that init sees none of the previous test's instances.
        for (String[] s : SINGLETONS) {
            set(Class.forName(s[0]), s[1], null);
        }
        ServiceManager manager = ServiceManagerTest.fresh();
        manager.init(context);
        // Only after init: the parameter store's paths are fixed when its class is first used
        set(Class.forName("app.emv.EmvParamManager"), "instance", null);
        set(Class.forName("app.emv.EmvConfig"), "instance", null);
        return manager.getPboc();
    }

    /** Sets a field: a static one when owner is a class, else the owner's own. */
    public static void set(Object owner, String name, Object value) throws Exception {
        // The field's class is owner itself when owner is a Class, else owner's runtime class;
        // only fields declared there are found.
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        // A null receiver is how reflection sets a static field.
        f.set(owner instanceof Class ? null : owner, value);
    }

    /**
     * Presents the card of src/test/resources/cards/NAME.properties; null takes it away. Each
     * override ("KEY = VALUE") replaces or adds one entry, in a copy of the file; a bare "KEY"
     * drops it.
     */
    public static void card(String name, String... overrides) {
        // Clearing the property is how the card is taken away.
        if (name == null) {
            System.clearProperty("emv.card");
            return;
        }
        // getResource returns null for an unknown name, so getPath then throws.
        String path = EmvTestBed.class.getResource("/cards/" + name + ".properties").getPath();
        if (overrides.length > 0) {
            try {
                // Overrides go to a temporary copy deleted when the JVM exits, so the resource
                // file stays unchanged for other tests.
                File copy = File.createTempFile(name, ".properties");
                copy.deleteOnExit();
                List<String> lines = new ArrayList<>(Files.readAllLines(new File(path).toPath()));
                for (String o : overrides) {
                    // Keys compare as the trimmed text before the first =. For example, "9F27 =
                    // 40" removes a 9F27 line and then appends itself, and a bare "9F79" only
                    // removes.
                    lines.removeIf(l -> l.split("=")[0].trim().equals(o.split("=")[0].trim()));
                    if (o.contains("=")) {
                        // Added lines go at the end, after every line with the same key is gone.
                        lines.add(o);
                    }
                }
                Files.write(copy.toPath(), lines);
                path = copy.getPath();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        System.setProperty("emv.card", path);
    }

    /**
     * A TransferListener that records each event as {code, arguments...} (onStep as {step}) and
     * hands them out in order, running the main looper while it waits.
     */
    public static final class Events implements TransferListener {
        /**
         * A blocking queue lets listener calls made on other threads reach the waiting test
         * thread.
         */
        private final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();

        private void add(Object... event) {
            queue.add(event);
        }

        public void onError(Intent error) { add(0, error); }
        public void onCardDetected(int cardType, Intent data) { add(1, cardType, data); }
        public void onSelectApplication(List<String> appNames) { add(3, appNames); }
        public void onConfirmCertInfo(String certType, String certNo) { add(4, certType, certNo); }
        public void onConfirmCardInfo(Intent cardInfo) { add(5, cardInfo); }
        public void onRequestPinpad(boolean online, int retryTimes) { add(6, online, retryTimes); }
        public void onRequestOnline(Intent data) { add(7, data); }
        public void onTransferResult(int result, Intent data) { add(8, result, data); }
        public void onReadEcBalance(Intent balance) { add(10, balance); }
        public void onReadCardLog(Intent records) { add(11, records); }
        public void onSelectedAid(String aid) { add(14, aid); }
        /**
         * A step is stored as just {step}, so the step number serves as the event code, as in
         * next(9) or next(12).
         */
        public void onStep(int step) { add(step); }

        /** The next event, which must have this code; fails after 5 s without one. */
        public Object[] next(int code) throws InterruptedException {
            // The 5 s limit is wall-clock time, while each empty poll also advances the main
            // looper by 100 ms of Robolectric time so posted callbacks run.
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                Object[] e = queue.poll(20, TimeUnit.MILLISECONDS);
                if (e != null) {
                    // The first event found must have the expected code; any other fails with its
                    // contents in the message instead of being skipped.
                    assertEquals("event " + Arrays.toString(e), code, e[0]);
                    return e;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            throw new AssertionError("no event " + code);
        }

        /** The Intent the next event (of this code) carries as its last argument. */
        public Intent intent(int code) throws InterruptedException {
            Object[] e = next(code);
            // Every listener method here stores its Intent last, e.g. {8, result, data}.
            return (Intent) e[e.length - 1];
        }

        /** Nothing further arrives while the main looper runs on. */
        public void none() {
            // Runs the main looper 500 ms on, then polls without waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertNull(queue.poll());
        }
    }
}

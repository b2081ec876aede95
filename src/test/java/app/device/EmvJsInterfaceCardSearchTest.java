/*
 * Tests card search through EmvJsInterface with a simulated card chosen by EmvTestBed.card.
 * checkCards reports to a JsCallback and startTransfer to a TransferListener. Both push every
 * event into one blocking queue that the test thread reads in order. As these tests assert, a
 * found card is reported as 258 for magnetic, 259 for contact, 260 for contactless and 261 for m1,
 * and the same number is left in AppConfig's cardType. A search that times out reports error code
 * -8 with state card_search and leaves cardType at 257.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import app.listener.JsCallback;
import app.listener.TransferListener;
import app.model.TransactionContext;
import app.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Card search through the EmvJsInterface that init hands out, with the simulated card. */
@RunWith(RobolectricTestRunner.class)
public class EmvJsInterfaceCardSearchTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the callback threads and drained by the test thread, so events keep their arrival
     * order.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /**
     * The interface returned by EmvTestBed.start, created anew for each test in setUp.
     */
    private EmvJsInterface pboc;

    /** Records checkCards results as {cardType, Intent} and errors as {"error", Intent}. */
    private final JsCallback callback = new JsCallback() {
        public void onResult(int cardType, Intent data) { events.add(new Object[]{cardType, data}); }
        public void onError(Intent error) { events.add(new Object[]{"error", error}); }
    };

    /** Records the transfer's card found and errors the same way; other events as their code. */
    private final TransferListener listener = new TransferListener() {
        public void onError(Intent error) { events.add(new Object[]{"error", error}); }
        public void onCardDetected(int cardType, Intent data) { events.add(new Object[]{cardType, data}); }
        // Events without a payload are stored as their code alone, so a test can tell them apart
        // by the first element.
        public void onSelectApplication(List<String> appNames) { events.add(new Object[]{3}); }
        public void onConfirmCertInfo(String certType, String certNo) { events.add(new Object[]{4}); }
        public void onConfirmCardInfo(Intent cardInfo) { events.add(new Object[]{5}); }
        public void onRequestPinpad(boolean online, int retryTimes) { events.add(new Object[]{6}); }
        public void onRequestOnline(Intent data) { events.add(new Object[]{7}); }
        public void onTransferResult(int result, Intent data) { events.add(new Object[]{8}); }
        public void onReadEcBalance(Intent balance) { events.add(new Object[]{10}); }
        public void onReadCardLog(Intent records) { events.add(new Object[]{11}); }
        public void onSelectedAid(String aid) { events.add(new Object[]{14}); }
        public void onStep(int step) { events.add(new Object[]{step}); }
    };

    @Before
    public void setUp() throws Exception {
        pboc = EmvTestBed.start(context);
    }

    @After
    public void tearDown() {
        // Removes the simulated card and stops both kinds of search, so no event from this test
        // reaches the next one.
        EmvTestBed.card(null);
        pboc.StopCheckCards();
        pboc.stopTransfer();
    }

    private Object[] next() throws InterruptedException {
        // Waits at most 5 seconds; fail throws, so the return is reached only with an event.
        Object[] e = events.poll(5, TimeUnit.SECONDS);
        if (e == null) {
            fail("no event");
        }
        return e;
    }

    private static Intent data(Object[] event) {
        return (Intent) event[1];
    }

    private void assertTimeout() throws InterruptedException {
        Object[] e = next();
        assertEquals("error", e[0]);
        // A timeout arrives as an error whose Intent carries state card_search and code -8.
        assertEquals("card_search", data(e).getStringExtra("state"));
        assertEquals(-8, data(e).getIntExtra("code", 0));
    }

    private void assertTrack(Intent t) {
        // The simulated magnetic card's track data as these tests expect it: the PAN, the PAN with
        // all but the first six and last four digits masked, the expiry and the service code.
        assertEquals("6212345678901234", t.getStringExtra("pan"));
        assertEquals("621234******1234", t.getStringExtra("maskedPAN"));
        assertEquals("3012", t.getStringExtra("expiredDate"));
        assertEquals("201", t.getStringExtra("serviceCode"));
    }

    @Test
    public void checkCardsReportsEachKindOfCard() throws Exception {
        EmvTestBed.card("magnetic");
        // All four reader flags are on, and the fifth argument is the timeout, as the timeout test
        // shows; the card that is loaded decides what gets found.
        pboc.checkCards(true, true, true, true, 5, callback);
        Object[] e = next();
        assertEquals(258, e[0]);
        assertTrack(data(e));
        // A swiped card also reports which of its three tracks were read.
        assertArrayEquals(new boolean[]{true, true, true}, data(e).getBooleanArrayExtra("hasTrack"));

        EmvTestBed.card("contact");
        pboc.checkCards(true, true, true, true, 5, callback);
        e = next();
        assertEquals(259, e[0]);
        // A contact card is reported without any Intent.
        assertNull(e[1]);

        EmvTestBed.card("contactless");
        pboc.checkCards(true, true, true, true, 5, callback);
        assertEquals(260, next()[0]);

        EmvTestBed.card("m1");
        // Only the last flag is on, and that is enough to find the m1 card, whose serial number
        // arrives as mserialno.
        pboc.checkCards(false, false, false, true, 5, callback);
        e = next();
        assertEquals(261, e[0]);
        assertArrayEquals(new byte[]{0x5A, 0x3C, (byte) 0x9E, 0x21}, data(e).getByteArrayExtra("mserialno"));
        assertEquals(261, AppConfig.getInstance().cardType);
    }

    @Test
    public void checkCardsTimesOutStopsAndRefusesANegativeTimeout() throws Exception {
        // No card is loaded, so the timeout of 1 runs out and an error is reported.
        pboc.checkCards(true, true, true, true, 1, callback);
        assertTimeout();
        assertEquals(257, AppConfig.getInstance().cardType);

        pboc.checkCards(true, true, true, true, 5, callback);
        // Stopped before the card is loaded, so the contact card inserted afterwards must give no
        // event within a second.
        pboc.StopCheckCards();
        EmvTestBed.card("contact");
        assertNull(events.poll(1, TimeUnit.SECONDS));

        try {
            // A negative timeout is refused at once with IllegalArgumentException instead of being
            // reported through the callback.
            pboc.checkCards(true, true, true, true, -1, callback);
            fail("a timeout below 0 must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void startTransferCarriesTheIntentAndReportsTheSwipedCard() throws Exception {
        EmvTestBed.card("magnetic");
        // Every extra is expected to land in AppConfig's current transaction: the amounts as text,
        // the timeout in AppConfig itself, the start type, the EC and online flags, and use_device
        // 2|8 turning on the magnetic and contactless readers but not the chip reader.
        pboc.startTransfer(260, new Intent().putExtra("amount", 1500).putExtra("otheramount", 20)
                .putExtra("timeout", 7).putExtra("use_device", 2 | 8).putExtra("isSupportEC", true)
                .putExtra("is PBOC force online", false).putExtra("contactlessStartType", 0x20), listener);

        TransactionContext tran = AppConfig.getInstance().currentTran;
        assertEquals("1500", tran.getAmount());
        assertEquals("20", tran.getOtherAmount());
        assertEquals(7, AppConfig.getInstance().timeout);
        assertEquals(260, tran.getType());
        assertEquals(0x20, tran.getStartType());
        assertTrue(tran.isEcashSupported());
        assertFalse(tran.isOnlineRequired());
        assertTrue(tran.getCardUsage().isMagUsed() && tran.getCardUsage().isRfUsed());
        assertFalse(tran.getCardUsage().isIccUsed());

        // Although the transfer type is 260, what gets reported is the swiped magnetic card.
        Object[] e = next();
        assertEquals(258, e[0]);
        assertTrack(data(e));
        assertEquals(258, AppConfig.getInstance().cardType);
    }

    @Test
    public void startTransferSearchesOnlyTheChosenReaders() throws Exception {
        EmvTestBed.card("contact");
        // use_device 2 leaves the chip reader off, so the inserted contact card is not found and
        // the timeout of 1 fires.
        pboc.startTransfer(259, new Intent().putExtra("amount", 100).putExtra("timeout", 1).putExtra("use_device", 2), listener);
        assertTimeout();

        // use_device 1 alone lets the same contact card be found.
        pboc.startTransfer(259, new Intent().putExtra("amount", 100).putExtra("timeout", 5).putExtra("use_device", 1), listener);
        Object[] e = next();
        assertEquals(259, e[0]);
        assertEquals(259, AppConfig.getInstance().cardType);
    }

    @Test
    public void stopTransferEndsTheSearch() throws Exception {
        pboc.startTransfer(259, new Intent().putExtra("amount", 100).putExtra("timeout", 5), listener);
        // Stopped before any card appears, so the later swipe must not be reported.
        pboc.stopTransfer();
        EmvTestBed.card("magnetic");
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void contactlessCardWithoutAmountGivesMinus15() throws Exception {
        EmvTestBed.card("contactless");
        // No amount extra is given: the card is still reported first, and then the transfer fails
        // with code -15.
        pboc.startTransfer(260, new Intent().putExtra("timeout", 5).putExtra("use_device", 8)
                .putExtra("is PBOC force online", false), listener);
        assertEquals(260, next()[0]);
        Object[] e = next();
        assertEquals("error", e[0]);
        assertEquals(-15, data(e).getIntExtra("code", 0));
    }
}

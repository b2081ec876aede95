/*
 * Runs whole transactions against the simulated card that EmvTestBed.card describes, driving the
 * interface the way a caller does. Each test starts a transfer with an Events listener, waits for
 * each event with next or intent, answers it with the matching interface call, and finally checks
 * the result event and the kernel's TLV data. Event codes are the ones Events assigns, so 9 and 12
 * are onStep events. The order of waits and answers follows the flow: a step left unanswered keeps
 * the flow waiting, and the next wait fails after 5 seconds.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import app.cardsearch.PaymentApp;
import app.listener.JsCallback;
import app.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Transactions through the EmvJsInterface that init hands out, with the simulated card: contact
 * (PBOC), each step as the listener reports it and the caller answers it; contactless (qPBOC) on
 * the device kernel and, where overseas cards are supported, on the software kernel.
 */
@RunWith(RobolectricTestRunner.class)
public class EmvJsInterfaceTransferTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test, so each test has its own listener and no
     * events carry over.
     */
    private final EmvTestBed.Events events = new EmvTestBed.Events();
    private EmvJsInterface pboc;

    @Before
    public void setUp() throws Exception {
        pboc = EmvTestBed.start(context);
        // Emptying the AIDs first leaves only the one added next, unless a test adds more.
        pboc.DelAid();
        // UnionPay's AID for both interfaces, matching every application of a card that starts with it
        pboc.updateAID(1, "9F0607A0000003330101DF010100");
    }

    @After
    public void tearDown() {
        // Takes the card away and stops the transfer in whatever state the test left it.
        EmvTestBed.card(null);
        pboc.stopTransfer();
    }

    /**
     * Starts a contact transfer of pbocType (amount 0: none), waits for the inserted card and, when
     * the card has one application, its automatic choice.
     */
    private void insert(int pbocType, int amount, boolean oneApp) throws Exception {
        // The detected-card event must carry 259. With one application, the automatic choice
        // A000000333010101 follows as event 14, matched by the shorter AID from setUp.
        pboc.startTransfer(pbocType, new Intent().putExtra("amount", amount).putExtra("timeout", 5)
                .putExtra("use_device", 1), events);
        assertEquals(259, events.next(1)[1]);
        if (oneApp) {
            assertEquals("A000000333010101", events.next(14)[1]);
        }
    }

    /** Starts a contactless transfer and waits for the tapped card. */
    private void tap(int pbocType, boolean forceOnline) throws Exception {
        // use_device 8 with the force-online extra; here the detected-card event must carry 260.
        pboc.startTransfer(pbocType, new Intent().putExtra("amount", 1000).putExtra("timeout", 5)
                .putExtra("use_device", 8).putExtra("is PBOC force online", forceOnline), events);
        assertEquals(260, events.next(1)[1]);
    }

    /** The card data step, answered. */
    private Intent confirmCard() throws Exception {
        // Answers the card data event before returning its Intent, so the flow moves on while the
        // test checks the data.
        Intent card = events.intent(5);
        pboc.confirmCardInfo();
        return card;
    }

    private Intent result(int code) throws Exception {
        // Event 8 is onTransferResult: the result code is its second element and the data Intent
        // its third.
        Object[] e = events.next(8);
        assertEquals(code, e[1]);
        return (Intent) e[2];
    }

    @Test
    public void onlineSaleWithApplicationChoiceAmountOnlinePinAndHostApproval() throws Exception {
        // The overrides add a second application, so the flow sends the name list (event 3)
        // instead of choosing automatically.
        EmvTestBed.card("contact", "aid.2 = A000000333010102", "label.2 = PBOC CREDIT");
        insert(258, 0, false);

        assertEquals(Arrays.asList("PBOC DEBIT", "PBOC CREDIT"), events.next(3)[1]);
        List<PaymentApp> apps = pboc.getPaymentApplication();
        assertEquals("A000000333010102", apps.get(1).aid);
        assertEquals("PBOC CREDIT", apps.get(1).label);
        // selectApplication counts from 1: 2 picks the second name, and event 14 then reports that
        // name's AID.
        pboc.selectApplication(2);
        assertEquals("A000000333010102", events.next(14)[1]);

        // With amount 0 at start, step 9 asks for the amount; the 1000 set here later appears as
        // 9F02 06 000000001000 in icData.
        events.next(9);
        pboc.setAmount(1000);
        Intent card = confirmCard();
        assertEquals("6212345678901234", card.getStringExtra("PAN"));
        // The masked PAN keeps the first 6 and last 4 digits: 6212345678901234 gives
        // 621234******1234.
        assertEquals("621234******1234", card.getStringExtra("maskedPAN"));
        assertEquals("1230", card.getStringExtra("expiredDate"));
        assertEquals("01", card.getStringExtra("cardSequenceNumber"));
        assertEquals("6212345678901234D30122010000000000000", card.getStringExtra("track2"));

        // Online PIN with 3 tries; an empty PIN block answers it.
        assertArrayEquals(new Object[]{6, true, 3}, events.next(6));
        pboc.comfirmPinpad(new byte[0]);

        Intent request = events.intent(7);
        String icData = request.getStringExtra("icData");
        // icData begins with 9F26, length 08, then the card's 8-byte cryptogram, and tcData is
        // that same value.
        assertTrue(icData, icData.startsWith("9F26081122334455667788"));
        assertTrue(icData, icData.contains("9F0206000000001000") && icData.contains("9F270180"));
        assertEquals("1122334455667788", request.getStringExtra("tcData"));
        assertEquals("6212345678901234", request.getStringExtra("PAN"));
        assertEquals("01", request.getStringExtra("cardSeqNum"));

        // the host approves and sends an issuer script (72 with script ID 9F18 11223344)
        pboc.inputOnlineProcessResult(new Intent().putExtra("respCode", "00").putExtra("authCode", "1A2B3C4D5E6F70813030")
                .putExtra("icData", "720F9F180411223344860680CA9F360000"));
        Intent approval = result(513);
        assertEquals(0, approval.getIntExtra("result", -1));
        assertEquals("A000000333010102", approval.getStringExtra("AID"));
        assertEquals("PBOC CREDIT", approval.getStringExtra("APP_LABEL"));
        assertEquals("0012", approval.getStringExtra("ATC"));
        assertEquals("420302", approval.getStringExtra("CVMR"));
        assertNotNull(approval.getStringExtra("TC"));
        assertEquals(approval.getStringExtra("TC"), approval.getStringExtra("tcData"));
        // reversalData begins with tag 95, length 05, then the TVR.
        assertTrue(approval.getStringExtra("reversalData").startsWith("9505" + approval.getStringExtra("TVR")));
        // The script ID 11223344 from the host's 72 template comes back after a first byte 0x20,
        // both here after DF31 05 and in getScriptResult.
        assertTrue(approval.getStringExtra("scriptData").startsWith("DF310520112233"));

        assertArrayEquals(new byte[]{0x20, 0x11, 0x22, 0x33, 0x44}, pboc.getScriptResult());
        assertArrayEquals(new byte[]{0x40}, pboc.getEmvTlvData(0x9F27));
        // 8A holds the response code "00" as its ASCII bytes 0x30 0x30.
        assertArrayEquals(new byte[]{0x30, 0x30}, pboc.getEmvTlvData(0x8A));
        assertEquals(0, pboc.getLastErrorCode());
    }

    @Test
    public void offlineApprovalAfterSignature() throws Exception {
        // With these overrides the flow stops at step 12, answered by comfirmSinature, and ends in
        // result 513 without an online request.
        EmvTestBed.card("contact", "9F27 = 40", "8E = 00000000000000001E03");
        // The amount is given at start, so no amount step comes before the card data.
        insert(258, 500, true);
        confirmCard();
        events.next(12);
        pboc.comfirmSinature();

        Intent approval = result(513);
        assertEquals("1122334455667788", approval.getStringExtra("TC"));
        assertEquals("A000000333010101", approval.getStringExtra("AID"));
        assertEquals("PBOC DEBIT", approval.getStringExtra("APP_LABEL"));
        assertEquals("1E0302", approval.getStringExtra("CVMR"));
        assertEquals("0000008000", approval.getStringExtra("TVR")); // above the floor limit
        assertEquals("E800", approval.getStringExtra("TSI"));
        // The first 14 characters are 9505 followed by the 10 hex digits of the TVR above.
        assertEquals("95050000008000", approval.getStringExtra("reversalData").substring(0, 14));
    }

    @Test
    public void declinesByCardOrHost() throws Exception {
        // the card asks for the holder's identity document and then declines (AAC)
        EmvTestBed.card("contact", "9F27 = 00", "8E = 00000000000000002003", "9F62 = 00",
                "9F61 = 313130313031313939303031303131323334");
        insert(258, 500, true);
        confirmCard();
        // The certificate event carries the prompt text and the number; confirmCerInfo lets the
        // flow reach result 514 with code -11.
        assertArrayEquals(new Object[]{4, "Please check the documents, Identification card:", "110101199001011234"},
                events.next(4));
        pboc.confirmCerInfo();
        assertEquals(-11, result(514).getIntExtra("code", 0));
        // Stopping ends the first flow before the card is swapped, so the next insert starts a new
        // transfer.
        pboc.stopTransfer();

        // offline PIN (3 tries left on the card), then the host declines
        EmvTestBed.card("contact", "8E = 00000000000000000103");
        insert(258, 500, true);
        confirmCard();
        // Here the pinpad event's online flag is false.
        assertArrayEquals(new Object[]{6, false, 2}, events.next(6));
        pboc.comfirmPinpad(new byte[0]);
        events.next(7);
        // The host sends only a response code; 05 leads to result 514 and leaves 9F27 at 00.
        pboc.inputOnlineProcessResult(new Intent().putExtra("respCode", "05"));
        result(514);
        assertArrayEquals(new byte[]{0x00}, pboc.getEmvTlvData(0x9F27));
    }

    @Test
    public void voidAndPreAuthorizationKeepTheirTransactionType() throws Exception {
        EmvTestBed.card("contact");
        try {
            // AppConfig outlives EmvTestBed.start, so the finally clears both flags or later tests
            // would inherit them.
            AppConfig.getInstance().voidTrans = true;
            insert(258, 500, true);
            // 9C is read right after the application choice; -109 and -108 are the signed bytes
            // 0x93 and 0x94.
            assertArrayEquals(new byte[]{-109}, pboc.getEmvTlvData(0x9C));
            events.next(5);
            pboc.stopTransfer();
            AppConfig.getInstance().voidTrans = false;
            AppConfig.getInstance().preAuthTrans = true;
            insert(258, 500, true);
            assertArrayEquals(new byte[]{-108}, pboc.getEmvTlvData(0x9C));
        } finally {
            AppConfig.getInstance().voidTrans = false;
            AppConfig.getInstance().preAuthTrans = false;
        }
    }

    @Test
    public void contactBalanceAndCardLog() throws Exception {
        EmvTestBed.card("contact");
        // pbocType 280 with no amount ends in the balance event 10, and readEcBalance afterwards
        // returns the same 10000.
        insert(280, 0, true);
        Intent balance = events.intent(10);
        assertEquals(10000, balance.getIntExtra("balance", 0));
        assertEquals("0156", balance.getStringExtra("currency"));
        assertEquals(10000, pboc.readEcBalance());
        pboc.stopTransfer();

        // pbocType 281 reads the card log. record1 is the second of the 2 records, since the
        // contactless test shows a single record as record0.
        insert(281, 0, true);
        Intent log = events.intent(11);
        assertEquals(2, log.getIntExtra("record_num", 0));
        assertEquals("9A03250102 9C0100 9F0206000000002500 5F2A020156", log.getStringExtra("record1"));
    }

    @Test
    public void magneticStripeOnTheChipPathKernelErrorsAndNonChipCards() throws Exception {
        // the card checked in as a chip card is swiped as a stripe card when the EMV process starts
        EmvTestBed.card("contact");
        final BlockingQueue<Integer> checked = new LinkedBlockingQueue<>();
        // checkCards reports through its own JsCallback, so its result goes through a separate
        // queue; onError puts 0 so a failure shows as a mismatch instead of a 5 s wait.
        pboc.checkCards(true, true, false, false, 5, new JsCallback() {
            public void onResult(int cardType, Intent data) { checked.add(cardType); }
            public void onError(Intent error) { checked.add(0); }
        });
        assertEquals(Integer.valueOf(259), checked.poll(5, TimeUnit.SECONDS));
        // The card becomes a stripe card between the check and the EMV start, so startEmvProcess
        // reports -70001 in state PBOC and getLastErrorCode gives -1.
        EmvTestBed.card("magnetic");
        pboc.startEmvProcess(258, new Intent().putExtra("amount", 500), events);
        Intent error = events.intent(0);
        assertEquals("PBOC", error.getStringExtra("state"));
        assertEquals(-70001, error.getIntExtra("code", 0));
        assertEquals(-1, pboc.getLastErrorCode());
        pboc.StopCheckCards();

        // a balance read on a card without electronic cash: the kernel's error
        EmvTestBed.card("contact", "9F79");
        // The bare 9F79 drops that entry from the copied card file, and the balance read ends in
        // error event 0 with code -1.
        insert(280, 0, true);
        assertEquals(-1, events.intent(0).getIntExtra("code", 0));
        pboc.stopTransfer();

        // a swiped card has no chip steps to answer
        EmvTestBed.card("magnetic");
        // With use_device 2 the swiped card is detected as type 258, and no chip step follows.
        pboc.startTransfer(258, new Intent().putExtra("amount", 500).putExtra("use_device", 2), events);
        assertEquals(258, events.next(1)[1]);
        // Only an Exception counts as a refusal: fail throws an AssertionError, an Error, which
        // escapes the catch and fails the test.
        for (Callable<?> reply : Arrays.<Callable<?>>asList(() -> { pboc.selectApplication(1); return null; },
                () -> { pboc.confirmCardInfo(); return null; }, () -> { pboc.comfirmPinpad(new byte[0]); return null; },
                () -> { pboc.comfirmSinature(); return null; }, () -> { pboc.confirmCerInfo(); return null; },
                () -> { pboc.inputOnlineProcessResult(new Intent()); return null; })) {
            try {
                reply.call();
                fail("a reply for a chip card step must be refused");
            } catch (Exception expected) {
            }
        }
        // No event may follow the refused replies.
        events.none();
    }

    @Test
    public void contactlessSimpleFlowReadsTheCardData() throws Exception {
        EmvTestBed.card("contactless");
        // pbocType 260 stops at the card data event; track2 separates with D and ends with an F
        // pad nibble.
        tap(260, true);
        Intent card = events.intent(5);
        assertEquals("6225881234567890", card.getStringExtra("PAN"));
        assertEquals("622588******7890", card.getStringExtra("maskedPAN"));
        assertEquals("6225881234567890D30122010000000000000F", card.getStringExtra("track2"));
        assertEquals("301231", card.getStringExtra("expiredDate"));
        assertEquals("00", card.getStringExtra("cardSequenceNumber"));
    }

    @Test
    public void contactlessFullFlowApprovesOfflineOrHandsOverTheOnlineCardData() throws Exception {
        EmvTestBed.card("contactless");
        // Not forced online, result 513 comes straight after detection, with no card data or PIN
        // step.
        tap(258, false);
        Intent approval = result(513);
        assertEquals("8877665544332211", approval.getStringExtra("tcData"));
        assertEquals("A000000333010102", approval.getStringExtra("AID"));
        assertEquals("PBOC CREDIT", approval.getStringExtra("APP_LABEL"));
        assertTrue(approval.getStringExtra("scriptData"), approval.getStringExtra("scriptData").contains("9F0206000000001000"));
        // not forced online: the terminal does not ask the card for an online cryptogram
        assertEquals(0, pboc.getEmvTlvData(0x9F66)[1] & 0x80);
        assertEquals(5000, pboc.readEcBalance());
        pboc.stopTransfer();

        EmvTestBed.card("contactless", "9F27 = 80");
        // With 9F27 80 and force online, the result is 64257 and carries the host data. Its track2
        // uses = instead of D and has no F pad, and expiredDate has only the 4 digits 3012.
        tap(258, true);
        Intent online = result(64257);
        // Bit 0x80 of 9F66's second byte follows the force-online extra: clear in the first run,
        // set here.
        assertEquals(0x80, pboc.getEmvTlvData(0x9F66)[1] & 0x80);
        assertEquals("6225881234567890", online.getStringExtra("PAN"));
        assertEquals("6225881234567890=30122010000000000000", online.getStringExtra("track2"));
        assertEquals("3012", online.getStringExtra("expiredDate"));
        assertEquals("00", online.getStringExtra("cardSeqNum"));
        String icData = online.getStringExtra("icData");
        assertTrue(icData, icData.startsWith("9F26088877665544332211") && icData.contains("9F270180"));
        assertArrayEquals(new byte[]{(byte) 0x80}, pboc.getEmvTlvData(0x9F27));
    }

    @Test
    public void contactlessBalanceCardLogAndErrors() throws Exception {
        EmvTestBed.card("contactless", "log.1 = 9A03250301 9C0100 9F0206000000000800 5F2A020156");
        // The override adds log.1; balance and log are read in separate transfers, each stopped
        // before the next tap.
        tap(280, true);
        Intent balance = events.intent(10);
        assertEquals(5000, balance.getIntExtra("balance", 0));
        assertEquals("0156", balance.getStringExtra("currency"));
        pboc.stopTransfer();

        tap(281, true);
        Intent log = events.intent(11);
        assertEquals(1, log.getIntExtra("record_num", 0));
        assertEquals("9A03250301 9C0100 9F0206000000000800 5F2A020156", log.getStringExtra("record0"));
        pboc.stopTransfer();

        // a card from abroad (no UnionPay application) on the UnionPay kernel
        pboc.updateAID(2, "9F0607A0000000031010DF010100");
        EmvTestBed.card("contactless", "aid.1 = A0000000031010");
        tap(258, true);
        Intent error = events.intent(0);
        assertEquals("PBOC", error.getStringExtra("state"));
        assertEquals(1001, error.getIntExtra("code", 0));
    }

    @Test
    public void contactlessDeclineKernelErrorOrAnotherInterface() throws Exception {
        // the card declines offline (AAC)
        EmvTestBed.card("contactless", "9F27 = 00");
        tap(258, false);
        // A card answering 9F27 00 ends in result 514 with code -1.
        assertEquals(-1, result(514).getIntExtra("code", 0));
        pboc.stopTransfer();

        // a cryptogram information data the kernel cannot take (C0): its error is reported
        EmvTestBed.card("contactless", "9F27 = C0");
        tap(258, false);
        // With 9F27 C0 the flow sends error event 0 with code -9 instead of a result event.
        assertEquals(-9, events.intent(0).getIntExtra("code", 0));
        pboc.stopTransfer();

        // the card's records send the holder to the contact interface: the contact flow starts
        EmvTestBed.card("contactless", "switch = contact");
        tap(258, false);
        // switch = contact hands over to the contact flow, which selects A000000333010102 and
        // reaches the card data step.
        assertEquals("A000000333010102", events.next(14)[1]);
        events.next(5);
        pboc.stopTransfer();

        // ... or to the magnetic stripe
        EmvTestBed.card("contactless", "switch = magnetic");
        tap(258, false);
        // switch = magnetic ends in the same -70001 error as a stripe card on the chip path.
        assertEquals(-70001, events.intent(0).getIntExtra("code", 0));
    }

    @Test
    @Config(instrumentedPackages = EmvTestBed.OVERSEAS)
    public void contactlessOnTheSoftwareKernelApprovesOrGoesOnline() throws Exception {
        EmvTestBed.card("contactless");
        tap(260, true);
        // On the software kernel an approving card gives result 513 with its tcData directly.
        assertEquals("8877665544332211", result(513).getStringExtra("tcData"));
        pboc.stopTransfer();

        EmvTestBed.card("contactless", "9F27 = 80");
        tap(260, true);
        // With 9F27 80 an online request event comes here instead of result 64257, and
        // inputContactlessOnlineProcessResult answers it.
        Intent request = events.intent(7);
        assertEquals("6225881234567890", request.getStringExtra("PAN"));
        assertTrue(request.getStringExtra("icData").contains("9F0206000000001000"));
        pboc.inputContactlessOnlineProcessResult(new Intent().putExtra("respCode", "00"));
        assertEquals(0, result(513).getIntExtra("result", -1));
        // After the approval the balance reads 5000, and 8A holds 3030 as in the contact flow.
        assertEquals(5000, pboc.readEcBalance());
        assertArrayEquals(new byte[]{0x30, 0x30}, pboc.getEmvTlvData(0x8A));

        // A second answer has no request to go with and must throw; the AssertionError thrown
        // inside the try escapes the Exception catch.
        try {
            pboc.inputContactlessOnlineProcessResult(new Intent().putExtra("respCode", "00"));
            throw new AssertionError("no online request is pending");
        } catch (Exception expected) {
        }
    }
}

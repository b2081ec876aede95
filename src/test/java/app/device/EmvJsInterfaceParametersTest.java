/*
 * Drives the EmvJsInterface returned by EmvTestBed.start through its AID, CA public key, terminal
 * parameter and settings calls. It then reads the results back from three places: the
 * PosEmvCoreManager default instance, the lists EmvParamManager keeps, and files or shared
 * preferences. setUp runs before each test and starts from newly cleared singletons, so nothing
 * one test loads is seen by the next. The helpers turn the kernel and stored lists into hex
 * strings so a whole list compares in one assertEquals. Only the tests with the OVERSEAS config
 * see AIDs and keys reach the stored lists.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.emv.EmvParamManager;
import app.emv.KernelStore;
import app.model.PosCapabilities;
import app.util.AppConfig;
import app.util.HexUtil;

import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;

import emv.AidParameters;
import emv.CapkRecord;

import tlv.TlvParser;
import tlv.TlvTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** EMV parameter loading through the EmvJsInterface that init hands out, into the kernel stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EmvJsInterfaceParametersTest {

    /**
     * Hex of a 128-byte modulus: after DF02 81 80 it fills the first key record (asserted as
     * ModulLen 128), and its first 128 hex characters give the 64 bytes the third record's DF02 40
     * announces.
     */
    private static final String MODULUS = "CCDBA686E2EFB84CE2EA01209EEB53BEF21AB6D353274FF8391D7035D76E2156CAEDD07510E07DAFCACABB7CCB0950BA2F0A3CEC313C52EE6CD09EF00401A3D6CC5F68CA5FCD0AC6132141FAFD1CFA36A2692D02DDC27EDA4CD5BEA6FF21913B513CE78BF33E6877AA5B605BC69A534F3777CBED6376BA649C72516A7E16AF85";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The kernel's shared default instance; the tests read it after each call to see what the
     * interface passed on.
     */
    private final PosEmvCoreManager kernel = PosEmvCoreManager.getDefault();
    private EmvJsInterface pboc;

    @Before
    public void setUp() throws Exception {
        pboc = EmvTestBed.start(context);
    }

    /**
     * Each AID is cut to its AidLen so unused array bytes don't show; the order is the order of
     * the update calls.
     */
    private List<String> kernelAids() {
        List<String> aids = new ArrayList<>();
        for (PosEmvAppList app : kernel.getTermSptApps()) {
            aids.add(HexUtil.toHex(app.AID, 0, app.AidLen));
        }
        return aids;
    }

    /**
     * Reads through a new EmvParamManager on every call and takes getAcquirerId's bytes, which the
     * assertions compare with AID values.
     */
    private static List<String> storedAids() {
        List<String> aids = new ArrayList<>();
        for (AidParameters aid : new EmvParamManager().getAidList().getEntries()) {
            aids.add(HexUtil.toHex(aid.getAcquirerId(), 0, aid.getAcquirerId().length));
        }
        return aids;
    }

    /**
     * Each key is its 5-byte RID followed by its 1-byte index, e.g. A000000333 plus 80 gives
     * A00000033380.
     */
    private static List<String> storedKeys() {
        List<String> keys = new ArrayList<>();
        for (CapkRecord key : new EmvParamManager().getCapkList().getRecords()) {
            keys.add(HexUtil.toHex(key.getRid(), 0, 5) + HexUtil.toHex(key.getKeyIndex(), 0, 1));
        }
        return keys;
    }

    @Test
    @Config(instrumentedPackages = EmvTestBed.OVERSEAS)
    public void aidsAndKeysReachTheKernelAndTheStoredLists() throws Exception {
        // The deletes empty all three kernel lists, but each stored list keeps one entry
        // (B0000003330101 and A00000033380), which the later assertions count on.
        pboc.DelAid();
        pboc.DelCapk();
        assertTrue(kernel.getTermSptApps().isEmpty() && kernel.getCapks().isEmpty() && kernel.getSmCapks().isEmpty());
        assertEquals(List.of("B0000003330101"), storedAids());
        assertEquals(List.of("A00000033380"), storedKeys());

        byte[] capability = {(byte) 0xE0, (byte) 0xF8, (byte) 0xC8};
        // Each TLV starts with 9F06 and a length byte, e.g. 07 followed by the 7 AID bytes
        // A0000003330101, with DF01 00 or 9F1B after it where given.
        assertTrue(pboc.updateContactAID(1, "9F0607A0000003330101DF010100"));
        // The capability given to this overload must show up on the kernel's second app,
        // apps.get(1).
        assertTrue(pboc.updateContactAID(2, "9F0607A0000003331010", capability, new byte[]{0x60, 0, (byte) 0xF0, (byte) 0xA0, 1}));
        // 9F1B 04 00002710 is 0x2710 = 10000, asserted below as this app's FloorLimit.
        assertTrue(pboc.updateAID(3, "9F0608A000000333010102DF0101009F1B0400002710"));
        assertTrue(pboc.updateAID(4, "9F0607A0000000031010", capability));
        assertTrue(pboc.updateContactlessAID(5, "9F0607A0000000041010"));
        assertTrue(pboc.updateContactlessAID(6, "9F0607A0000000651010", capability));
        // An object goes to the kernel as built: only AID[0] is set and AidLen is 5, so it reads
        // back as A000000000.
        PosEmvAppList app = new PosEmvAppList();
        app.AID[0] = (byte) 0xA0;
        app.AidLen = 5;
        assertTrue(pboc.updateAID(app));

        // The kernel gets contact AIDs 1 to 4 and the object form in call order; the contactless
        // ones (5 and 6) are not in its list.
        assertEquals(List.of("A0000003330101", "A0000003331010", "A000000333010102", "A0000000031010", "A000000000"), kernelAids());
        List<PosEmvAppList> apps = kernel.getTermSptApps();
        assertArrayEquals(capability, apps.get(1).Capability);
        assertEquals(10000, apps.get(2).FloorLimit);
        assertArrayEquals(capability, apps.get(3).Capability);
        // The stored list gets the updateAID and contactless entries after the kept entry, but
        // neither updateContactAID entry nor the object form.
        assertEquals(List.of("B0000003330101", "A000000333010102", "A0000000031010", "A0000000041010", "A0000000651010"), storedAids());
        // none came with DF8B02, so the bitmap in 9F19 marks that part absent (bit 04 clear)
        for (AidParameters aid : new EmvParamManager().getAidList().getEntries()) {
            assertEquals(0, new TlvParser().parse(aid.encode()).find(new TlvTag("9F19")).getValue()[0] & 0x04);
        }

        // Key record with RID A000000333 and index 80; DF02's long-form length 81 80 means 128
        // modulus bytes.
        String rsa = "9F0605A0000003339F220180DF028180" + MODULUS + "DF0403010001DF0314A5E44BB0E1FA4F96A11709186670D0835057D35EDF050420301231DF060101DF070101";
        assertTrue(pboc.updateRID(1, rsa));
        // The same record with index 61 gives the second kernel key and the stored key
        // A00000033361.
        assertTrue(pboc.updateRID(2, rsa.replace("9F220180", "9F220161")));
        // With DF07 04 instead of 01 this record lands only in the SM key list: getCapks holds
        // three keys (80, 61 and the object form) and getSmCapks holds this one.
        assertTrue(pboc.updateRID(3, "9F0605A0000003339F220101DF0240" + MODULUS.substring(0, 128) + "DF05083230333031323331DF070104"));
        PosEmvCapk capk = new PosEmvCapk();
        capk.RID = HexUtil.hexToBytes("A000000004");
        capk.KeyID = 5;
        // The object form becomes the kernel's third key but never enters the stored list.
        assertTrue(pboc.updateRID(capk));

        List<PosEmvCapk> keys = kernel.getCapks();
        assertEquals(3, keys.size());
        assertEquals((byte) 0x80, keys.get(0).KeyID);
        assertEquals(128, keys.get(0).ModulLen);
        // The first record's 4-byte DF05 and the third record's 8-byte DF05 both come out as
        // ExpDate 301231.
        assertEquals("301231", HexUtil.toHex(keys.get(0).ExpDate, 0, 3));
        assertEquals("A000000004", HexUtil.toHex(keys.get(2).RID, 0, 5));
        assertEquals(1, kernel.getSmCapks().size());
        assertEquals("301231", HexUtil.toHex(kernel.getSmCapks().get(0).ExpDate, 0, 3));
        assertEquals(List.of("A00000033380", "A00000033361"), storedKeys());

        // Deleting again must bring back the state at the start of the test, so the deletes reach
        // every list the updates filled.
        pboc.DelAid();
        pboc.DelCapk();
        assertTrue(kernel.getTermSptApps().isEmpty() && kernel.getCapks().isEmpty() && kernel.getSmCapks().isEmpty());
        assertEquals(List.of("B0000003330101"), storedAids());
        assertEquals(List.of("A00000033380"), storedKeys());
    }

    @Test
    public void badTlvIsRefusedAndWithoutOverseasCardsNothingIsStored() throws Exception {
        pboc.DelAid();
        // Each length byte promises more than follows: FF with nothing, 09 with 2 bytes, 0x12 = 18
        // with 7, 05 with 1. Every call must return false and leave the kernel empty.
        assertFalse(pboc.updateContactAID(1, "9F06FF"));
        assertFalse(pboc.updateAID(1, "9F0609A000"));
        assertFalse(pboc.updateContactlessAID(1, "9F0612A0000000041010"));
        assertFalse(pboc.updateRID(1, "9F0605A0"));
        assertTrue(kernel.getTermSptApps().isEmpty());

        // Without the OVERSEAS config the contactless update still returns true, but the stored
        // list must be unchanged.
        List<String> stored = storedAids();
        assertTrue(pboc.updateContactlessAID(1, "9F0607A0000000041010"));
        assertEquals(stored, storedAids());
    }

    @Test
    @Config(instrumentedPackages = EmvTestBed.OVERSEAS)
    public void terminalParametersAndSettingsAreKeptAndReadBack() throws Exception {
        PosEmvParam para = new PosEmvParam();
        para.TerminalType = 0x22;
        para.Capability = HexUtil.hexToBytes("E0F8C8");
        para.TermId = "T0000001".getBytes();
        para.CountryCode = HexUtil.hexToBytes("0032");
        para.TransCurrCode = HexUtil.hexToBytes("0032");
        // One call updates three places: what getPosTermPara returns, the kernel config's
        // capabilities and the terminal info file, which holds TermId as hex.
        pboc.setPosTermPara(para);
        assertArrayEquals("T0000001".getBytes(), pboc.getPosTermPara().TermId);
        assertArrayEquals(para.Capability, EmvParamManager.getInstance().getKernelConfig().getTerminalCapabilities());
        assertTrue(stored(KernelStore.TERMINAL_INFO_FILE).contains(HexUtil.toHex("T0000001".getBytes(), 0, 8)));

        para.TermId = "T0000002".getBytes();
        // The contact-only setter changes what getPosTermPara returns but not the file.
        pboc.setOnlyContactPosTermPara(para);
        assertArrayEquals("T0000002".getBytes(), pboc.getPosTermPara().TermId);
        assertFalse(stored(KernelStore.TERMINAL_INFO_FILE).contains(HexUtil.toHex("T0000002".getBytes(), 0, 8)));
        para.TermId = "T0000003".getBytes();
        // The contactless-only setter does the reverse: getPosTermPara keeps T0000002 while the
        // file gets T0000003.
        pboc.setOnlyContactlessPosTermPara(para);
        assertArrayEquals("T0000002".getBytes(), pboc.getPosTermPara().TermId);
        assertTrue(stored(KernelStore.TERMINAL_INFO_FILE).contains(HexUtil.toHex("T0000003".getBytes(), 0, 8)));

        PosTermInfo info = new PosTermInfo();
        info.bTransType = 8;
        info.bForcedOnline = 1;
        pboc.setPosTermInfo(info);
        assertEquals(8, pboc.getPosTermInfo().bTransType);
        assertEquals(1, pboc.getPosTermInfo().bForcedOnline);

        pboc.setMasterTMRD("6C00800000000000");
        // The hex of the first 94 encoded bytes must hold 9F1D, length 08, then the 8 bytes just
        // set.
        assertTrue(HexUtil.toHex(new EmvParamManager().getMasterParameter().encode(), 0, 94).contains("9F1D086C00800000000000"));
        pboc.setGM_Support(true);
        // The flag is read by reflection from the kernel's private gmSupport field.
        assertEquals(true, field(kernel, "gmSupport"));
        pboc.setEmvParamSetBySdk(false);
        assertFalse(PosCapabilities.getInstance().emvParamSetBySdk);

        // Merchant and terminal settings land in AppConfig, in the term_file shared preferences
        // and in the terminal parameters; the 10 bytes read back are the 10 characters of the
        // name.
        pboc.setMerchantId("987654321098765");
        pboc.setMerchantName("Kiosco Sol");
        pboc.setTerminalId("T9");
        assertEquals("Kiosco Sol", AppConfig.getInstance().merchant.getMerchantName());
        assertEquals("987654321098765", context.getSharedPreferences("term_file", 0).getString("MerchantID", null));
        assertEquals("T9", context.getSharedPreferences("term_file", 0).getString("termId", null));
        assertEquals("Kiosco Sol", new String(pboc.getPosTermPara().MerchName, 0, 10));
    }

    @Test
    public void compressJpgWritesTheBilevelPicture() throws Exception {
        File jpg = new File(context.getCacheDir(), "sign.jpg");
        // A blank 10 x 4 RGB JPEG is the input.
        ImageIO.write(new BufferedImage(10, 4, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        File out = new File(context.getCacheDir(), "sign.jbg");
        assertEquals(0, pboc.compressJpg(jpg.getPath(), out.getPath()));
        // The output must begin with the binary PBM header P4 with width 10 and height 4. It is
        // read as ISO-8859-1 so that each byte maps to one character.
        assertTrue(new String(Files.readAllBytes(out.toPath()), "ISO-8859-1").startsWith("P4\n10 4\n"));
        // The PBM output is not a JPEG, so converting it must return -1.
        assertEquals(-1, pboc.compressJpg(out.getPath(), out.getPath() + "2"));
    }

    private static String stored(String path) throws Exception {
        // Decodes with the platform charset, which is enough to search for the hex TermId.
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields of the owner's own runtime class, not inherited ones.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}

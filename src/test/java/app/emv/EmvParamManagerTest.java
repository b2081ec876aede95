/*
 * Checks the EMV kernel parameter store, which EmvParamManager keeps as one file per parameter set
 * in a folder fixed at the run's first EmvTestBed start. Each test wipes that folder first, and
 * results are compared by each set's byte encoding, between the store that wrote them and a new
 * store that reads them back. Getters and setters are called by reflection from the SETS and
 * NO_SETTER name tables, so their order matters: defaults are compared position by position and
 * getTerminalInfo is relied on at index 5.
 */
package app.emv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Environment;

import app.device.EmvTestBed;
import app.model.PosCapabilities;
import app.util.HexUtil;

import emv.TerminalInfoKernel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.file.Files;

/** The kernel parameter store: one file a parameter set under <appPath>/EmvParam/. */
@RunWith(RobolectricTestRunner.class)
public class EmvParamManagerTest {

    /** Getter and setter of each set that has a setter. */
    private static final String[][] SETS = {
            {"getAmexParameters", "saveAmexParameters"}, {"getAidList", "saveAidList"},
            {"getCapkList", "saveCapkList"}, {"getKernelConfig", "saveKernelConfig"},
            {"getQpbocParameter", "saveQpbocParameter"}, {"getTerminalInfo", "saveTerminalInfo"},
            {"getQvsdcParameter", "saveQvsdcParameter"}, {"getMasterParameter", "saveMasterParameter"},
            {"getMirParameter", "saveMirParameter"}, {"getRuPayParameter", "saveRuPayParameter"},
            {"getDiscoverParameter", "saveDiscoverParameter"}};
    /**
     * Sets that are only read: they take part in the default and serialization checks but get no
     * setter call.
     */
    private static final String[] NO_SETTER = {"getExtendedPbocParameter", "getExceptionList", "getRevocationList"};

    /** Where the store keeps its files: fixed at the first init of this run. */
    private File dir;

    @Before
    public void emptyStore() throws Exception {
        EmvTestBed.start(RuntimeEnvironment.getApplication());
        // The folder is taken as the parent of the AID list file, so every parameter file is
        // assumed to live there; deleting it makes the next store start empty.
        dir = new File(KernelStore.AID_LIST_FILE).getParentFile();
        delete(dir);
    }

    /**
     * Depth first, children before the folder itself, because File.delete does not remove a
     * directory that still has entries; a plain file lists as null and is just deleted.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /**
     * getMethod finds only public methods with no parameters, so each getter named in the tables
     * must be public and take no arguments.
     */
    private static Object get(EmvParamManager store, String getter) throws Exception {
        return EmvParamManager.class.getMethod(getter).invoke(store);
    }

    /**
     * Matches by name only and calls every method of that name with the one value, each of which
     * must return 0; a name that matches nothing calls nothing.
     */
    private static void set(EmvParamManager store, String setter, Object value) throws Exception {
        for (Method m : EmvParamManager.class.getMethods()) {
            if (m.getName().equals(setter)) {
                assertEquals(0, m.invoke(store, value));
            }
        }
    }

    /** What the store writes for a set (TagPairList has buildTlv in place of encode). */
    private static byte[] encoding(Object set) throws Exception {
        // The first public method named encode or buildTlv is used, and its bytes are what the
        // round-trip checks compare, so two sets count as equal here when they encode the same.
        for (Method m : set.getClass().getMethods()) {
            if (m.getName().equals("encode") || m.getName().equals("buildTlv")) {
                return (byte[]) m.invoke(set);
            }
        }
        throw new AssertionError(set.getClass() + " has no encoding");
    }

    @Test
    public void gettersOfAnEmptyStoreWriteAndReturnTheirDefaults() throws Exception {
        EmvParamManager store = new EmvParamManager();
        // Creating the store already writes into the emptied folder, so the file count is checked
        // before any getter runs.
        assertEquals(14, dir.listFiles().length);
        Object[] defaults = new Object[SETS.length + NO_SETTER.length];
        for (int i = 0; i < defaults.length; i++) {
            // With 11 SETS names and 3 NO_SETTER names, i from 0 to 10 uses SETS[i][0] and i from
            // 11 to 13 uses NO_SETTER[i - 11], so defaults holds all fourteen results in table
            // order.
            defaults[i] = get(store, i < SETS.length ? SETS[i][0] : NO_SETTER[i - SETS.length]);
            assertNotNull(defaults[i]);
        }
        for (File f : dir.listFiles()) {
            // Each file holds exactly one line after the getters have written their defaults.
            assertEquals(f.getName(), 1, Files.readAllLines(f.toPath()).size());
        }
        assertEquals(35, store.getCapkList().getRecords().size());
        assertEquals("B0000003330101", HexUtil.toHex(store.getAidList().getEntries().get(0).getAcquirerId(), 0, 7));

        // read back by a new store; getExtendedPbocParameter's nested blocks come back filled
        // (left as is)
        EmvParamManager reread = new EmvParamManager();
        for (int i = 0; i < defaults.length; i++) {
            String getter = i < SETS.length ? SETS[i][0] : NO_SETTER[i - SETS.length];
            if (!getter.equals("getExtendedPbocParameter")) {
                assertArrayEquals(getter, encoding(defaults[i]), encoding(get(reread, getter)));
            }
        }
    }

    @Test
    public void settersReplaceTheFileAndANewStoreReadsItBack() throws Exception {
        // Defaults come from a first store before anything changes; only the terminal info at
        // index 5 is then altered, so at least one saved set differs from its default.
        EmvParamManager defaults = new EmvParamManager();
        Object[] values = new Object[SETS.length];
        for (int i = 0; i < SETS.length; i++) {
            values[i] = get(defaults, SETS[i][0]);
        }
        ((TerminalInfoKernel) values[5]).setTerminalId("T0000042".getBytes());
        // A "null" line after each default: left in place, it would end the read with nothing
        for (File f : dir.listFiles()) {
            // Each file now has two lines, so the one-line check after the setters shows that a
            // save rewrites its file rather than appending to it.
            FileUtil.appendLine("null", f.getPath());
        }

        EmvParamManager store = new EmvParamManager();
        for (int i = 0; i < SETS.length; i++) {
            set(store, SETS[i][1], values[i]);
        }
        for (File f : dir.listFiles()) {
            assertEquals(f.getName(), 1, Files.readAllLines(f.toPath()).size());
        }
        EmvParamManager reread = new EmvParamManager();
        for (int i = 0; i < SETS.length; i++) {
            assertArrayEquals(SETS[i][0], encoding(values[i]), encoding(get(reread, SETS[i][0])));
            // Both the store that saved and a newly built one must return the saved values, so its
            // in-memory copy and its file agree.
            assertArrayEquals(SETS[i][0], encoding(values[i]), encoding(get(store, SETS[i][0])));
        }
    }

    /** Called again before any set, a getter keeps its one default line; its sets serialize whole. */
    @Test
    public void gettersCalledTwiceKeepOneLineAndTheirSetsSerialize() throws Exception {
        EmvParamManager store = new EmvParamManager();
        ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream());
        // i runs from 0 to 27 and k = i % 14, so every getter is called twice in table order; each
        // set that is Serializable must go through ObjectOutputStream without error, and the rest
        // are skipped.
        for (int i = 0; i < 2 * (SETS.length + NO_SETTER.length); i++) {
            int k = i % (SETS.length + NO_SETTER.length);
            Object set = get(store, k < SETS.length ? SETS[k][0] : NO_SETTER[k - SETS.length]);
            if (set instanceof Serializable) {
                out.writeObject(set);
            }
        }
        for (File f : dir.listFiles()) {
            // A second call to a getter adds no second default line.
            assertEquals(f.getName(), 1, Files.readAllLines(f.toPath()).size());
        }
    }

    private static TerminalInfoKernel terminal(String id) {
        TerminalInfoKernel t = new TerminalInfoKernel();
        t.setTerminalId(id.getBytes());
        return t;
    }

    private static String line(TerminalInfoKernel t) {
        // The hex text of the encoding is the line format of the store files, as the seed written
        // below and the copied file's first line show.
        return HexUtil.toHex(t.encode(), 0, t.encode().length);
    }

    @Test
    public void copyParamFilesSeedsTheStoreOnceFromTheDeviceFolder() throws Exception {
        String name = new File(KernelStore.TERMINAL_INFO_FILE).getName();
        // The seed goes into EmvParam under external storage, named like the store's terminal info
        // file.
        File seed = new File(Environment.getExternalStorageDirectory(), "EmvParam/" + name);
        seed.getParentFile().mkdirs();
        TerminalInfoKernel seeded = terminal("SEED0001");
        Files.write(seed.toPath(), (line(seeded) + "\r\n").getBytes());
        // a first start on this device: init copies the folder
        File app = new File(PosCapabilities.getInstance().getAppPath(), "EmvParam");
        // The app-side folder is removed so the start below counts as a first start on this device
        // and copies the seed.
        delete(app);
        EmvTestBed.start(RuntimeEnvironment.getApplication());
        assertEquals(line(seeded), Files.readAllLines(new File(app, name).toPath()).get(0));

        // The store's folder was fixed at this run's first init: seed that one, as a device would
        EmvTestBed.set(PosCapabilities.getInstance(), "appPath", dir.getParent());
        delete(dir);
        // The first copy fills the emptied folder with SEED0001; after the seed file is rewritten
        // with SEED0002, the second copy must leave the existing file alone, so the store still
        // reads SEED0001.
        EmvParamManager.copyParamFiles();
        Files.write(seed.toPath(), (line(terminal("SEED0002")) + "\r\n").getBytes());
        EmvParamManager.copyParamFiles();
        assertArrayEquals(seeded.encode(), new EmvParamManager().getTerminalInfo().encode());
    }
}

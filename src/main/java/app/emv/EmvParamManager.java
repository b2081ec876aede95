/*
 * Serves the KernelStore parameter sets from one text file per set, with a list field per set that
 * mirrors its file in memory. The constructor is the only place that reads the files; after that,
 * getters read only the lists, while setters and the default branch of each getter write to both
 * the file and the list. The two therefore stay in step only while every write goes through the
 * same instance, which getInstance hands out. clearAidList and clearCapk store a one-entry list
 * through the matching setter and only then call BwKernel.
 */
package app.emv;

import android.os.Environment;

import app.model.PosCapabilities;
import app.util.ByteUtil;
import app.util.FontAssetCopier;
import app.util.HexUtil;

import com.bw.jni.BwKernel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import emv.AidList;
import emv.AidParameters;
import emv.AmexParameters;
import emv.AmountLimits;
import emv.CapkList;
import emv.CapkRecord;
import emv.DiscoverParameter;
import emv.ExtendedPbocParameter;
import emv.KernelConfig;
import emv.MasterParameter;
import emv.MirParameter;
import emv.ProfileParameter;
import emv.QpbocParameter;
import emv.QvsdcParameter;
import emv.QvsdcRiskParam;
import emv.RecordData;
import emv.RecordList;
import emv.RiskParameter;
import emv.RuPayParameter;
import emv.ServicesParam;
import emv.TagPair;
import emv.TagPairList;
import emv.TerminalInfoKernel;

/**
 * Keeps each kernel parameter set as lines of hex text in a file of its own, with a list of
 * strings holding the same lines in memory. When a list is empty, its getter builds built-in
 * defaults, appends their encoding to the file and the list and returns them. Each setter replaces
 * the file and the list with one line. A line that reads "null" ends a getter early; some getters
 * then return null and others return the object parsed so far.
 */
public class EmvParamManager implements KernelStore {

    /**
     * Shared instance that getInstance creates on first use. The constructor is public, so an
     * instance made with new reads the files on its own and keeps separate lists that this one
     * never sees.
     */
    private static EmvParamManager instance;

    // Loads every stored parameter set; a missing file is created empty.
    public EmvParamManager() {
        // Each file gets the same check. If it exists, readFileLines replaces the empty list from
        // the field initializer. If it is missing, it is created and the list stays empty, so the
        // first getter call for that set writes defaults. The files are independent, so the order
        // of these blocks does not matter.
        if (FileUtil.fileExists(QVSDC_FILE)) {
            qvsdcLines = FileUtil.readFileLines(QVSDC_FILE);
        } else {
            // The new file is left empty. Nothing is read into qvsdcLines, so its size stays zero
            // until getQvsdcParameter or saveQvsdcParameter adds a line.
            FileUtil.createFile(QVSDC_FILE);
        }
        if (FileUtil.fileExists(QPBOC_FILE)) {
            qpbocLines = FileUtil.readFileLines(QPBOC_FILE);
        } else {
            FileUtil.createFile(QPBOC_FILE);
        }
        if (FileUtil.fileExists(AMEX_FILE)) {
            amexLines = FileUtil.readFileLines(AMEX_FILE);
        } else {
            FileUtil.createFile(AMEX_FILE);
        }
        if (FileUtil.fileExists(MASTERCARD_FILE)) {
            masterLines = FileUtil.readFileLines(MASTERCARD_FILE);
        } else {
            FileUtil.createFile(MASTERCARD_FILE);
        }
        if (FileUtil.fileExists(DISCOVER_FILE)) {
            discoverLines = FileUtil.readFileLines(DISCOVER_FILE);
        } else {
            FileUtil.createFile(DISCOVER_FILE);
        }
        if (FileUtil.fileExists(MIR_FILE)) {
            mirLines = FileUtil.readFileLines(MIR_FILE);
        } else {
            FileUtil.createFile(MIR_FILE);
        }
        if (FileUtil.fileExists(RUPAY_FILE)) {
            ruPayLines = FileUtil.readFileLines(RUPAY_FILE);
        } else {
            FileUtil.createFile(RUPAY_FILE);
        }
        if (FileUtil.fileExists(TERMINAL_INFO_FILE)) {
            terminalInfoLines = FileUtil.readFileLines(TERMINAL_INFO_FILE);
        } else {
            FileUtil.createFile(TERMINAL_INFO_FILE);
        }
        if (FileUtil.fileExists(KERNEL_CONFIG_FILE)) {
            kernelConfigLines = FileUtil.readFileLines(KERNEL_CONFIG_FILE);
        } else {
            FileUtil.createFile(KERNEL_CONFIG_FILE);
        }
        if (FileUtil.fileExists(AID_LIST_FILE)) {
            aidListLines = FileUtil.readFileLines(AID_LIST_FILE);
        } else {
            FileUtil.createFile(AID_LIST_FILE);
        }
        if (FileUtil.fileExists(CAPK_LIST_FILE)) {
            capkLines = FileUtil.readFileLines(CAPK_LIST_FILE);
        } else {
            FileUtil.createFile(CAPK_LIST_FILE);
        }
        if (FileUtil.fileExists(REVOCATION_LIST_FILE)) {
            revocationListLines = FileUtil.readFileLines(REVOCATION_LIST_FILE);
        } else {
            FileUtil.createFile(REVOCATION_LIST_FILE);
        }
        if (FileUtil.fileExists(EXCEPTION_LIST_FILE)) {
            exceptionListLines = FileUtil.readFileLines(EXCEPTION_LIST_FILE);
        } else {
            FileUtil.createFile(EXCEPTION_LIST_FILE);
        }
        if (FileUtil.fileExists(EXTENDED_PBOC_FILE)) {
            extendedPbocLines = FileUtil.readFileLines(EXTENDED_PBOC_FILE);
        } else {
            FileUtil.createFile(EXTENDED_PBOC_FILE);
        }
    }

    // Copies the parameter folder from external storage when the app folder does not exist yet.
    public static void copyParamFiles() {
        // Both paths end in "/EmvParam/". The destination comes from the app path that
        // PosCapabilities reports, and the source comes from the external storage root that
        // Environment reports.
        String str_path = PosCapabilities.getInstance().getAppPath() + "/EmvParam/";
        String sd_path = Environment.getExternalStorageDirectory() + "/EmvParam/";
        File file = new File(str_path);
        // The copy is tied to creating the folder. Once the app folder exists, later calls do
        // nothing, even if the external folder appears afterwards or an earlier copy failed part
        // way through.
        if (!file.exists()) {
            file.mkdirs();
            // The folder is created before the source is checked. With no external folder, the app
            // folder stays empty and later calls still skip the copy.
            File file_sd = new File(sd_path);
            if (file_sd.exists()) {
                try {
                    // Any exception from the copy is printed and swallowed, so callers cannot tell
                    // a failed copy from a successful one.
                    FontAssetCopier.copy(sd_path, str_path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only the three arguments vary: terminalData goes to the acquirer id, payload to the
     * authorised amount, and flag to hasAmountOther. Every other field is fixed. Both
     * clearAidList and getAidList call this with the same arguments.
     */
    private AidParameters buildEmvParams(byte[] terminalData, byte[] payload, boolean flag) {
        // The three arguments land in the first three setters. Nothing here checks their length or
        // content.
        AidParameters params = new AidParameters();
        params.setAcquirerId(terminalData);
        params.setAmountAuthorised(payload);
        params.setHasAmountOther(flag);
        // One hex literal feeds both amountOther and merchantId, and a second literal feeds
        // countryCode, merchantName and merchantCategory, so each group starts with equal bytes.
        params.setAmountOther(HexUtil.hexToBytes("9F3704"));
        params.setMerchantId(HexUtil.hexToBytes("9F3704"));
        params.setCountryCode(HexUtil.hexToBytes("0000000000"));
        params.setMerchantName(HexUtil.hexToBytes("0000000000"));
        params.setMerchantCategory(HexUtil.hexToBytes("0000000000"));
        // These int limits are stored exactly as written, with no scaling. Any unit or meaning is
        // left to AidParameters and the kernel that reads it.
        params.setTransactionLimit(15000);
        params.setFloorLimit(10000);
        params.setIssuerData1(0);
        params.setIssuerData2(0);
        params.setMaxTargetAmount(6000);
        params.setThresholdValue(20000);
        params.setTacLimit(10000);
        params.setSecondaryLimit(5000);
        return params;
    }

    /**
     * Builds a list holding exactly one tag pair. getExceptionList uses it as its default.
     */
    private TagPairList createExceptionList() {
        TagPairList config = new TagPairList();
        TagPair pair = new TagPair();
        // The first element comes from an eight-byte hex literal and the second from a single
        // byte. Both go through ByteUtil, not HexUtil.
        pair.setFirst(ByteUtil.hexToBytes("373737345678904F"));
        pair.setSecond(ByteUtil.hexToBytes("00"));
        config.add(pair);
        return config;
    }

    /**
     * These lists are declared after the constructor, but Java runs field initializers before the
     * constructor body. Each one is therefore an empty ArrayList by the time the constructor
     * decides whether to replace it with the file's lines. A list of size zero is what tells each
     * getter to build and store its default.
     */
    private List<String> revocationListLines = new ArrayList();
    private List<String> amexLines = new ArrayList();
    private List<String> capkLines = new ArrayList();
    /**
     * Builds two records that share the same 9F01 data and differ only in their 9F02 and 9F03
     * data. getRevocationList uses them as its default.
     */
    private RecordList createRevocationList() {
        // Both records use the same 9F01 literal. aid1 and aid2 differ only in the one-byte 9F02
        // value and in the first digit of the 9F03 literal.
        RecordList records = new RecordList();
        RecordData aid1 = new RecordData();
        aid1.setTag9F01Data(ByteUtil.hexToBytes("A000000003"));
        aid1.setTag9F02Data(ByteUtil.hexToBytes("F1"));
        aid1.setTag9F03Data(ByteUtil.hexToBytes("022644"));
        records.addRecord(aid1);
        RecordData aid2 = new RecordData();
        aid2.setTag9F01Data(ByteUtil.hexToBytes("A000000003"));
        aid2.setTag9F02Data(ByteUtil.hexToBytes("F2"));
        aid2.setTag9F03Data(ByteUtil.hexToBytes("122644"));
        records.addRecord(aid2);
        return records;
    }
    private List<String> ruPayLines = new ArrayList();
    private List<String> qpbocLines = new ArrayList();
    private List<String> discoverLines = new ArrayList();
    private List<String> extendedPbocLines = new ArrayList();
    private List<String> exceptionListLines = new ArrayList();
    private List<String> qvsdcLines = new ArrayList();
    private List<String> masterLines = new ArrayList();
    private List<String> mirLines = new ArrayList();
    private List<String> terminalInfoLines = new ArrayList();
    private List<String> kernelConfigLines = new ArrayList();
    private List<String> aidListLines = new ArrayList();

    /**
     * Lazy creation on the first call. Every later call returns the same object and its lists, and
     * the files are read only during this first construction.
     */
    public static EmvParamManager getInstance() {
        if (instance == null) {
            instance = new EmvParamManager();
        }
        return instance;
    }

    /**
     * Writes a single record through saveCapkList first and only then calls the kernel clear.
     * Because capkLines is no longer empty afterwards, getCapkList returns this one record and
     * not its longer default list. No result from the kernel call is used, and this method always
     * returns 0.
     */
    public int clearCapk() {
        CapkList capk = new CapkList();
        // Uses the same five arguments as the first record in getCapkList's default list. After a
        // clear, that record is the only one stored.
        capk.add(new CapkRecord("A000000333", "80", "CCDBA686E2EFB84CE2EA01209EEB53BEF21AB6D353274FF8391D7035D76E2156CAEDD07510E07DAFCACABB7CCB0950BA2F0A3CEC313C52EE6CD09EF00401A3D6CC5F68CA5FCD0AC6132141FAFD1CFA36A2692D02DDC27EDA4CD5BEA6FF21913B513CE78BF33E6877AA5B605BC69A534F3777CBED6376BA649C72516A7E16AF85", "010001", "A5E44BB0E1FA4F96A11709186670D0835057D35E"));
        saveCapkList(capk);
        // The native clear runs only after the file and capkLines are rewritten. An exception from
        // saveCapkList therefore skips it.
        BwKernel.ClearCapkFun();
        return 0;
    }

    /**
     * Stores one entry made by the same builder and arguments as the default in
     * getAidList, so the cleared state matches a first-run default. The kernel clear
     * runs after the store. Always returns 0.
     */
    public int clearAidList() {
        AidList aidList = new AidList();
        // These are the exact arguments getAidList uses for its default. Changing one place
        // without the other makes the cleared state differ from a first-run default.
        aidList.add(buildEmvParams(HexUtil.hexToBytes("B0000003330101"), HexUtil.hexToBytes("0030"), true));
        saveAidList(aidList);
        BwKernel.ClearAidFun();
        return 0;
    }

    @Override
    public AmexParameters getAmexParameters() {
        AmexParameters output = new AmexParameters();
        // Size zero means the file was missing, or readFileLines returned nothing for it. The
        // branch builds defaults, stores them and returns without reading anything.
        if (amexLines.size() == 0) {
            // The same eleven setter calls and values appear in getQpbocParameter,
            // getDiscoverParameter and four times in getQvsdcParameter. Flags 01, 02, 03, 04, 06,
            // 08 and 09 are set; flags 05 and 07 keep whatever QvsdcRiskParam starts with.
            QvsdcRiskParam rp = new QvsdcRiskParam();
            rp.setFlag03(true);
            rp.setFlag01(true);
            rp.setFlag02(true);
            rp.setFlag06(true);
            rp.setFlag08(true);
            rp.setValue03(3000);
            rp.setValue04(1200);
            rp.setFlag04(true);
            rp.setValue02(4000);
            rp.setFlag09(true);
            rp.setValue05(1200);
            // The risk settings go in through setTerminalParameters here. Other parameter types
            // take the same kind of object through setRiskParam, setData or numbered setters.
            output.setTerminalParameters(rp);
            // Holds 17 entries. The loop counts i from 1 to 17 and writes slot i - 1, so slots 0
            // to 16 are all filled. Every flag here is true, unlike the 16 entries in
            // getQvsdcParameter, which all have the flag false.
            AmountLimits[] records = new AmountLimits[17];
            for (int i = 1; i <= 17; i++) {
                records[i - 1] = new AmountLimits();
                records[i - 1].setFlag(true);
                records[i - 1].setAmountLimit04(12000);
                records[i - 1].setAmountLimit05(10000);
                records[i - 1].setAmountLimit03(20000);
            }
            output.setRecords(records);
            // The file and amexLines receive this default, so later calls read it back.
            byte[] encoded = output.encode();
            FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), AMEX_FILE);
            amexLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
            return output;
        }
        // Every stored line is passed in file order to parse on the same output object. After a
        // save there is exactly one line, so normally one parse runs.
        for (String p : amexLines) {
            // A "null" line ends the loop and returns null, dropping whatever earlier lines had
            // parsed into output. Callers must handle a null result.
            if (p.equals("null")) {
                return null;
            }
            output.parse(p);
        }
        return output;
    }

    @Override
    public AidList getAidList() {
        AidList output = new AidList();
        // Unlike most parameter getters here, this one never returns null.
        if (aidListLines.size() != 0) {
            for (String p : aidListLines) {
                // Returns the entries parsed from lines before the "null" one. A "null" first line
                // gives an empty AidList, not the default.
                if (p.equals("null")) {
                    return output;
                }
                output.parse(p);
            }
            return output;
        }
        // Uses the same builder call as clearAidList. The encoding goes to the file and
        // to aidListLines.
        output.add(buildEmvParams(HexUtil.hexToBytes("B0000003330101"), HexUtil.hexToBytes("0030"), true));
        byte[] encoded = output.encode();
        FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), AID_LIST_FILE);
        aidListLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
        return output;
    }

    @Override
    public MasterParameter getMasterParameter() {
        // When no lines are stored, the default is this freshly constructed object with no setters
        // called, so its encoding is whatever MasterParameter starts with.
        MasterParameter output = new MasterParameter();
        if (masterLines.size() != 0) {
            for (String p : masterLines) {
                if (p.equals("null")) {
                    return null;
                }
                // This type is filled through load, not parse. getDiscoverParameter and
                // getExceptionList also use load.
                output.load(p);
            }
            return output;
        }
        // The file and masterLines receive the encoding.
        byte[] encoded = output.encode();
        FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), MASTERCARD_FILE);
        masterLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
        return output;
    }

    @Override
    public KernelConfig getKernelConfig() {
        KernelConfig output = new KernelConfig();
        // A "null" line returns the object as parsed so far, never null. A "null" first line gives
        // an untouched KernelConfig.
        if (kernelConfigLines.size() != 0) {
            for (String p : kernelConfigLines) {
                if (p.equals("null")) {
                    return output;
                }
                output.parse(p);
            }
            return output;
        }
        // The default encodes a KernelConfig with nothing set. The stored line then reloads it on
        // later calls and after a restart.
        byte[] encoded = output.encode();
        FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), KERNEL_CONFIG_FILE);
        kernelConfigLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
        return output;
    }

    @Override
    public QpbocParameter getQpbocParameter() {
        QpbocParameter output = new QpbocParameter();
        if (qpbocLines.size() != 0) {
            for (String p : qpbocLines) {
                // Same rule as getAmexParameters: a "null" line discards earlier parses and
                // returns null.
                if (p.equals("null")) {
                    return null;
                }
                output.parse(p);
            }
            return output;
        }
        // Uses the same risk settings as the defaults in getAmexParameters, getQvsdcParameter and
        // getDiscoverParameter. A change here does not carry over to those methods.
        QvsdcRiskParam rp = new QvsdcRiskParam();
        rp.setFlag03(true);
        rp.setFlag01(true);
        rp.setFlag02(true);
        rp.setFlag06(true);
        rp.setFlag08(true);
        rp.setValue03(3000);
        rp.setValue04(1200);
        rp.setFlag04(true);
        rp.setValue02(4000);
        rp.setFlag09(true);
        rp.setValue05(1200);
        // The default sets only the risk object. Any other QpbocParameter field is encoded with
        // its starting value.
        output.setRiskParam(rp);
        byte[] encoded = output.encode();
        FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), QPBOC_FILE);
        qpbocLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
        return output;
    }

    @Override
    public TerminalInfoKernel getTerminalInfo() {
        TerminalInfoKernel output = new TerminalInfoKernel();
        // Every line goes to decode, with no "null" check, so a "null" line is passed to decode
        // like any other.
        if (terminalInfoLines.size() != 0) {
            for (String p : terminalInfoLines) {
                output.decode(p);
            }
            return output;
        }
        // Each value is the byte form of its text through String.getBytes, not a hex decode.
        // "Terminal" becomes eight bytes.
        output.setTerminalId("Terminal".getBytes());
        // "0840" becomes four bytes, one per character (0x30 0x38 0x34 0x30), not the two bytes a
        // hex decode would give. The currency and exponent fields below follow the same rule.
        output.setTerminalCountryCode("0840".getBytes());
        output.setTerminalEntryMode("07".getBytes());
        output.setMerchantId("000000000000000".getBytes());
        output.setMerchantCategoryCode("4112".getBytes());
        output.setMerchantLocation("Railway Operator".getBytes());
        output.setTransCurrencyCode("0840".getBytes());
        output.setTransCurrencyExponent("02".getBytes());
        output.setTransRefCurrencyCode("0840".getBytes());
        output.setTransRefCurrencyExponent("02".getBytes());
        byte[] encoded = output.encode();
        FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), TERMINAL_INFO_FILE);
        terminalInfoLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
        return output;
    }

    @Override
    public QvsdcParameter getQvsdcParameter() {
        QvsdcParameter output = new QvsdcParameter();
        // The default branch is tested first here, in the same style as getAmexParameters. The
        // stored-line branch follows the if block.
        if (qvsdcLines.size() == 0) {
            // Four separate risk objects are built with identical values, so each slot has its own
            // object instead of sharing one.
            QvsdcRiskParam mir = new QvsdcRiskParam();
            QvsdcRiskParam pan = new QvsdcRiskParam();
            QvsdcRiskParam pboc = new QvsdcRiskParam();
            QvsdcRiskParam qpboc = new QvsdcRiskParam();
            mir.setFlag03(true);
            mir.setFlag01(true);
            mir.setFlag02(true);
            mir.setFlag06(true);
            mir.setFlag08(true);
            mir.setValue03(3000);
            mir.setValue04(1200);
            mir.setFlag04(true);
            mir.setValue02(4000);
            mir.setFlag09(true);
            mir.setValue05(1200);
            pan.setFlag03(true);
            pan.setFlag01(true);
            pan.setFlag02(true);
            pan.setFlag06(true);
            pan.setFlag08(true);
            pan.setValue03(3000);
            pan.setValue04(1200);
            pan.setFlag04(true);
            pan.setValue02(4000);
            pan.setFlag09(true);
            pan.setValue05(1200);
            pboc.setFlag03(true);
            pboc.setFlag01(true);
            pboc.setFlag02(true);
            pboc.setFlag06(true);
            pboc.setFlag08(true);
            pboc.setValue03(3000);
            pboc.setValue04(1200);
            pboc.setFlag04(true);
            pboc.setValue02(4000);
            pboc.setFlag09(true);
            pboc.setValue05(1200);
            qpboc.setFlag03(true);
            qpboc.setFlag01(true);
            qpboc.setFlag02(true);
            qpboc.setFlag06(true);
            qpboc.setFlag08(true);
            qpboc.setValue03(3000);
            qpboc.setValue04(1200);
            qpboc.setFlag04(true);
            qpboc.setValue02(4000);
            qpboc.setFlag09(true);
            qpboc.setValue05(1200);
            // The variable names do not follow the slot order: mir goes to slot 2, pan to 3, pboc
            // to 1 and qpboc to 4. Because the values are identical, the result does not depend on
            // this.
            output.setRiskParam2(mir);
            output.setRiskParam3(pan);
            output.setRiskParam1(pboc);
            output.setRiskParam4(qpboc);
            // Holds 16 entries, one fewer than the table in getAmexParameters. The loop fills slots
            // 0 to 15.
            AmountLimits[] limits = new AmountLimits[16];
            for (int i = 1; i <= 16; i++) {
                limits[i - 1] = new AmountLimits();
                // Apart from the flag, each entry has the same three limits as the
                // getAmexParameters table: 12000, 10000 and 20000.
                limits[i - 1].setFlag(false);
                limits[i - 1].setAmountLimit04(12000);
                limits[i - 1].setAmountLimit05(10000);
                limits[i - 1].setAmountLimit03(20000);
            }
            output.setLimits(limits);
            // All four risk objects and the sixteen-entry table are encoded into one line.
            byte[] encoded = output.encode();
            FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), QVSDC_FILE);
            qvsdcLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
            return output;
        }
        for (String p : qvsdcLines) {
            if (p.equals("null")) {
                return null;
            }
            output.parse(p);
        }
        return output;
    }

    @Override
    public ExtendedPbocParameter getExtendedPbocParameter() {
        ExtendedPbocParameter output = new ExtendedPbocParameter();
        if (extendedPbocLines.size() != 0) {
            for (String p : extendedPbocLines) {
                // A "null" line returns null, the same rule as getQpbocParameter.
                if (p.equals("null")) {
                    return null;
                }
                output.parse(p);
            }
            return output;
        }
        // Twenty-one flags are set explicitly. Fifteen are true and six are false: 03, 04, 07, 10,
        // 12 and 21.
        output.setFlag01(true);
        output.setFlag02(true);
        output.setFlag03(false);
        output.setFlag04(false);
        output.setFlag05(true);
        output.setFlag06(true);
        output.setFlag07(false);
        output.setFlag08(true);
        output.setFlag09(true);
        output.setFlag10(false);
        output.setFlag11(true);
        output.setFlag12(false);
        output.setFlag13(true);
        output.setFlag14(true);
        output.setFlag15(true);
        output.setFlag16(true);
        output.setFlag17(true);
        output.setFlag18(true);
        output.setFlag19(true);
        output.setFlag20(true);
        output.setFlag21(false);
        // Three single-byte tag values are decoded with ByteUtil.
        output.setTag9F03Data(ByteUtil.hexToBytes("C0"));
        output.setTag9F04Data(ByteUtil.hexToBytes("90"));
        output.setTag9F05Data(ByteUtil.hexToBytes("00"));
        // This is a RiskParameter, not the QvsdcRiskParam used elsewhere, and its values differ:
        // 2500, 5000, 10000 and 6000, with flag05 also set.
        RiskParameter rp = new RiskParameter();
        rp.setFlag03(true);
        rp.setFlag04(true);
        rp.setFlag01(true);
        rp.setFlag02(true);
        rp.setFlag05(true);
        rp.setValue03(2500);
        rp.setValue04(5000);
        rp.setValue02(10000);
        rp.setValue05(6000);
        rp.setFlag06(true);
        rp.setFlag08(true);
        rp.setFlag09(true);
        output.setRiskParam(rp);
        // The array has ten slots but only slot 0 is filled, so slots 1 to 9 stay null when the
        // array is handed to setRecords and encode.
        ProfileParameter[] records = new ProfileParameter[10];
        records[0] = new ProfileParameter();
        // Each width argument equals the length of its string in hex characters: 14, 80, 4 and 10
        // here, and 18 for the 9F07 value below. A longer replacement string would have to be
        // matched by a larger width.
        records[0].setValue9F01(HexUtil.padLeftHex("D9999999991010",14));
        records[0].setValue9F04(HexUtil.padLeftHex("9F029F039F26829F369F279F109F1A955F2A9A9C9F379F35579F34845F345AC79F339F739F779F45",80));
        records[0].setValue9F05(HexUtil.padLeftHex("8C57",4));
        records[0].setValue9F06(HexUtil.padLeftHex("82959F7784",10));
        records[0].setValue9F07(HexUtil.hexToBytesPadded("010203040506070809",18));
        output.setRecords(records);
        byte[] encoded = output.encode();
        FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), EXTENDED_PBOC_FILE);
        extendedPbocLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
        return output;
    }

    @Override
    public DiscoverParameter getDiscoverParameter() {
        DiscoverParameter output = new DiscoverParameter();
        if (discoverLines.size() != 0) {
            for (String p : discoverLines) {
                // A "null" line returns null, dropping earlier loads.
                if (p.equals("null")) {
                    return null;
                }
                output.load(p);
            }
            return output;
        }
        // Uses the same risk settings as getQpbocParameter. They are set again separately here.
        QvsdcRiskParam rp = new QvsdcRiskParam();
        rp.setFlag03(true);
        rp.setFlag01(true);
        rp.setFlag02(true);
        rp.setFlag06(true);
        rp.setFlag08(true);
        rp.setValue03(3000);
        rp.setValue04(1200);
        rp.setFlag04(true);
        rp.setValue02(4000);
        rp.setFlag09(true);
        rp.setValue05(1200);
        // The risk settings are passed through setData, the only setter this default calls.
        output.setData(rp);
        byte[] encoded = output.encode();
        FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), DISCOVER_FILE);
        discoverLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
        return output;
    }

    @Override
    public CapkList getCapkList() {
        CapkList output = new CapkList();
        if (this.capkLines.size() != 0) {
            for (String p : this.capkLines) {
                // A "null" line returns the records parsed so far, never null.
                if (p.equals("null")) {
                    return output;
                }
                output.parse(p);
            }
            return output;
        }
        // The default holds 35 records, grouped by their first argument into six groups of 5, 8,
        // 8, 6, 5 and 3. The first record is the one clearCapk stores.
        output.add(new CapkRecord("A000000333", "80", "CCDBA686E2EFB84CE2EA01209EEB53BEF21AB6D353274FF8391D7035D76E2156CAEDD07510E07DAFCACABB7CCB0950BA2F0A3CEC313C52EE6CD09EF00401A3D6CC5F68CA5FCD0AC6132141FAFD1CFA36A2692D02DDC27EDA4CD5BEA6FF21913B513CE78BF33E6877AA5B605BC69A534F3777CBED6376BA649C72516A7E16AF85", "010001", "A5E44BB0E1FA4F96A11709186670D0835057D35E"));
        output.add(new CapkRecord("A000000333", "61", "834D2A387C5A5F176EF3E66CAAF83F194B15AAD2470C78C77D6EB38EDAE3A2F9BA1623F6A58C892CC925632DFF48CE954B21A53E1F1E4366BE403C279B90027CBC72605DB6C79049B8992CB4912EFA270BECAB3A7CEFE05BFA46E4C7BBCF7C7A173BD988D989B32CB79FAC8E35FBE1860E7EA9F238A92A3593552D03D1E38601", "03", "5CBB74A5926138A5E2CA0CDA5C45643581953FFF"));
        output.add(new CapkRecord("A000000333", "62", "B5CDD1E5368819FC3EA65B80C68117BBC29F9096EBD217269B583B0745E0C16433D54B8EF387B1E6CDDAED4923C39E370E5CADFE041773023A6BC0A033B0031B0048F18AC159773CB6695EE99F551F414883FB05E52640E893F4816082241D7BFA3640960003AD7517895C50E184AA956367B7BFFC6D8616A7B57E2D447AB3E1", "010001", "AE65CF80C86DF61D0694E6B51575566F0348FE12"));
        output.add(new CapkRecord("A000000333", "64", "91123ECF0230E3CB245C88DDFA3EE57BC58ED00B367B3875FCB79548872680F601E8C839AC0721BAB3B89ED21607281C8919BF726266EAB848502AD874B5107A4E654EF6D37773343F461435C86E4A8F866FB18C7CBA497B426290C38D196E2AFF33C0906F9296F297E156DC602A5E653CA1168F1109261114BF7BE8127A3E8007191830134299395CE2B322228667B76E072EB7FD5D0FB3A83E8AD1D7F6FD81", "03", "FF9CA54E62BDF1A3A127AD8B02FD7964A58F02BA"));
        output.add(new CapkRecord("A000000333", "C0", "C7CDB6F2A3FE80A8834CDDDD326E1082AA2288F47C464D57B34718193431711A44119148055044CFE3313708BED0C98E1C589B0F53CF6D7E829FCD906D21A90FD4CB6BAF13110C4685107C27E00981DB29DC0AC186E6D701577F23865626244E1F9B2CD1DDFCB9E899B41F5084D8CCC178A7C3F4546CF93187106FAB055A7AC67DF62E778CB88823BA58CF7546C2B09F", "010001", "8B094D260BDF8BFC8B9A88B0C177A43FE2FAE765"));
        output.add(new CapkRecord("A000000025", "01", "A20DAAD5D5F62E40852521DC9D5AB9F87C610888A32367601E27311D6D3DFB5BB6142DB4004651A09C8B3ED229A97200B383689AFB2E55A3F0C16D033A60A1438C7C5D08E4967D2953301D32DFE07999039FFE12202491CEEFCC4D014AF2A385B3EAE2ADA0134A7642B513A7330879F46035E20F27578D233ECF35E6CE9B17D9", "03", "4C3681CD1D207B2BDC6E4DD5E33657F356496994"));
        output.add(new CapkRecord("A000000025", "02", "94EA62F6D58320E354C022ADDCF0559D8CF206CD92E869564905CE21D720F971B7AEA374830EBE1757115A85E088D41C6B77CF5EC821F30B1D890417BF2FA31E5908DED5FA677F8C7B184AD09028FDDE96B6A6109850AA800175EABCDBBB684A96C2EB6379DFEA08D32FE2331FE103233AD58DCDB1E6E077CB9F24EAEC5C25AF", "010001", "AECCAD45A2E189E30CB3CAE8FFEEB3432C23D5AC"));
        output.add(new CapkRecord("A000000025", "03", "9C6BE5ADB10B4BE3DCE2099B4B210672B89656EBA091204F613ECC623BEDC9C6D77B660E8BAEEA7F7CE30F1B153879A4E36459343D1FE47ACDBD41FCD710030C2BA1D9461597982C6E1BDD08554B726F5EFF7913CE59E79E357295C321E26D0B8BE270A9442345C753E2AA2ACFC9D30850602FE6CAC00C6DDF6B8D9D9B4879B2826B042A07F0E5AE526A3D3C4D22C72B9EAA52EED8893866F866387AC05A1399", "03", "5479CA9E9A89EB4815F348C487553C1F45AB7AC1"));
        output.add(new CapkRecord("A000000025", "04", "A99A6D3E071889ED9E3A0C391C69B0B804FC160B2B4BDD570C92DD5A0F45F53E8621F7C96C40224266735E1EE1B3C06238AE35046320FD8E81F8CEB3F8B4C97B940930A3AC5E790086DAD41A6A4F5117BA1CE2438A51AC053EB002AED866D2C458FD73359021A12029A0C043045C11664FE0219EC63C10BF2155BB2784609A106421D45163799738C1C30909BB6C6FE52BBB76397B9740CE064A613FF8411185F08842A423EAD20EDFFBFF1CD6C3FE0C9821479199C26D8572CC8AFFF087A9C3", "03", "A8E8D35474958BB57CD9E0DCEEFF381F0B7E0AB3"));
        output.add(new CapkRecord("A000000025", "05", "A25A6BD783A5EF6B8FB6F83055C260F5F99EA16678F3B9053E0F6498E82C3F5D1E8C38F13588017E2B12B3D8FF6F50167F46442910729E9E4D1B3739E5067C0AC7A1F4487E35F675BC16E233315165CB142BFDB25E301A632A54A3371EBAB6572DEEBAF370F337F057EE73B4AE46D1A8BC4DA853EC3CC12C8CBC2DA18322D68530C70B22BDAC351DD36068AE321E11ABF264F4D3569BB71214545005558DE26083C735DB776368172FE8C2F5C85E8B5B890CC682911D2DE71FA626B8817FCCC08922B703869F3BAEAC1459D77CD85376BC36182F4238314D6C4212FBDD7F23D3", "03", "B43A837DD523785CEA963195CA8A58D1FD70D32D"));
        output.add(new CapkRecord("A000000025", "06", "A191CB87473F29349B5D60A88B3EAEE0973AA6F1A082F358D849FDDFF9C091F899EDA9792CAF09EF28F5D22404B88A2293EEBBC1949C43BEA4D60CFD879A1539544E09E0F09F60F065B2BF2A13ECC705F3D468B9D33AE77AD9D3F19CA40F23DCF5EB7C04DC8F69EBA565B1EBCB4686CD274785530FF6F6E9EE43AA43FDB02CE00DAEC15C7B8FD6A9B394BABA419D3F6DC85E16569BE8E76989688EFEA2DF22FF7D35C043338DEAA982A02B866DE5328519EBBCD6F03CDD686673847F84DB651AB86C28CF1462562C577B853564A290C8556D818531268D25CC98A4CC6A0BDFFFDA2DCCA3A94C998559E307FDDF915006D9A987B07DDAEB3B", "03", "5EDE89510DED5FCC1824A08438327066B519FCF3"));
        output.add(new CapkRecord("A000000025", "07", "A20DAAD5D5F62E40852521DC9D5AB9F87C610888A32367601E27311D6D3DFB5BB6142DB4004651A09C8B3ED229A97200B383689AFB2E55A3F0C16D033A60A1438C7C5D08E4967D2953301D32DFE07999039FFE12202491CEEFCC4D014AF2A385B3EAE2ADA0134A7642B513A7330879F46035E20F27578D233ECF35E6CE9B", "03", "4C3681CD1D207B2BDC6E4DD5E33657F356496994"));
        output.add(new CapkRecord("A000000025", "09", "A3834CB1D190545D22F0EBE2FFF75E5BE5755A169A7FE42D0A2EC166965A27B04378CEA5A3839A4327B5E68F23DD98E9497BC8DBADC04E7F86E8FF1C2313D70947BEB7AB7C9FC44FD6AF43272F29B90D658C0F77273A20E70CD857E7684596D5694CA7BA50DBAAF40CB4BB39FE0EA0C9441399D72A351F38801074866F37D48A4F156F9CAD6F10DD644649A20DBF5923743F578F146AF8C4BA2FBBD41FAA0486A559E07DF5D3A4BF85F55459986FC345", "03", "79896BD7B076C4F94AFF0B063A73861A593413F5"));
        output.add(new CapkRecord("A000000003", "50", "D11197590057B84196C2F4D11A8F3C05408F422A35D702F90106EA5B019BB28AE607AA9CDEBCD0D81A38D48C7EBB0062D287369EC0C42124246AC30D80CD602AB7238D51084DED4698162C59D25EAC1E66255B4DB2352526EF0982C3B8AD3D1CCE85B01DB5788E75E09F44BE7361366DEF9D1E1317B05E5D0FF5290F88A0DB47", "010001", "B769775668CACB5D22A647D1D993141EDAB7237B"));
        output.add(new CapkRecord("A000000003", "51", "DB5FA29D1FDA8C1634B04DCCFF148ABEE63C772035C79851D3512107586E02A917F7C7E885E7C4A7D529710A145334CE67DC412CB1597B77AA2543B98D19CF2CB80C522BDBEA0F1B113FA2C86216C8C610A2D58F29CF3355CEB1BD3EF410D1EDD1F7AE0F16897979DE28C6EF293E0A19282BD1D793F1331523FC71A228800468C01A3653D14C6B4851A5C029478E757F", "03", "B9D248075A3F23B522FE45573E04374DC4995D71"));
        output.add(new CapkRecord("A000000003", "52", "AFF740F8DBE763F333A1013A43722055C8E22F41779E219B0E1C409D60AFD45C8789C57EECD71EA4A269A675916CC1C5E1A05A35BD745A79F94555CE29612AC9338769665B87C3CA8E1AC4957F9F61FA7BFFE4E17631E937837CABF43DD6183D6360A228A3EBC73A1D1CDC72BF09953C81203AB7E492148E4CB774CDDFAAC3544D0DD4F8C8A0E9C70B877EA79F2C22E4CE52C69F3EF376F61B0F43A540FE96C63F586310C3B6E39C78C4D647CADB5933", "03", "42D96E6E1217E5B59CC2079CE50C3D9F55B6FC1D"));
        output.add(new CapkRecord("A000000003", "53", "BCD83721BE52CCCC4B6457321F22A7DC769F54EB8025913BE804D9EABBFA19B3D7C5D3CA658D768CAF57067EEC83C7E6E9F81D0586703ED9DDDADD20675D63424980B10EB364E81EB37DB40ED100344C928886FF4CCC37203EE6106D5B59D1AC102E2CD2D7AC17F4D96C398E5FD993ECB4FFDF79B17547FF9FA2AA8EEFD6CBDA124CBB17A0F8528146387135E226B005A474B9062FF264D2FF8EFA36814AA2950065B1B04C0A1AE9B2F69D4A4AA979D6CE95FEE9485ED0A03AEE9BD953E81CFD1EF6E814DFD3C2CE37AEFA38C1F9877371E91D6A5EB59FDEDF75D3325FA3CA66CDFBA0E57146CC789818FF06BE5FCC50ABD362AE4B80996D", "03", "AC213A2E0D2C0CA35AD0201323536D58097E4E57"));
        output.add(new CapkRecord("A000000003", "54", "C6DDC0B7645F7F16286AB7E4116655F56DD0C944766040DC68664DD973BD3BFD4C525BCBB95272B6B3AD9BA8860303AD08D9E8CC344A4070F4CFB9EEAF29C8A3460850C264CDA39BBE3A7E7D08A69C31B5C8DD9F94DDBC9265758C0E7399ADCF4362CAEE458D414C52B498274881B196DACCA7273F687F2A65FAEB809D4B2AC1D3D1EFB4F6490322318BD296D153B307A3283AB4E5BE6EBD910359A8565EB9C4360D24BAACA3DBFE393F3D6C830D603C6FC1E83409DFCD80D3A33BA243813BBB4CEAF9CBAB6B74B00116F72AB278A88A011D70071E06CAB140646438D986D48281624B85B3B2EBB9A6AB3BF2178FCC3011E7CAF24897AE7D", "010001", "06960618791A86D387301EDD4A3BAF2D34FEF1B4"));
        output.add(new CapkRecord("A000000003", "57", "942B7F2BA5EA307312B63DF77C5243618ACC2002BD7ECB74D821FE7BDC78BF28F49F74190AD9B23B9713B140FFEC1FB429D93F56BDC7ADE4AC075D75532C1E590B21874C7952F29B8C0F0C1CE3AEEDC8DA25343123E71DCF86C6998E15F756E3", "010001", "251A5F5DE61CF28B5C6E2B5807C0644A01D46FF5"));
        output.add(new CapkRecord("A000000003", "58", "99552C4A1ECD68A0260157FC4151B5992837445D3FC57365CA5692C87BE358CDCDF2C92FB6837522842A48EB11CDFFE2FD91770C7221E4AF6207C2DE4004C7DEE1B6276DC62D52A87D2CD01FBF2DC4065DB52824D2A2167A06D19E6A0F781071CDB2DD314CB94441D8DC0E936317B77BF06F5177F6C5ABA3A3BC6AA30209C97260B7A1AD3A192C9B8CD1D153570AFCC87C3CD681D13E997FE33B3963A0A1C79772ACF991033E1B8397AD0341500E48A24770BC4CBE19D2CCF419504FDBF0389BC2F2FDCD4D44E61F", "010001", "753ED0AA23E4CD5ABD69EAE7904B684A34A57C22"));
        output.add(new CapkRecord("A000000003", "96", "B74586D19A207BE6627C5B0AAFBC44A2ECF5A2942D3A26CE19C4FFAEEE920521868922E893E7838225A3947A2614796FB2C0628CE8C11E3825A56D3B1BBAEF783A5C6A81F36F8625395126FA983C5216D3166D48ACDE8A431212FF763A7F79D9EDB7FED76B485DE45BEB829A3D4730848A366D3324C3027032FF8D16A1E44D8D", "03", "7616E9AC8BE014AF88CA11A8FB17967B7394030E"));
        output.add(new CapkRecord("A000009999", "E1", "99C5B70AA61B4F4C51B6F90B0E3BFB7A3EE0E7DB41BC466888B3EC8E9977C762407EF1D79E0AFB2823100A020C3E8020593DB50E90DBEAC18B78D13F96BB2F57EEDDC30F256592417CDF739CA6804A10A29D2806E774BFA751F22CF3B65B38F37F91B4DAF8AEC9B803F7610E06AC9E6B", "03", "F8707B9BEDF031E58A9F843631B90C90D80ED695"));
        output.add(new CapkRecord("A000009999", "E2", "BD232E348B118EB3F6446EF4DA6C3BAC9B2AE510C5AD107D38343255D21C4BDF4952A42E92C633B1CE4BFEC39AFB6DFE147ECBB91D681DAC15FB0E198E9A7E4636BDCA107BCDA3384FCB28B06AFEF90F099E7084511F3CC010D4343503E1E5A67264B4367DAA9A3949499272E9B5022F", "03", "C1056ADCE9E6F76EA77C89CB832F5A4817907A1A"));
        output.add(new CapkRecord("A000009999", "E3", "BC01E12223E1A41E88BFFA801093C5F8CEC5CD05DBBDBB787CE87249E8808327C2D218991F97A1131E8A25B0122ED11E709C533E8886A1259ADDFDCBB396604D24E505A2D0B5DD0384FB0002A7A1EB39BC8A11339C7A9433A948337761BE73BC497B8E58736DA4636538AD282D3CD3DB", "010001", "1B795CBB0830E2C5231704FA57424D1C4E50F3E4"));
        output.add(new CapkRecord("A000009999", "E4", "CBF2E40F0836C9A5E390A37BE3B809BDF5D740CB1DA38CFC05D5F8D6B7745B5E9A3FA6961E55FF20412108525E66B970F902F7FF4305DD832CD0763E3AA8B8173F84777100B1047BD1D744509312A0932ED25FED52A959430768CCD902FD8C8AD9123E6ADDB3F34B92E7924D729CB6473533AE2B2B55BF0E44964FDEA8440117", "03", "AC8DA3E12324D719C1D5C9E6E8580157196EFEB9"));
        output.add(new CapkRecord("A000009999", "E5", "D4FDAE94DEDBECC6D20D38B01E91826DC6954338379917B2BB8A6B36B5D3B0C5EDA60B337448BAFFEBCC3ABDBA869E8DADEC6C870110C42F5AAB90A18F4F867F72E3386FFC7E67E7FF94EBA079E531B3CF329517E81C5DD9B3DC65DB5F9043190BE0BE897E5FE48ADF5D3BFA0585E076E554F26EC69814797F15669F4A255C13", "03", "ADA2349AFD118D55AF782D37B64651AF1CA61EE5"));
        output.add(new CapkRecord("A000009999", "E6", "EBF9FAECC3E5C315709694664775D3FBDA5A504D89344DD920C55696E891D9AB622598A9D6AB8FBF35E4599CAB7EB22F956992F8AB2E6535DECB6B576FA0675F97C23DD4C374A66E6AF419C9D204D0B9F93C08D789D63805660FBB629DF1B488CFA1D7A13E9B729437EEAFE718EFA859348BA0D76812A99F31CD364F2A4FD42F", "010001", "8AA4F4648F0DC62AB6AED92554AD1A831BAFC9E4"));
        output.add(new CapkRecord("A000000004", "00", "9C6BE5ADB10B4BE3DCE2099B4B210672B89656EBA091204F613ECC623BEDC9C6D77B660E8BAEEA7F7CE30F1B153879A4E36459343D1FE47ACDBD41FCD710030C2BA1D9461597982C6E1BDD08554B726F5EFF7913CE59E79E357295C321E26D0B8BE270A9442345C753E2AA2ACFC9D30850602FE6CAC00C6DDF6B8D9D9B4879B2826B042A07F0E5AE526A3D3C4D22C72B9EAA52EED8893866F866387AC05A1399", "03", "EC0A59D35D19F031E9E8CBEC56DB80E22B1DE130"));
        output.add(new CapkRecord("A000000004", "05", "A1F5E1C9BD8650BD43AB6EE56B891EF7459C0A24FA84F9127D1A6C79D4930F6DB1852E2510F18B61CD354DB83A356BD190B88AB8DF04284D02A4204A7B6CB7C5551977A9B36379CA3DE1A08E69F301C95CC1C20506959275F41723DD5D2925290579E5A95B0DF6323FC8E9273D6F849198C4996209166D9BFC973C361CC826E1", "03", "53D04903B496F59544A84309AF169251F2896874"));
        output.add(new CapkRecord("A000000004", "F1", "A0DCF4BDE19C3546B4B6F0414D174DDE294AABBB828C5A834D73AAE27C99B0B053A90278007239B6459FF0BBCD7B4B9C6C50AC02CE91368DA1BD21AAEADBC65347337D89B68F5C99A09D05BE02DD1F8C5BA20E2F13FB2A27C41D3F85CAD5CF6668E75851EC66EDBF98851FD4E42C44C1D59F5984703B27D5B9F21B8FA0D93279FBBF69E090642909C9EA27F898959541AA6757F5F624104F6E1D3A9532F2A6E51515AEAD1B43B3D7835088A2FAFA7BE7", "03", "D8E68DA167AB5A85D8C3D55ECB9B0517A1A5B4BB"));
        output.add(new CapkRecord("A000000004", "F5", "A6E6FB72179506F860CCCA8C27F99CECD94C7D4F3191D303BBEE37481C7AA15F233BA755E9E4376345A9A67E7994BDC1C680BB3522D8C93EB0CCC91AD31AD450DA30D337662D19AC03E2B4EF5F6EC18282D491E19767D7B24542DFDEFF6F62185503532069BBB369E3BB9FB19AC6F1C30B97D249EEE764E0BAC97F25C873D973953E5153A42064BBFABFD06A4BB486860BF6637406C9FC36813A4A75F75C31CCA9F69F8DE59ADECEF6BDE7E07800FCBE035D3176AF8473E23E9AA3DFEE221196D1148302677C720CFE2544A03DB553E7F1B8427BA1CC72B0F29B12DFEF4C081D076D353E71880AADFF386352AF0AB7B28ED49E1E672D11F9", "010001", "C2239804C8098170BE52D6D5D4159E81CE8466BF"));
        output.add(new CapkRecord("A000000004", "F6", "A25A6BD783A5EF6B8FB6F83055C260F5F99EA16678F3B9053E0F6498E82C3F5D1E8C38F13588017E2B12B3D8FF6F50167F46442910729E9E4D1B3739E5067C0AC7A1F4487E35F675BC16E233315165CB142BFDB25E301A632A54A3371EBAB6572DEEBAF370F337F057EE73B4AE46D1A8BC4DA853EC3CC12C8CBC2DA18322D68530C70B22BDAC351DD36068AE321E11ABF264F4D3569BB71214545005558DE26083C735DB776368172FE8C2F5C85E8B5B890CC682911D2DE71FA626B8817FCCC08922B703869F3BAEAC1459D77CD85376BC36182F4238314D6C4212FBDD7F23D3", "03", "502909ED545E3C8DBD00EA582D0617FEE9F6F684"));
        output.add(new CapkRecord("B012345678", "00", "9C6BE5ADB10B4BE3DCE2099B4B210672B89656EBA091204F613ECC623BEDC9C6D77B660E8BAEEA7F7CE30F1B153879A4E36459343D1FE47ACDBD41FCD710030C2BA1D9461597982C6E1BDD08554B726F5EFF7913CE59E79E357295C321E26D0B8BE270A9442345C753E2AA2ACFC9D30850602FE6CAC00C6DDF6B8D9D9B4879B2826B042A07F0E5AE526A3D3C4D22C72B9EAA52EED8893866F866387AC05A1399", "03", "5D2970E64675727E60460765A8DB75342AE14783"));
        output.add(new CapkRecord("B012345678", "02", "A99A6D3E071889ED9E3A0C391C69B0B804FC160B2B4BDD570C92DD5A0F45F53E8621F7C96C40224266735E1EE1B3C06238AE35046320FD8E81F8CEB3F8B4C97B940930A3AC5E790086DAD41A6A4F5117BA1CE2438A51AC053EB002AED866D2C458FD73359021A12029A0C043045C11664FE0219EC63C10BF2155BB2784609A106421D45163799738C1C30909BB6C6FE52BBB76397B9740CE064A613FF8411185F08842A423EAD20EDFFBFF1CD6C3FE0C9821479199C26D8572CC8AFFF087A9C3", "03", "294BE20239AB15245A63BEA46CC6C175A25562D1"));
        output.add(new CapkRecord("B012345678", "05", "A1F5E1C9BD8650BD43AB6EE56B891EF7459C0A24FA84F9127D1A6C79D4930F6DB1852E2510F18B61CD354DB83A356BD190B88AB8DF04284D02A4204A7B6CB7C5551977A9B36379CA3DE1A08E69F301C95CC1C20506959275F41723DD5D2925290579E5A95B0DF6323FC8E9273D6F849198C4996209166D9BFC973C361CC826E1", "03", "B9A1D65CAFE06B054EDD7EA82597AB85F130E663"));
        // The file and capkLines receive the encoded list.
        byte[] encoded = output.encode();
        // The whole list is encoded into one line. Every record from this default is stored
        // together and read back with a single parse.
        FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), CAPK_LIST_FILE);
        capkLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
        return output;
    }

    @Override
    public RuPayParameter getRuPayParameter() {
        RuPayParameter output = new RuPayParameter();
        if (ruPayLines.size() != 0) {
            for (String p : ruPayLines) {
                // A "null" line returns null.
                if (p.equals("null")) {
                    return null;
                }
                output.decode(p);
            }
            return output;
        }
        // The services array has twenty slots. Only slot 0 is set, inactive with service id
        // "FFFF", and the other nineteen stay null.
        ServicesParam[] records = new ServicesParam[20];
        records[0] = new ServicesParam();
        records[0].setActive(false);
        records[0].setServiceId("FFFF");
        output.setServices(records);
        // Flags 4, 2 and 3 are set to true; flag 1 is never set here.
        output.setFlag4(true);
        output.setFlag2(true);
        output.setFlag3(true);
        // Int amounts stored as written: 800, 1000 and 1000, with 30 for the UI index.
        output.setAmountOther(800);
        output.setTransactionLimit(1000);
        output.setOfflineLimit(1000);
        output.setUiIndex(30);
        byte[] encoded = output.encode();
        FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), RUPAY_FILE);
        ruPayLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
        return output;
    }

    /**
     * Encoding happens before truncation, so an exception from encode leaves the stored file
     * unchanged, although amexLines has already been cleared. Afterwards the file and the list
     * each hold exactly one line. Always returns 0.
     */
    @Override
    public int saveAmexParameters(AmexParameters input) {
        // The list is cleared before encode. If input is null or encode throws, amexLines stays
        // empty while the file keeps its old line, and the next getAmexParameters call appends its
        // default after that old line.
        amexLines.clear();
        // Encoding happens before the file is touched, so only a complete encoding replaces the
        // stored line.
        byte[] encoded = input.encode();
        FileUtil.truncateFile(AMEX_FILE);
        FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), AMEX_FILE);
        amexLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
        return 0;
    }

    /**
     * The file is truncated before aidList.encode runs. If encode throws, the file is left empty
     * and aidListLines is already cleared. Always returns 0.
     */
    @Override
    public int saveAidList(AidList aidList) {
        // Clearing and truncating both happen before encode. A null aidList throws a
        // NullPointerException at encode and leaves both the file and the list empty.
        aidListLines.clear();
        FileUtil.truncateFile(AID_LIST_FILE);
        // If this throws, the next getAidList call sees an empty list and writes its default into
        // the empty file.
        byte[] encoded = aidList.encode();
        FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), AID_LIST_FILE);
        aidListLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
        return 0;
    }

    /**
     * As in saveAidList, truncation comes before encode, so an exception from encode
     * leaves the file empty. clearCapk also goes through here. Always returns 0.
     */
    @Override
    public int saveCapkList(CapkList capk) {
        // Same order as saveAidList: clear the list, truncate the file, then encode.
        capkLines.clear();
        FileUtil.truncateFile(CAPK_LIST_FILE);
        byte[] encoded = capk.encode();
        FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), CAPK_LIST_FILE);
        capkLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
        return 0;
    }

    /**
     * Encodes before truncating, like saveAmexParameters, so an encode failure leaves the file as
     * it was but kernelConfigLines cleared. The next getKernelConfig call then appends a default
     * line after the old content. Returns 0 every time it completes.
     */
    @Override
    public int saveKernelConfig(KernelConfig input) {
        kernelConfigLines.clear();
        byte[] encoded = input.encode();
        FileUtil.truncateFile(KERNEL_CONFIG_FILE);
        FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), KERNEL_CONFIG_FILE);
        kernelConfigLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
        return 0;
    }

    /**
     * Same order as saveAmexParameters: an encode failure leaves the file as it was. Always
     * returns 0.
     */
    @Override
    public int saveQpbocParameter(QpbocParameter input) {
        // The list is emptied before encode. An exception from encode leaves qpbocLines empty and
        // the file unchanged.
        qpbocLines.clear();
        byte[] encoded = input.encode();
        FileUtil.truncateFile(QPBOC_FILE);
        FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), QPBOC_FILE);
        qpbocLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
        return 0;
    }

    /**
     * After this call, getTerminalInfo decodes only this one line. Always returns 0.
     */
    @Override
    public int saveTerminalInfo(TerminalInfoKernel terminalInfo) {
        // Cleared before encode; if encode throws, the next getTerminalInfo call appends its
        // default after the existing file content.
        terminalInfoLines.clear();
        byte[] encoded = terminalInfo.encode();
        FileUtil.truncateFile(TERMINAL_INFO_FILE);
        FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), TERMINAL_INFO_FILE);
        terminalInfoLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
        return 0;
    }

    /**
     * Replaces the set that getQvsdcParameter reads. Always returns 0.
     */
    @Override
    public int saveQvsdcParameter(QvsdcParameter input) {
        // A null input throws at encode, after qvsdcLines has been cleared and before the file is
        // touched.
        qvsdcLines.clear();
        byte[] encoded = input.encode();
        FileUtil.truncateFile(QVSDC_FILE);
        FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), QVSDC_FILE);
        qvsdcLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
        return 0;
    }

    /**
     * Replaces the set that getMasterParameter reads. Always returns 0.
     */
    @Override
    public int saveMasterParameter(MasterParameter masterParameter) {
        // Clear, then encode, then truncate. Only the in-memory list is affected if encode throws.
        masterLines.clear();
        byte[] encoded = masterParameter.encode();
        FileUtil.truncateFile(MASTERCARD_FILE);
        FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), MASTERCARD_FILE);
        masterLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
        return 0;
    }

    /**
     * Replaces the set that getMirParameter reads. Always returns 0.
     */
    @Override
    public int saveMirParameter(MirParameter mirParameter) {
        // Same order as the other parameter setters: the file is truncated only after encode has
        // produced bytes.
        mirLines.clear();
        byte[] encoded = mirParameter.encode();
        FileUtil.truncateFile(MIR_FILE);
        FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), MIR_FILE);
        mirLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
        return 0;
    }

    /**
     * A "null" line makes this return null. The default is a MirParameter with nothing set, and
     * its encoding goes to the same file that saveMirParameter writes.
     */
    @Override
    public MirParameter getMirParameter() {
        MirParameter output = new MirParameter();
        if (mirLines.size() != 0) {
            for (String p : mirLines) {
                if (p.equals("null")) {
                    return null;
                }
                output.parse(p);
            }
            return output;
        }
        // The default is stored the first time, so later calls and restarts read back this same
        // encoding instead of building a new object.
        byte[] encoded = output.encode();
        FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), MIR_FILE);
        mirLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
        return output;
    }

    /**
     * Replaces the set that getRuPayParameter reads. Always returns 0.
     */
    @Override
    public int saveRuPayParameter(RuPayParameter ruPayParameter) {
        // Cleared before encode, so an encode failure leaves ruPayLines empty while RUPAY_FILE
        // keeps its previous line.
        ruPayLines.clear();
        byte[] encoded = ruPayParameter.encode();
        FileUtil.truncateFile(RUPAY_FILE);
        FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), RUPAY_FILE);
        ruPayLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
        return 0;
    }

    /**
     * Replaces the set that getDiscoverParameter reads. Always returns 0.
     */
    @Override
    public int saveDiscoverParameter(DiscoverParameter discoverParameter) {
        // Same order as saveRuPayParameter: clear, encode, truncate, append.
        discoverLines.clear();
        byte[] encoded = discoverParameter.encode();
        FileUtil.truncateFile(DISCOVER_FILE);
        FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), DISCOVER_FILE);
        discoverLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
        return 0;
    }

    @Override
    public TagPairList getExceptionList() {
        TagPairList output = new TagPairList();
        if (exceptionListLines.size() != 0) {
            for (String p : exceptionListLines) {
                // Returns the pairs loaded before the "null" line, never null.
                if (p.equals("null")) {
                    return output;
                }
                // Each line goes to load on the same list object, so pairs from several lines end
                // up in one TagPairList.
                output.load(p);
            }
            return output;
        }
        // Replaces the empty list made above with the single pair from createExceptionList.
        output = createExceptionList();
        // The default is serialized with buildTlv rather than encode, and load reads that form
        // back on later calls.
        byte[] encoded = output.buildTlv();
        FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), EXCEPTION_LIST_FILE);
        exceptionListLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
        return output;
    }

    @Override
    public RecordList getRevocationList() {
        RecordList output = new RecordList();
        if (revocationListLines.size() != 0) {
            for (String p : revocationListLines) {
                // Returns the records parsed before the "null" line; a "null" first line gives an
                // empty RecordList, not the two-record default.
                if (p.equals("null")) {
                    return output;
                }
                output.parse(p);
            }
            return output;
        }
        // Replaces the empty list made above with the two records from createRevocationList.
        output = createRevocationList();
        // Both default records go into one encoded line, and a later call reads them back with a
        // single parse.
        byte[] encoded = output.encode();
        FileUtil.appendLine(HexUtil.toHexString(encoded, 0, encoded.length), REVOCATION_LIST_FILE);
        revocationListLines.add(HexUtil.toHexString(encoded, 0, encoded.length));
        return output;
    }
}

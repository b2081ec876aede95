/*
 * Translates terminal, application and key records from the emvcore SDK types into the kernel
 * parameter records kept by a KernelStore. It also toggles per-scheme risk flags according to a
 * force-online switch. A single lazily created instance holds the store and the forceOnline
 * setting. Each public method reads the relevant record from the store, changes fields and saves
 * it back, so later reads see the updates. setTermParam ends by calling applyForceOnline, so
 * loading terminal parameters also rewrites the scheme flags from the current forceOnline value,
 * while setForceOnline alone changes only the field.
 */
package app.emv;

import app.codec.HexCodec;
import app.model.PosCapabilities;

import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;

import app.util.ByteUtil;
import emv.AidList;
import emv.AidParameters;
import emv.AmexParameters;
import emv.CapkList;
import emv.CapkRecord;
import emv.DiscoverParameter;
import emv.EmvAppList;
import emv.KernelConfig;
import emv.MasterParameter;
import emv.MirParameter;
import emv.QpbocParameter;
import emv.QvsdcParameter;
import emv.QvsdcRiskParam;
import emv.RuPayParameter;
import emv.TerminalInfoKernel;
import logging.Logger;

public class EmvConfig {
    private static EmvConfig instance;
    /**
     * Every method fetches its record from this store on each call and saves it back after
     * changing it; no record is kept in this object between calls.
     */
    private KernelStore store = EmvParamManager.getInstance();

    private boolean enabled = true;
    private boolean debugLog = false;
    private boolean testMode = false;
    /**
     * Defaults to true and is read only by applyForceOnline, so a value set through setForceOnline
     * reaches the stored records on the next applyForceOnline or setTermParam call.
     */
    private boolean forceOnline = true;
    private boolean autoSelect = true;
    private boolean cdaEnabled = true;
    private boolean contactlessEnabled = false;
    private boolean emvLogging = false;
    private boolean fallbackAllowed = false;
    private boolean pinBypassAllowed = false;
    private boolean aidRegistered = false;
    private boolean capkRegistered = false;
    private boolean paramsLoaded = false;
    private boolean kernelReady = false;
    private boolean configLocked = false;

    /**
     * Both default to true until setTermParam overwrites them from bits 0x40 and 0x20 of the
     * second terminal capabilities byte; being static they are shared rather than tied to the
     * instance.
     */
    private static boolean onlinePinSupported = true;
    private static boolean signatureSupported = true;

    private EmvConfig() {
    }

    /**
     * Creates the single instance on the first call and returns that same object afterwards.
     */
    public static EmvConfig getInstance() {
        if (instance == null) {
            instance = new EmvConfig();
        }
        return instance;
    }

    /**
     * Converts one EmvAppList entry into an AidParameters record and stores it in the saved AID
     * list. Fields go to the setters exactly as written here, for example aid into setAcquirerId
     * and tacDenial into setCountryCode, so a change must follow the setter used here rather than
     * the source field's name.
     */
    public void addAid(EmvAppList emvAppList) {
        AidList aidKernels = store.getAidList();
        AidParameters aidKernel = new AidParameters();
        aidKernel.setAcquirerId(HexCodec.fromHex(ByteUtil.toHexOfLength(emvAppList.aid, emvAppList.aidLen)));
        aidKernel.setMerchantId(HexCodec.fromHex(ByteUtil.toHexRange(emvAppList.version, 0, 2)));
        aidKernel.setHasAmountOther(emvAppList.selFlag == 1);
        // dDol[0] is passed as the third argument to toHexRange over the bytes from index 1; a
        // zero byte, or one of 0x80 or more, which Java reads as negative, gives an empty value
        // instead.
        if (emvAppList.dDol[0] <= 0) {
            aidKernel.setAmountOther(HexCodec.fromHex(""));
        } else {
            aidKernel.setAmountOther(HexCodec.fromHex(ByteUtil.toHexRange(emvAppList.dDol, 1, emvAppList.dDol[0])));
        }
        // Same rule as dDol: a tDol[0] of zero or a negative byte gives an empty merchant name.
        if (emvAppList.tDol[0] <= 0) {
            aidKernel.setMerchantName(HexCodec.fromHex(""));
        } else {
            aidKernel.setMerchantName(HexCodec.fromHex(ByteUtil.toHexRange(emvAppList.tDol, 1, emvAppList.tDol[0])));
        }
        aidKernel.setMerchantCategory(HexCodec.fromHex(ByteUtil.toHexRange(emvAppList.acquierId, 0, 5)));
        aidKernel.setCountryCode(HexCodec.fromHex(ByteUtil.toHexRange(emvAppList.tacDenial, 0, 5)));
        aidKernel.setTacOnline(HexCodec.fromHex(ByteUtil.toHexRange(emvAppList.tacOnline, 0, 5)));
        aidKernel.setFloorLimit(emvAppList.threshold);
        aidKernel.setIssuerData1(emvAppList.targetPer);
        aidKernel.setIssuerData2(emvAppList.maxTargetPer);
        aidKernel.setTransactionLimit(emvAppList.floorLimit);
        aidKernel.setMaxTargetAmount(emvAppList.termLeastTransLimit);
        aidKernel.setThresholdValue(emvAppList.contactlessTransMoneyLimit);
        aidKernel.setTacLimit(emvAppList.contactlessOfflineTransMoneyLimit);
        aidKernel.setSecondaryLimit(emvAppList.termDoCvmMoneyLimit);
        // The batch flag and app data are set only when the device reports AID capability support;
        // otherwise both keep the new record's defaults.
        if (PosCapabilities.getInstance().getAidCapabilitySupported()) {
            if (emvAppList.useTc == 1) {
                aidKernel.setBatchFlag(true);
                aidKernel.setAppData(HexCodec.fromHex(ByteUtil.toHex(emvAppList.capability)));
            } else {
                aidKernel.setBatchFlag(false);
            }
        }
        if (emvAppList.useTtq == 1) {
            Logger.log(getClass(), "" + emvAppList.ttq);
            aidKernel.setFlags1Present(true);
            aidKernel.setFlags1Data(emvAppList.ttq);
        } else {
            aidKernel.setFlags1Present(false);
        }
        if (emvAppList.useNoCvm == 1) {
            Logger.log(getClass(), "" + emvAppList.noCvm);
            aidKernel.setFlags2Present(true);
            aidKernel.setFlags2Data(emvAppList.noCvm);
        } else {
            aidKernel.setFlags2Present(false);
        }
        // Only the first df8B02 byte is tested: bit 0x02 sets Flags3Value, 0x04 sets Flags4Value
        // and 0x80 sets Flags4Extra. For example 0x86 turns all three on, while 0x06 leaves
        // Flags4Extra false.
        if (emvAppList.useDf8B02 == 1) {
            Logger.log(getClass(), "" + emvAppList.df8B02);
            aidKernel.enableFlags3Present(true);
            aidKernel.setFlags4Present(true);
            if ((emvAppList.df8B02[0] & 2) == 2) {
                aidKernel.setFlags3Value(true);
            } else {
                aidKernel.setFlags3Value(false);
            }
            if ((emvAppList.df8B02[0] & 4) == 4) {
                aidKernel.setFlags4Value(true);
            } else {
                aidKernel.setFlags4Value(false);
            }
            if ((emvAppList.df8B02[0] & 128) == 128) {
                aidKernel.setFlags4Extra(true);
            } else {
                aidKernel.setFlags4Extra(false);
            }
        } else {
            aidKernel.enableFlags3Present(false);
            aidKernel.setFlags4Present(false);
        }
        // tmrd is copied only when useTmrd is 1; otherwise ExtraData2 is left unset.
        if (emvAppList.useTmrd == 1) {
            aidKernel.setExtraData2(emvAppList.tmrd);
        }
        Logger.log(getClass(), "mAidKernel:" + aidKernel.toString());
        // When addIfAbsent returns -1 the record is also passed to add; the whole list is saved
        // back in either case.
        if (aidKernels.addIfAbsent(aidKernel) == -1) {
            aidKernels.add(aidKernel);
        }
        store.saveAidList(aidKernels);
    }

    /**
     * Builds a CapkRecord from the RID, the single KeyID byte, the modulus and exponent limited by
     * their stated lengths, and the checksum. It then uses the same addIfAbsent/add pattern as
     * addAid and saves the list.
     */
    public void addCapk(PosEmvCapk posEmvCapk) {
        CapkList capkList = store.getCapkList();
        CapkRecord capkRecord = new CapkRecord(ByteUtil.toHex(posEmvCapk.RID), ByteUtil.toHex(new byte[]{posEmvCapk.KeyID}), ByteUtil.toHexOfLength(posEmvCapk.Modul, posEmvCapk.ModulLen), ByteUtil.toHexOfLength(posEmvCapk.Exponent, posEmvCapk.ExponentLen), ByteUtil.toHex(posEmvCapk.CheckSum));
        if (capkList.addIfAbsent(capkRecord) == -1) {
            capkList.add(capkRecord);
        }
        store.saveCapkList(capkList);
    }

    /**
     * Copies terminal parameters into the stored KernelConfig and TerminalInfoKernel and saves
     * both. It then refreshes the static capability flags and reapplies the force-online flags.
     */
    public void setTermParam(PosEmvParam posEmvParam) {
        KernelConfig kernelConfig = store.getKernelConfig();
        kernelConfig.setTerminalType(HexCodec.fromHex(ByteUtil.toHex(new byte[]{posEmvParam.TerminalType})));
        kernelConfig.setTerminalCapabilities(HexCodec.fromHex(ByteUtil.toHex(posEmvParam.Capability)));
        kernelConfig.setAdditionalTerminalCapabilities(HexCodec.fromHex(ByteUtil.toHex(posEmvParam.ExCapability)));
        TerminalInfoKernel terminalInfoKernel = store.getTerminalInfo();
        terminalInfoKernel.setTerminalId(posEmvParam.TermId);
        // Country code, category code, currency codes and exponents are stored as the character
        // bytes of the text that ByteUtil produces, not as the raw parameter bytes.
        terminalInfoKernel.setTerminalCountryCode(ByteUtil.toHex(posEmvParam.CountryCode).getBytes());
        terminalInfoKernel.setTerminalEntryMode("".getBytes());
        terminalInfoKernel.setMerchantId(posEmvParam.MerchId);
        terminalInfoKernel.setMerchantCategoryCode(ByteUtil.toHex(posEmvParam.MerchCateCode).getBytes());
        // Uses the bytes before the first zero in MerchName as the location; the loop runs to
        // length inclusive, so a name with no zero byte is used whole. For {'A','B',0,'C'} the
        // location is "AB", and an empty array gives an empty location.
        for (int i = 0; i <= posEmvParam.MerchName.length; i++) {
            if (i == posEmvParam.MerchName.length || posEmvParam.MerchName[i] == 0) {
                terminalInfoKernel.setMerchantLocation(new String(posEmvParam.MerchName, 0, i).getBytes());
                break;
            }
        }
        terminalInfoKernel.setTransCurrencyCode(ByteUtil.toHex(posEmvParam.TransCurrCode).getBytes());
        terminalInfoKernel.setTransCurrencyExponent(ByteUtil.toHex(new byte[]{posEmvParam.TransCurrExp}).getBytes());
        terminalInfoKernel.setTransRefCurrencyCode(new StringBuilder(String.valueOf(posEmvParam.ReferCurrCon)).toString().getBytes());
        terminalInfoKernel.setTransRefCurrencyExponent(ByteUtil.toHex(new byte[]{posEmvParam.ReferCurrExp}).getBytes());
        store.saveKernelConfig(kernelConfig);
        store.saveTerminalInfo(terminalInfoKernel);
        // Read back after saving; the capabilities array needs at least two bytes or the index
        // below throws.
        byte[] terminalCapabilities = kernelConfig.getTerminalCapabilities();
        if ((terminalCapabilities[1] & 64) != 0) {
            onlinePinSupported = true;
        } else {
            onlinePinSupported = false;
        }
        if ((terminalCapabilities[1] & 32) != 0) {
            signatureSupported = true;
        } else {
            signatureSupported = false;
        }
        // Keeps the scheme flags in line with forceOnline whenever terminal parameters are loaded.
        applyForceOnline();
    }

    /**
     * Writes forceOnline into KernelConfig and sets the paired flags on each of the six scheme
     * parameter records to its opposite. forceOnline true clears them all and false sets them all.
     */
    public void applyForceOnline() {
        AmexParameters amexParameters = store.getAmexParameters();
        DiscoverParameter discoverParameter = store.getDiscoverParameter();
        QpbocParameter qpbocParameter = store.getQpbocParameter();
        QvsdcParameter qvsdcParameter = store.getQvsdcParameter();
        MirParameter mirParameter = store.getMirParameter();
        RuPayParameter ruPayParameter = store.getRuPayParameter();
        KernelConfig kernelConfig = store.getKernelConfig();
        kernelConfig.setForcedOnline(this.forceOnline);
        store.saveKernelConfig(kernelConfig);
        if (this.forceOnline) {
            Logger.log(getClass(), "UpdateIsForkOnline m_Force_Online true!!!!");
            QvsdcRiskParam terminalParameters = amexParameters.getTerminalParameters();
            terminalParameters.setFlag03(false);
            terminalParameters.setFlag04(false);
            QvsdcRiskParam data = discoverParameter.getData();
            data.setFlag03(false);
            data.setFlag04(false);
            QvsdcRiskParam riskParam = qpbocParameter.getRiskParam();
            riskParam.setFlag03(false);
            riskParam.setFlag04(false);
            QvsdcRiskParam riskParam1 = qvsdcParameter.getRiskParam1();
            riskParam1.setFlag03(false);
            riskParam1.setFlag04(false);
            mirParameter.setFlagS(false);
            mirParameter.setFlagT(false);
            ruPayParameter.setFlag4(false);
            ruPayParameter.setFlag5(false);
        } else {
            Logger.log(getClass(), "UpdateIsForkOnline m_Force_Online false!!!!");
            QvsdcRiskParam terminalParameters = amexParameters.getTerminalParameters();
            terminalParameters.setFlag03(true);
            terminalParameters.setFlag04(true);
            QvsdcRiskParam data = discoverParameter.getData();
            data.setFlag03(true);
            data.setFlag04(true);
            QvsdcRiskParam riskParam = qpbocParameter.getRiskParam();
            riskParam.setFlag03(true);
            riskParam.setFlag04(true);
            QvsdcRiskParam riskParam1 = qvsdcParameter.getRiskParam1();
            riskParam1.setFlag03(true);
            riskParam1.setFlag04(true);
            mirParameter.setFlagS(true);
            mirParameter.setFlagT(true);
            ruPayParameter.setFlag4(true);
            ruPayParameter.setFlag5(true);
        }
        // FlagQ is set to true whatever forceOnline is.
        mirParameter.setFlagQ(true);
        // Each scheme record fetched above is saved back here; KernelConfig was already saved
        // before the branch.
        store.saveMirParameter(mirParameter);
        store.saveAmexParameters(amexParameters);
        store.saveDiscoverParameter(discoverParameter);
        store.saveQpbocParameter(qpbocParameter);
        store.saveQvsdcParameter(qvsdcParameter);
        store.saveRuPayParameter(ruPayParameter);
    }

    /**
     * Stores the given bytes unchanged as the 9F1D value of the MasterParameter record and saves
     * it; nothing here parses them.
     */
    public void setRawTlvData(byte[] riskData) {
        MasterParameter masterParameter = store.getMasterParameter();
        masterParameter.setValue9F1D(riskData);
        store.saveMasterParameter(masterParameter);
    }

    /**
     * Changes only the field; call applyForceOnline afterwards for the stored records to follow.
     */
    public void setForceOnline(boolean forceOnline) {
        Logger.log(getClass(), "force_online =" + forceOnline);
        this.forceOnline = forceOnline;
    }

    /**
     * Fetches the current terminal parameters from the emvcore manager and passes them to
     * setTermParam, which also reapplies the force-online flags.
     */
    public void loadTermParamFromCore() {
        PosEmvParam posEmvParam = PosEmvCoreManager.getDefault().EmvGetTermPara();
        setTermParam(posEmvParam);
    }
}

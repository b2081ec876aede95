/*
 * Declares a getter for every kernel parameter set and a saver for most of them, each save
 * answering an int status. The constants name one text file per set, all in a single folder.
 */
package app.emv;

import app.model.PosCapabilities;

import emv.AidList;
import emv.AmexParameters;
import emv.CapkList;
import emv.DiscoverParameter;
import emv.ExtendedPbocParameter;
import emv.KernelConfig;
import emv.MasterParameter;
import emv.MirParameter;
import emv.QpbocParameter;
import emv.QvsdcParameter;
import emv.RecordList;
import emv.RuPayParameter;
import emv.TagPairList;
import emv.TerminalInfoKernel;

/**
 * The kernel parameter store: one file a parameter set under <appPath>/EmvParam/ (the paths are
 * fixed when the store is first used, after the capability probe has set appPath), and the getters
 * and savers EmvParamManager implements and EmvConfig reads and saves them by.
 */
public interface KernelStore {
    /**
     * These fields are not compile-time constants, so they are computed once, when the interface
     * is first initialized. Example: an app path "/data/x" gives "/data/x/EmvParam/qvsdc.txt"; a
     * null app path would give "null/EmvParam/" by string concatenation.
     */
    String DIR = PosCapabilities.getInstance().getAppPath() + "/EmvParam/";
    /**
     * Every file constant builds on DIR, so all the parameter sets share that folder.
     */
    String QVSDC_FILE = DIR + "qvsdc.txt";
    String QPBOC_FILE = DIR + "qpboc.txt";
    String AMEX_FILE = DIR + "amex.txt";
    String MASTERCARD_FILE = DIR + "mastercard.txt";
    String DISCOVER_FILE = DIR + "discover.txt";
    String MIR_FILE = DIR + "mir.txt";
    String RUPAY_FILE = DIR + "rupay.txt";
    String TERMINAL_INFO_FILE = DIR + "terminal_info.txt";
    String KERNEL_CONFIG_FILE = DIR + "kernel_config.txt";
    String AID_LIST_FILE = DIR + "aid_list.txt";
    String CAPK_LIST_FILE = DIR + "capk_list.txt";
    String REVOCATION_LIST_FILE = DIR + "revocation_list.txt";
    String EXCEPTION_LIST_FILE = DIR + "exception_list.txt";
    String EXTENDED_PBOC_FILE = DIR + "extended_pboc.txt";

    AmexParameters getAmexParameters();
    AidList getAidList();
    MasterParameter getMasterParameter();
    KernelConfig getKernelConfig();
    QpbocParameter getQpbocParameter();
    TerminalInfoKernel getTerminalInfo();
    QvsdcParameter getQvsdcParameter();
    ExtendedPbocParameter getExtendedPbocParameter();
    DiscoverParameter getDiscoverParameter();
    CapkList getCapkList();
    RuPayParameter getRuPayParameter();
    MirParameter getMirParameter();
    TagPairList getExceptionList();
    RecordList getRevocationList();

    /**
     * Each saver takes a whole parameter set; the implementation defines what its int status
     * means.
     */
    int saveAmexParameters(AmexParameters input);
    int saveAidList(AidList aidList);
    int saveCapkList(CapkList capk);
    int saveKernelConfig(KernelConfig input);
    int saveQpbocParameter(QpbocParameter input);
    int saveTerminalInfo(TerminalInfoKernel terminalInfo);
    int saveQvsdcParameter(QvsdcParameter input);
    int saveMasterParameter(MasterParameter masterParameter);
    int saveMirParameter(MirParameter mirParameter);
    int saveRuPayParameter(RuPayParameter ruPayParameter);
    int saveDiscoverParameter(DiscoverParameter discoverParameter);
}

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
 * fixed when the store is first used, after the capability probe has set appPath), the getters and
 * setters EmvParamManager implements, and the names EmvConfig reads and saves them by.
 */
public interface KernelStore {
    String DIR = PosCapabilities.getInstance().getAppPath() + "/EmvParam/";
    String msgTermProcess = DIR + "qvsdc.txt";
    String msgBalanceQuery = DIR + "qpboc.txt";
    String msgDetailQuery = DIR + "amex.txt";
    String msgSelectApp = DIR + "mastercard.txt";
    String msgReadyOnline = DIR + "discover.txt";
    String msgCvmDone = DIR + "mir.txt";
    String msgBalanceResult = DIR + "rupay.txt";
    String msgQueryLog = DIR + "terminal_info.txt";
    String msgOnlineProc = DIR + "kernel_config.txt";
    String msgBeepOn = DIR + "aid_list.txt";
    String msgOnlineRetry = DIR + "capk_list.txt";
    String msgTradeSuccess = DIR + "revocation_list.txt";
    String msgCardRemove = DIR + "exception_list.txt";
    String msgFinishTrans = DIR + "extended_pboc.txt";

    AmexParameters getAidConfigs();
    AidList getTransactionParams();
    MasterParameter getRevocationParams();
    KernelConfig getPreDialParams();
    QpbocParameter getCardAppConfigs();
    TerminalInfoKernel getTerminalParams();
    QvsdcParameter getTransactionConfigs();
    ExtendedPbocParameter getCoreParams();
    DiscoverParameter getCardGroupParams();
    CapkList getCapkParams();
    RuPayParameter getCapkParamsList();
    MirParameter getProcessingParams();
    TagPairList getExceptionParams();
    RecordList getAidGroups();

    int setAidConfigs(AmexParameters input);
    int setTransactionParams(AidList aidList);
    int setCapkParams(CapkList capk);
    int setPreDialParams(KernelConfig input);
    int setCardAppConfigs(QpbocParameter input);
    int setTerminalParams(TerminalInfoKernel terminalInfo);
    int setTerminalConfigs(QvsdcParameter input);
    int setRevocationParams(MasterParameter revocationData);
    int setProcessingParams(MirParameter mirParameter);
    int setCapkParamsList(RuPayParameter ruPayParameter);
    int setCardGroupParams(DiscoverParameter discoverParameter);

    default AidList getAidList() { return getTransactionParams(); }
    default int saveAidList(AidList v) { return setTransactionParams(v); }
    default CapkList getCapkList() { return getCapkParams(); }
    default int saveCapkList(CapkList v) { return setCapkParams(v); }
    default KernelConfig getKernelConfig() { return getPreDialParams(); }
    default int saveKernelConfig(KernelConfig v) { return setPreDialParams(v); }
    default TerminalInfoKernel getTerminalInfo() { return getTerminalParams(); }
    default int saveTerminalInfo(TerminalInfoKernel v) { return setTerminalParams(v); }
    default AmexParameters getAmexParameters() { return getAidConfigs(); }
    default int saveAmexParameters(AmexParameters v) { return setAidConfigs(v); }
    default DiscoverParameter getDiscoverParameter() { return getCardGroupParams(); }
    default int saveDiscoverParameter(DiscoverParameter v) { return setCardGroupParams(v); }
    default QpbocParameter getQpbocParameter() { return getCardAppConfigs(); }
    default int saveQpbocParameter(QpbocParameter v) { return setCardAppConfigs(v); }
    default QvsdcParameter getQvsdcParameter() { return getTransactionConfigs(); }
    default int saveQvsdcParameter(QvsdcParameter v) { return setTerminalConfigs(v); }
    default MirParameter getMirParameter() { return getProcessingParams(); }
    default int saveMirParameter(MirParameter v) { return setProcessingParams(v); }
    default RuPayParameter getRuPayParameter() { return getCapkParamsList(); }
    default int saveRuPayParameter(RuPayParameter v) { return setCapkParamsList(v); }
    default MasterParameter getMasterParameter() { return getRevocationParams(); }
    default int saveMasterParameter(MasterParameter v) { return setRevocationParams(v); }
}

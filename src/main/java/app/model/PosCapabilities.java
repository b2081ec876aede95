/*
 * Detects, once per process, which POS SDK classes, methods, fields and native libraries the
 * device provides, and records the results as flags. The constructor reads only the no-PCI system
 * property. Every other probed flag keeps its initial value until probeCapabilities(Context) runs.
 * That method checks each API by reflection in its own try block, so one missing API never stops
 * the later checks. It also sets SDK version strings and a system property as side effects, and
 * stores the app's external files path. Callers read the flags through getters, or directly
 * through the public fields, which any code can also overwrite.
 */
package app.model;

import android.content.Context;
import android.os.Build;

import app.util.SdkVersion;
import app.util.SystemPropertyUtil;
import com.pos.sdk.security.PedRsaPinKey;
import com.pos.sdk.servicemanager.PosServiceManager;
import logging.Logger;

/**
 * 用于检测POS机器的各项功能能力
 */

public class PosCapabilities {
    /**
     * Created by the first getInstance call and reused after that.
     */
    private static PosCapabilities instance = null;
    public static int timeoutMs = 2000;
    public static int pollIntervalMs = 100;
    /**
     * Static, so it is shared by all code; getEnabled and isBeepEnabled both return it.
     */
    public static boolean enabled = true;
    private boolean libExist = false;
    private boolean printLibExist = false;
    private boolean cardReaderExist = false;
    private boolean persistApiExist = false;
    private boolean spNumApiExist = false;
    /**
     * Starts true, but probeCapabilities replaces it with whether the native kernel library could
     * be loaded.
     */
    private boolean overseaCardsSupported = true;
    public  boolean emvParamSetBySdk = true;
    public  boolean encPinVerifySupported = false;
    public  boolean cardTypeSupported = false;
    public  boolean aidCapabilitySupported = false;//aidlist的Capability字段
    public boolean aidExCapabilitySupported = false;//aidlist的ExCapability字段
    public  boolean emvKernelReady = false;
    /**
     * Starts at 1. probeCapabilities overwrites it with the device's reported SP count, and falls
     * back to 1 on any exception.
     */
    public  int     spCount = 1;
    public  boolean noPci  = false;
    public  boolean autoRetry = true;
    public  boolean pinPadEnabled = false;
    private String appPath = "";
    private int errorCode = 0;
    private boolean pinPadReady = false;
    private boolean pinPadCancelSupported = false;
    private boolean emvTlvSupported = false;
    private boolean ruPayReady = false;
    private boolean pinBypassSupported = false;
    private  boolean contactCreateServiceSupported = false;
    private boolean ctlsReady = false;
    private boolean kernelLoaded2= false;

    private boolean kernelLoaded = false;
    private boolean unusedFlag =false;
    private boolean nfcSupported =false;

    /**
     * Only the exact string "true" sets noPci; any other value, including the fallback passed
     * here, leaves it false.
     */
    private PosCapabilities() {
        noPci = SystemPropertyUtil.getProperty("ro.nopci", "false").equals("true");
    }

    /**
     * Lazy creation; the constructor runs at most once through this path, so noPci is read once.
     */
    public static PosCapabilities getInstance() {
        if (instance == null) {
            instance = new PosCapabilities();
        }
        return instance;
    }

    public String getAppPath() {
        return appPath;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean getLibExist() {
        return libExist;
    }

    public boolean getPinPadEnabled() {
        return pinPadEnabled;
    }

    public boolean getPinPadCancelSupported() {
        return pinPadCancelSupported;
    }

    public boolean getPinPadReady() {
        return pinPadReady;
    }

    public boolean getAidCapabilitySupported() { return aidCapabilitySupported; }

    public boolean getAidExCapabilitySupported() { return aidExCapabilitySupported; }

    public boolean getEmvTlvSupported() {
        return emvTlvSupported;
    }

    /**
     * Runs each probe in a fixed order and then logs the results; the flags below are written on
     * this object. The context is first used when the app path is read, so a null context throws
     * only after every flag has been set.
     */
    public  void probeCapabilities(Context context) {
        if (instance == null) {
            instance = new PosCapabilities();
        }
        /** 安全类相关API探测*/
        try{
            /** java反射探测接口是否存在 */
            Class.forName("com.pos.sdk.security.PosSecurityManager")
                    .getMethod("PedSetKeyEntry",String.class,byte[].class);//检测是否含有persist接口
            // Reached only when getMethod finds a public method with exactly the parameters
            // (String, byte[]); a method with other parameter types still counts as missing.
            Logger.debug(getClass(),Logger.debugEnabled, "存在persist安全类接口");
            Logger.debug(getClass(),Logger.debugEnabled, "persist security class interface exist");
            persistApiExist = true;

       /* 捕获异常说明该接口缺失或者该类缺失 */
        }catch (NoSuchMethodException e) {
            // The class loaded but has no matching public method.
            Logger.debug(getClass(),Logger.debugEnabled, "不存在PedSetKeyEntry方法");
            Logger.debug(getClass(),Logger.debugEnabled, "There is no PedSetKeyEntry method");
            persistApiExist = false;
        }catch (ClassNotFoundException e) {
            Logger.debug(getClass(),Logger.debugEnabled, "不存在PosSecurityManager类");
            Logger.debug(getClass(),Logger.debugEnabled, "There is no PosSecurityManager class");
            persistApiExist = false;
        }catch (SecurityException e) {
            // getMethod can throw SecurityException when access to the class's members is denied,
            // which is also treated as absent.
            Logger.debug(getClass(),Logger.debugEnabled, "Trigger a SecurityException");
            persistApiExist = false;
        }

        /** 刷卡类相关API探测*/
        try{
            /**java反射探测刷卡接口是否存在*/
            Class.forName("com.pos.sdk.cardreader.PosCardReaderManager");
            Logger.debug(getClass(),Logger.debugEnabled, "存在PosCardReaderManager类");
            Logger.debug(getClass(),Logger.debugEnabled, "PosCardReaderManager exist");
            // Set before the SDK version is chosen, so an exception from the SdkVersion calls
            // below lands in the catch and turns this back to false.
            cardReaderExist = true;

            /**探测刷卡接口SDK版本*/
            if(Build.VERSION.SDK_INT<22){
                // API levels 21 and below take the legacy setter; for example, API 22 takes the
                // else branch.
                Logger.debug(getClass(),Logger.debugEnabled, "Build.VERSION.SDK_INT < 22");
                SdkVersion.setLegacySdkVersion("2.0.38_20171204");
            }
            else {
                Logger.debug(getClass(),Logger.debugEnabled, "Build.VERSION.SDK_INT >= 22");
                SdkVersion.setSdkVersion("2.1.36_20171110");
            }

        }catch (Exception e) {
            // Catches any Exception, covering both a missing class and failures in the version
            // setters.
            cardReaderExist = false;
            Logger.debug(getClass(),Logger.debugEnabled, "不存在PosCardReaderManager类");
            Logger.debug(getClass(),Logger.debugEnabled, "There is no PosCardReaderManager class");
        }


        /** 服务类相关API探测*/
        try{
            /** java反射探测接口是否存在 */
            Class.forName("com.pos.sdk.servicemanager.PosServiceManager")
                    .getMethod("getNumOfSpCount");//检测是否含有getNumOfSpCount接口
            Logger.debug(getClass(),Logger.debugEnabled, "getNumOfSpCount interface exist");
            // Records only that the no-argument getNumOfSpCount exists; spCount itself is read
            // later through a different method, getNumberOfSp.
            spNumApiExist = true;

            /* 捕获异常说明该接口缺失或者该类缺失 */
        }catch (NoSuchMethodException e) {
            Logger.debug(getClass(),Logger.debugEnabled, "There is no getNumOfSpCount method");
            spNumApiExist = false;
        }catch (ClassNotFoundException e) {
            Logger.debug(getClass(),Logger.debugEnabled, "There is no PosServiceManager class");
            spNumApiExist = false;
        }catch (SecurityException e) {
            Logger.debug(getClass(),Logger.debugEnabled, "Trigger a SecurityException");
            spNumApiExist = false;
        }


        /**设置main_sdk_version*/
        try{
            /** java反射探测接口是否存在 */
            Class.forName("com.pos.sdk.accessory.PosAccessoryManager")
                    .getMethod("setProperty",String.class,String.class);//检测是否含有setProperty接口
            Logger.debug(getClass(),Logger.debugEnabled, "存在setProperty安全类接口");
            Logger.debug(getClass(),Logger.debugEnabled, "There is a setProperty security class interface");
            // Both branches write the same property value, so this probe only decides which
            // message is logged.
            SystemPropertyUtil.setProperty("sys.pos.main_sdk_version","2.0.37.20230106");
        }catch (Exception e) {
            Logger.debug(getClass(),Logger.debugEnabled, "不存在setProperty安全接口");
            Logger.debug(getClass(),Logger.debugEnabled, "There is no setProperty security interface");
            SystemPropertyUtil.setProperty("sys.pos.main_sdk_version","2.0.37.20230106");
        }

        /** 探测海外卡内核是否有效 */
        try{
            // UnsatisfiedLinkError is an Error, not an Exception, so the catch below must take
            // Throwable. Once loaded, the library stays loaded for the life of the process.
            System.loadLibrary("BW_POS_Kernel_v1.0");
            Logger.debug(getClass(),Logger.debugEnabled, "存在BW_POS_Kernel_v1.0");
            overseaCardsSupported = true;
        }catch(Throwable  e) {
            Logger.debug(getClass(),Logger.debugEnabled, "不存在BW_POS_Kernel_v1.0");
            overseaCardsSupported = false;
        }

        // 探测spNum是否有效
        try{
            /** java反射探测接口是否存在 */
            Class.forName("com.pos.sdk.servicemanager.PosServiceManager")
                    .getMethod("getNumberOfSp");//检测是否含有getNumberOfSp接口
            Logger.debug(getClass(),Logger.debugEnabled, "存在getNumberOfSp安全类接口");
            Logger.debug(getClass(),Logger.debugEnabled, "There is a getNumberOfSp class interface");
            // After the reflective check passes, the method is called through the typed API. If
            // that call throws, the catch resets spCount to 1.
            spCount = PosServiceManager.getDefault().getNumberOfSp();
        }catch (Exception e) {
            Logger.debug(getClass(),Logger.debugEnabled, "不存在getNumberOfSp安全接口");
            Logger.debug(getClass(),Logger.debugEnabled, "There is no getNumberOfSp interface");
            spCount = 1;
        }

        // 探测是否支持sdk发布的密文PIN验证接口
        try{
            /** java反射探测接口是否存在 */
            Class.forName("com.pos.sdk.emvcore.PosEmvCoreManager")
                    .getMethod("EmvGetIccRsaPinKey",PedRsaPinKey.class);//检测是否含有EmvGetIccRsaPinKey接口
            // Needs the exact parameter type PedRsaPinKey. On success it enables offline
            // enciphered PIN verification through the SDK.
            Logger.debug(getClass(),Logger.debugEnabled, "存在EmvGetIccRsaPinKey脱机密文PIN接口");
            Logger.debug(getClass(),Logger.debugEnabled, "There is a EmvGetIccRsaPinKey class interface");
            encPinVerifySupported = true;
        }catch (Exception e) {
            Logger.debug(getClass(),Logger.debugEnabled, "不存在EmvGetIccRsaPinKey脱机密文PIN接口");
            Logger.debug(getClass(),Logger.debugEnabled, "There is no EmvGetIccRsaPinKey interface");
            encPinVerifySupported = false;
        }

        // 探测是否支持Capability字段
        try{
            /** java反射探测接口是否存在 */
            Class.forName("com.pos.sdk.emvcore.PosEmvAppList")
                    .getField("Capability");//访问PosEmvAppList的Capability字段
            // getField finds only public fields, including inherited ones; a non-public Capability
            // field counts as absent.
            Logger.debug(getClass(),Logger.debugEnabled, "There is a field Capability");
            aidCapabilitySupported = true;
        }catch (Exception e) {
            Logger.debug(getClass(),Logger.debugEnabled, "There is no field Capability");
            aidCapabilitySupported = false;
        }

        // 探测是否支持ExCapability字段
        try{
                /** java反射探测接口是否存在 */
            Class.forName("com.pos.sdk.emvcore.PosEmvAppList")
                    .getField("ExCapability");//访问PosEmvAppList的ExCapability字段
            Logger.debug(getClass(),Logger.debugEnabled, "There is a field ExCapability");
            // Checked separately from Capability, so an SDK can report one field without the
            // other.
            aidExCapabilitySupported = true;
            }catch (Exception e) {
            Logger.debug(getClass(),Logger.debugEnabled, "There is no field ExCapability");
            aidExCapabilitySupported = false;
        }

        // 探测是否支持pinpad 取消模式设置
        try{
            /** java反射探测接口是否存在 */
            Class.forName("com.pos.sdk.security.PosSecurityManager")
                    .getMethod("PedSetKeyLayoutEx",byte[].class,int.class,boolean.class);//检测是否含有PedSetKeyLayoutEx接口
            Logger.debug(getClass(),Logger.debugEnabled, "There is a PedSetKeyLayoutEx class interface");
            // Needs the exact signature (byte[], int, boolean); an overload with other types does
            // not count.
            pinPadCancelSupported = true;
        }catch (Exception e) {
            Logger.debug(getClass(),Logger.debugEnabled, "There is no PedSetKeyLayoutEx interface");
            pinPadCancelSupported = false;
        }


        // 探测是否支持emv tlv 更新
        try{
            /** java反射探测接口是否存在 */
            Class.forName("com.pos.sdk.emvcore.PosEmvCoreManager")
                    .getMethod("EmvSetTlvData",int.class,byte[].class,int.class);//检测是否含有EmvSetTlvData接口
            Logger.debug(getClass(),Logger.debugEnabled, "There is a EmvSetTlvData class interface");
            // Needs the exact signature (int, byte[], int).
            emvTlvSupported = true;
        }catch (Exception e) {
            Logger.debug(getClass(),Logger.debugEnabled, "There is no EmvSetTlvData interface");
            emvTlvSupported = false;
        }


        // 探测是否支持ruPay
        try{
            /** java反射探测接口是否存在 */
            Class.forName("com.pos.sdk.emvcore.PosEmvCoreManager")
                    .getMethod("EmvSetRuPayServicesParam",byte[].class,int.class);//检测是否含有EmvSetRuPayServicesParam接口
            Logger.debug(getClass(),Logger.debugEnabled, "There is a isSupportContactCreateService class interface");
            // The flag comes from EmvSetRuPayServicesParam(byte[], int) and is read through
            // getRupayReady.
            ruPayReady = true;
        }catch (Exception e) {
            Logger.debug(getClass(),Logger.debugEnabled, "There is no isSupportContactCreateService interface");
            ruPayReady = false;
        }


        // 设置应用路径
        appPath = context.getExternalFilesDir("").getPath();

        // libExist and printLibExist are not probed here; they show whatever setLibExist and
        // setPrintLibExist stored before this call, or false if neither was called.
        Logger.info(getClass(),"isLibExist:"+ libExist);
        Logger.info(getClass(),"isPrintLibExist:"+ printLibExist);
        Logger.info(getClass(),"isCardReaderExist:"+ cardReaderExist);
        Logger.info(getClass(),"isPersistApiExist:"+ persistApiExist);
        Logger.info(getClass(),"ifGetSpNumApiExist:"+ spNumApiExist);
        Logger.info(getClass(),"ifSupportOverseaCards:"+ overseaCardsSupported);
        Logger.info(getClass(),"ifEmvParamSetBySdk:"+  emvParamSetBySdk);
        Logger.info(getClass(),"ifSupportEncPinVerify:"+  encPinVerifySupported);
        // The value after the fallback, so 1 is logged when the SP query failed.
        Logger.info(getClass(),"spNum:"+  spCount);
        Logger.info(getClass(),"nopci:"+  noPci);
        // cardTypeSupported is not probed and logs whatever value the public field holds.
        Logger.info(getClass(),"ifSupportCardType:"+  cardTypeSupported);
        Logger.info(getClass(),"ifSupportSetAidCapability:"+  aidCapabilitySupported);
        Logger.info(getClass(),"ifSupportSetAidExCapability:"+  aidExCapabilitySupported);
        Logger.info(getClass(),"appPath:"+  appPath);
        Logger.info(getClass(),"ifSupportPinPadCancleMode:"+  pinPadCancelSupported);
        Logger.info(getClass(),"ifSupportSetEmvTlv:"+  emvTlvSupported);

    }

    /**
     * Returns false until probeCapabilities has run, even on a device that has the card reader
     * class.
     */
    public boolean getCardReaderExist() {
        return cardReaderExist;
    }

    public boolean getSpNumApiExist() {
        return spNumApiExist;
    }

    /**
     * A public field that defaults to true; it is not changed by probing.
     */
    public boolean getAutoRetry() {
        return autoRetry;
    }

    public boolean getPinBypassSupported() {
        return pinBypassSupported;
    }

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * Returns the same static flag as getEnabled, so changing enabled affects both.
     */
    public boolean isBeepEnabled() {
        return getEnabled();
    }

    /**
     * Returns true before probing, even though the library has not yet been loaded.
     */
    public boolean getOverseaCardsSupported() {
        return overseaCardsSupported;
    }

    public boolean getPersistApiExist() {
        return persistApiExist;
    }

    public boolean getPrintLibExist() {
        return printLibExist;
    }

    public boolean getNfcSupported() {
        return nfcSupported;
    }

    public boolean getKernelLoaded() {
        return kernelLoaded;
    }

    /**
     * Reflects only whether the RuPay parameter method exists, as set by probeCapabilities.
     */
    public boolean getRupayReady() {
        return ruPayReady;
    }

    public boolean getCtlsReady() {
        return ctlsReady;
    }

    /**
     * Not probed in this class; set it before probeCapabilities if the log there should show the
     * real value.
     */
    public void setLibExist(boolean libExist) {
        this.libExist = libExist;
    }

    public void setPrintLibExist(boolean printLibExist) {
        this.printLibExist = printLibExist;
    }

}

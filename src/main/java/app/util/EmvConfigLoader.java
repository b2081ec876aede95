/*
 * Loads EMV terminal settings from TLV byte buffers into the platform EMV kernel: application
 * (AID) parameters and certification authority public keys (CAPKs). Each loader walks the buffer
 * one tag at a time with a ByteUtil parser, copies each recognised value into a parameter
 * structure, and then hands the structure to the kernel, to EmvConfig, or to both. loadAidParam
 * feeds the same bytes first to the contactless loader and then to the contact loader, and
 * loadCapk hands off to loadSm4Capk when the algorithm tag holds 0x04. All kernel calls go through
 * the static emvCoreManager, which is set only inside getInstance, so getInstance must run before
 * any load or add call. Successful parses also set the loaded flags in AppConfig.
 */
package app.util;

import app.emv.EmvConfig;
import app.model.PosCapabilities;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvSmCapk;
import emv.EmvAppList;
import logging.Logger;

/**
 * Singleton wrapper over PosEmvCoreManager that converts TLV configuration into the kernel's
 * parameter structures.
 */
public class EmvConfigLoader
{
    /**
     * Created on the first getInstance call and returned unchanged by every later call.
     */
    private static EmvConfigLoader instance = null;

    /**
     * Static, so all callers share one kernel handle; it is fetched and initialised only once.
     */
    private static PosEmvCoreManager emvCoreManager;

    /**
     * The two null checks are independent: the instance and the kernel manager are each created
     * only if missing, and EmvEnvInit runs only when the manager is first fetched.
     */
    public static EmvConfigLoader getInstance()
    {
        if(instance == null)
            instance = new EmvConfigLoader();
        if(emvCoreManager == null){
            emvCoreManager = PosEmvCoreManager.getDefault();
            // The kernel environment is initialised right after the default manager is obtained,
            // before any add call can reach it.
            emvCoreManager.EmvEnvInit();
        }
        return instance;
    }

    //填入终端应用参数
    public int addTermSptApp(PosEmvAppList aidParam) {
        // Passes an already built kernel application structure straight through and returns the
        // kernel's error code unchanged.
        return emvCoreManager.EmvAddTermSptApp(aidParam);
    }


    /*
     *@brief 装载AID参数，内置依次调用装载非接触参数以及装载接触参数功能
     *@param[in] data -AID数据
     *@param[in] len -AID长度
     *@param[in] contactCapability -接触应用各自能力要求
     *@param[in] contactlessCapability -非接触应用各自能力要求
     *@param[in] exCapability -扩展能力要求
     *@return 错误码 Error Code
     */
    public int loadAidParam(byte[] data, int len, byte[] contactCapability, byte[] contactlessCapability, byte[] exCapability)
    {
        // Logs the first len bytes of the AID buffer in hex before either parse runs.
        Logger.log(getClass(), "AID[" + len + "]" + HexUtil.toHex(data, len));

        // Both loaders parse the same data independently. The contactless loader's return value is
        // not used, so the caller receives only the contact loader's code.
        loadContactlessAppParam(data, len, contactlessCapability);
        return loadContactAppParam(data, len, contactCapability, exCapability);
    }

    /*
     *@brief 填入公钥参数数据
     *@param[in] capk -公钥数据
     *@return 错误码 Error Code
     */
    public int addCapk(PosEmvCapk capk)
    {
        // Passes a ready CAPK structure directly to the kernel and returns its error code.
        return emvCoreManager.EmvAddCapk(capk);
    }

    /*
     *@brief 装载公钥参数，算法标识为04的公钥改由loadSm4Capk装载
     *@param[in] data -公钥TLV数据
     *@param[in] len -数据长度
     *@return 错误码 Error Code
     */
    public int loadCapk(byte[] data, int len) {

        Logger.log(getClass(), "CAPK[" + len + "]" + HexUtil.toHex(data, len));
        // Stays -1 for every early return caused by malformed or oversized TLV data.
        int ret = -1;

        int i = 0;
        short[] tagInfo;
        // Fields build up across loop iterations; if a tag appears twice, the later value
        // overwrites the earlier one.
        PosEmvCapk capk = new PosEmvCapk();
        PosEmvCapk capkStruct = new PosEmvCapk();
        byte[] buffer;
        while (i < len) {
            // The returned array holds the tag, the absolute offset of the value, and the value
            // length, in that order. The switch, the copy and the advance below rely on that
            // layout.
            tagInfo = ByteUtil.parseShortTags(data, i);
            Logger.log(getClass(), "tagInfo.length=" + tagInfo.length);
            // The bounds check is against data.length, not len, so a value may extend past len if
            // it still lies inside the array. For example, offset 5 with length 3 needs
            // data.length to be at least 8.
            if (tagInfo.length != 3 || data.length < tagInfo[1] + tagInfo[2]) {
                return ret;
            }
            Logger.log(getClass(), "TLVParse tagInfo[0]=" + LogFormatter.format(ByteUtil.tagToBytes(tagInfo[0]), false)
                    + " tagInfo[1]=" + tagInfo[1] + " tagInfo[2]=" + tagInfo[2]);
            // A new buffer holds exactly this tag's value, so each case can check and copy
            // buffer.length bytes.
            buffer = new byte[tagInfo[2]];
            System.arraycopy(data, tagInfo[1], buffer, 0, buffer.length);
            Logger.log(getClass(), "TLVParse buffer[" + LogFormatter.formatBytes(buffer) + "]");
            switch (tagInfo[0]) {
                // Tags arrive as a short, so two-byte tags above 0x7FFF are negative. The labels
                // are cast to short so they match: 0x9F06 becomes -24826.
                case (short)(0xffff&0x9f06)://RID
                    // fits rejects values longer than the destination field. Shorter values are
                    // copied to the front and leave the remaining bytes as they were.
                    if (!fits(buffer, capk.RID, 0))
                        return ret;
                    System.arraycopy(buffer, 0, capk.RID, 0, buffer.length);
                    break;
                case (short)(0xffff&0x9f22)://public key index
                    // Only the first byte is kept; a zero-length value makes buffer[0] throw
                    // ArrayIndexOutOfBoundsException.
                    capk.KeyID = buffer[0];
                    break;
                case (short)(0xffff&0xdf02)://public key module
                    // The modulus has two limits: at most 248 bytes and no larger than Modul.
                    // ModulLen records the real length so the kernel knows how much of Modul is
                    // used.
                    if (tagInfo[2] > 248 || !fits(buffer, capk.Modul, 0))
                        return ret;
                    capk.ModulLen = tagInfo[2];
                    System.arraycopy(buffer, 0, capk.Modul, 0, buffer.length);
                    break;
                case (short)(0xffff&0xdf05)://cert expire date
                    // An 8-byte date skips its first 2 bytes and passes the next 6 through
                    // BcdCodec.convert. A 4-byte date skips 1 byte and copies 3 bytes directly.
                    // Any other length leaves ExpDate untouched.
                    if (tagInfo[2] == 0x08) {
                        byte[] temp = new byte[6];
                        System.arraycopy(buffer, 2, temp, 0, temp.length);
                        byte[] convert = BcdCodec.convert(temp, 0, 6, false);
                        System.arraycopy(convert, 0, capk.ExpDate, 0, convert.length);
                    } else if(tagInfo[2] == 0x04) {
                        byte[] temp = new byte[3];
                        System.arraycopy(buffer, 1, temp, 0, temp.length);
                        System.arraycopy(temp, 0, capk.ExpDate, 0, temp.length);
                    }

                    break;
                case (short)(0xffff&0xdf03)://public check sum
                    if (!fits(buffer, capk.CheckSum, 0))
                        return ret;
                    System.arraycopy(buffer, 0, capk.CheckSum, 0, buffer.length);
                    break;
                case (short)(0xffff&0xdf04)://public key exponent
                    if (!fits(buffer, capk.Exponent, 0))
                        return ret;
                    // ExponentLen is set from the TLV length so the kernel reads only the copied
                    // bytes of Exponent.
                    capk.ExponentLen = tagInfo[2];
                    System.arraycopy(buffer, 0, capk.Exponent, 0, buffer.length);
                    break;
                case (short)(0xffff&0xdf06)://hash/check sum arithm index:01:sha1,00:none
                    capk.HashInd = buffer[0];
                    break;
                case (short)(0xffff&0xdf07)://public key algorithm index, 04 is loaded as SM key
                    capk.ArithInd = buffer[0];
                    // On algorithm 0x04 the partly built RSA structure is dropped, and loadSm4Capk
                    // parses the whole buffer again from offset 0. Its result is returned at once,
                    // so the flag, EmvConfig and EmvAddCapk steps below are skipped.
                    if(buffer[0] == (byte)0x04) {
                        return loadSm4Capk(data, len);
                    }
                    break;
                default:
                    break;
            }
            // Jumps to the byte just after this value, which works because the parser returns an
            // absolute offset rather than a relative one.
            i = tagInfo[1] + tagInfo[2];
        }

        // The loaded flag is set as soon as the parse completes, before the kernel add. It
        // therefore stays set even when EmvAddCapk returns non-zero.
        AppConfig.getInstance().setCapkLoaded(true);

        // The parsed key is copied into EmvConfig only when overseas cards are supported, and this
        // happens before the kernel's result is known.
        if (PosCapabilities.getInstance().getOverseaCardsSupported()) {
            Logger.log(getClass(), "capk结构数据:" + capk.toString());
            EmvConfig.getInstance().addCapk(capk);
        }
        // The kernel's return code replaces -1 and becomes the method's result; the code treats 0
        // as success.
        ret = emvCoreManager.EmvAddCapk(capk);
        Logger.log(getClass(), "mPosEmv.EmvAddCapk ret:" + ret);

        // On failure only the key index is logged, to identify which key was rejected.
        if (ret != 0) {
            Logger.log(getClass(), "mPosEmv.EmvAddCapk index:" + capk.KeyID);
        }
        return ret;
    }

    /*
     *@brief 装载添加接触类AID参数，通过capability参数控制能力要求
     *@param[in] data -AID数据
     *@param[in] len -AID长度
     *@param[in] capability -能力要求
     *@param[in] exCapability -扩展能力要求
     *@return 错误码 Error Code
     */
    public int loadContactAppParam(byte[] data, int len, byte[] capability, byte[] exCapability) {
        // A fresh kernel structure is created on every call, so earlier AIDs never leak fields
        // into this one.
        PosEmvAppList appParam = null;
        int ret = -1;

        Logger.log(getClass(), "AID[" + len + "]" + HexUtil.toHex(data, len));
        int i = 0;
        int[] tagInfo;
        byte[] buffer;

        appParam = new PosEmvAppList();
        while (i < len) {
            // parseIntTags returns an int triple in the same order as the short parser, and it can
            // also return null, which is checked below.
            tagInfo = ByteUtil.parseIntTags(data, i);
            if (tagInfo == null || tagInfo.length != 3 || data.length < tagInfo[1] + tagInfo[2]) {
                return ret;
            }
            buffer = new byte[tagInfo[2]];
            System.arraycopy(data, tagInfo[1], buffer, 0, buffer.length);
            switch (tagInfo[0]) {
                // The floor limit bytes are turned into a hex string and read as base 16, so they
                // form a big-endian binary number. For example, "00002710" gives 10000. Values
                // above Integer.MAX_VALUE are clamped to it.
                case 0x9F1B:
                    String limit = HexUtil.toHex(buffer, 0, buffer.length);
                    long lValue = Long.parseLong(limit, 16);
                    if (lValue > Integer.MAX_VALUE) {
                        appParam.FloorLimit = Integer.MAX_VALUE;
                    } else {
                        appParam.FloorLimit = (int) lValue;
                    }
                    Logger.log(getClass(), "[0x9F1B]" + appParam.FloorLimit);
                    break;
                case 0x9F33://应用能力要求
                    // Terminal capabilities from the TLV apply only when AID capability support is
                    // on. At most the first 3 bytes are copied, and useTC tells the kernel to use
                    // them.
                    if (PosCapabilities.getInstance().getAidCapabilitySupported()) {
                        if (buffer.length > 3)
                            System.arraycopy(buffer, 0, appParam.Capability, 0, 3);
                        else
                            System.arraycopy(buffer, 0, appParam.Capability, 0, buffer.length);
                        appParam.useTC = 1;
                        Logger.log(getClass(), "[0x9F33]" + HexUtil.toHex(buffer, 0, buffer.length));
                    }
                    break;
                case 0x9F06:
                    if (!fits(buffer, appParam.AID, 0))
                        return ret;
                    System.arraycopy(buffer, 0, appParam.AID, 0, buffer.length);
                    // AidLen records the real AID length, cast to a byte, because the AID array
                    // may be longer than the value.
                    appParam.AidLen = (byte) buffer.length;
                    break;
                // Both version tags write the same field, so whichever appears later in the buffer
                // wins.
                case 0x9F09:
                case 0x9F08:
                    if (!fits(buffer, appParam.Version, 0))
                        return ret;
                    System.arraycopy(buffer, 0, appParam.Version, 0, buffer.length);
                    break;
                // Unlike 9F1B, this hex string is read as base 10, so the bytes must be BCD
                // digits. For example, "000000010000" gives 10000. Any A to F nibble makes
                // parseLong throw NumberFormatException. The three flags are set before the parse.
                case 0x9F7B:
                    limit = HexUtil.toHex(buffer, 0, buffer.length);
                    appParam.ucECTSIFlg = 1;
                    appParam.ucECTSIVal = 1;
                    appParam.ucECTTLFlg = 1;
                    lValue = Long.parseLong(limit, 10);
                    if (lValue > Integer.MAX_VALUE) {
                        appParam.ulECTTLVal = Integer.MAX_VALUE;
                    } else {
                        appParam.ulECTTLVal = (int) lValue;
                    }
                    Logger.log(getClass(), "[0x9F7B]" + appParam.ulECTTLVal);
                    break;
                case 0xDF01:
                    // Only the first byte of the selection flag is used.
                    appParam.SelFlag = buffer[0];
                    break;
                case 0xDF13:
                    if (!fits(buffer, appParam.TACDenial, 0))
                        return ret;
                    System.arraycopy(buffer, 0, appParam.TACDenial, 0, buffer.length);
                    break;
                case 0xDF12:
                    if (!fits(buffer, appParam.TACOnline, 0))
                        return ret;
                    System.arraycopy(buffer, 0, appParam.TACOnline, 0, buffer.length);
                    break;
                case 0xDF11:
                    if (!fits(buffer, appParam.TACDefault, 0))
                        return ret;
                    System.arraycopy(buffer, 0, appParam.TACDefault, 0, buffer.length);
                    break;
                case 0xDF14:
                    // DOLs are stored with a length prefix: byte 0 holds the length and the value
                    // starts at index 1. fits with offset 1 reserves that prefix, so a 3-byte DOL
                    // needs a field of at least 4 bytes.
                    if (!fits(buffer, appParam.dDOL, 1))
                        return ret;
                    appParam.dDOL[0] = (byte) buffer.length;
                    System.arraycopy(buffer, 0, appParam.dDOL, 1, buffer.length);
                    break;
                case 0x97:
                    if (!fits(buffer, appParam.tDOL, 1))
                        return ret;
                    appParam.tDOL[0] = (byte) buffer.length;
                    System.arraycopy(buffer, 0, appParam.tDOL, 1, buffer.length);
                    break;
                case 0xDF15:
                    limit = HexUtil.toHex(buffer, 0, buffer.length);
                    // The threshold is decoded as base 16 and clamped, the same way as the floor
                    // limit.
                    lValue = Long.parseLong(limit, 16);
                    if (lValue > Integer.MAX_VALUE) {
                        appParam.Threshold = Integer.MAX_VALUE;
                    } else {
                        appParam.Threshold = (int) lValue;
                    }
                    Logger.log(getClass(), "[0xDF15]" + appParam.Threshold);
                    break;
                case 0xDF16:
                    limit = HexUtil.toHex(buffer, 0, buffer.length);
                    // The percentage byte is read as decimal text; for example, byte 0x50 gives
                    // "50", which is 50. Byte.parseByte rejects hex letters and results above 127.
                    appParam.MaxTargetPer = Byte.parseByte(limit, 10);
                    break;
                case 0xDF17:
                    limit = HexUtil.toHex(buffer, 0, buffer.length);
                    appParam.TargetPer = Byte.parseByte(limit, 10);
                    break;
                case 0xDF18:
                    appParam.OnlinePinSpt = buffer[0];
                    break;
                case 0xDF19:
                    // The presence flag is set before parsing, so it is already 1 if parseLong
                    // throws.
                    appParam.IfContactlessOfflineTransMoneyLimitExist = 0x01;
                    limit = HexUtil.toHex(buffer, 0, buffer.length);
                    lValue = Long.parseLong(limit, 10);
                    if (lValue > Integer.MAX_VALUE) {
                        appParam.ContactlessOfflineTransMoneyLimit = Integer.MAX_VALUE;
                    } else {
                        appParam.ContactlessOfflineTransMoneyLimit = (int) lValue;
                    }
                    Logger.log(getClass(), "[0xDF19]" + appParam.ContactlessOfflineTransMoneyLimit);
                    break;
                case 0xDF20:
                    appParam.IfContactlessTransMoneyLimitExist = 0x01;
                    limit = HexUtil.toHex(buffer, 0, buffer.length);
                    lValue = Long.parseLong(limit, 10);
                    if (lValue > Integer.MAX_VALUE) {
                        appParam.ContactlessTransMoneyLimit = Integer.MAX_VALUE;
                    } else {
                        appParam.ContactlessTransMoneyLimit = (int) lValue;
                    }
                    Logger.log(getClass(), "[0xDF20]" + appParam.ContactlessTransMoneyLimit);
                    break;
                case 0xDF21:
                    appParam.IfTermDoCvmMoneyLimitExist = 0x01;
                    limit = HexUtil.toHex(buffer, 0, buffer.length);
                    // The same base-10 decode and clamp is used for the three contactless amount
                    // limits DF19, DF20 and DF21.
                    lValue = Long.parseLong(limit, 10);
                    if (lValue > Integer.MAX_VALUE) {
                        appParam.TermDoCvmMoneyLimit = Integer.MAX_VALUE;
                    } else {
                        appParam.TermDoCvmMoneyLimit = (int) lValue;
                    }
                    Logger.log(getClass(), "[0xDF21]" + appParam.TermDoCvmMoneyLimit);
                    break;
                default:
                    break;
            }
            i = tagInfo[1] + tagInfo[2];
        }
        // These checks and the minimum transaction limit of 10000 are fixed after the loop,
        // overriding anything the TLV could have set.
        appParam.RandTransSel = 1;
        appParam.VelocityCheck = 1;
        appParam.FloorLimitCheck = 1;
        appParam.TermLeastTransLimit = 10000;

        // The loaded flag is set before the kernel accepts the structure, so it does not show
        // whether the add succeeded.
        AppConfig.getInstance().setAppLoaded(true);

        // Extended capabilities apply only when exactly 5 bytes are passed and support is enabled;
        // useATC marks them as present.
        if (null != exCapability && exCapability.length == 5 && PosCapabilities.getInstance().getAidExCapabilitySupported()) //支持个性化配置
        {
            appParam.useATC = 1;
            System.arraycopy(exCapability, 0, appParam.ExCapability, 0, 5);

            Logger.log(getClass(), "appParam.useATC:" + appParam.useATC);
            Logger.log(getClass(), "appParam.ExCapability:" + HexUtil.toHex(appParam.ExCapability, 0, appParam.ExCapability.length));
        }
        // Applied after the loop, so a valid 3-byte capability argument overrides any 9F33 value
        // read from the TLV.
        if (null != capability && capability.length == 3 && PosCapabilities.getInstance().getAidCapabilitySupported()) //支持个性化配置
        {
            appParam.useTC = 1;
            System.arraycopy(capability, 0, appParam.Capability, 0, 3);

            Logger.log(getClass(), "appParam.useTC:" + appParam.useTC);
            Logger.log(getClass(), "appParam.Capability:" + HexUtil.toHex(appParam.Capability, 0, appParam.Capability.length));
        }
        Logger.log(getClass(), "save aidParam");
        Logger.log(getClass(), "appParam contact:" + appParam.toString());
        // The kernel's add result is this method's result, and loadAidParam returns it.
        return emvCoreManager.EmvAddTermSptApp(appParam);
    }

    /*
     *@brief 装载添加非接AID参数，通过capability参数控制能力要求
     *@param[in] data -AID数据
     *@param[in] len -AID长度
     *@param[in] capability -能力要求
     *@return 错误码 Error Code
     */
    public int loadContactlessAppParam(byte[] data, int len, byte[] capability) {
        // Builds the project's own EmvAppList, not the kernel structure. This loader never calls
        // emvCoreManager; its output goes only to EmvConfig.
        EmvAppList appParam = null;
        int ret = -1;

        Logger.log(getClass(), "AID[" + len + "]" + HexUtil.toHex(data, len));
        int i = 0;
        int[] tagInfo;
        byte[] buffer;

        appParam = new EmvAppList();
        while (i < len) {
            tagInfo = ByteUtil.parseIntTags(data, i);
            if (tagInfo == null || tagInfo.length != 3 || data.length < tagInfo[1] + tagInfo[2]) {
                return ret;
            }
            buffer = new byte[tagInfo[2]];
            System.arraycopy(data, tagInfo[1], buffer, 0, buffer.length);
            switch (tagInfo[0]) {
                case 0x9F1B:
                    String limit = HexUtil.toHex(buffer, 0, buffer.length);
                    // The limit fields here are long, so the hex decode is stored without the
                    // clamping the contact loader applies.
                    appParam.floorLimit = Long.parseLong(limit, 16);
                    Logger.log(getClass(), "[0x9F1B]" + appParam.floorLimit);
                    break;
                case 0x9F06:
                    if (!fits(buffer, appParam.aid, 0))
                        return ret;
                    System.arraycopy(buffer, 0, appParam.aid, 0, buffer.length);
                    appParam.aidLen = (byte) buffer.length;
                    break;
                case 0x9F09:
                case 0x9F08:
                    if (!fits(buffer, appParam.version, 0))
                        return ret;
                    System.arraycopy(buffer, 0, appParam.version, 0, buffer.length);
                    break;
                case 0xDF18:
                    appParam.onlinePinSpt = buffer[0];
                    break;
                case 0xDF17:
                    limit = HexUtil.toHex(buffer, 0, buffer.length);
                    appParam.targetPer = Byte.parseByte(limit, 10);
                    break;
                case 0xDF16:
                    limit = HexUtil.toHex(buffer, 0, buffer.length);
                    appParam.maxTargetPer = Byte.parseByte(limit, 10);
                    break;
                case 0x9F33://应用能力要求
                    if (PosCapabilities.getInstance().getAidCapabilitySupported()) {
                        if (buffer.length > 3)
                            System.arraycopy(buffer, 0, appParam.capability, 0, 3);
                        else
                            System.arraycopy(buffer, 0, appParam.capability, 0, buffer.length);
                        appParam.useTc = 1;
                        Logger.log(getClass(), "[0x9F33]" + HexUtil.toHex(buffer, 0, buffer.length));
                    }
                    break;
                // Terminal risk-management data is capped at 8 bytes, and useTmrd marks it as set.
                case 0x9F1D:
                    if (buffer.length > 8)
                        System.arraycopy(buffer, 0, appParam.tmrd, 0, 8);
                    else
                        System.arraycopy(buffer, 0, appParam.tmrd, 0, buffer.length);
                    appParam.useTmrd = 1;
                    Logger.log(getClass(), "[0x9F1D]" + HexUtil.toHex(buffer, 0, buffer.length));
                    break;
                // Only the first 4 bytes of the transaction qualifiers are kept, and useTtq marks
                // them as set.
                case 0x9F66:
                    if (buffer.length > 4)
                        System.arraycopy(buffer, 0, appParam.ttq, 0, 4);
                    else
                        System.arraycopy(buffer, 0, appParam.ttq, 0, buffer.length);
                    appParam.useTtq = 1;
                    Logger.log(getClass(), "[0x9F66]" + HexUtil.toHex(buffer, 0, buffer.length));
                    break;
                // This three-byte tag can only match because parseIntTags returns an int, unlike
                // the short-based CAPK parser.
                case 0xDF8119:
                    if (buffer.length > 1)
                        System.arraycopy(buffer, 0, appParam.noCvm, 0, 1);
                    else
                        System.arraycopy(buffer, 0, appParam.noCvm, 0, buffer.length);
                    appParam.useNoCvm = 1;
                    Logger.log(getClass(), "[0xDF8119]" + HexUtil.toHex(buffer, 0, buffer.length));
                    break;
                // Copies at most 4 bytes and marks the field as used, following the same pattern
                // as 9F66.
                case 0xDF8B02:
                    if (buffer.length > 4)
                        System.arraycopy(buffer, 0, appParam.df8B02, 0, 4);
                    else
                        System.arraycopy(buffer, 0, appParam.df8B02, 0, buffer.length);
                    appParam.useDf8B02 = 1;
                    Logger.log(getClass(), "[0xDF8B02]" + HexUtil.toHex(buffer, 0, buffer.length));
                    break;
                case 0xDF01:
                    appParam.selFlag = buffer[0];
                    break;
                case 0xDF13:
                    if (!fits(buffer, appParam.tacDenial, 0))
                        return ret;
                    System.arraycopy(buffer, 0, appParam.tacDenial, 0, buffer.length);
                    break;
                case 0xDF12:
                    if (!fits(buffer, appParam.tacOnline, 0))
                        return ret;
                    System.arraycopy(buffer, 0, appParam.tacOnline, 0, buffer.length);
                    break;
                case 0xDF11:
                    if (!fits(buffer, appParam.tacDefault, 0))
                        return ret;
                    System.arraycopy(buffer, 0, appParam.tacDefault, 0, buffer.length);
                    break;
                case 0xDF14:
                    if (!fits(buffer, appParam.dDol, 1))
                        return ret;
                    appParam.dDol[0] = (byte) buffer.length;
                    System.arraycopy(buffer, 0, appParam.dDol, 1, buffer.length);
                    break;
                case 0x97:
                    if (!fits(buffer, appParam.tDol, 1))
                        return ret;
                    appParam.tDol[0] = (byte) buffer.length;
                    System.arraycopy(buffer, 0, appParam.tDol, 1, buffer.length);
                    break;
                case 0xDF15:
                    limit = HexUtil.toHex(buffer, 0, buffer.length);
                    // The threshold is a base-16 decode with no clamp, because the field is a
                    // long.
                    appParam.threshold = Long.parseLong(limit, 16);
                    Logger.log(getClass(), "[0xDF15]" + appParam.threshold);
                    break;
                case 0xDF19:
                    appParam.ifContactlessOfflineTransMoneyLimitExist = 0x01;
                    limit = HexUtil.toHex(buffer, 0, buffer.length);
                    // The amount limits are read as decimal digits from the hex string, so BCD
                    // input is expected.
                    appParam.contactlessOfflineTransMoneyLimit = Long.parseLong(limit, 10);
                    Logger.log(getClass(), "[0xDF19]" + appParam.contactlessOfflineTransMoneyLimit);
                    break;
                case 0xDF20:
                    appParam.ifContactlessTransMoneyLimitExist = 0x01;
                    limit = HexUtil.toHex(buffer, 0, buffer.length);
                    appParam.contactlessTransMoneyLimit = Long.parseLong(limit, 10);
                    Logger.log(getClass(), "[0xDF20]" + appParam.contactlessTransMoneyLimit);
                    break;
                case 0xDF21:
                    appParam.ifTermDoCvmMoneyLimitExist = 0x01;
                    limit = HexUtil.toHex(buffer, 0, buffer.length);
                    appParam.termDoCvmMoneyLimit = Long.parseLong(limit, 10);
                    Logger.log(getClass(), "[0xDF21]" + appParam.termDoCvmMoneyLimit);
                    break;
                case 0x9F7B:
                    limit = HexUtil.toHex(buffer, 0, buffer.length);
                    appParam.ucEctsiFlg = 1;
                    appParam.ucEctsiVal = 1;
                    appParam.ucEctTlFlg = 1;
                    // The 9F7B limit is read as base 10, like the contact version, but it is
                    // stored as a long without clamping.
                    appParam.ulEctTlVal = Long.parseLong(limit, 10);
                    Logger.log(getClass(), "[0x9F7B]" + appParam.ulEctTlVal);
                    break;
                default:
                    break;
            }
            i = tagInfo[1] + tagInfo[2];
        }
        // The same fixed risk settings as the contact loader are applied whatever the TLV held.
        appParam.randTransSel = 1;
        appParam.velocityCheck = 1;
        appParam.floorLimitCheck = 1;
        appParam.termLeastTransLimit = 10000;
        // The loaded flag is set even when the structure is not saved anywhere below.
        AppConfig.getInstance().setAppLoaded(true);

        // Without overseas card support the parsed structure is discarded, and the call still
        // returns 0.
        if (PosCapabilities.getInstance().getOverseaCardsSupported()) {
            // A valid 3-byte capability argument overrides any 9F33 value from the TLV, just as in
            // the contact loader.
            if (null != capability && capability.length == 3 && PosCapabilities.getInstance().getAidCapabilitySupported()) //支持个性化配置
            {
                appParam.useTc = 1;
                System.arraycopy(capability, 0, appParam.capability, 0, 3);

                Logger.log(getClass(), "appParam.useTC:" + appParam.useTc);
                Logger.log(getClass(), "appParam.Capability:" + HexUtil.toHex(appParam.capability, 0, appParam.capability.length));
            }
            Logger.log(getClass(), "save aidParam");
            Logger.log(getClass(), "appParam contactless:" + appParam.toString());
            EmvConfig.getInstance().addAid(appParam);
        }

        // Returns 0 whenever the whole buffer parses; only malformed or oversized values produce
        // -1.
        return 0;
    }

    /*
     *@brief 装载SM算法公钥参数
     *@param[in] data -公钥TLV数据
     *@param[in] len -数据长度
     *@return 错误码 Error Code
     */
    public int loadSm4Capk(byte[] data, int len) {

        Logger.log(getClass(), "LoadSm4CAPKParam[" + len + "]" + HexUtil.toHex(data, len));
        int ret = -1;
        int i = 0;
        short[] tagInfo;
        // Uses the SM key structure, which stores the public key as separate X and Y coordinates
        // instead of a modulus.
        PosEmvSmCapk capk = new PosEmvSmCapk();
        PosEmvSmCapk capkStruct = new PosEmvSmCapk();
        byte[] buffer;
        while (i < len) {
            tagInfo = ByteUtil.parseShortTags(data, i);
            Logger.log(getClass(), "tagInfo.length=" + tagInfo.length);
            // Applies the same bounds check on data.length as loadCapk.
            if (tagInfo.length != 3 || data.length < tagInfo[1] + tagInfo[2]) {
                return ret;
            }
            Logger.log(getClass(), "TLVParse tagInfo[0]=" + LogFormatter.format(ByteUtil.tagToBytes(tagInfo[0]), false)
                    + " tagInfo[1]=" + tagInfo[1] + " tagInfo[2]=" + tagInfo[2]);
            buffer = new byte[tagInfo[2]];
            System.arraycopy(data, tagInfo[1], buffer, 0, buffer.length);
            Logger.log(getClass(), "TLVParse buffer[" + LogFormatter.formatBytes(buffer) + "]");
            switch (tagInfo[0]) {
                case (short)(0xffff&0x9f06)://RID
                    if (!fits(buffer, capk.RID, 0))
                        return ret;
                    System.arraycopy(buffer, 0, capk.RID, 0, buffer.length);
                    break;
                case (short)(0xffff&0x9f22)://public key index
                    capk.KeyID = buffer[0];
                    break;
                case (short)(0xffff&0xdf02)://public key module
                    // The SM public key must be exactly 64 bytes: the first 32 go to Px and the
                    // last 32 to Py. Any other length aborts with -1.
                    if (buffer.length != 64)
                        return ret;
                    System.arraycopy(buffer, 0, capk.Px, 0, 32);
                    System.arraycopy(buffer, 32, capk.Py, 0, 32);
                    break;
                case (short)(0xffff&0xdf05)://cert expire date
                    // The expiry date uses the same 8-byte and 4-byte rules as loadCapk.
                    if (tagInfo[2] == 0x08) {
                        byte[] temp = new byte[6];
                        System.arraycopy(buffer, 2, temp, 0, temp.length);
                        byte[] convert = BcdCodec.convert(temp, 0, 6, false);
                        System.arraycopy(convert, 0, capk.ExpDate, 0, convert.length);
                    } else if(tagInfo[2] == 0x04) {
                        byte[] temp = new byte[3];
                        System.arraycopy(buffer, 1, temp, 0, temp.length);
                        System.arraycopy(temp, 0, capk.ExpDate, 0, temp.length);
                    }

                    break;
                case (short)(0xffff&0xdf03)://public check sum
                    if (!fits(buffer, capk.checkSum, 0))
                        return ret;
                    System.arraycopy(buffer, 0, capk.checkSum, 0, buffer.length);
                    break;
                case (short)(0xffff&0xdf04)://public key exponent
                    if (!fits(buffer, capk.Exponent, 0))
                        return ret;
                    capk.ExponentLen = tagInfo[2];
                    System.arraycopy(buffer, 0, capk.Exponent, 0, buffer.length);
                    break;
                case (short)(0xffff&0xdf06)://hash/check sum arithm index:01:sha1,00:none
                    capk.HashInd = buffer[0];
                    break;
                // The algorithm tag is only stored here and causes no redirect, so the hand-off
                // from loadCapk cannot call back into itself.
                case (short)(0xffff&0xdf07)://public key algorithm index
                    capk.ArithInd = buffer[0];
                    break;
                default:
                    break;
            }
            i = tagInfo[1] + tagInfo[2];
            Logger.log(getClass(), "TLVParse end i=" + i);
        }

        // As in loadCapk, the flag is set before the kernel confirms the key.
        AppConfig.getInstance().setCapkLoaded(true);

        // SM keys go through EmvAddSmCapk and are not copied into EmvConfig, and the kernel's code
        // is returned as is.
        ret = emvCoreManager.EmvAddSmCapk(capk);
        return ret;
    }

    /**
     * True when src fits in dest starting at offset. For example, a 5-byte src with offset 1 needs
     * dest to be at least 6 bytes long.
     */
    private static boolean fits(byte[] src, byte[] dest, int offset) {
        return offset + src.length <= dest.length;
    }
}

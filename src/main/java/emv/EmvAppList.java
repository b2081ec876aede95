/*
 * Plain mutable record of per-application terminal settings with no validation. Every field is
 * public, each array is allocated at a fixed size and each number starts at zero. toString is the
 * only behaviour, producing one long line for logging.
 */
package emv;

import com.pos.sdk.utils.PosUtils;

public class EmvAppList {
   /**
    * Array lengths are fixed here, and toString prints each array at its full allocated length,
    * whatever part of it is in use.
    */
   public byte[] appName = new byte[33];
   public byte[] aid = new byte[17];
   /**
    * aidLen is kept apart from aid, which has room for 17 bytes, and nothing in this class checks
    * that the two agree.
    */
   public byte aidLen = 0;
   public byte selFlag = 0;
   public byte priority = 0;
   public byte targetPer = 0;
   public byte maxTargetPer = 0;
   public byte floorLimitCheck = 0;
   public byte randTransSel = 0;
   public byte velocityCheck = 0;
   /**
    * Amounts are plain longs with no unit or range check in this class.
    */
   public long floorLimit = 0L;
   public long threshold = 0L;
   public byte[] tacDenial = new byte[6];
   public byte[] tacOnline = new byte[6];
   public byte[] tacDefault = new byte[6];
   public byte[] acquierId = new byte[6];
   /**
    * dDol and tDol reserve 256 bytes each, and no length field records how much of either is used.
    */
   public byte[] dDol = new byte[256];
   public byte[] tDol = new byte[256];
   public byte[] version = new byte[3];
   public byte[] riskManData = new byte[10];
   public byte onlinePinSpt = 0;
   public byte ucEctsiFlg = 0;
   public byte ucEctsiVal = 0;
   public byte ucEctTlFlg = 0;
   public long ulEctTlVal = 0L;
   /**
    * Each ifXExist byte comes just before the long it names, and each use byte comes just after an
    * array. The class keeps no link between a marker and its value.
    */
   public byte ifContactlessTransMoneyLimitExist = 0;
   public long contactlessTransMoneyLimit = 0L;
   public byte ifTermDoCvmMoneyLimitExist = 0;
   public long termDoCvmMoneyLimit = 0L;
   public byte ifContactlessOfflineTransMoneyLimitExist = 0;
   public long contactlessOfflineTransMoneyLimit = 0L;
   public long termLeastTransLimit = 0L;
   public byte[] capability = new byte[3];
   public byte useTc = 0;
   public byte[] exCapability = new byte[5];
   public byte useAtc = 0;
   public byte[] ttq = new byte[4];
   public byte useTtq = 0;
   public byte[] noCvm = new byte[1];
   public byte useNoCvm = 0;
   public byte[] df8B02 = new byte[4];
   public byte useDf8B02 = 0;
   public byte[] tmrd = new byte[8];
   public byte useTmrd = 0;

   @Override
   public String toString() {
      // The output order differs from field order: TMRD is printed before TTQ and DF8B02, and
      // NoCVM comes last. Arrays go through PosUtils.bytesToHexString whole, including unused
      // trailing bytes such as the part of aid beyond aidLen.
      String strRidParamList = "PosEmvAppList:AppName= " + PosUtils.bytesToHexString(this.appName) + ", AID= " + PosUtils.bytesToHexString(this.aid) + ", AidLen= " + this.aidLen + ", SelFlag= " + this.selFlag + ", Priority= " + this.priority + ", TargetPer= " + this.targetPer + ", MaxTargetPer= " + this.maxTargetPer + ", FloorLimitCheck= " + this.floorLimitCheck + ", RandTransSel= " + this.randTransSel + ", VelocityCheck= " + this.velocityCheck + ", FloorLimit= " + this.floorLimit + ", Threshold= " + this.threshold + ", TACDenial= " + PosUtils.bytesToHexString(this.tacDenial) + ", TACOnline= " + PosUtils.bytesToHexString(this.tacOnline) + ", TACDefault= " + PosUtils.bytesToHexString(this.tacDefault) + ", AcquierId= " + PosUtils.bytesToHexString(this.acquierId) + ", dDOL= " + PosUtils.bytesToHexString(this.dDol) + ", tDOL= " + PosUtils.bytesToHexString(this.tDol) + ", Version= " + PosUtils.bytesToHexString(this.version) + ", RiskManData= " + PosUtils.bytesToHexString(this.riskManData) + ", OnlinePinSpt= " + this.onlinePinSpt + ", ucECTSIFlg= " + this.ucEctsiFlg + ", ucECTSIVal= " + this.ucEctsiVal + ", ucECTTLFlg= " + this.ucEctTlFlg + ", ulECTTLVal= " + this.ulEctTlVal + ", IfContactlessTransMoneyLimitExist= " + this.ifContactlessTransMoneyLimitExist + ", ContactlessTransMoneyLimit= " + this.contactlessTransMoneyLimit + ", IfTermDoCvmMoneyLimitExist= " + this.ifTermDoCvmMoneyLimitExist + ", TermDoCvmMoneyLimit= " + this.termDoCvmMoneyLimit + ", IfContactlessOfflineTransMoneyLimitExist= " + this.ifContactlessOfflineTransMoneyLimitExist + ", ContactlessOfflineTransMoneyLimit= " + this.contactlessOfflineTransMoneyLimit + ", TermLeastTransLimit= " + this.termLeastTransLimit + "Capability= " + PosUtils.bytesToHexString(this.capability) + ", useTC= " + this.useTc + ", ExCapability= " + PosUtils.bytesToHexString(this.exCapability) + ", useATC= " + this.useAtc + "TMRD= " + PosUtils.bytesToHexString(this.tmrd) + ", useTMRD= " + this.useTmrd + "TTQ= " + PosUtils.bytesToHexString(this.ttq) + ", useTTQ= " + this.useTtq + "DF8B02= " + PosUtils.bytesToHexString(this.df8B02) + ", useDF8B02= " + this.useDf8B02 + "NoCVM= " + PosUtils.bytesToHexString(this.noCvm) + ", useNoCVM= " + this.useNoCvm;
      return strRidParamList;
   }
}

/*
 * Holds thirteen on/off switches, six amounts and one optional byte value, and converts them to
 * and from TLV. encode packs the switches into a 13-byte value under 9F01, writes each amount
 * under 9F02 to 9F07, and adds 9F08 only when it is not null. parse reads the same tags back from
 * hex text. Three switches can be changed from outside: setFlagQ sets flag10, setFlagS sets flag11
 * and setFlagT sets flag12.
 */
package emv;

import java.io.Serializable;
import logging.Logger;
import tlv.Tlv;
import tlv.TlvBuilder;
import tlv.TlvParser;
import tlv.TlvTag;
import tlv.TlvTree;
import util.ByteUtil;

public class MirParameter implements Serializable {
   private boolean flag01 = false;
   private boolean flag02 = false;
   private boolean flag03 = true;
   private boolean flag04 = true;
   private boolean flag05 = true;
   private boolean flag06 = false;
   private boolean flag07 = true;
   private boolean flag08 = false;
   /**
    * flag09 to flag12 have no initialiser and so start false, just as the six amounts start at 0.
    */
   private boolean flag09;
   private boolean flag10;
   private boolean flag11;
   private boolean flag12;
   private boolean flag13 = true;
   private long value9F02;
   private long value9F03;
   private long value9F04;
   private long value9F05;
   private long value9F06;
   private long value9F07;
   private byte[] value9F08 = ByteUtil.hexToBytes("5A");

   // Each flag is written as one hex byte: "01" when set, "00" otherwise.
   private void appendFlag(boolean value, StringBuilder sb) {
      sb.append(value ? "01" : "00");
   }

   /**
    * The flag order must match the offsets read in parse. Thirteen flags give a 13-byte 9F01 value.
    */
   public byte[] encode() {
      TlvBuilder tb = new TlvBuilder();
      StringBuilder sb = new StringBuilder();
      this.appendFlag(this.flag01, sb);
      this.appendFlag(this.flag02, sb);
      this.appendFlag(this.flag03, sb);
      this.appendFlag(this.flag04, sb);
      this.appendFlag(this.flag05, sb);
      this.appendFlag(this.flag06, sb);
      this.appendFlag(this.flag07, sb);
      this.appendFlag(this.flag08, sb);
      this.appendFlag(this.flag09, sb);
      this.appendFlag(this.flag10, sb);
      this.appendFlag(this.flag11, sb);
      this.appendFlag(this.flag12, sb);
      this.appendFlag(this.flag13, sb);
      // With the defaults the hex is 00000101010001000000000001, with switches 3, 4, 5, 7 and 13
      // set.
      tb.add(new Tlv(new TlvTag("9F01"), ByteUtil.hexToBytes(sb.toString())));
      // The decimal digits of each amount are used directly as hex, so 1000 gives the bytes 10 00.
      // parse reads the hex text back as a decimal number.
      tb.add(new Tlv(new TlvTag("9F02"), ByteUtil.hexToBytes(this.value9F02 + "")));
      tb.add(new Tlv(new TlvTag("9F03"), ByteUtil.hexToBytes(this.value9F03 + "")));
      tb.add(new Tlv(new TlvTag("9F04"), ByteUtil.hexToBytes(this.value9F04 + "")));
      tb.add(new Tlv(new TlvTag("9F05"), ByteUtil.hexToBytes(this.value9F05 + "")));
      tb.add(new Tlv(new TlvTag("9F06"), ByteUtil.hexToBytes(this.value9F06 + "")));
      tb.add(new Tlv(new TlvTag("9F07"), ByteUtil.hexToBytes(this.value9F07 + "")));
      // parse keeps the current 9F08 when the tag is absent, so this value may be missing on
      // either side.
      if (this.value9F08 != null) {
         tb.add(new Tlv(new TlvTag("9F08"), this.value9F08));
      }

      byte[] result = tb.build();
      Logger.debug(this.getClass(), "MirParameter:" + ByteUtil.bytesToHex(result, 0, result.length));
      return result;
   }

   public void parse(String param) {
      TlvParser tp = new TlvParser();
      TlvTree root = tp.parse(ByteUtil.hexToBytes(param));
      // 9F01 and 9F02 to 9F07 are required, because their find results are used without a null
      // check, while 9F08 is checked below.
      byte[] bytes9F01 = root.find(new TlvTag("9F01")).getValue();
      String str9F01 = ByteUtil.bytesToHex(bytes9F01, 0, bytes9F01.length);
      // Flag n comes from hex characters 2(n-1) to 2n, so the value must hold at least 13 bytes or
      // substring throws StringIndexOutOfBoundsException. Any byte other than 01 reads as false.
      this.flag01 = str9F01.substring(0, 2).equals("01");
      this.flag02 = str9F01.substring(2, 4).equals("01");
      this.flag03 = str9F01.substring(4, 6).equals("01");
      this.flag04 = str9F01.substring(6, 8).equals("01");
      this.flag05 = str9F01.substring(8, 10).equals("01");
      this.flag06 = str9F01.substring(10, 12).equals("01");
      this.flag07 = str9F01.substring(12, 14).equals("01");
      this.flag08 = str9F01.substring(14, 16).equals("01");
      this.flag09 = str9F01.substring(16, 18).equals("01");
      this.flag10 = str9F01.substring(18, 20).equals("01");
      this.flag11 = str9F01.substring(20, 22).equals("01");
      this.flag12 = str9F01.substring(22, 24).equals("01");
      this.flag13 = str9F01.substring(24, 26).equals("01");
      // Although the fields are long, parseInt limits each amount to 2147483647. Longer digit
      // strings, or hex text containing A to F, throw NumberFormatException.
      this.value9F02 = Integer.parseInt(root.find(new TlvTag("9F02")).getValueAsString());
      this.value9F03 = Integer.parseInt(root.find(new TlvTag("9F03")).getValueAsString());
      this.value9F04 = Integer.parseInt(root.find(new TlvTag("9F04")).getValueAsString());
      this.value9F05 = Integer.parseInt(root.find(new TlvTag("9F05")).getValueAsString());
      this.value9F06 = Integer.parseInt(root.find(new TlvTag("9F06")).getValueAsString());
      this.value9F07 = Integer.parseInt(root.find(new TlvTag("9F07")).getValueAsString());
      if (root.find(new TlvTag("9F08")) != null) {
    	  this.value9F08 = root.find(new TlvTag("9F08")).getValue();
      }

   }

   /**
    * Sets the eleventh byte of 9F01 on the next encode.
    */
   public void setFlagS(boolean flag11) {
      this.flag11 = flag11;
   }

   /**
    * Sets the tenth byte of 9F01 on the next encode.
    */
   public void setFlagQ(boolean flag10) {
      this.flag10 = flag10;
   }

   /**
    * Sets the twelfth byte of 9F01 on the next encode.
    */
   public void setFlagT(boolean flag12) {
      this.flag12 = flag12;
   }
}

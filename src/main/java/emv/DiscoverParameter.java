/*
 * Holds twelve on/off switches plus a nested QvsdcRiskParam and converts them to and from TLV
 * bytes. encode packs the switches, in field order, into one 12-byte value under 9F01 and puts the
 * nested object's own encoding under 9F02. load parses hex text and reads the same two tags back
 * by byte offset, so the switch order in encode and load must stay in step. The nested object
 * starts null, so setData or load must run before encode.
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

public class DiscoverParameter implements Serializable {
   private boolean flag01 = true;
   private boolean flag02 = true;
   private boolean flag03 = true;
   private boolean flag04 = false;
   private boolean flag05 = true;
   private boolean flag06 = true;
   private boolean flag07 = true;
   private boolean flag08 = true;
   private boolean flag09 = true;
   private boolean flag10 = true;
   private boolean flag11 = true;
   private boolean flag12 = true;
   private QvsdcRiskParam data;

   // Each flag is written as one hex byte: "01" when set, "00" otherwise.
   private void appendFlag(boolean value, StringBuilder sb) {
      sb.append(value ? "01" : "00");
   }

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
      // With the defaults the hex is 010101000101010101010101: only flag04, the fourth byte, is
      // 00.
      tb.add(new Tlv(new TlvTag("9F01"), ByteUtil.hexToBytes(sb.toString())));
      tb.add(new Tlv(new TlvTag("9F02"), this.data.encode()));
      byte[] result = tb.build();
      Logger.debug(this.getClass(), "DiscoverParameter:" + ByteUtil.bytesToHex(result, 0, result.length));
      return result;
   }

   public QvsdcRiskParam getData() {
      return this.data;
   }

   public void load(String param) {
      TlvParser tp = new TlvParser();
      TlvTree root = tp.parse(ByteUtil.hexToBytes(param));
      // Both 9F01 and 9F02 are required here, because the find results are used without a null
      // check.
      byte[] bytes9F01 = root.find(new TlvTag("9F01")).getValue();
      String str9F01 = ByteUtil.bytesToHex(bytes9F01, 0, bytes9F01.length);
      // Flag n comes from hex characters 2(n-1) to 2n, and only the byte 01 counts as true. A 9F01
      // value shorter than 12 bytes makes substring throw StringIndexOutOfBoundsException.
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
      // A new object replaces any earlier one before parsing, so nothing set through setData
      // survives a load.
      this.data = new QvsdcRiskParam();
      this.data.parse(root.find(new TlvTag("9F02")).getValueAsString());
   }

   public void setData(QvsdcRiskParam data) {
      this.data = data;
   }
}

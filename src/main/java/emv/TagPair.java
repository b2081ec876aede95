/*
 * Holds two raw byte values and converts them to and from a two-tag TLV, with the first under 9F01
 * and the second under 9F02.
 */
package emv;

import java.io.Serializable;
import tlv.Tlv;
import tlv.TlvBuilder;
import tlv.TlvParser;
import tlv.TlvTag;
import tlv.TlvTree;
import util.ByteUtil;

public class TagPair implements Serializable {
   private byte[] first;
   private byte[] second;

   public byte[] buildTlv() {
      TlvBuilder tb = new TlvBuilder();
      // Both fields start null and are added here with no null check.
      tb.add(new Tlv(new TlvTag("9F01"), this.first));
      tb.add(new Tlv(new TlvTag("9F02"), this.second));
      byte[] result = tb.build();
      return result;
   }

   public void load(String param) {
      TlvParser tp = new TlvParser();
      TlvTree root = tp.parse(ByteUtil.hexToBytes(param));
      // Both tags are required, because the find results are used without a null check.
      this.setFirst(root.find(new TlvTag("9F01")).getValue());
      this.setSecond(root.find(new TlvTag("9F02")).getValue());
   }

   public void setFirst(byte[] first) {
      this.first = first;
   }

   public void setSecond(byte[] second) {
      this.second = second;
   }
}

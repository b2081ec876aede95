/*
 * Holds eleven raw byte settings and four amount limits and converts them to and from TLV. encode
 * writes the eleven byte values unchanged, then writes each limit as 12 decimal digits from
 * padLeft packed into six bytes. load parses hex text and reads every tag back. value9F1D takes
 * its default from the AppConfig singleton when an instance is built, and it is the only field
 * with a setter.
 */
package emv;

import app.util.AppConfig;
import java.io.Serializable;
import tlv.Tlv;
import tlv.TlvBuilder;
import tlv.TlvParser;
import tlv.TlvTag;
import tlv.TlvTree;
import util.ByteUtil;

public class MasterParameter implements Serializable {
   private long limit1 = 10000L;
   private long limit2 = 2000L;
   private long limit3 = 20000L;
   private long limit4 = 25000L;
   private byte[] valueDF811F = ByteUtil.hexToBytes("08");
   private byte[] valueDF8117 = ByteUtil.hexToBytes("00");
   private byte[] valueDF8118 = ByteUtil.hexToBytes("60");
   private byte[] valueDF8119 = ByteUtil.hexToBytes("08");
   private byte[] valueDF811E = ByteUtil.hexToBytes("10");
   private byte[] valueDF812C = ByteUtil.hexToBytes("00");
   private byte[] valueDF811B = ByteUtil.hexToBytes("20");
   private byte[] valueDF811A = ByteUtil.hexToBytes("9F6A04");
   private byte[] value9F6D = ByteUtil.hexToBytes("0001");
   private byte[] value9F53 = ByteUtil.hexToBytes("10");
   /**
    * AppConfig.getInstance() is called during construction, so its terminalRiskData must be
    * available before the first instance is made. setValue9F1D or a 9F1D tag in load replaces it.
    */
   private byte[] value9F1D = ByteUtil.hexToBytes(AppConfig.getInstance().terminalRiskData);

   // Left-pads with zeros to the given length, or keeps only the rightmost characters when too long.
   public static String padLeft(String source, int length) {
      // null is treated as empty, so padLeft(null, 3) gives 000. padLeft("123", 5) gives 00123,
      // and padLeft("1234567", 4) gives 4567.
      source = source == null ? "" : source;
      int sourceLength = source.length();
      // Input of equal length is returned whole, and longer input drops its leading characters. So
      // in encode a limit of 10^12 or more loses its high digits.
      if (sourceLength >= length) {
         return source.substring(sourceLength - length, sourceLength);
      } else {
         StringBuffer sb = new StringBuffer();
         int by = length - source.length();

         for (int i = 0; i < by; ++i) {
            sb.append("0");
         }

         sb.append(source);
         return sb.toString();
      }
   }

   public byte[] encode() {
      TlvBuilder tb = new TlvBuilder();
      tb.add(new Tlv(new TlvTag("DF811F"), this.valueDF811F));
      tb.add(new Tlv(new TlvTag("DF8117"), this.valueDF8117));
      tb.add(new Tlv(new TlvTag("DF8118"), this.valueDF8118));
      tb.add(new Tlv(new TlvTag("DF8119"), this.valueDF8119));
      tb.add(new Tlv(new TlvTag("DF811E"), this.valueDF811E));
      tb.add(new Tlv(new TlvTag("DF812C"), this.valueDF812C));
      tb.add(new Tlv(new TlvTag("DF811B"), this.valueDF811B));
      tb.add(new Tlv(new TlvTag("DF811A"), this.valueDF811A));
      tb.add(new Tlv(new TlvTag("9F6D"), this.value9F6D));
      tb.add(new Tlv(new TlvTag("9F53"), this.value9F53));
      tb.add(new Tlv(new TlvTag("9F1D"), this.value9F1D));
      // Tags do not follow field numbers: limit1 goes to DF8123, limit3 to DF8124, limit4 to
      // DF8125 and limit2 to DF8126, and load uses the same mapping. The default 10000 pads to
      // 000000010000, which becomes the six bytes 00 00 00 01 00 00.
      tb.add(new Tlv(new TlvTag("DF8123"), ByteUtil.hexToBytes(padLeft(this.limit1 + "", 12))));
      tb.add(new Tlv(new TlvTag("DF8124"), ByteUtil.hexToBytes(padLeft(this.limit3 + "", 12))));
      tb.add(new Tlv(new TlvTag("DF8125"), ByteUtil.hexToBytes(padLeft(this.limit4 + "", 12))));
      tb.add(new Tlv(new TlvTag("DF8126"), ByteUtil.hexToBytes(padLeft(this.limit2 + "", 12))));
      byte[] result = tb.build();
      System.out.println("MastrtParameter " + ByteUtil.bytesToHex(result, 0, result.length));
      return result;
   }

   public void load(String param) {
      TlvParser tp = new TlvParser();
      TlvTree root = tp.parse(ByteUtil.hexToBytes(param));
      // These eight tags are required, because their find results are used without a null check,
      // unlike the three that follow.
      this.valueDF811F = root.find(new TlvTag("DF811F")).getValue();
      this.valueDF8117 = root.find(new TlvTag("DF8117")).getValue();
      this.valueDF8118 = root.find(new TlvTag("DF8118")).getValue();
      this.valueDF8119 = root.find(new TlvTag("DF8119")).getValue();
      this.valueDF811E = root.find(new TlvTag("DF811E")).getValue();
      this.valueDF812C = root.find(new TlvTag("DF812C")).getValue();
      this.valueDF811B = root.find(new TlvTag("DF811B")).getValue();
      this.valueDF811A = root.find(new TlvTag("DF811A")).getValue();
      // An absent optional tag leaves the field as it was, which on a fresh object is the default
      // above.
      if (root.find(new TlvTag("9F6D")) != null) {
    	  this.value9F6D = root.find(new TlvTag("9F6D")).getValue();
      }

      if (root.find(new TlvTag("9F53")) != null) {
    	  this.value9F53 = root.find(new TlvTag("9F53")).getValue();
      }

      if (root.find(new TlvTag("9F1D")) != null) {
    	  this.value9F1D = root.find(new TlvTag("9F1D")).getValue();
      }

      // The hex text of the packed digits is read back as a decimal number, which undoes the
      // packing in encode. Each limit must fit in an int, or parseInt throws
      // NumberFormatException.
      this.limit3 = Integer.parseInt(root.find(new TlvTag("DF8124")).getValueAsString());
      this.limit4 = Integer.parseInt(root.find(new TlvTag("DF8125")).getValueAsString());
      this.limit2 = Integer.parseInt(root.find(new TlvTag("DF8126")).getValueAsString());
      this.limit1 = Integer.parseInt(root.find(new TlvTag("DF8123")).getValueAsString());
   }

   public void setValue9F1D(byte[] value9F1D) {
      this.value9F1D = value9F1D;
   }
}

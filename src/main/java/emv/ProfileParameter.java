/*
 * Holds eight optional raw byte values and four optional nested RiskParameter objects, and
 * converts them to and from TLV. buildTlv writes only the non-null fields, in the order 9F01 to
 * 9F08 and then 9F09, 9F0A, 9F0B and 9F0D, with each nested object stored as its own encoding.
 * load parses hex text and fills the fields from whichever tags are present. Only 9F01 and 9F04 to
 * 9F07 have setters, so within this class the other fields are assigned only by load.
 */
package emv;

import java.io.Serializable;
import tlv.HexConverter;
import tlv.Tlv;
import tlv.TlvBuilder;
import tlv.TlvParser;
import tlv.TlvTag;
import tlv.TlvTree;

public class ProfileParameter implements Serializable {
   private byte[] value9F01;
   private byte[] value9F02;
   private byte[] value9F03;
   private byte[] value9F04;
   private byte[] value9F05;
   private byte[] value9F06;
   private byte[] value9F07;
   private byte[] value9F08;
   private RiskParameter nested9F09;
   private RiskParameter nested9F0A;
   private RiskParameter nested9F0B;
   /**
    * No field is kept for 9F0C, so that tag is neither written nor read.
    */
   private RiskParameter nested9F0D;

   /**
    * Null fields are skipped rather than written empty, so the output carries only the tags that
    * were set.
    */
   public byte[] buildTlv() {
      TlvBuilder tb = new TlvBuilder();
      if (this.value9F01 != null) {
         tb.add(new Tlv(new TlvTag("9F01"), this.value9F01));
      }

      if (this.value9F02 != null) {
         tb.add(new Tlv(new TlvTag("9F02"), this.value9F02));
      }

      if (this.value9F03 != null) {
         tb.add(new Tlv(new TlvTag("9F03"), this.value9F03));
      }

      if (this.value9F04 != null) {
         tb.add(new Tlv(new TlvTag("9F04"), this.value9F04));
      }

      if (this.value9F05 != null) {
         tb.add(new Tlv(new TlvTag("9F05"), this.value9F05));
      }

      if (this.value9F06 != null) {
         tb.add(new Tlv(new TlvTag("9F06"), this.value9F06));
      }

      if (this.value9F07 != null) {
         tb.add(new Tlv(new TlvTag("9F07"), this.value9F07));
      }

      if (this.value9F08 != null) {
         tb.add(new Tlv(new TlvTag("9F08"), this.value9F08));
      }

      // Nested objects are encoded at build time, so changes made to them after load show up in
      // the next call.
      if (this.nested9F09 != null) {
         tb.add(new Tlv(new TlvTag("9F09"), this.nested9F09.encode()));
      }

      if (this.nested9F0A != null) {
         tb.add(new Tlv(new TlvTag("9F0A"), this.nested9F0A.encode()));
      }

      if (this.nested9F0B != null) {
         tb.add(new Tlv(new TlvTag("9F0B"), this.nested9F0B.encode()));
      }

      if (this.nested9F0D != null) {
         tb.add(new Tlv(new TlvTag("9F0D"), this.nested9F0D.encode()));
      }

      byte[] result = tb.build();
      return result;
   }

   public void load(String param) {
      TlvParser tp = new TlvParser();
      TlvTree root = tp.parse(HexConverter.hexToBytes(param));
      // A missing tag leaves the field unchanged rather than clearing it. So loading into a reused
      // object can keep values from an earlier load or setter.
      Tlv tlv9F01 = root.find(new TlvTag(HexConverter.hexToBytes("9F01")));
      if (tlv9F01 != null) {
         this.value9F01 = tlv9F01.getValue();
      }

      Tlv tlv9F02 = root.find(new TlvTag(HexConverter.hexToBytes("9F02")));
      if (tlv9F02 != null) {
         this.value9F02 = tlv9F02.getValue();
      }

      Tlv tlv9F03 = root.find(new TlvTag(HexConverter.hexToBytes("9F03")));
      if (tlv9F03 != null) {
         this.value9F03 = tlv9F03.getValue();
      }

      Tlv tlv9F04 = root.find(new TlvTag(HexConverter.hexToBytes("9F04")));
      if (tlv9F04 != null) {
         this.value9F04 = tlv9F04.getValue();
      }

      Tlv tlv9F05 = root.find(new TlvTag(HexConverter.hexToBytes("9F05")));
      if (tlv9F05 != null) {
         this.value9F05 = tlv9F05.getValue();
      }

      Tlv tlv9F06 = root.find(new TlvTag(HexConverter.hexToBytes("9F06")));
      if (tlv9F06 != null) {
         this.value9F06 = tlv9F06.getValue();
      }

      Tlv tlv9F07 = root.find(new TlvTag(HexConverter.hexToBytes("9F07")));
      if (tlv9F07 != null) {
         this.value9F07 = tlv9F07.getValue();
      }

      Tlv tlv9F08 = root.find(new TlvTag(HexConverter.hexToBytes("9F08")));
      if (tlv9F08 != null) {
         this.value9F08 = tlv9F08.getValue();
      }

      // Each nested object is replaced with a new one even when its tag is absent. After load the
      // four nested fields are therefore never null, and buildTlv writes all four tags, an absent
      // one as a new RiskParameter's encoding.
      this.nested9F09 = new RiskParameter();
      if (root.find(new TlvTag("9F09")) != null) {
         this.nested9F09.parse(root.find(new TlvTag("9F09")).getValueAsString());
      }

      this.nested9F0A = new RiskParameter();
      if (root.find(new TlvTag("9F0A")) != null) {
         this.nested9F0A.parse(root.find(new TlvTag("9F0A")).getValueAsString());
      }

      this.nested9F0B = new RiskParameter();
      if (root.find(new TlvTag("9F0B")) != null) {
         this.nested9F0B.parse(root.find(new TlvTag("9F0B")).getValueAsString());
      }

      this.nested9F0D = new RiskParameter();
      if (root.find(new TlvTag("9F0D")) != null) {
         this.nested9F0D.parse(root.find(new TlvTag("9F0D")).getValueAsString());
      }

   }

   public void setValue9F01(byte[] value9F01) {
      this.value9F01 = value9F01;
   }

   public void setValue9F06(byte[] value9F06) {
      this.value9F06 = value9F06;
   }

   public void setValue9F04(byte[] value9F04) {
      this.value9F04 = value9F04;
   }

   public void setValue9F05(byte[] value9F05) {
      this.value9F05 = value9F05;
   }

   public void setValue9F07(byte[] value9F07) {
      this.value9F07 = value9F07;
   }
}

/*
 * Keeps an ordered list of TagPair entries and serialises them as repeated 9F06 TLVs, each
 * wrapping one entry's own two-tag encoding. load rebuilds the list from every 9F06 found in the
 * parsed hex text, in the order findAll returns them.
 */
package emv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import tlv.Tlv;
import tlv.TlvBuilder;
import tlv.TlvParser;
import tlv.TlvTag;
import tlv.TlvTree;
import util.ByteUtil;

public class TagPairList implements Serializable {
   private List<TagPair> entries = new ArrayList<>();

   public void add(TagPair entry) {
      // Null entries are rejected here, but getEntries hands out the live list, so changes made
      // through it also reach buildTlv.
      Objects.requireNonNull(entry);
      this.entries.add(entry);
   }

   public List<TagPair> getEntries() {
      return this.entries;
   }

   public byte[] buildTlv() {
      TlvBuilder tb = new TlvBuilder();

      for(int i = 0; i < this.entries.size(); ++i) {
         TagPair entry = this.entries.get(i);
         tb.add(new Tlv(new TlvTag("9F06"), entry.buildTlv()));
      }

      byte[] result = tb.build();
      return result;
   }

   public List<TagPair> load(String param) {
      // Clearing first makes load replace the contents rather than append to them. The list
      // returned is the same object held in the field.
      this.entries.clear();
      TlvParser tp = new TlvParser();
      TlvTree root = tp.parse(ByteUtil.hexToBytes(param));
      List<Tlv> primitives = root.findAll(new TlvTag("9F06"));
      Iterator<Tlv> iterator = primitives.iterator();

      while(iterator.hasNext()) {
         Tlv primitive = iterator.next();
         TagPair item = new TagPair();
         item.load(primitive.getValueAsString());
         this.entries.add(item);
      }

      return this.entries;
   }
}

package app.eid.card.util;

import app.crypto.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * One command APDU, built into command.
 */
public final class Apdu {
   public enum Eid {
      EID_SMART_CARD
   }

   public final long bufferSize;
   public final Eid type;
   public byte[] command = new byte[0];

   public Apdu(long bufferSize, Eid type) {
      this.bufferSize = bufferSize;
      this.type = type;
   }

   /** CLA INS P1 P2, then Lc and the data. */
   public void build(byte cla, byte ins, byte p1, byte p2, byte[] lc, byte[] data) {
      ByteArrayOutputStream out = header(cla, ins, p1, p2);
      out.write(lc, 0, lc.length);
      out.write(data, 0, data.length);
      this.command = out.toByteArray();
   }

   /** CLA INS P1 P2 Le: a command with no data. */
   public void buildWithLe(byte cla, byte ins, byte p1, byte p2, byte[] le) {
      ByteArrayOutputStream out = header(cla, ins, p1, p2);
      out.write(le, 0, le.length);
      this.command = out.toByteArray();
   }

   public void buildFromLists(byte cla, byte ins, byte p1, byte p2, List<Byte> lc, List<Byte> data) {
      this.build(cla, ins, p1, p2, ByteUtil.toArray(lc), ByteUtil.toArray(data));
   }

   /** As buildFromLists, then Le; after an extended Lc the Le takes two bytes too. */
   public void buildFromListsWithLe(byte cla, byte ins, byte p1, byte p2, List<Byte> lc, List<Byte> data, byte le) {
      this.buildFromLists(cla, ins, p1, p2, lc, data);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(this.command, 0, this.command.length);
      if (lc.size() == 3) {
         out.write(0);
      }
      out.write(le);
      this.command = out.toByteArray();
   }

   private static ByteArrayOutputStream header(byte cla, byte ins, byte p1, byte p2) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(cla);
      out.write(ins);
      out.write(p1);
      out.write(p2);
      return out;
   }
}

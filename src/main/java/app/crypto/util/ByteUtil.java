/*
 * Converts between card bytes and Java values: hex text, big-endian numbers, Byte lists and APDU
 * length fields. toList and toArray move data between arrays and the ArrayList<Byte> that reads
 * fill and Apdu builds from. Every method is static, and none keeps state.
 */
package app.crypto.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Byte conversions. Multi-byte values read from or written to the card are big-endian; toBytes
 * puts the low byte first.
 */
public final class ByteUtil {
   private ByteUtil() {
   }

   public static boolean isHex(String text) {
      return text.matches("[0-9A-Fa-f]*");
   }

   public static byte[] hexToBytes(String hex) {
      // Two hex digits per byte, first pair first: "1F80" gives 0x1F, 0x80.
      byte[] out = new byte[hex.length() / 2];
      for (int i = 0; i < out.length; i++) {
         // parseInt gives 0 to 255, and the cast keeps the bits, so "80" becomes -128.
         out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      }
      return out;
   }

   /** Big-endian value of up to eight bytes. */
   public static long bytesToInt(byte[] bytes) {
      long value = 0;
      for (byte b : bytes) {
         // Each byte goes in unsigned: 90 00 gives 0x9000, the form readFileToEnd compares status
         // words in.
         value = (value << 8) | (b & 0xFF);
      }
      return value;
   }

   public static short bytesToShort(byte[] bytes) {
      return (short) bytesToInt(bytes);
   }

   public static short toShort(byte high, byte low) {
      // Masking stops a negative low byte from sign-extending over the high one: 12 80 gives
      // 0x1280.
      return (short) (((high & 0xFF) << 8) | (low & 0xFF));
   }

   public static byte[] toBytes(short value) {
      // 0x1234 gives {0x34, 0x12}.
      return new byte[]{(byte) value, (byte) (value >> 8)};
   }

   public static byte[] toBytes(int value) {
      return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
   }

   public static ArrayList<Byte> toList(byte[] bytes) {
      ArrayList<Byte> list = new ArrayList<Byte>(bytes.length);
      for (byte b : bytes) {
         list.add(b);
      }
      return list;
   }

   public static ArrayList<Byte> toByteList(byte[] bytes) {
      return toList(bytes);
   }

   public static byte[] toArray(List<Byte> list) {
      byte[] out = new byte[list.size()];
      for (int i = 0; i < out.length; i++) {
         out[i] = list.get(i);
      }
      return out;
   }

   public static byte[] toByteArray(List<Byte> list) {
      return toArray(list);
   }

   public static ArrayList<Byte> reverse(byte[] bytes) {
      ArrayList<Byte> list = new ArrayList<Byte>(bytes.length);
      // Back to front: {1, 2, 3} yields [3, 2, 1].
      for (int i = bytes.length - 1; i >= 0; i--) {
         list.add(bytes[i]);
      }
      return list;
   }

   /**
    * value as width big-endian bytes; a value too large for them takes the extended form 00 HH LL
    * (an APDU's Lc over 255).
    */
   public static ArrayList<Byte> encodeLength(int value, int width) {
      ArrayList<Byte> out = new ArrayList<Byte>();
      // The width-below-4 guard is needed because Java masks int shift counts, so value >>> 32
      // would be value itself. In one byte, 300 gives 00 01 2C and 200 gives C8.
      if (width < 4 && value >>> (8 * width) != 0) {
         out.add((byte) 0);
         width = 2;
      }
      for (int i = width - 1; i >= 0; i--) {
         out.add((byte) (value >> (8 * i)));
      }
      return out;
   }

   public static boolean regionEquals(byte[] a, byte[] b, int length) {
      // Arrays shorter than length compare unequal instead of throwing, and length 0 compares
      // equal.
      if (a.length < length || b.length < length) {
         return false;
      }
      for (int i = 0; i < length; i++) {
         if (a[i] != b[i]) {
            return false;
         }
      }
      return true;
   }
}

/*
 * Holds a reply's data or status bytes; empty until transmit fills it.
 */
package app.eid.data;

public final class ResponseData {
   public byte[] data = new byte[0];
}

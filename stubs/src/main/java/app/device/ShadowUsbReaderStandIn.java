package app.device;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.ArrayDeque;
import java.util.Queue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * STAND-IN for a device: the USB ID-card reader's connection under Robolectric. Robolectric's own
 * shadow only takes data out; here a bulk transfer on an IN endpoint returns the next packet the
 * reader has sent (send), or -1 as a timed-out read does when it has sent none.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbReaderStandIn extends ShadowUsbDeviceConnection {
   private static final Queue<byte[]> packets = new ArrayDeque<byte[]>();

   /** A packet the reader sends to the host. */
   public static void send(byte[] packet) {
      packets.add(packet.clone());
   }

   @Resetter
   public static void clear() {
      packets.clear();
   }

   @Override
   @Implementation
   protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
      if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
         return super.bulkTransfer(endpoint, buffer, length, timeout);
      }
      byte[] packet = packets.poll();
      if (packet == null) {
         return -1;
      }
      int count = Math.min(length, packet.length);
      System.arraycopy(packet, 0, buffer, 0, count);
      return count;
   }
}

/*
 * Runs key-slot discovery and card operations over a Transport, returning 0 on success and a
 * nonzero long status otherwise. negotiate must succeed first: it selects the application, reads
 * card info, picks a KeyFileSet by file-system type, reads the slot count and key descriptor, and
 * caches the outcome in instance flags. performCrypto then loads slot records through
 * loadKeySlots, finds the slot by id with findKeySlot, pads short RSA input and asks the transport
 * to sign. setKeyLength requests a challenge whose size comes from the key descriptor. Raw file
 * contents are cached in static lists shared by every instance until resetSession clears them.
 */
package app.crypto;

import app.card.CardInfo;
import app.card.DeviceKeyDescriptor;
import app.card.KeyLengthOption;
import app.card.NegotiationResult;
import app.crypto.constants.AlgorithmId;
import app.crypto.constants.ApduContext;
import app.crypto.constants.KeyFileType;
import app.crypto.constants.KeyUsage;
import app.crypto.constants.PaddingMode;
import app.crypto.session.Transport;
import app.crypto.util.ByteUtil;
import app.crypto.util.cipher.DesCipher;
import app.device.CardChannel;

import java.util.ArrayList;

public final class SessionCrypto {
   /**
    * Channel taken from the transport at construction; resetSession uses it to close the card
    * session.
    */
   protected CardChannel context;
   Transport transport;
   CardInfo cardInfo;
   private DeviceKeyDescriptor keyDescriptor;
   private KeyFileSet keyFiles;
   /**
    * negotiated records that negotiate reached a final answer, and supported is that answer; later
    * calls return it without card I/O.
    */
   private boolean supported;
   private boolean negotiated;
   private ArrayList<DesCipher> resultList;
   /**
    * Static caches of the primary, secondary and slot files, shared by all instances; loadKeySlots
    * reads a file only while its list is empty.
    */
   private static ArrayList<Byte> primaryFileBytes = new ArrayList<Byte>();
   private static ArrayList<Byte> secondaryFileBytes = new ArrayList<Byte>();
   private static ArrayList<Byte> slotFileBytes = new ArrayList<Byte>();

   public SessionCrypto(Transport transport) {
      this.resultList = new ArrayList<DesCipher>();
      this.transport = transport;
      // The transport must be non-null, since getChannel is called on it here.
      this.context = transport.getChannel();
   }

   public final long resetSession() {
      long status;
      if (0L != (status = this.checkContextReady())) {
         return status;
      } else {
         // A nonzero handle means an open session; a failed close returns before the caches are
         // cleared.
         if (0L != this.context.getSessionHandle()) {
            if (0L != (status = this.context.closeSession())) {
               return status;
            }
         }

         // Emptying the caches makes the next loadKeySlots read all three files from the card
         // again. The negotiated flag is untouched, so negotiate keeps returning its stored
         // answer.
         if (primaryFileBytes != null && primaryFileBytes.size() > 0) {
            primaryFileBytes.clear();
         }

         if (secondaryFileBytes != null && secondaryFileBytes.size() > 0) {
            secondaryFileBytes.clear();
         }

         if (slotFileBytes != null && slotFileBytes.size() > 0) {
            slotFileBytes.clear();
         }

         return 0L;
      }
   }

   public final long negotiate(NegotiationResult result) {
      long status;
      if (0L != (status = this.checkContextReady())) {
         return status;
      } else if (0L != (status = checkNotNull(result))) {
         return status;
      } else if (this.negotiated) {
         result.supported = this.supported;
         return 0L;
      } else {
         // Reset first so every early error return leaves the caller's result unsupported.
         result.supported = false;
         this.supported = false;
         if (0L != (status = this.checkTransport())) {
            return status;
         } else if (0L != (status = this.transport.selectApplicationAid(false))) {
            // A selection failure becomes a cached 'not supported' answer reported as success,
            // unless the low 16 bits are 1 or 34 or the high 16 bits equal the listed constant.
            // Those statuses are returned as errors without setting negotiated, so a later call
            // tries again.
            if ((status & 65535L) != 1L && (status & 65535L) != 34L && 3759472640L != (status & -65536L)) {
               result.supported = false;
               this.supported = false;
               this.negotiated = true;
               return 0L;
            } else {
               return status;
            }
         } else {
            // read the card information; the first successful read is kept
            if (0L == (status = this.checkTransport()) && 0L == (status = this.transport.selectApplicationAid(false))) {
               CardInfo info = new CardInfo();
               // A failed read drops any kept card info. A successful read fills cardInfo only
               // when it is null, so an earlier value is not replaced.
               if (0L != (status = this.transport.readCardInfo(info))) {
                  this.cardInfo = null;
               } else if (this.cardInfo == null) {
                  this.cardInfo = info;
               }
            }

            if (0L != status) {
               return status;
            } else {
               // Preset to an error that is returned for any file-system type other than the two
               // known codes; either match sets it to 0.
               long step = 3759210533L;
               if (this.cardInfo.fileSystemType == KeyFileType.TEID_FS_101.code) {
                  this.keyFiles = new KeyFileSet101();
                  step = 0L;
               } else if (this.cardInfo.fileSystemType == KeyFileType.TEID_FS_103.code) {
                  this.keyFiles = new KeyFileSet103();
                  step = 0L;
               }

               if (0L != step) {
                  return step;
               } else {
                  // read the slot count once from the index file
                  if (0L == (step = this.checkTransport()) && 0L == (step = this.checkKeyFiles()) && 0L == (step = this.transport.selectApplicationAid(false))) {
                     ArrayList<Byte> countBuffer = new ArrayList<Byte>();
                     // The index file is read only while slotCount is -1, so a count already set
                     // on this KeyFileSet is reused.
                     if (this.keyFiles.slotCount == -1) {
                        if (0L != (step = this.transport.readFileBytes(this.keyFiles.indexFile.fileId, 0, 1, countBuffer))) {
                           // Reads 1 byte. When the low byte of the failing status is -122, the
                           // read is repeated with length 0, the same retry loadKeySlots uses.
                           if ((byte)(step & 65535L) == -122) {
                              step = this.transport.readFileBytes(this.keyFiles.indexFile.fileId, 0, 0, countBuffer);
                           }
                        }

                        if (0L == step) {
                           // A successful read that returned no bytes is turned into an error
                           // rather than leaving the count unset.
                           if (countBuffer.size() <= 0) {
                              step = 3759210515L;
                           } else {
                              // The Byte widens with its sign, so a stored byte of 200 gives a
                              // count of -56, which the range check in loadKeySlots rejects.
                              this.keyFiles.slotCount = countBuffer.get(0);
                           }
                        }
                     }
                  }

                  if (0L != step) {
                     return step;
                  } else {
                     // The descriptor is read only while keyDescriptor is null, so it is fetched
                     // at most once per instance.
                     if (0L == (step = this.checkTransport()) && this.keyDescriptor == null) {
                        this.keyDescriptor = new DeviceKeyDescriptor();
                        step = this.transport.readKeyDescriptor(this.keyDescriptor);
                     }

                     if (0L != step) {
                        return step;
                     } else {
                        // Gives the descriptor to the transport before the instance is marked as
                        // supported and negotiated.
                        this.transport.setKeyDescriptor(this.keyDescriptor);
                        result.supported = true;
                        this.supported = true;
                        this.negotiated = true;
                        return 0L;
                     }
                  }
               }
            }
         }
      }
   }

   // builds a 00 | type | FF.. | 00 | data block of the given size
   private static long buildPaddedBlock(byte[] data, int blockSize, int blockType, ArrayList<Byte> out) {
      long status = 0L;
      // Only the two PaddingMode block types are accepted. The type byte written is 1 for
      // BLOCK_TYPE_1 and 2 otherwise, and every padding byte is 0xFF for both types.
      if (blockType != PaddingMode.BLOCK_TYPE_1 && blockType != PaddingMode.BLOCK_TYPE_2) {
         status = 3759210547L;
      } else if (data == null) {
         status = 3759210548L;
      } else {
         int dataLength;
         // Data may be at most blockSize - 11 bytes, which leaves at least 8 padding bytes: for a
         // 128-byte block, 117 data bytes give 128 - 117 - 3 = 8.
         if ((dataLength = data.length) > blockSize - 11) {
            status = 3759210548L;
         } else {
            // Three bytes go to the leading 00, the type byte and the 00 separator. Example: 35
            // data bytes in a 128-byte block give 90 bytes of 0xFF, for 2 + 90 + 1 + 35 = 128.
            int padLength = blockSize - dataLength - 3;
            ArrayList<Byte> padding = new ArrayList<Byte>();

            int index;
            for(index = 0; index < padLength; ++index) {
               padding.add((byte)-1);
            }

            // Appends to out without clearing it; on any error nothing has been appended.
            out.add((byte)0);
            if (PaddingMode.BLOCK_TYPE_1 == blockType) {
               out.add((byte)1);
            } else {
               out.add((byte)2);
            }

            out.addAll(padding);
            out.add((byte)0);
            out.addAll(ByteUtil.toList(data));
         }
      }

      return status;
   }

   public final long performCrypto(byte[] keyId, boolean flag, KeyUsage usage, ArrayList<Byte> input, ArrayList<Byte> output) {
      short keyRef = 0;
      AlgorithmId algorithm = AlgorithmId.TEID_ALG_RSA1024;
      long status = 0L;
      // A fresh store for each call; loadKeySlots fills it from the cached file bytes.
      KeyStore store = new KeyStore();
      int slotIndex = 0;
      ArrayList<Byte> padded = new ArrayList<Byte>();
      // Checks run in this order and the first nonzero status is returned: transport, application
      // selection, null input and output, id length 1 to 40, usage, slot loading, slot lookup.
      if (0L != (status = this.checkTransport())) {
         return status;
      } else if (0L != (status = this.transport.selectApplicationAid(false))) {
         return status;
      } else if (0L != (status = checkNotNull(input))) {
         return status;
      } else if (0L != (status = checkNotNull(output))) {
         return status;
      } else if (0L != (status = checkLength(keyId.length))) {
         return status;
      } else if (0L != (status = checkKeyUsage(usage))) {
         return status;
      } else if (0L != (status = this.loadKeySlots(store))) {
         return status;
      } else if (0L != (status = checkResult(slotIndex = findKeySlot(keyId, store)))) {
         return status;
      } else {
         // Key exchange takes the slot's keyExchangeRef and keyAlg, and signing takes signRef and
         // signAlg. An unknown algorithm code in the slot record leaves the algorithm null, which
         // fails just below.
         if (usage == KeyUsage.TEID_KEY_EXCHANGE) {
            keyRef = store.slots[slotIndex].keyExchangeRef;
            algorithm = store.slots[slotIndex].keyAlg;
         } else if (usage == KeyUsage.TEID_SIGN) {
            keyRef = store.slots[slotIndex].signRef;
            algorithm = store.slots[slotIndex].signAlg;
         }

         if (algorithm == null) {
            return 3759210513L;
         } else {
            // SM2 keys can be used only for signing.
            if (algorithm == AlgorithmId.TEID_ALG_SM2 && usage != KeyUsage.TEID_SIGN) {
               return 3759210534L;
            }

            // Block size in bytes for each algorithm: 128 for RSA1024, 160 for RSA1280, 256 for
            // RSA2048.
            int blockSize = 0;
            switch(algorithm) {
               case TEID_ALG_RSA1024:
                  blockSize = 128;
                  break;
               case TEID_ALG_RSA1280:
                  blockSize = 160;
                  break;
               case TEID_ALG_RSA2048:
                  blockSize = 256;
                  break;
               case TEID_ALG_SM2:
                  blockSize = 64;
               default:
            }

            byte[] message;
            // Only RSA input shorter than the block is padded, with block type 1. Input as long as
            // the block or longer, and all SM2 input, goes through unchanged. Example: 20 bytes
            // under RSA2048 become a 256-byte block with 233 bytes of 0xFF.
            if ((algorithm == AlgorithmId.TEID_ALG_RSA1024 || algorithm == AlgorithmId.TEID_ALG_RSA1280 || algorithm == AlgorithmId.TEID_ALG_RSA2048) && input.size() < blockSize) {
               // For a 128-byte block, input of 118 to 127 bytes fails here, because
               // buildPaddedBlock allows at most 117.
               if ((status = buildPaddedBlock(ByteUtil.toArray(input), blockSize, PaddingMode.BLOCK_TYPE_1, padded)) != 0L) {
                  return status;
               }

               message = ByteUtil.toArray(padded);
            } else {
               message = ByteUtil.toArray(input);
            }

            ArrayList<Byte> computed = new ArrayList<Byte>();
            // Both usages go through signWithKey with the algorithm and key reference chosen
            // above.
            if ((status = this.transport.signWithKey(algorithm, keyRef, ByteUtil.toList(message), computed)) != 0L) {
               return status;
            } else {
               byte[] resultBytes = ByteUtil.toArray(computed);
               // Result bytes are appended after whatever output already holds.
               for(byte value : resultBytes) {
                  output.add(value);
               }

               return 0L;
            }
         }
      }
   }

   /**
    * Gets a challenge from the transport, with its length chosen from the reader type and key
    * type.
    */
   public final long setKeyLength(KeyLengthOption option, ArrayList<Byte> out) {
      long status;
      if (0L != (status = this.checkTransport())) {
         return status;
      } else if (0L != (status = this.keyDescriptor != null ? 0L : 3759210577L)) {
         return status;
      } else if (0L != (status = checkNotNull(option))) {
         return status;
      } else if (0L != (status = checkNotNull(out))) {
         return status;
      } else if (0L != (status = this.transport.selectApplicationAid(false))) {
         return status;
      } else {
         // Default length, kept when a smart-card reader reports a key type other than "00" or
         // "01".
         int length = KeyLengthOption.TEID_LENGTH_8.length;
         // For smart-card readers the key type fixes the length and the option must agree: "00"
         // needs TEID_LENGTH_8 and "01" needs TEID_LENGTH_16, or an error is returned. Other
         // readers use the option's own length.
         if (this.keyDescriptor.reader.isSmartCard()) {
            if (this.keyDescriptor.settings.keyType.equals("00")) {
               if (option != KeyLengthOption.TEID_LENGTH_8) {
                  return 3759210578L;
               }

               length = KeyLengthOption.TEID_LENGTH_8.length;
            } else if (this.keyDescriptor.settings.keyType.equals("01")) {
               if (option != KeyLengthOption.TEID_LENGTH_16) {
                  return 3759210578L;
               }

               length = KeyLengthOption.TEID_LENGTH_16.length;
            }
         } else {
            length = option.length;
         }

         return this.transport.getChallenge(length, out);
      }
   }

   /**
    * Both readiness checks return the same error code; this one tests the channel and the next
    * tests the transport.
    */
   long checkContextReady() {
      return this.context == null ? 3759210499L : 0L;
   }

   long checkTransport() {
      return this.transport == null ? 3759210499L : 0L;
   }

   /**
    * Rejects null, empty, and any name that ByteUtil.isHex refuses, all with the same error.
    */
   static long validateKeyName(String name) {
      long status;
      if (0L != (status = name != null && !name.isEmpty() ? 0L : 3759210501L)) {
         return status;
      } else {
         return ByteUtil.isHex(name) ? 0L : 3759210501L;
      }
   }

   static long checkNotNull(Object value) {
      return value == null ? 3759210501L : 0L;
   }

   /**
    * keyFiles is set only by negotiate, and only for a recognised file-system type.
    */
   private long checkKeyFiles() {
      return this.keyFiles == null ? 3759210533L : 0L;
   }

   /**
    * Accepts 1 to 40 bytes, matching the 40-byte keyId of a slot.
    */
   static long checkLength(int length) {
      return length != 0 && length <= 40 ? 0L : 3759210502L;
   }

   /**
    * Only the key-exchange and sign usages pass; null and any other value get the same error.
    */
   static long checkKeyUsage(KeyUsage usage) {
      if (usage == null) {
         return 3759210513L;
      } else {
         switch(usage) {
            case TEID_KEY_EXCHANGE:
            case TEID_SIGN:
               return 0L;
            default:
               return 3759210513L;
         }
      }
   }

   /**
    * Maps the -1 not-found value of findKeySlot to an error; any other value, including 0, passes.
    */
   static long checkResult(long value) {
      return value == -1L ? 3759210515L : 0L;
   }

   /**
    * Only TEID_ROLE_USER passes; null gets the same error as any other role.
    */
   static long checkRole(ApduContext role) {
      if (role == null) {
         return 3759210508L;
      } else {
         switch(role) {
            case TEID_ROLE_USER:
               break;
            default:
               return 3759210508L;
         }

         return 0L;
      }
   }

   /**
    * Fills store.slots from the cached files, clearing unoccupied slots, and sets store.slotCount.
    * negotiate must already have set keyFiles and slotCount.
    */
   long loadKeySlots(KeyStore store) {
      int found = 0;
      long status;
      if (0L != (status = this.checkTransport())) {
         return status;
      } else if (0L != (status = this.checkKeyFiles())) {
         return status;
      } else if (this.keyFiles.slotCount < 0 || this.keyFiles.slotCount > store.slots.length) {
         return 3759210515L;
      } else {
         if (primaryFileBytes.size() == 0) {
            // Asks for 24 bytes. On a failure whose low byte is -122, it repeats the read with
            // length 0.
            if (0L != (status = this.transport.readFileBytes(this.keyFiles.primaryFile.fileId, 0, 24, primaryFileBytes)) && (byte)(status & 65535L) == -122) {
               status = this.transport.readFileBytes(this.keyFiles.primaryFile.fileId, 0, 0, primaryFileBytes);
            }
         }

         if (0L != status) {
            return status;
         } else {
            // Touches each of the first 24 bytes, so a cached primary file shorter than that
            // throws IndexOutOfBoundsException.
            ArrayList<Byte> header = primaryFileBytes;
            header.get(0);
            header.get(1);
            header.get(2);
            header.get(3);
            header.get(4);
            header.get(5);
            header.get(6);
            header.get(7);
            header.get(8);
            header.get(9);
            header.get(10);
            header.get(11);
            header.get(12);
            header.get(13);
            header.get(14);
            header.get(15);
            header.get(16);
            header.get(17);
            header.get(18);
            header.get(19);
            header.get(20);
            header.get(21);
            header.get(22);
            header.get(23);

            if (secondaryFileBytes.size() == 0) {
               // Asks for 2 bytes and uses the same length-0 retry.
               if (0L != (status = this.transport.readFileBytes(this.keyFiles.secondaryFile.fileId, 0, 2, secondaryFileBytes)) && (byte)(status & 65535L) == -122) {
                  status = this.transport.readFileBytes(this.keyFiles.secondaryFile.fileId, 0, 0, secondaryFileBytes);
               }
            }

            if (0L != status) {
               return status;
            } else {
               // The mask is built from the first two bytes of the secondary file with
               // ByteUtil.toShort.
               store.keyHeader.occupiedSlots = ByteUtil.toShort(secondaryFileBytes.get(0), secondaryFileBytes.get(1));
               if (slotFileBytes.size() == 0) {
                  // Asks for 60 bytes per slot, for example 180 bytes for a count of 3.
                  if (0L != (status = this.transport.readFileBytes(this.keyFiles.slotFile.fileId, 0, 60 * this.keyFiles.slotCount, slotFileBytes)) && (byte)(status & 65535L) == -122) {
                     status = this.transport.readFileBytes(this.keyFiles.slotFile.fileId, 0, 0, slotFileBytes);
                  }
               }

               if (0L != status) {
                  return status;
               } else if (slotFileBytes.size() < 60 * this.keyFiles.slotCount) {
                  return 3759210515L;
               } else {
                  for(int slot = 0; slot < this.keyFiles.slotCount; ++slot) {
                     // each bit of the header value marks an occupied slot
                     byte[] presentMask = ByteUtil.toBytes(store.keyHeader.occupiedSlots);
                     // Bit value for this slot, from 1 for slot 0 up to 128 for slot 7; only the
                     // first byte of each conversion is compared.
                     byte[] slotBit = ByteUtil.toBytes((int)Math.pow(2.0, slot));
                     if ((byte)(presentMask[0] & slotBit[0]) == 0) {
                        // Unoccupied slots are reset to zero bytes and null algorithms.
                        store.slots[slot].clear();
                     } else {
                        KeySlot target = store.slots[slot];
                        // every slot record is 60 bytes long
                        int position = 60 * slot;

                        // Bytes 0 to 39 of the record are the id, byte 40 the key algorithm and
                        // byte 41 the sign algorithm.
                        for(int offset = 0; offset < 40; ++offset) {
                           target.keyId[offset] = slotFileBytes.get(position + offset);
                        }

                        position += 40;
                        byte algorithmCode = slotFileBytes.get(position);
                        // Codes 1, 2, 4 and 32 map to RSA1024, RSA2048, SM2 and RSA1280. Any other
                        // code leaves the algorithm null, and performCrypto rejects that.
                        switch(algorithmCode) {
                           case 1:
                              target.keyAlg = AlgorithmId.TEID_ALG_RSA1024;
                              break;
                           case 2:
                              target.keyAlg = AlgorithmId.TEID_ALG_RSA2048;
                              break;
                           case 4:
                              target.keyAlg = AlgorithmId.TEID_ALG_SM2;
                              break;
                           case 32:
                              target.keyAlg = AlgorithmId.TEID_ALG_RSA1280;
                              break;
                           default:
                              target.keyAlg = null;
                              break;
                        }

                        ++position;
                        algorithmCode = slotFileBytes.get(position);
                        switch(algorithmCode) {
                           case 1:
                              target.signAlg = AlgorithmId.TEID_ALG_RSA1024;
                              break;
                           case 2:
                              target.signAlg = AlgorithmId.TEID_ALG_RSA2048;
                              break;
                           case 4:
                              target.signAlg = AlgorithmId.TEID_ALG_SM2;
                              break;
                           case 32:
                              target.signAlg = AlgorithmId.TEID_ALG_RSA1280;
                              break;
                           default:
                              target.signAlg = null;
                              break;
                        }

                        // Six two-byte values follow, each made with ByteUtil.toShort from one
                        // byte and the next: fileId at 42-43, keyExchangeRef 44-45, reserved1
                        // 46-47, reserved2 48-49, signRef 50-51, reserved3 52-53.
                        ++position;
                        byte high = slotFileBytes.get(position);
                        ++position;
                        target.fileId = ByteUtil.toShort(high, slotFileBytes.get(position));
                        ++position;
                        high = slotFileBytes.get(position);
                        ++position;
                        target.keyExchangeRef = ByteUtil.toShort(high, slotFileBytes.get(position));
                        ++position;
                        high = slotFileBytes.get(position);
                        ++position;
                        target.reserved1 = ByteUtil.toShort(high, slotFileBytes.get(position));
                        ++position;
                        high = slotFileBytes.get(position);
                        ++position;
                        target.reserved2 = ByteUtil.toShort(high, slotFileBytes.get(position));
                        ++position;
                        high = slotFileBytes.get(position);
                        ++position;
                        target.signRef = ByteUtil.toShort(high, slotFileBytes.get(position));
                        ++position;
                        high = slotFileBytes.get(position);
                        ++position;
                        target.reserved3 = ByteUtil.toShort(high, slotFileBytes.get(position));
                        // Moves to offset 55. The reads at 56 to 59 stay inside the 60-byte
                        // record, and offset 54 is not read.
                        position += 2;
                        slotFileBytes.get(position + 4);
                        slotFileBytes.get(position + 3);
                        slotFileBytes.get(position + 2);
                        slotFileBytes.get(position + 1);
                        // Example: with slots 0 and 2 occupied, found ends at 3, so findKeySlot
                        // also scans the cleared slot 1.
                        found = slot + 1;
                     }
                  }

                  // One past the highest occupied slot, so findKeySlot reaches every occupied slot.
                  store.slotCount = found;
                  return 0L;
               }
            }
         }
      }
   }

   /**
    * Returns the index of the first slot below store.slotCount whose id matches, or -1 for a null
    * id, a length outside 1 to 40, or no match.
    */
   static int findKeySlot(byte[] keyId, KeyStore store) {
      int match = -1;
      if (0L != checkNotNull(keyId)) {
         return -1;
      } else if (0L != checkLength(keyId.length)) {
         return -1;
      } else {
         byte[] paddedId = null;
         // Shorter ids are zero-padded to 40 bytes before comparing; a 3-byte id becomes its 3
         // bytes followed by 37 zero bytes.
         if (keyId.length < 40) {
            paddedId = new byte[40];
            System.arraycopy(keyId, 0, paddedId, 0, keyId.length);
         }

         int index;
         if (paddedId == null) {
            // A full 40-byte id is compared over all 40 bytes against each slot in turn.
            for(index = 0; index < store.slotCount; ++index) {
               if (keyId.length == 40 && ByteUtil.regionEquals(keyId, store.slots[index].keyId, 40)
                       || keyId.length == store.slots[index].keyId.length && ByteUtil.regionEquals(keyId, store.slots[index].keyId, keyId.length)) {
                  return index;
               }
            }

            return match;
         } else {
            for(index = 0; index < store.slotCount; ++index) {
               if (ByteUtil.regionEquals(paddedId, store.slots[index].keyId, 40)
                       || 40 == store.slots[index].keyId.length && ByteUtil.regionEquals(paddedId, store.slots[index].keyId, keyId.length)) {
                  // The loop stops at the first match, so a later slot with the same id is never
                  // returned.
                  match = index;
                  break;
               }
            }

            return match;
         }
      }
   }
}

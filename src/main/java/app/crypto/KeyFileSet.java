/*
 * Abstract holder for the card's key file layout: public lists of KeyFileEntry and four single
 * entries that subclasses fill. SessionCrypto reads slotCount and the primary, secondary, slot and
 * index entries when it reads the slot count and slot records.
 */
package app.crypto;

import app.crypto.constants.KeyFileEntry;

import java.util.ArrayList;

   public abstract class KeyFileSet {
      /**
       * Number of slot records; SessionCrypto reads the index file only while this is -1.
       */
      public int slotCount;
      public ArrayList<KeyFileEntry> listA;
      public ArrayList<KeyFileEntry> listB;
      public ArrayList<KeyFileEntry> listC;
      public ArrayList<KeyFileEntry> primaryEntries;
      public ArrayList<KeyFileEntry> secondaryEntries;
      public ArrayList<KeyFileEntry> tertiaryEntries;
      public ArrayList<KeyFileEntry> quaternaryEntries;
      public ArrayList<KeyFileEntry> extraEntriesA;
      public ArrayList<KeyFileEntry> extraEntriesB;
      public ArrayList<KeyFileEntry> extraEntriesC;
      public ArrayList<KeyFileEntry> listD;
      public KeyFileEntry primaryFile;
      public KeyFileEntry secondaryFile;
      public KeyFileEntry slotFile;
      public KeyFileEntry indexFile;

      public KeyFileSet() {
      }
   }

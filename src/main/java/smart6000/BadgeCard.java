/*
 * Identifies a tapped NFC tag and turns it into a numeric badge code or a special-badge screen.
 * The constructor walks the tag's tech list, and the first Mifare Classic, Ultralight or IsoDep
 * entry it handles sets typeName and readMode; a recognised type whose bit is not set in
 * desiredMode gets readMode 0x8000. getCode picks a reader by readMode, parseNumber decodes the
 * bytes by the configured data type, and the UID is the fallback when settings allow. launch ties
 * these together: special cards go to SpecialBadgeActivity through its static pendingBadge, and
 * the rest go to BadgeActivity with the code and a description.
 */
package smart6000;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;

import app.core.BaseActivity;
import app.core.ByteUtils;
import app.core.CardKey;
import app.core.DesfireCard;

import be.dinec.smart6000.R;

import java.io.IOException;

class BadgeCard
    {
        /**
         * Set only when Mifare Classic reading is enabled. readMifare dereferences it, so it must
         * be non-null whenever readMode is 0x01.
         */
        private MifareClassic mifareClassic;

        /**
         * DesFire reader created in the constructor for mode 0x04. readDesfire, readSerial,
         * loadConfig and checkAndStore all go through it.
         */
        private DesfireCard desfire;

        private Config config;

        /**
         * Set by the first loadConfig call that reaches readSettings, even when no config was
         * found, so later calls return the cached result without touching the card.
         */
        private boolean configLoaded;

        /**
         * Header parsed from the first NDEF record's payload for 0x100 and 0x400 cards; it is null
         * for every other type.
         */
        private HeaderRecord blkInfo;

        private long uid;

        /**
         * Values: 0 (no handled tech matched), 0x01, 0x02, 0x04, 0x100, 0x400, or 0x8000
         * (recognised but not enabled). loadConfig may switch 0x04 to 0x200, and launch may switch
         * it to 0x800.
         */
        private int readMode;

        private String typeName, cardVersion;

        /**
         * secure6000 means the code came from the secure application, and uidOnly means getCode
         * fell back to the UID. Both change describe's output.
         */
        private boolean secure6000, uidOnly;

        public BadgeCard(Tag tag, int desiredMode)
            {
              uid = BaseActivity.uidToLong(tag.getId());
              // Starts empty so describe can test isEmpty when no DesFire version was read.
              cardVersion = "";

              String[] techList = tag.getTechList();
              // Stops at the first technology handled below. A Mifare or Ultralight entry whose
              // get call returns null does not stop the loop, which moves on to the next entry.
              for (int j = 0; j < techList.length; j++)
                {
                  if (techList[j].equals(MifareClassic.class.getName()))
                    {
                      MifareClassic helper = MifareClassic.get(tag);
                      if (helper != null)
                        {
                          switch (helper.getType())
                            {
                              case MifareClassic.TYPE_CLASSIC:
                                typeName = "Mifare Classic";
                                break;
                              case MifareClassic.TYPE_PLUS:
                                typeName = "Mifare Plus";
                                break;
                              case MifareClassic.TYPE_PRO:
                                typeName = "Mifare Pro";
                                break;
                              default:
                                typeName = "Mifare ?";
                            }
                          // Appends the size in KiB; a 1024-byte card gives "Mifare Classic 1".
                          typeName = typeName + " " + (helper.getSize() / 1024) + "";

                          // desiredMode is a bit mask of readable technologies. A recognised but
                          // disabled type becomes 0x8000, so launch sends it to the special badge
                          // screen.
                          if ((desiredMode & 0x01) != 0)
                            {
                              mifareClassic = helper;
                              readMode = 0x01;
                            }
                          else
                            readMode = 0x8000;
                          return;
                        }
                    }
                  if (techList[j].equals(MifareUltralight.class.getName()))
                    {
                      MifareUltralight helper = MifareUltralight.get(tag);
                      if (helper != null)
                        {
                          switch (helper.getType())
                            {
                              case MifareUltralight.TYPE_ULTRALIGHT:
                                typeName = "Mifare Ultralight";
                                break;
                              case MifareUltralight.TYPE_ULTRALIGHT_C:
                                typeName = "Mifare Ultralight C";
                                break;
                              default:
                                typeName = "Mifare Ultralight ?";
                            }

                          // Ultralight keeps no reader object, so in mode 0x02 getCode can only
                          // use the UID fallback.
                          if ((desiredMode & 0x02) != 0)
                            readMode = 0x02;
                          else
                            readMode = 0x8000;
                          return;
                        }
                    }
                  if (techList[j].equals(IsoDep.class.getName()))
                    {
                      // IsoDep tags are first checked for a cached NDEF message whose first
                      // record's MIME type marks one of two special formats. Any other message
                      // falls through to DesFire handling.
                      Ndef ndef = Ndef.get(tag);
                      if (ndef != null)
                        {
                          NdefMessage message = ndef.getCachedNdefMessage();
                          if (message != null)
                            {
                              NdefRecord[] records = message.getRecords();
                              String type = new String(records[0].getType());
                              if (type.equals("application/blk1000"))
                                {
                                  typeName = "";
                                  if ((desiredMode & 0x100) != 0)
                                    {
                                      blkInfo = HeaderRecord.parse(records[0].getPayload(), 0);
                                      readMode = 0x100;
                                    }
                                  else
                                    readMode = 0x8000;
                                  return;
                                }
                              else if (type.equals("application/da5003"))
                                {
                                  typeName = "";
                                  if ((desiredMode & 0x400) != 0)
                                    {
                                      blkInfo = HeaderRecord.parse(records[0].getPayload(), 0);
                                      readMode = 0x400;
                                    }
                                  else
                                    readMode = 0x8000;
                                  return;
                                }
                            }
                        }

                      // This branch always returns, so tech list entries after IsoDep are never
                      // examined.
                      IsoDep helper = IsoDep.get(tag);
                      if (helper != null)
                        {
                          typeName = "DesFire";
                          if ((desiredMode & 0x04) != 0)
                            {
                              desfire = new DesfireCard(helper);
                              // connect is attempted here only to read the card version. If it
                              // fails, cardVersion stays empty and readMode is still 0x04.
                              if (desfire.connect())
                                cardVersion = desfire.getCardType();
                              readMode = 0x04;
                            }
                          else
                            readMode = 0x8000;
                        }
                      return;
                    }
                }
              // Reached only when no entry was handled, which leaves readMode at 0.
              typeName = "Unknown card type";
            }

        /**
         * Decodes numSize bytes starting at startPos according to numericMode. It returns 0 for an
         * unknown mode or an invalid character, so 0 also means "no code".
         */
        private long parseNumber(byte[] buffer, int numericMode, int numSize, int startPos)
          {
            long rc = 0;
            switch (numericMode)
              {
                // Mode 0 is binary with the last byte most significant: {0x01,0x02} gives 0x0201 =
                // 513. With more than eight bytes, the earliest shifted bytes fall off the top of
                // the long.
                case 0:
                  {
                    for (int j = numSize - 1; j >= 0; j--)
                      {
                        rc = (rc << 8) + (buffer[startPos + j] & 0xff);
                      }
                  }
                  break;
                // Mode 1 is binary with the first byte most significant: {0x01,0x02} gives 258.
                case 1:
                  {
                    for (int j = 0; j < numSize; j++)
                      {
                        rc = (rc << 8) + (buffer[startPos + j] & 0xff);
                      }
                  }
                  break;
                // Mode 2 is ASCII decimal. Spaces are skipped while nothing has been accumulated
                // and a zero byte ends the number, so " 42\0" gives 42.
                case 2:
                  {
                    for (int j = 0; j < numSize; j++)
                      {
                        int c = buffer[startPos + j] & 0xff;
                        if (c == 0)
                          break;
                        if (c == ' ' && rc == 0)
                          ;
                        else if (c >= 0x30 && c <= 0x39)
                          rc = rc * 10 + c - 0x30;
                        else
                          return 0;
                      }
                  }
                  break;
                // Mode 3 is ASCII hex in either letter case, with the same space and terminator
                // rules: "1aF" gives 1*256 + 10*16 + 15 = 431.
                case 3:
                  {
                    rc = 0;
                    for (int j = 0; j < numSize; j++)
                      {
                        int c = buffer[startPos + j] & 0xff;
                        if (c == 0)
                          break;
                        if (c == ' ' && rc == 0)
                          ;
                        else if (c >= 0x30 && c <= 0x39)
                          rc = rc * 16 + c - 0x30;
                        else if (c >= 0x41 && c <= 0x46)
                          rc = rc * 16 + c - 0x41 + 10;
                        else if (c >= 0x61 && c <= 0x66)
                          rc = rc * 16 + c - 0x61 + 10;
                        else
                          return 0;
                      }
                  }
                  break;
                // Mode 4 is packed BCD, high nibble first: {0x12,0x34} gives 1234. Any nibble
                // above 9 returns 0.
                case 4:
                  {
                    for (int j = 0; j < numSize; j++)
                      {
                        int c = (buffer[startPos + j] >>> 4) & 0x0f;
                        if (c >= 0 && c <= 9)
                          rc = rc * 10 + c;
                        else
                          return 0;
                        c = buffer[startPos + j] & 0x0f;
                        if (c >= 0 && c <= 9)
                          rc = rc * 10 + c;
                        else
                          return 0;
                      }
                  }
                  break;
                // Mode 5 holds one digit value per byte: {1,2,3} gives 123. Any byte above 9
                // returns 0.
                case 5:
                  {
                    for (int j = 0; j < numSize; j++)
                      {
                        int c = buffer[startPos + j] & 0xff;
                        if (c >= 0 && c <= 9)
                          rc = rc * 10 + c;
                        else
                          return 0;
                      }
                  }
                  break;
              }

            return rc;
          }

        /**
         * Copies the first three blocks of the configured sector into one 48-byte array, so the
         * configured offset and length can cross block boundaries, then decodes the result. It
         * returns 0 if authentication fails or any block is null. An IOException closes the tag
         * and also returns 0.
         */
        private long readMifare()
          {
            long rc = 0;
            try {
                  mifareClassic.connect();
                  long key = Long.parseLong(BeeLockManager.config.mifareKey, 16);
                  byte[] privKey = new byte[0];
                  if (mifareClassic.authenticateSectorWithKeyA(BeeLockManager.config.mifareSector, privKey)
                      || mifareClassic.authenticateSectorWithKeyB(BeeLockManager.config.mifareSector, privKey))
                    {
                      byte[] buffer3 = mifareClassic.readBlock(mifareClassic.sectorToBlock(BeeLockManager.config.mifareSector));
                      byte[] buffer4 = mifareClassic.readBlock(mifareClassic.sectorToBlock(BeeLockManager.config.mifareSector) + 1);
                      byte[] buffer2 = mifareClassic.readBlock(mifareClassic.sectorToBlock(BeeLockManager.config.mifareSector) + 2);
                      if (buffer3 != null && buffer4 != null && buffer2 != null)
                        {
                          byte[] section = new byte[48];
                          System.arraycopy(buffer3, 0, section, 0, 16);
                          System.arraycopy(buffer4, 0, section, 16, 16);
                          System.arraycopy(buffer2, 0, section, 32, 16);
                          rc = parseNumber(section, BeeLockManager.config.mifareDataType, BeeLockManager.config.mifareBytes, BeeLockManager.config.mifareOffset);
                        }
                    }
                  mifareClassic.close();
                }
            catch (IOException ignore)
              {
                ByteUtils.closeQuietly(mifareClassic);
              }
            return rc;
          }

        private long readDesfire()
          {
            if (!desfire.connect())
              return 0L;
            CardKey key = new CardKey(BeeLockManager.config.desfireKeyType, ByteUtils.hexToBytes(BeeLockManager.config.desfireKey));

            if (desfire.selectApplication(BeeLockManager.config.desfireAppId)
                && desfire.authenticate(BeeLockManager.config.desfireKeyNb, key))
              {
                byte commsMode = BeeLockManager.config.desfireModeCom;
                // Communication mode 2 from the settings is passed to readFileData as 3; every
                // other value is passed unchanged.
                if (commsMode == 2)
                  commsMode = 3;
                byte[] buffer = desfire.readFileData(BeeLockManager.config.desfireFile, BeeLockManager.config.desfireOffset, BeeLockManager.config.desfireBytes, commsMode);
                if (buffer != null)
                  return parseNumber(buffer, BeeLockManager.config.desfireDataType, BeeLockManager.config.desfireBytes, 0);
              }

            return 0L;
          }

        private long readSerial()
          {
            // Does not connect on its own; it relies on the connection opened earlier by the
            // constructor or by loadConfig in getCode.
            CardKey key = BeeLockManager.diversifyKey(desfire.getUid(), 0, BeeLockManager.configKeyA);

            if (desfire.selectApplication(BeeLockManager.secureAppId)
                && desfire.authenticate(0, key))
              {
                byte[] data = desfire.readFileData(0, 0, 8, 3);
                // Only an exact 8-byte reply counts. It is read as one long, and 0 means no
                // serial.
                if (data != null && data.length == 8)
                  {
                    return ByteUtils.wrap(data).getLong();
                  }
              }
            return 0L;
          }

        public long getCode()
          {
            long rc = 0;
            // Modes 0 and 0x02 fall through to the UID fallback below. Special modes such as
            // 0x8000, 0x100, 0x400, 0x200 and 0x800 return 0 at once.
            switch (readMode)
              {
                case 0:
                  break;
                case 0x01:
                  if (BeeLockManager.config.mifareData)
                    rc = readMifare();
                  break;
                case 0x04:
                  // If loadConfig returns a config, the card becomes a config badge, so a code is
                  // read only when no configuration was found on the card.
                  if (configLoaded || loadConfig()==null)
                    {
                      // try secure6000 first
                      if (BeeLockManager.secureAppId > 0)
                        {
                          rc = readSerial();
                          if (rc != 0)
                            {
                              secure6000 = true;
                              break;
                            }
                        }
                      if (BeeLockManager.config.desfireData)
                        rc = readDesfire();
                    }
                  break;
                case 0x02:
                  break;
                default:
                  return 0;
              }

            // The UID fallback applies to any mode that reaches here with 0, including readMode 0
            // for tags that matched nothing.
            if (rc == 0 && BeeLockManager.config.badgeUid)
              {
                uidOnly = true;
                rc = uid;
              }
            return rc;
          }

        public HeaderRecord getBlkInfo()
          {
            return blkInfo;
          }

        /**
         * Only DesFire cards are probed. Finding a config switches readMode to 0x200, which makes
         * isDesfire false and isConfigDa true.
         */
        public Config loadConfig()
          {
            if (configLoaded) return config;
            if (readMode != 0x04) return null;
            if (!desfire.connect()) return null;
            AppSetup setup = new AppSetup();
            setup.setCard(desfire);
            config = setup.readSettings(desfire);
            if (config != null)
              {
                typeName = "Config DA-5003";
                readMode = 0x200;
              }
            configLoaded = true;
            return config;
          }

        public DesfireCard getDesfire()
          {
            return desfire;
          }

        public String describe(boolean fullDescription)
          {
            // A secure serial read replaces the type name entirely.
            if (secure6000)
              return "Secure6000 (" + cardVersion + ")";
            String rc = typeName;
            if (!cardVersion.isEmpty())
              rc += " " + cardVersion;
            if (fullDescription)
              rc += uidOnly ? " (UID)" : " (Data)";
            return rc;
          }

        public boolean isBlk()
          {
            return readMode == 0x100;
          }

        public boolean isConfigDa()
          {
            return readMode == 0x200;
          }

        public boolean isDesfire()
          {
            return readMode == 0x04;
          }

        public boolean isUnknown()
          {
            return readMode == 0x8000;
          }

        public boolean isManagementCard()
          {
            return readMode == 0x800;
          }

        public boolean isUidOnly()
          {
            return uidOnly;
          }

        /**
         * On success, puts the inspector in the static BeeLockManager.keyHolder; on failure,
         * clears it. launch and SpecialBadgeActivity read the latest card's state from there.
         */
        public boolean checkAndStore()
          {
            CardInspector inspector = new CardInspector(desfire);
            if (inspector.isReady() && inspector.scan())
              {
                BeeLockManager.keyHolder = inspector;
                return true;
              }
            BeeLockManager.keyHolder = null;
            return false;
          }

        public void launch(BaseActivity activity)
          {
            // Short-circuit evaluation skips loadConfig for 0x8000. For a DesFire card, loadConfig
            // may switch readMode to 0x200 before the special screen checks isConfigDa.
            if (readMode == 0x8000 || loadConfig()!=null)
              {
                SpecialBadgeActivity.pendingBadge = this;
                activity.startActivity(new Intent(activity, SpecialBadgeActivity.class));
              }
            else
              {
                // On this path, readMode can still be 0x04 only because loadConfig found no
                // config.
                long code = getCode();

                if (isDesfire() && BeeLockManager.isReady())
                  {
                    if (checkAndStore())
                      {
                        AccessRecord rec = BeeLockManager.keyHolder.userRecord;
                        // A user record whose 24-bit count is 0x3FFFF marks a management card.
                        // Setting readMode to 0x800 makes SpecialBadgeActivity offer to erase it.
                        if (rec != null && rec.getCount24() == 0x3FFFF)
                          {
                            readMode = 0x800;
                            SpecialBadgeActivity.pendingBadge = this;
                            activity.startActivity(new Intent(activity, SpecialBadgeActivity.class));
                            return;
                          }
                      }
                    else
                      {
                        MainActivity.showColoredToast(activity, activity.getString(R.string.FAIL_READ_BADGE), 0xff800000);
                        return;
                      }
                  }

                Intent intent = new Intent(activity, BadgeActivity.class);
                intent.putExtra("Code", code);
                // The (UID) or (Data) suffix is added only when a code was obtained.
                intent.putExtra("Type", describe(code != 0));
                activity.startActivity(intent);
              }
          }
    }

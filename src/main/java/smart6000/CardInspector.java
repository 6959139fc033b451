/*
 * Inspects a DESFire card and keeps what it finds in fields for later reporting and actions. scan
 * runs first: it finds which key opens the card-level application and lists every other
 * application and its files into details. It then selects the site application; when a key opens
 * it, checkFiles validates the expected file layout, parses the user record and collects the
 * blacklist. buildReport, isUsable, exportBadge and programCard all read the state scan left
 * behind, and exportBadge depends on the eventCount that checkFiles sets. formatCard is a separate
 * path that erases the card.
 */
package smart6000;

import be.dinec.smart6000.R;

import app.core.ByteUtils;
import app.core.CardKey;
import app.core.DesfireCard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class CardInspector
{
    enum PiccProtection
    {
        NOT_PROTECTED,
        PROTECTED_BY_OUR_KEY,
        PROTECTED_BY_UNKNOWN_KEY
    }

    enum AppStatus
    {
        NOT_FOUND,
        PROTECTED_BY_UNKNOWN_KEY,
        NOT_PROTECTED,
        PROTECTED_BY_OUR_KEY
    }

    DesfireCard card;
    PiccProtection  piccProtection;
    AppStatus       appStatus;
    StringBuilder   details;
    StringBuilder   errors;
    /**
     * Set only when the card-level application opens without a key and reports no applications.
     */
    boolean         noApps;
    /**
     * Set by checkFiles from file 3. It stays null when that file is missing or its read does not
     * return exactly 32 bytes.
     */
    AccessRecord    userRecord;
    /**
     * Taken from the event file settings only when they pass their check; otherwise it stays 0.
     * exportBadge passes it as the record count.
     */
    int             eventCount;
    /**
     * Stays null unless the blacklist file read succeeds. Then it holds one line per non-zero
     * entry.
     */
    StringBuilder   blacklist;

    CardInspector(DesfireCard card)
    {
        this.card = card;
        this.errors = new StringBuilder();
        this.details = new StringBuilder();
    }

    private void addError(String error)
    {
        ByteUtils.appendLine(errors, error);
    }

    /**
     * Collects every layout problem into errors instead of stopping at the first one, so a report
     * can list all of them. Returns false if any problem was found.
     */
    private boolean checkFiles()
    {
        DesfireCard.FileSettings    fileSettings = card.getFileSettings((byte)0);
        DesfireCard.FileSettings    eventSettings = card.getFileSettings((byte)1);
        DesfireCard.FileSettings    listSettings = card.getFileSettings((byte)2);
        DesfireCard.FileSettings    userSettings = card.getFileSettings((byte)3);
        DesfireCard.FileSettings    infoSettings = card.getFileSettings((byte)4);
        // The user file is read up front because its contents can end the checks early; the length
        // test below rejects a short reply.
        byte[]      data = card.readFileData(3, 0, 32, 0);

        if(userSettings == null)
        {
            addError("User file not found");
        }
        else if((data == null) || (data.length != 32))
        {
            addError("User file invalid");
        }
        else
        {
            userRecord = AccessRecord.parse(data);
            // A user with an unlimited counter needs no further file checks
            if(userRecord.getCount24() == 262143)
            {
                // This early return skips the other file checks and the blacklist read, which
                // leaves eventCount at 0 and blacklist null.
                return true;
            }
        }

        if(fileSettings == null)
        {
            addError("Categ file not found");
        }
        else if(fileSettings.type != 3 || fileSettings.maxCount != 3 ||
                fileSettings.count != 2)
        {
            addError("Categ file invalid");
        }

        if(eventSettings == null)
        {
            addError("Event file not found");
        }
        else if(eventSettings.type != 4 || eventSettings.maxCount != 201)
        {
            addError("Event file invalid");
        }
        else
        {
            eventCount = eventSettings.count;
        }

        if(listSettings == null)
        {
            addError("Blacklist file not found");
        }
        else if(listSettings.type != 0)
        {
            addError("Blacklist file invalid");
        }

        if(infoSettings == null)
        {
            addError("Holiday file not found");
        }
        else if(infoSettings.type != 1)
        {
            addError("Holiday file invalid");
        }

        // The blacklist is parsed only when every check passed, so a damaged layout never yields a
        // partial list.
        if(errors.length() != 0)
        {
            return false;
        }

        // The 384 bytes are a skipped 4-byte header followed by 54 entries of 7 bytes each, for 4
        // + 378 = 382 bytes in use.
        if((data = card.readFileData(2, 0, 384, 0)) != null)
        {
            blacklist = new StringBuilder();
            ByteBuffer  buffer = ByteBuffer.wrap(data);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            // 7-byte little-endian entries starting at offset 4
            for(int i = 0; i < 54; i++)
            {
                // getLong reads 8 bytes, so the mask drops the byte that belongs to the next
                // entry. The last entry starts at 53 * 7 + 4 = 375 and reads up to byte 382, still
                // inside the 384-byte buffer. Example: bytes 01 00 00 00 00 00 00 give 1.
                long    entry = buffer.getLong(i * 7 + 4) & 0x00FFFFFFFFFFFFFFL;

                if(entry != 0)
                {
                    // The %,d format adds grouping separators according to the default locale.
                    ByteUtils.appendLine(blacklist, String.format("%,d", entry));
                }
            }
        }
        return true;
    }

    /**
     * Only meaningful after scan. While piccProtection is still null, this returns false.
     */
    boolean isUsable()
    {
        return ((piccProtection == PiccProtection.NOT_PROTECTED) ||
                (piccProtection == PiccProtection.PROTECTED_BY_OUR_KEY)) && !noApps;
    }

    boolean isReady()
    {
        return card.connect();
    }

    void reset()
    {
        card.disconnect();
    }

    /**
     * Tries the primary key before the keyless one and records which opened the card. useDefault
     * true means the master key was the primary key, so after the format it is changed to
     * CardKey.NO_KEY. A card that was already keyless needs no change. Each failure throws with a
     * localized message.
     */
    protected void formatCard() throws Exception
    {
        boolean  useDefault;

        if(!card.selectApplication(0))
        {
            throw new Exception(BeeLockManager.getResourceString(R.string.AUTHENTICATE_FAILED));
        }

        if (card.authenticate(0, BeeLockManager.primaryKey))
        {
            useDefault = true;
        }
        else if (card.authenticate(0, CardKey.NO_KEY))
        {
            useDefault = false;
        }
        else
        {
            throw new Exception(BeeLockManager.getResourceString(R.string.AUTHENTICATE_FAILED));
        }

        if (!card.formatPicc())
        {
            throw new Exception(BeeLockManager.getResourceString(R.string.FORMAT_FAILED));
        }

        if (useDefault)
        {
            if (!card.changeKey(0, CardKey.NO_KEY))
            {
                throw new Exception(BeeLockManager.getResourceString(R.string.FAIL_CHANGE_KEY));
            }
        }
    }

    /**
     * Authentication failures are not fatal: the application listing and the site check still run
     * and record what they can. Returns false when takeStatus reports -1, the status that
     * NfcCardReader.transceive records when the tag is lost.
     */
    protected boolean scan()
    {
        int free;
        int[] apps;

        card.selectApplication(0);

        // The keyless attempt comes first, so a card without a master key is reported as
        // NOT_PROTECTED even if the primary key would also be accepted.
        if(card.authenticate(0, CardKey.NO_KEY))
        {
            piccProtection = PiccProtection.NOT_PROTECTED;
        }
        else if(card.authenticate(0, BeeLockManager.primaryKey))
        {
            piccProtection = PiccProtection.PROTECTED_BY_OUR_KEY;
        }
        else
        {
            piccProtection = PiccProtection.PROTECTED_BY_UNKNOWN_KEY;
        }
        free = card.getFreeMemory();
        apps = card.getApplicationIds();
        if(apps != null && apps.length > 0)
        {
            for(int i = 0; i < apps.length; i++)
            {
                // The site application is skipped in this listing because it is examined
                // separately below.
                if(apps[i] == BeeLockManager.siteId)
                {
                    continue;
                }
                ByteUtils.appendLine(details, String.format("App 0x%06X (%d)", apps[i], apps[i]));
                if(!card.selectApplication(apps[i]))
                {
                    ByteUtils.appendLine(details, "  - FAIL TO SELECT APP");
                    continue;
                }
                byte[]  files = card.getFileIds();
                if(files != null && files.length > 0)
                {
                    for(int j = 0; j < files.length; j++)
                    {
                        // The file settings text is appended to this same line, or ??? when the
                        // settings could not be read.
                        ByteUtils.appendLine(details, String.format("  - File %02d: ", files[j]));
                        DesfireCard.FileSettings settings = card.getFileSettings(files[j]);
                        if(settings != null)
                        {
                            details.append(settings.toString());
                        }
                        else
                        {
                            details.append("???");
                        }
                    }
                }
                else
                {
                    ByteUtils.appendLine(details, "  - NO FILE");
                }
            }
        }
        else if(piccProtection == PiccProtection.NOT_PROTECTED)
        {
            noApps = true;
        }

        // details can only be empty when no application other than the site application was found.
        if(details.length() == 0)
        {
            details.append(BeeLockManager.getResourceString(R.string.NONE));
        }

        if(BeeLockManager.adminAuthorized)
        {
            ByteUtils.appendLine(details, String.format("Free space: %db", free));
        }

        // The secondary key is tried before the keyless one. checkFiles runs only when one of them
        // opens the site application, so errors stays empty for NOT_FOUND and for an unknown key.
        if(card.selectApplication(BeeLockManager.siteId))
        {
            if(card.authenticate(0, BeeLockManager.secondaryKey))
            {
                appStatus = AppStatus.PROTECTED_BY_OUR_KEY;
                checkFiles();
            }
            else if(card.authenticate(0, CardKey.NO_KEY))
            {
                appStatus = AppStatus.NOT_PROTECTED;
                checkFiles();
            }
            else
            {
                appStatus = AppStatus.PROTECTED_BY_UNKNOWN_KEY;
            }
        }
        else
        {
            appStatus = AppStatus.NOT_FOUND;
        }
        // Returns to the card-level application so that later commands start from it.
        card.selectApplication(0);
        return card.takeStatus() != -1;
    }

    /**
     * scan must have run first: a switch on a null enum field throws NullPointerException.
     */
    String buildReport()
    {
        StringBuilder builder = new StringBuilder();

        switch(piccProtection)
        {
            case NOT_PROTECTED:
                ByteUtils.appendLine(builder, "PICC not protected");
                break;

            case PROTECTED_BY_OUR_KEY:
                break;

            case PROTECTED_BY_UNKNOWN_KEY:
                if(!BeeLockManager.keyEmpty)
                {
                    ByteUtils.appendLine(builder, "PICC protected by unknown key");
                }
                break;
        }
        switch(appStatus)
        {
            case NOT_PROTECTED:
                ByteUtils.appendLine(builder, "App not protected");
                break;

            case PROTECTED_BY_OUR_KEY:
                break;

            case PROTECTED_BY_UNKNOWN_KEY:
                ByteUtils.appendLine(builder, "App protected by unknown key");
                break;

            case NOT_FOUND:
                ByteUtils.appendLine(builder, "App not found");
                break;
        }
        // The layout errors from checkFiles follow, one per line.
        ByteUtils.appendLine(builder, errors.toString());
        return builder.toString();
    }

    boolean isSelectable()
    {
        return card.isTagConnected();
    }

    /**
     * Reads eventCount records from file 1 and writes each 8-byte record, followed by a 2-byte
     * index, into Badge.ev0 in BeeLockManager.filesDir, replacing any earlier file. Example: 3
     * records (24 bytes) give a 30-byte file with indexes 0, 1 and 2. A reply whose length is not
     * a multiple of 8 writes nothing.
     */
    public boolean exportBadge()
    {
        boolean badge = false;

        if(card.selectApplication(BeeLockManager.siteId) &&
           card.authenticate(0, BeeLockManager.secondaryKey))
        {
            byte[] data;

            if((data = card.readRecords(1, 0, eventCount)) != null &&
               (data.length > 0) && ((data.length % 8) == 0))
            {
                FileOutputStream    stream = null;

                try
                {
                    File    file = new File(BeeLockManager.filesDir, "Badge.ev0");
                    int     i;

                    stream = new FileOutputStream(file, false);
                    byte[]  addrBuffer = new byte[] { 0, 0 };

                    for(i = 0; i < data.length / 8; i++)
                    {
                        stream.write(data, i * 8, 8);
                        // Only the first byte of the pair carries the index, and the second stays
                        // 0. checkFiles accepts only 201 event slots, so the index fits in one
                        // byte.
                        addrBuffer[0] = (byte)i;
                        stream.write(addrBuffer);
                    }
                    stream.close();
                    badge = true;
                }
                catch(IOException e)
                {
                    ByteUtils.closeQuietly(stream);
                }
            }
        }
        return badge;
    }

    /**
     * Writes the shared user record into file 3 at offset 0. It returns the commit result, so
     * false from either step means the new data was not committed.
     */
    public boolean programCard()
    {
        if(!card.selectApplication(BeeLockManager.siteId) ||
           !card.authenticate(0, BeeLockManager.secondaryKey))
        {
            return false;
        }
        if(!card.sendAndCheck(3, 0, BeeLockManager.keyHolder.userRecord.copyRecord(), (byte)0))
        {
            return false;
        }
        return card.commitTransaction();
    }
}

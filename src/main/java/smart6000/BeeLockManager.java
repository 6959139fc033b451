/*
 * Holds the app's shared state in static fields. init reads the settings from SharedPreferences,
 * makes the persistent phone id appUid and loads the reader Config XML. applyPendingChanges then
 * reloads the ciphered installation files and keeps the BadgeSession channel matching isReady. The
 * lookup methods below answer from the arrays that loadInstallation filled: BeeLock records,
 * groups, users and firmware images. Call init once before anything else: until then filesDir is
 * null, and applyPendingChanges does nothing.
 */
package smart6000;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Xml;

import app.core.AesCipher;
import app.core.ByteUtils;
import app.core.CardKey;
import app.core.DesfireCard;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Global state, all static: the settings (init) and the installation files (applyPendingChanges).
 *
 * Installation files, downloaded by FTP into filesDir. The four .dat files are DataFile containers:
 * a clear 16-byte block (int 0xAEB00001, int 0, long iv), then AES-128-CBC with no padding, IV = iv
 * twice, key = (long) appUid then (long) uniqueInstId (each 8 bytes little-endian, sign-extended),
 * over a 16-byte block (int 0xAEB00001, int data length, long iv) followed by the data padded with
 * zeros to 16 bytes. Numbers are little-endian; strings are ISO-8859-1, padded with zeros.
 * - Site.dat, 612 bytes: int siteId @0, byte siteCode @4, byte flags @5 (bit 0 keysDiversified),
 *   int secureAppId @8, primaryKey @12 (DES, 8 bytes; all 0 = keyEmpty), secondaryKey @20 (DES, 8),
 *   configKeyA @28 (AES, 16), configKeyB @44 (AES, 16), DeviceInfo @64 (184 bytes: the supervision
 *   service, getUrl = supervisionUrl ("" = off), getUser = user, getPassword = password,
 *   usesAuthorization = useAuthorization), 7 InfoRecords @248 (52 bytes each: getCode = checksum the image
 *   must carry, getLabel = its file name, "" = none) for boot BeeLock, BeeLock, boot Contact,
 *   Contact, boot Vespa, Vespa and relay firmware, in that order.
 * - Groups.dat: InfoRecords (52 bytes: getCode = group id, getLabel = group name).
 * - BeeLocks.dat: RecordPairs (212 bytes: ApplicationRecord with group id and BeeLock id,
 *   ConfigRecord, name).
 * - Users.dat: 60-byte records: long badge code, then an InfoRecord (getCode = user number,
 *   getLabel = user name).
 * - The firmware images are plain files loaded by ConfigFile.load.
 */
class BeeLockManager
{
    private static final String CONFIG_FILE = "ConfigDA5003.xml";
    private static final int SITE_SIZE = 612;

    static Activity activity;
    static File filesDir;
    static File beeLockDir;
    static AesCipher textCipher;
    static Config config;
    static BadgeSession channel;
    static CardInspector keyHolder;
    static TlsSocketProvider tlsSocketProvider;

    // settings
    static String serverIp = "";
    static int serverPort;
    static int uniqueInstId;
    static String workstationIp = "";
    static int workstationPort;
    static boolean autoSendBadge;
    static boolean displayEventsAfterRead;
    static boolean optimisedForV3;
    static int nbEventsToKeep;
    static boolean keepScreenOn;
    static boolean resizeTextDefault;
    static float textScale = 1;
    static int appUid;
    static boolean adminAuthorized;
    static long mobileBadge;

    // installation
    static long configModified;
    static int siteId;
    static byte siteCode;
    static int secureAppId;
    static boolean keysDiversified;
    static CardKey primaryKey;
    static CardKey secondaryKey;
    static CardKey configKeyA;
    static CardKey configKeyB;
    static boolean keyEmpty = true;
    static String supervisionUrl;
    static boolean useAuthorization;
    static String basicAuth;
    static short[] groupIds = new short[0];
    static String[] groupNames = new String[0];
    static int beeLockCount;
    static RecordPair beeLockConfig;
    /**
     * Each image starts as an empty placeholder from loadImage(..., null), so these fields are
     * never null, even before any installation is loaded.
     */
    static MemoryLayout bootBeeLockStore = loadImage(new MemoryLayout(), null);
    static MemoryLayout bootContactStore = loadImage(new MemoryLayout(), null);
    static MemoryLayout bootIseoStore = loadImage(new MemoryLayout(), null);
    static LargeConfigFile beeLockStore = loadImage(new LargeConfigFile(), null);
    static LargeConfigFile beeLockContactStore = loadImage(new LargeConfigFile(), null);
    static LargeConfigFile beeLockIseoStore = loadImage(new LargeConfigFile(), null);
    static SmallConfigFile relayFirmware = loadImage(new SmallConfigFile(), null);

    private static boolean siteLoaded;
    private static byte[] beeLockData;
    private static byte[] userData;

    static void init(Activity act)
    {
        activity = act;
        filesDir = act.getFilesDir();
        beeLockDir = new File(filesDir, "BeeLock");
        //noinspection ResultOfMethodCallIgnored
        beeLockDir.mkdirs();
        Logger.setLogDir(filesDir);

        SharedPreferences prefs = act.getSharedPreferences("Smart6000", Context.MODE_PRIVATE);
        serverIp = prefs.getString("ServerIP", "");
        serverPort = prefs.getInt("ServerPort", 6006);
        uniqueInstId = prefs.getInt("UniqueInstID", 0);
        workstationIp = prefs.getString("WorkstationIP", "");
        workstationPort = prefs.getInt("WorkstationPort", 6011);
        autoSendBadge = prefs.getBoolean("AutoSendBadge", false);
        displayEventsAfterRead = prefs.getBoolean("DisplayAfterRead", false);
        optimisedForV3 = prefs.getBoolean("OptimisedForV3", true);
        nbEventsToKeep = prefs.getInt("NbEventsToKeep", 1000);
        keepScreenOn = prefs.getBoolean("KeepScreenOn", false);
        // MainActivity fits the text to the screen once and stores the scale under "ResizeText"
        resizeTextDefault = !prefs.contains("ResizeText");
        textScale = prefs.getFloat("ResizeText", 1);

        // The phone's id is made once and kept: the server knows the phone by it
        appUid = prefs.getInt("AppUID", 0);
        if (appUid == 0)
        {
            SecureRandom random = new SecureRandom();
            // The & clears the sign bit, and the loop rejects 0. So appUid is always between 1 and
            // 0x7FFFFFFF, and 0 can keep meaning "not yet made".
            while (appUid == 0)
            {
                appUid = random.nextInt() & 0x7FFFFFFF;
            }
            prefs.edit().putInt("AppUID", appUid).apply();
        }

        // Texts kept on the phone (reader keys, e-badge code) are ciphered with the phone's own id
        textCipher = new AesCipher(AesCipher.CipherMode.TEXT, appUid, appUid);
        // loadConfig needs filesDir, which was set above.
        config = loadConfig();
        tlsSocketProvider = new TlsSocketProvider();
    }

    static String getResourceString(int resId)
    {
        return activity.getString(resId);
    }

    /**
     * The reader configuration is kept as the Config XML in filesDir; readXml starts inside the
     * root element.
     */
    private static Config loadConfig()
    {
        Config cfg = new Config();
        File file = new File(filesDir, CONFIG_FILE);

        if (file.exists())
        {
            InputStream in = null;
            try
            {
                in = new BufferedInputStream(new FileInputStream(file));
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                // If the document does not open with a start tag, or readXml reports failure, the
                // result falls back to a default Config; so does any exception. The caller
                // therefore always gets a usable Config.
                if (parser.nextTag() != XmlPullParser.START_TAG || !cfg.readXml(parser))
                {
                    cfg = new Config();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                cfg = new Config();
            }
            // The stream is closed on both the success path and the exception path, because this
            // line comes after the try/catch.
            ByteUtils.closeQuietly(in);
        }
        return cfg;
    }

    static boolean saveConfig(Activity act, Config cfg)
    {
        OutputStream out = null;
        try
        {
            out = new BufferedOutputStream(new FileOutputStream(new File(act.getFilesDir(), CONFIG_FILE)));
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            cfg.writeXml(serializer);
            serializer.endDocument();
            out.close();
            // The shared config is replaced only after the file has been written and closed. It is
            // replaced by a copy, so later changes to cfg by the caller do not reach it.
            config = new Config(cfg);
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            ByteUtils.closeQuietly(out);
            return false;
        }
    }

    /**
     * Reads Admin.txt and, unless onlyIfChanged is set and Site.dat is the one already loaded,
     * loads the installation files again.
     */
    static void applyPendingChanges(boolean onlyIfChanged)
    {
        if (filesDir == null)
        {
            return;
        }
        adminAuthorized = readAdminCode();

        File siteFile = new File(filesDir, "Site.dat");
        // After a failed load configModified is 0, and a missing Site.dat also reports
        // lastModified 0. So with onlyIfChanged, a missing file is not reloaded on every call, and
        // a file that appears later has a new time and is loaded.
        if (!onlyIfChanged || siteFile.lastModified() != configModified)
        {
            loadInstallation(siteFile);
        }

        // BlkService answers a lock only while there is a channel
        if (!isReady())
        {
            // The channel is made once and then kept while the installation stays ready. It is
            // dropped as soon as the installation is no longer ready.
            channel = null;
        }
        else if (channel == null)
        {
            channel = new BadgeSession();
        }
    }

    /** Admin.txt holds the verification code MainActivity accepted for this phone. */
    private static boolean readAdminCode()
    {
        File adminFile = new File(filesDir, "Admin.txt");

        if (!adminFile.exists())
        {
            return false;
        }
        try
        {
            BufferedReader reader = new BufferedReader(new FileReader(adminFile));
            String text = reader.readLine();
            reader.close();
            // The first line must be the decimal value of appUid xored with a fixed mask. A
            // missing line, text that is not a number, or a read error all give false.
            return text != null && Long.parseLong(text.trim()) == (appUid ^ 0x3481296C);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private static void loadInstallation(File siteFile)
    {
        // Everything is reset first, so a missing or damaged Site.dat leaves no values behind from
        // a previous installation.
        siteLoaded = false;
        configModified = 0;
        siteId = 0;
        siteCode = 0;
        secureAppId = 0;
        keysDiversified = false;
        primaryKey = secondaryKey = configKeyA = configKeyB = null;
        keyEmpty = true;
        supervisionUrl = null;
        useAuthorization = false;
        basicAuth = null;
        InfoRecord[] images = new InfoRecord[7];

        byte[] site = loadData(siteFile.getName(), SITE_SIZE);
        // Only a file of exactly 612 bytes is taken. An empty DataFile, which loadData returns as
        // a zero-length array, fails this check, so the site stays unloaded.
        if (site != null && site.length == SITE_SIZE)
        {
            ByteBuffer b = ByteUtils.wrap(site);
            siteId = b.getInt(0);
            siteCode = b.get(4);
            keysDiversified = (b.get(5) & 1) != 0;
            secureAppId = b.getInt(8);
            primaryKey = new CardKey(CardKey.DES, Arrays.copyOfRange(site, 12, 20));
            secondaryKey = new CardKey(CardKey.DES, Arrays.copyOfRange(site, 20, 28));
            configKeyA = new CardKey(CardKey.AES, Arrays.copyOfRange(site, 28, 44));
            configKeyB = new CardKey(CardKey.AES, Arrays.copyOfRange(site, 44, 60));
            keyEmpty = Arrays.equals(primaryKey.getKeyBytes(), new byte[16]);

            DeviceInfo supervision = DeviceInfo.parse(Arrays.copyOfRange(site, 64, 248));
            supervisionUrl = supervision.getUrl();
            useAuthorization = supervision.usesAuthorization();
            // The Basic credentials are built whenever a site loads, whatever useAuthorization
            // says. getBytes uses the platform's default charset.
            basicAuth = "Basic " + Base64.encodeToString(
                    (supervision.getUser() + ":" + supervision.getPassword()).getBytes(), Base64.NO_WRAP);

            for (int i = 0; i < images.length; i++)
            {
                // Record i covers bytes 248 + 52i up to 300 + 52i. For i = 6 that is bytes 560 to
                // 612, which ends exactly at SITE_SIZE.
                images[i] = InfoRecord.parse(Arrays.copyOfRange(site, 248 + i * 52, 300 + i * 52));
            }
            siteLoaded = true;
            configModified = siteFile.lastModified();
        }

        groupIds = new short[0];
        groupNames = new String[0];
        // Groups, BeeLocks and users are read only when the site loaded. Otherwise they stay empty
        // or null.
        byte[] groups = siteLoaded ? loadData("Groups.dat", 52) : null;
        if (groups != null)
        {
            groupIds = new short[groups.length / 52];
            groupNames = new String[groupIds.length];
            for (int i = 0; i < groupIds.length; i++)
            {
                InfoRecord group = InfoRecord.parse(Arrays.copyOfRange(groups, i * 52, i * 52 + 52));
                groupIds[i] = group.getCode();
                groupNames[i] = group.getLabel();
            }
        }

        // An existing but empty BeeLocks.dat gives a zero-length array rather than null. In that
        // case isReady is true, beeLockCount is 0 and beeLockConfig is null.
        beeLockData = siteLoaded ? loadData("BeeLocks.dat", 212) : null;
        beeLockCount = (beeLockData != null) ? beeLockData.length / 212 : 0;
        beeLockConfig = (beeLockCount > 0) ? RecordPair.read(beeLockData) : null;

        userData = siteLoaded ? loadData("Users.dat", 60) : null;

        // If the site did not load, images holds only nulls, and every store gets the empty
        // placeholder image.
        bootBeeLockStore = loadImage(new MemoryLayout(), images[0]);
        beeLockStore = loadImage(new LargeConfigFile(), images[1]);
        bootContactStore = loadImage(new MemoryLayout(), images[2]);
        beeLockContactStore = loadImage(new LargeConfigFile(), images[3]);
        bootIseoStore = loadImage(new MemoryLayout(), images[4]);
        beeLockIseoStore = loadImage(new LargeConfigFile(), images[5]);
        relayFirmware = loadImage(new SmallConfigFile(), images[6]);

        if (siteLoaded)
        {
            Logger.logInfo(String.format("Installation files loaded: site %d, %d BeeLocks, %d groups, %d badges",
                    siteId, beeLockCount, groupIds.length, (userData != null) ? userData.length / 60 : 0));
        }
        else
        {
            Logger.logInfo("No installation files");
        }
    }

    /** The decrypted data of a DataFile in filesDir, or null if it is missing or not whole records. */
    private static byte[] loadData(String name, int recordSize)
    {
        DataFile file = new DataFile();

        // DataFile.load deciphers with appUid and uniqueInstId. A file ciphered for another phone
        // or another installation id fails here and gives null.
        if (!file.load(new File(filesDir, name), appUid, uniqueInstId))
        {
            return null;
        }
        int length = file.getDataLength();
        // Only whole records are accepted: 636 bytes of BeeLocks.dat is 3 records of 212, while
        // 637 bytes gives null.
        if (length % recordSize != 0)
        {
            return null;
        }
        // Copying to the stated data length drops the zero padding that fills the data up to a
        // multiple of 16 bytes.
        return (length == 0) ? new byte[0] : Arrays.copyOf(file.getData(), length);
    }

    private static <T extends ConfigFile> T loadImage(T store, InfoRecord entry)
    {
        // The checksum is passed as its unsigned 16-bit value. A null entry, an empty file name or
        // a failed load all give the placeholder instead.
        if (entry == null || entry.getLabel().isEmpty() || !store.load(entry.getLabel(), entry.getCode() & 0xFFFF))
        {
            // No image: an empty header, version 0
            store.wrapBuffer(new byte[store.getHeaderSize() + 10], store.getHeaderSize());
        }
        return store;
    }

    static boolean hasConfig()
    {
        return siteLoaded;
    }

    static boolean isReady()
    {
        return siteLoaded && beeLockData != null;
    }

    /**
     * Secure6000 key of a card: the configured key itself, or, when the installation diversifies
     * its keys, the card UID (at most 15 bytes, zero padded) with the key number in byte 15,
     * AES-encrypted (CBC, zero IV) with the configured key.
     */
    static CardKey diversifyKey(byte[] uid, int keyNo, CardKey configKey)
    {
        if (!keysDiversified)
        {
            return configKey;
        }
        byte[] block = new byte[16];
        // A UID longer than 15 bytes is cut to 15, and a shorter one leaves zeros before byte 15.
        // Only the low 8 bits of keyNo are kept.
        System.arraycopy(uid, 0, block, 0, Math.min(uid.length, 15));
        block[15] = (byte) keyNo;
        // The block is encrypted in place. With a zero IV, one CBC block is the same as plain AES
        // on that block, and the result becomes the new AES key.
        DesfireCard.aesEncryptCbc(new byte[16], configKey.getKeyBytes(), block, 0, 16);
        return new CardKey(CardKey.AES, block);
    }

    /** A lock is of this installation when its key and flags are those of one of its BeeLock records. */
    static boolean matchesKey(byte[] key, byte flags)
    {
        for (int i = 0; i < beeLockCount; i++)
        {
            RecordPair pair = getRecord(i);
            // Every record is parsed again on each call, and both the key bytes and the flags must
            // be equal.
            if (Arrays.equals(pair.first.getKeyA(), key) && pair.first.getFlags() == flags)
            {
                return true;
            }
        }
        return false;
    }

    /** A copy of BeeLock record i, so that changes made to it stay out of the loaded data. */
    private static RecordPair getRecord(int i)
    {
        return RecordPair.read(Arrays.copyOfRange(beeLockData, i * 212, i * 212 + 212));
    }

    /** Index of the BeeLock in BeeLocks.dat, -1 if it is not of this installation. */
    static int getBeeLockIndex(short beeLockId)
    {
        for (int i = 0; i < beeLockCount; i++)
        {
            // Ids are compared in record order, so if an id appears twice, the first record wins.
            if (getRecord(i).first.getBeeLockId() == beeLockId)
            {
                return i;
            }
        }
        return -1;
    }

    static RecordPair getBeeLock(short beeLockId)
    {
        int i = getBeeLockIndex(beeLockId);
        return (i >= 0) ? getRecord(i) : null;
    }

    static String getBeeLockLabel(short beeLockId)
    {
        RecordPair pair = getBeeLock(beeLockId);
        return (pair != null) ? pair.getName() : null;
    }

    static String getBeeLockName(short beeLockId)
    {
        // For id 42 this gives "BL0042", which getBeeLockFile also uses for the file names.
        return String.format("BL%04d", beeLockId);
    }

    /** Event files are named "BLnnnn" + ext in beeLockDir. */
    static File getBeeLockFile(short beeLockId, String ext)
    {
        return new File(beeLockDir, getBeeLockName(beeLockId) + ext);
    }

    static String getGroupName(short groupId)
    {
        for (int i = 0; i < groupIds.length; i++)
        {
            if (groupIds[i] == groupId)
            {
                return groupNames[i];
            }
        }
        // An unknown group gives "" here, whereas getUserName gives null for an unknown user.
        return "";
    }

    /** User number of a badge, 0 if the badge is not in the installation. */
    static int findUserSlot(long badgeCode)
    {
        if (userData != null)
        {
            ByteBuffer b = ByteUtils.wrap(userData);
            for (int i = 0; i < userData.length / 60; i++)
            {
                // The badge code is the little-endian long at the start of each 60-byte record.
                // The first record that matches gives the user number, as an unsigned 16-bit
                // value.
                if (b.getLong(i * 60) == badgeCode)
                {
                    return getUser(i).getCode() & 0xFFFF;
                }
            }
        }
        return 0;
    }

    static String getUserName(int userSlot)
    {
        if (userData != null)
        {
            for (int i = 0; i < userData.length / 60; i++)
            {
                InfoRecord user = getUser(i);
                if ((user.getCode() & 0xFFFF) == userSlot)
                {
                    return user.getLabel();
                }
            }
        }
        return null;
    }

    private static InfoRecord getUser(int i)
    {
        // This skips the 8-byte badge code, and the remaining 52 bytes are the InfoRecord.
        return InfoRecord.parse(Arrays.copyOfRange(userData, i * 60 + 8, i * 60 + 60));
    }
}

/*
 * Holds one reader configuration and moves it to and from XML. It covers LED behaviour, badge UID
 * use, and where to read data on MIFARE and DESFire badges. writeXml emits one child tag per field
 * and encrypts the two key strings through BeeLockManager.textCipher. readXml parses the same tags
 * back and decrypts the keys only when the Version tag is 2 or higher. copyFrom, the copy
 * constructor and sameAs each list the fields by hand, so a new field must be added to each of
 * them.
 */
package smart6000;

import app.core.ByteUtils;

import java.io.IOException;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

class Config
{
    /**
     * Channels are stored as separate ints. toRgb puts red in the low byte and blue in bits 16 to
     * 23, while toArgb puts red in the high byte with full alpha, so the two packed forms are not
     * interchangeable.
     */
    class Color
    {
        int red;
        int green;
        int blue;

        void setRgb(int rgb)
        {
            // Example: 0x00332211 gives red 0x11, green 0x22 and blue 0x33.
            red = rgb & 0xFF;
            green = (rgb >> 8) & 0xFF;
            blue = (rgb >> 16) & 0xFF;
        }

        int toRgb()
        {
            return (red & 0xFF) | ((green & 0xFF) << 8) | ((blue & 0xFF) << 16);
        }

        int toArgb()
        {
            // Example: red 0x11, green 0x22 and blue 0x33 give 0xFF112233.
            return 0xFF000000 | (red << 16) | (green << 8) | blue;
        }
    }

    /**
     * Set from the Version tag during parsing, and it decides whether the key tags are decrypted.
     * writeXml always writes 3 instead of this field.
     */
    int     version;
    int     id;
    /**
     * Holds a time in seconds. readXml refreshes it when it migrates the communication mode.
     */
    int     modified;
    String  name;
    boolean ledFollowReader;
    int     ledMode;
    int     ledSpeed;
    Color   ledColor1;
    Color   ledColor2;
    boolean badgeUid;
    boolean mifareData;
    int     mifareSector;
    String  mifareKey;
    int     mifareOffset;
    int     mifareBytes;
    int     mifareDataType;
    boolean desfireData;
    int     desfireAppId;
    int     desfireFile;
    int     desfireOffset;
    int     desfireBytes;
    int     desfireDataType;
    byte    desfireKeyNb;
    String  desfireKey;
    byte    desfireKeyType;
    byte    desfireModeCom;
    int     desfireAesVersion;
    boolean resetBadge;

    /**
     * These defaults stay in place for any tag missing from the XML: LED speed 3, MIFARE sector 1,
     * and 4 for both byte counts.
     */
    Config()
    {
        version = 1;
        ledSpeed = 3;
        ledColor1 = new Color();
        ledColor2 = new Color();
        mifareSector = 1;
        mifareBytes = 4;
        desfireBytes = 4;
    }

    /**
     * Applies the defaults first, then overwrites every copied field. version keeps its default of
     * 1 because copyFrom does not copy it.
     */
    Config(Config config)
    {
        this();
        copyFrom(config);
    }

    private void writeTag(XmlSerializer  serializer, String tag, String text) throws IOException
    {
        serializer.startTag(null, tag);
        // A null value becomes an empty element, so the tag is always present.
        serializer.text((text != null) ? text : "");
        serializer.endTag(null, tag);
    }

    void copyFrom(Config rhs)
    {
        id = rhs.id;
        modified = rhs.modified;
        name = rhs.name;
        ledFollowReader = rhs.ledFollowReader;
        ledMode = rhs.ledMode;
        ledSpeed = rhs.ledSpeed;
        // Colours pass through toRgb and setRgb, so this object keeps its own Color instances
        // rather than sharing those of rhs.
        ledColor1.setRgb(rhs.ledColor1.toRgb());
        ledColor2.setRgb(rhs.ledColor2.toRgb());
        badgeUid = rhs.badgeUid;
        mifareData = rhs.mifareData;
        mifareSector = rhs.mifareSector;
        mifareKey = rhs.mifareKey;
        mifareOffset = rhs.mifareOffset;
        mifareBytes = rhs.mifareBytes;
        mifareDataType = rhs.mifareDataType;
        desfireData = rhs.desfireData;
        desfireAppId = rhs.desfireAppId;
        desfireKeyNb = rhs.desfireKeyNb;
        desfireKey = rhs.desfireKey;
        desfireFile = rhs.desfireFile;
        desfireOffset = rhs.desfireOffset;
        desfireBytes = rhs.desfireBytes;
        desfireDataType = rhs.desfireDataType;
        desfireKeyType = rhs.desfireKeyType;
        desfireModeCom = rhs.desfireModeCom;
        desfireAesVersion = rhs.desfireAesVersion;
        resetBadge = rhs.resetBadge;
    }

    /**
     * Version is written as 3, not from the field, so a saved file always tells readXml that its
     * keys are encrypted. An IOException is only printed, and the element may be left partly
     * written.
     */
    void writeXml(XmlSerializer serializer)
    {
        try
        {
            serializer.startTag(null, "Config");
            writeTag(serializer, "Version", Integer.toString(3));
            writeTag(serializer, "ID", Integer.toString(id));
            writeTag(serializer, "Modified", Integer.toString(modified));
            writeTag(serializer, "Name", name);
            writeTag(serializer, "LedFollowRdr", Boolean.toString(ledFollowReader));
            writeTag(serializer, "LedMode", Integer.toString(ledMode));
            writeTag(serializer, "LedColor1", Integer.toHexString(ledColor1.toRgb()));
            writeTag(serializer, "LedColor2", Integer.toHexString(ledColor2.toRgb()));
            writeTag(serializer, "LedSpeed", Integer.toString(ledSpeed));
            writeTag(serializer, "BadgeUID", Boolean.toString(badgeUid));
            writeTag(serializer, "MifareData", Boolean.toString(mifareData));
            writeTag(serializer, "MifareSector", Integer.toString(mifareSector));
            writeTag(serializer, "MifareKey", BeeLockManager.textCipher.encryptText(mifareKey));
            writeTag(serializer, "MifareOffset", Integer.toString(mifareOffset));
            writeTag(serializer, "MifareBytes", Integer.toString(mifareBytes));
            writeTag(serializer, "MifareDataType", Integer.toString(mifareDataType));
            writeTag(serializer, "DesfireData", Boolean.toString(desfireData));
            writeTag(serializer, "DesfireAppID", Integer.toString(desfireAppId));
            writeTag(serializer, "DesfireKeyNb", Integer.toString(desfireKeyNb));
            writeTag(serializer, "DesfireKey", BeeLockManager.textCipher.encryptText(desfireKey));
            writeTag(serializer, "DesfireFile", Integer.toString(desfireFile));
            writeTag(serializer, "DesfireOffset", Integer.toString(desfireOffset));
            writeTag(serializer, "DesfireBytes", Integer.toString(desfireBytes));
            writeTag(serializer, "DesfireDataType", Integer.toString(desfireDataType));
            writeTag(serializer, "DesfireKeyType", Integer.toString(desfireKeyType));
            writeTag(serializer, "DesfireModeCom", Integer.toString(desfireModeCom));
            writeTag(serializer, "DesfireAesVersion", Integer.toString(desfireAesVersion));
            serializer.endTag(null, "Config");
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Compares only the settings that shape reader behaviour. id, modified, name, version and
     * resetBadge are ignored, so configs that differ only in these count as the same.
     */
    boolean sameAs(Config rhs)
    {
        if((ledFollowReader != rhs.ledFollowReader) ||
            (ledMode != rhs.ledMode) ||
            (ledSpeed != rhs.ledSpeed) ||
            (ledColor1.toRgb() != rhs.ledColor1.toRgb()) ||
            (ledColor2.toRgb() != rhs.ledColor2.toRgb()))
        {
            return false;
        }
        if(badgeUid != rhs.badgeUid)
        {
            return false;
        }
        if((mifareData != rhs.mifareData) ||
           (mifareSector != rhs.mifareSector) ||
           (!Objects.equals(mifareKey, rhs.mifareKey)) ||
           (mifareOffset != rhs.mifareOffset) ||
           (mifareBytes != rhs.mifareBytes) ||
           (mifareDataType != rhs.mifareDataType))
        {
            return false;
        }
        if((desfireData != rhs.desfireData) ||
            (desfireAppId != rhs.desfireAppId) ||
            (desfireKeyNb != rhs.desfireKeyNb) ||
            (desfireFile != rhs.desfireFile) ||
            (!Objects.equals(desfireKey, rhs.desfireKey)) ||
            (desfireOffset != rhs.desfireOffset) ||
            (desfireBytes != rhs.desfireBytes) ||
            (desfireDataType != rhs.desfireDataType) ||
            (desfireKeyType != rhs.desfireKeyType) ||
            (desfireModeCom != rhs.desfireModeCom) ||
            (desfireAesVersion != rhs.desfireAesVersion))
        {
            return false;
        }
        return true;
    }

    /**
     * The parser must already be past the Config start tag: nextText on an element that has
     * children throws, which ends parsing with false. Returns true at the closing Config tag. An
     * exception, such as a non-numeric value, or the end of the document returns false, and any
     * fields already set stay changed.
     */
    boolean readXml(XmlPullParser parser)
    {
        int     event;
        String  tag;
        boolean modeChanged = false;

        try
        {
            while((event = parser.next()) != XmlPullParser.END_DOCUMENT)
            {
                if(event == XmlPullParser.START_TAG)
                {
                    tag = parser.getName();
                    String text = parser.nextText();

                    // Unknown tags are read and ignored. Order matters for the keys: Version must
                    // come before MifareKey and DesfireKey, as writeXml emits it. Otherwise a key
                    // is taken as plain text whenever the current version is below 2.
                    switch(tag)
                    {
                        case "Version":
                            version = Integer.parseInt(text);
                            break;

                        case "ID":
                            id = Integer.parseInt(text);
                            break;

                        case "Modified":
                            modified = Integer.parseInt(text);
                            break;

                        case "Name":
                            name = text;
                            break;

                        case "LedFollowRdr":
                            ledFollowReader = Boolean.parseBoolean(text);
                            break;

                        case "LedMode":
                            ledMode = Integer.parseInt(text);
                            break;

                        case "LedColor1":
                            // The value is hex, as writeXml writes it: "332211" gives red 0x11,
                            // green 0x22 and blue 0x33.
                            ledColor1.setRgb(Integer.parseInt(text, 16));
                            break;

                        case "LedColor2":
                            ledColor2.setRgb(Integer.parseInt(text, 16));
                            break;

                        case "LedSpeed":
                            ledSpeed = Integer.parseInt(text);
                            break;

                        case "BadgeUID":
                            badgeUid = Boolean.parseBoolean(text);
                            break;

                        case "MifareData":
                            mifareData = Boolean.parseBoolean(text);
                            break;

                        case "MifareSector":
                            mifareSector = Integer.parseInt(text);
                            break;

                        case "MifareKey":
                            mifareKey = (version >= 2) ? BeeLockManager.textCipher.decryptText(text) : text;
                            break;

                        case "MifareOffset":
                            mifareOffset = Integer.parseInt(text);
                            break;

                        case "MifareBytes":
                            mifareBytes = Integer.parseInt(text);
                            break;

                        case "MifareDataType":
                            mifareDataType = Integer.parseInt(text);
                            break;

                        case "DesfireData":
                            desfireData = Boolean.parseBoolean(text);
                            break;

                        case "DesfireAppID":
                            desfireAppId = Integer.parseInt(text);
                            break;

                        case "DesfireKeyNb":
                            desfireKeyNb = (byte)Integer.parseInt(text);
                            break;

                        case "DesfireKey":
                            desfireKey = (version >= 2) ? BeeLockManager.textCipher.decryptText(text) : text;
                            break;

                        case "DesfireFile":
                            desfireFile = Integer.parseInt(text);
                            break;

                        case "DesfireOffset":
                            desfireOffset = Integer.parseInt(text);
                            break;

                        case "DesfireBytes":
                            desfireBytes = Integer.parseInt(text);
                            break;

                        case "DesfireDataType":
                            desfireDataType = Integer.parseInt(text);
                            break;

                        case "DesfireKeyType":
                            desfireKeyType = (byte)Integer.parseInt(text);
                            break;

                        case "DesfireModeCom":
                            desfireModeCom = (byte)Integer.parseInt(text);
                            // Mode 3 is rewritten to 2, and the change is remembered so that
                            // modified is refreshed once the element ends.
                            if(desfireModeCom == 3)
                            {
                                desfireModeCom = 2;
                                modeChanged = true;
                            }
                            break;

                        case "DesfireAesVersion":
                            desfireAesVersion = Integer.parseInt(text);
                            break;

                    }
                }
                else if(event == XmlPullParser.END_TAG)
                {
                    if(parser.getName().equals("Config"))
                    {
                        if(modeChanged)
                        {
                            modified = ByteUtils.getTimeSeconds();
                        }
                        return true;
                    }
                }
            }
            // The document ended without a closing Config tag.
            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
}

/*
 * Drives a contactless card over IsoDep by wrapping one-byte commands in APDUs, splitting long
 * commands and collecting continuation frames marked 0xaf. authenticate runs a challenge exchange
 * that sets the shared session key, key number and secure flag; while secure is set, commands and
 * responses are MACed with CMAC chained through the shared iv. The iv also chains every AES
 * encryption and decryption, so crypto calls must happen in the same order as the card's. Call
 * connect before selectApplication. Card errors are stored in status and read with takeStatus.
 */
package app.core;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesfireCard {
    /**
     * Last error: a card status other than 0 and 0xaf, 0xff for a lost tag or 0xca for other I/O
     * failures; cleared only by takeStatus.
     */
    private byte status;
    /**
     * secure becomes true only after an AES authentication; connected is set by connect and
     * cleared by disconnect.
     */
    private boolean connected, secure;
    /**
     * Chaining value shared by cmac, encryptIv and decryptIv; each operation overwrites it with
     * its last ciphertext block, and authentication resets it to zeros.
     */
    private byte[] iv = new byte[16];
    private CardKey session;
    /**
     * -1 while unauthenticated; changeKey compares against it to choose the frame layout.
     */
    private int authKeyNo;
    protected IsoDep isoDep;
    /**
     * Largest native command, command byte included, sent in one frame; transceive splits longer
     * ones.
     */
    protected int maxFrameSize = 0x37;

    /**
     * Filled by getFileSettings; size, count and maxCount stay 0 for types that do not carry them.
     */
    public class FileSettings {
        public byte type;
        public byte commSettings;
        public short accessRights;
        public int size, count, maxCount;
        @Override
        public String toString() {
            switch (type) {
                case 0:  return String.format("Data %db", size);
                case 1:  return String.format("BckData %db", size);
                case 2:  return "Value file";
                case 3:  return String.format("LinRec %db %d/%d", size, count, maxCount);
                case 4:  return String.format("CycRec %db %d/%d", size, count, maxCount);
                default: return "Unknown";
            }
        }
    }

    public DesfireCard(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    /**
     * Appends zeros until the bytes after offset fill whole blocks, e.g. 23 bytes, offset 2, block
     * 16: 21 becomes 32, so 11 zeros are added.
     */
    private void padToBlock(ByteArrayOutputStream b, int offset, int blockLength) {
        while ((b.size() - offset) % blockLength != 0) b.write(0);
    }

    /**
     * Sends command, file number, and 3-byte little-endian offset and length, then keeps sending
     * 0xaf while the card answers 0xaf, concatenating every payload without its status byte.
     * Trailing MAC or CRC bytes stay in the result.
     */
    private byte[] transceiveFramed(byte command,
                                    int fileNo, int offset, int length)
    {
        byte[] frame = new byte[] { command, (byte)fileNo,
                (byte)offset, (byte)(offset >>> 8), (byte)(offset >>> 16),
                (byte)length, (byte)(length >>> 8), (byte)(length >>> 16)};
        // The MAC bytes are not sent; the call only advances the shared iv over the command.
        if (secure) computeMac(frame, 0, 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i=0; ; i++) {
            if (i == 1) frame = new byte[]{(byte) 0xaf};
            byte[] response = transceive(frame);
            // Any other status aborts with null and drops data already collected.
            if (response[0] != 0 && response[0] != (byte) 0xaf) return null;
            out.write(response, 1, response.length-1);
            if (response[0] != (byte) 0xaf)
                return out.toByteArray();
        }
    }

    /**
     * Checks only the status byte; no MAC is verified, so iv is not advanced.
     */
    private boolean isSuccess(byte[] frame) {
        return transceive(frame)[0] == 0;
    }

    public static void xorInto(byte[] a, int dstOffset, byte[] b, int blockLength) {
        for (int i=0; i<blockLength; i++) a[dstOffset+i] ^= b[i];
    }

    /**
     * Returns a new array rotated by one byte, e.g. [1,2,3] becomes [2,3,1].
     */
    private byte[] rotateLeft(byte[] a) {
        byte[] r = new byte[a.length];
        System.arraycopy(a, 1, r, 0, a.length-1);
        r[a.length-1] = a[0];
        return r;
    }

    /**
     * The CRC covers everything already written, command header included, and is appended as 4
     * little-endian bytes.
     */
    private void appendCrc(ExposedByteStream b) throws IOException {
        int crc32 = crc32(b.getBuffer(), 0, b.size());
        b.writeLittleEndian(crc32, 4);
    }

    /**
     * Clears session state first, so any failure leaves the object unauthenticated. The card
     * answers the first frame with 0xaf and its encrypted challenge; a fresh challenge of the same
     * length plus the card's challenge rotated left is enciphered and sent after 0xaf, and the
     * card's reply must decrypt to our challenge rotated left.
     */
    private boolean authenticatePhase1(byte command, int keyNo, CardKey cardKey) {
        Arrays.fill(iv, (byte) 0);
        session = null;
        authKeyNo = -1;
        secure = false;

        byte[] response = transceive(new byte[] { command, (byte)keyNo });
        if (response[0] != (byte)0xaf) {
            return false;
        }

        byte[] encRndB = Arrays.copyOfRange(response, 1, response.length);
        // Decrypts in place, so encRndB then holds the card's plain challenge; for AES the iv now
        // holds the card's last ciphertext block, which the following encryption chains from.
        decryptResponse(cardKey, encRndB, 0, encRndB.length);
        byte[] rndA = new byte[response.length-1];
        new SecureRandom().nextBytes(rndA);

        byte[] tmp = new byte[(response.length-1)*2];
        System.arraycopy(rndA, 0, tmp, 0, rndA.length);
        System.arraycopy(rotateLeft(encRndB), 0, tmp, rndA.length, rndA.length);
        byte[] encRndAB = tmp.clone();

        if (cardKey.getKeyType() == CardKey.AES) {
            encryptIv(cardKey.getKeyBytes(), encRndAB, 0, encRndAB.length);
        } else {
            // DES frames go through desDecryptEcb, which chains each block with the previous
            // output.
            desDecryptEcb(cardKey.getKeyBytes(), encRndAB, 0, encRndAB.length);
        }

        tmp = new byte[encRndAB.length+1];
        tmp[0] = (byte)0xaf;
        System.arraycopy(encRndAB, 0, tmp, 1, encRndAB.length);
        response = transceive(tmp);
        if (response[0] != 0) {
            return false;
        }

        byte[] rotatedRndA = Arrays.copyOfRange(response, 1, response.length);
        // For AES the iv now holds the last block just sent, so this decryption chains on it.
        decryptResponse(cardKey, rotatedRndA, 0, rotatedRndA.length);

        if (!Arrays.equals(rotateLeft(rndA), rotatedRndA)) {
            return false;
        }

        // The session key is built from parts of both challenges; secure stays false after the DES
        // command 0x0a, so no MACs are used then.
        session = CardKey.fromParts(cardKey.getKeyType(), rndA, encRndB);
        authKeyNo = keyNo;
        secure = (command != (byte)0x0a);
        // The first MAC after authentication starts from a zero iv.
        Arrays.fill(iv, (byte) 0);

        return true;
    }

    /**
     * Builds 0xc4, key number, 16 new-key bytes, version, a CRC over those bytes, and a CRC over
     * the new key alone, pads after the 2-byte header and AES-encrypts with the session key.
     * Example: 2+16+1+4+4 = 27 bytes, 25 after the header padded to 32. Needs a prior
     * authentication, since session must be set.
     */
    private boolean changeOtherKey(int keyNo, CardKey cardKey) throws IOException {
        ExposedByteStream stream = new ExposedByteStream();
        stream.write(0xc4); stream.write(keyNo);
        byte[] x = new byte[16];
        xorInto(x, 0, cardKey.getKeyBytes(), 16);
        stream.write(x, 0, 16); stream.write(cardKey.getKeyVersion());
        int crc32OfCmd = crc32(stream.getBuffer(), 0, stream.size());
        stream.writeLittleEndian(crc32OfCmd, 4);
        int crc32 = crc32(cardKey.getKeyBytes(), 0, 16);
        stream.writeLittleEndian(crc32, 4);
        padToBlock(stream, 2, 16);
        byte[] frame = stream.toByteArray();
        encryptIv(session.getKeyBytes(), frame, 2, frame.length-2);
        byte[] response = transceive(frame);
        return response[0] == 0 && verifyMac(response);
    }

    /**
     * Treats the last 8 bytes as the MAC and recomputes it over everything before them, status
     * byte first as transceive places it; this also advances iv. Responses shorter than 9 bytes
     * fail.
     */
    private boolean verifyMac(byte[] response) {
        if (response.length < 9) return false;
        byte[] mac = computeMac(response, 0, response.length - 8);
        return equalsRange(response, response.length - 8, mac, 0, 8);
    }

    private boolean equalsRange(byte[] a, int offsetA, byte[] b, int offsetB, int length)
    {
        // A range running past either array counts as unequal instead of throwing.
        if (offsetA + length > a.length || offsetB + length > b.length) return false;
        for (int i = 0; i < length; i++)
            if (a[offsetA + i] != b[offsetB + i]) return false;
        return true;
    }

    /**
     * The returned array is the shared iv itself, so its contents change with the next crypto
     * call.
     */
    private byte[] computeMac(byte[] data, int offset, int length) { return cmac(data, offset, length, session, iv); }

    /**
     * Copies the message, then pads it with 0x80 and zeros and XORs the last block with subkey 2
     * when it is not block-aligned, or XORs the last block with subkey 1 when it is. It then
     * CBC-encrypts the whole buffer. Example: 21 bytes with 16-byte blocks become 32, with subkey
     * 2 applied to bytes 16..31. The result is the iv array, which holds the last ciphertext
     * block.
     */
    public static byte[] cmac(byte[] message, int offset, int length, CardKey cardKey, byte[] iv) {
        ExposedByteStream macBuffer = new ExposedByteStream();
        macBuffer.write(message, offset, length);

        int blockLength = cardKey.getBlockSize();
        if (macBuffer.size() % blockLength != 0) {
            macBuffer.write(0x80);
            while (macBuffer.size() % blockLength != 0) macBuffer.write(0);
            xorInto(macBuffer.getBuffer(), macBuffer.size() - blockLength,
                    cardKey.getSubKey2(), blockLength);
        } else {
            xorInto(macBuffer.getBuffer(), macBuffer.size() - blockLength,
                    cardKey.getSubKey1(), blockLength);
        }

        byte[] paddedMessage = macBuffer.toByteArray();
        aesEncryptCbc(iv, cardKey.getKeyBytes(), paddedMessage, 0, paddedMessage.length);

        return iv;
    }

    /**
     * end is an exclusive index, not a length; the value is the bitwise complement of CRC32's
     * result.
     */
    private int crc32(byte[] data, int offset, int end) {
        CRC32 crc32 = new CRC32();
        for (int i=offset; i<end; i++) crc32.update(data[i]);
        return (int)~crc32.getValue();
    }

    /**
     * Byte-wise CRC starting from 0x6363; only the low 16 bits are returned.
     */
    private int crc16(byte[] data) {
        int crc16 = 0x6363;
        for (int i=0; i<data.length; i++) {
            int val = ((data[i] & 0xff) ^ (crc16 & 0xff)) & 0xff;
            int val2 = (val ^ (val << 4)) & 0xff;
            crc16 = (crc16 >>> 8) ^ (val2 << 8) ^ (val2 << 3) ^ (val2 >>> 4);
        }
        return crc16 & 0xffff;
    }

    private boolean createFile(byte command,
                               byte fileNo, byte commMode, short accessRights, int fileSize)
    {
        // Command, file number, comm mode, 2-byte little-endian access rights and 3-byte
        // little-endian size.
        byte[] frame = new byte[] { command, fileNo, commMode,
                (byte)(accessRights & 0xff), (byte)((accessRights>>>8) & 0xff),
                (byte)(fileSize & 0xff),  (byte)((fileSize>>>8) & 0xff), (byte)((fileSize>>>16) & 0xff) };
        if (secure) computeMac(frame, 0, 8);

        byte[] response = transceive(frame);
        if (response[0] != 0) return false;
        if (secure) {
            return verifyMac(response);
        }
        return true;
    }

    private void decryptIv(byte[] cardKey, byte[] payload, int offset, int length) {
        aesDecryptCbc(iv, cardKey, payload, offset, length);
    }

    /**
     * The last ciphertext block is saved into iv before decrypting, because decryption overwrites
     * payload in place. length must be a multiple of 16; failures are printed and leave payload
     * unchanged.
     */
    public static void aesDecryptCbc(byte[] iv, byte[] cardKey, byte[] payload, int offset, int length) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/nopadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cardKey, "AES"),
                    new IvParameterSpec(iv));
            System.arraycopy(payload, offset+length-16, iv, 0, 16);
            cipher.doFinal(payload, offset, length, payload, offset);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decrypts 8-byte blocks with triple DES, XORing each block with the previous block's output
     * before decrypting it. It does not touch iv and, like the AES helpers, only prints failures.
     */
    private static void desDecryptEcb(byte[] cardKey, byte[] payload,
                                      int offset, int length)
    {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding", "BC");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cardKey, "DESede"));
            for (int i=0; i < length; i += 8) {
                if (i > 0)
                    for (int j=0; j<8; j++)
                        payload[offset+i+j] ^= payload[offset+i+j-8];
                cipher.doFinal(payload, offset+i, 8, payload, offset+i);
            }
        } catch (GeneralSecurityException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Key types other than DES and AES leave the payload unchanged.
     */
    private void decryptResponse(CardKey cardKey, byte[] payload, int offset, int length) {
        switch (cardKey.getKeyType()) {
            case CardKey.DES:
                desDecryptEcb(cardKey.getKeyBytes(), payload, offset, length);
                break;
            case CardKey.AES:
                decryptIv(cardKey.getKeyBytes(), payload, offset, length);
                break;
        }
    }

    private void encryptIv(byte[] cardKey, byte[] payload, int offset, int length) {
        aesEncryptCbc(iv, cardKey, payload, offset, length);
    }

    /**
     * Encrypts in place, then copies the last ciphertext block into iv so the next call chains on
     * it; length must be a positive multiple of 16.
     */
    public static void aesEncryptCbc(byte[] iv, byte[] cardKey, byte[] payload, int offset, int length) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/nopadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cardKey, "AES"),
                    new IvParameterSpec(iv));
            cipher.doFinal(payload, offset, length, payload, offset);
            System.arraycopy(payload, offset+length-16, iv, 0, 16);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When secure, the request's MAC only advances iv; the response's trailing 8-byte MAC is
     * verified and stripped.
     */
    public byte[] getFileIds() {
        byte[] frame = new byte[] { (byte)0x6f };
        if (secure) {
            computeMac(frame, 0, 1);
        }
        byte[] response = transceive(frame);
        if (response[0] != 0) return null;
        else if (secure) {
            if (!verifyMac(response)) return null;
            return Arrays.copyOfRange(response, 1, response.length-8);
        } else return Arrays.copyOfRange(response, 1, response.length);
    }

    /**
     * Returns raw bytes with any MAC or CRC left in place and unverified.
     */
    public byte[] readRecords(int fileNo, int offset, int length) {
        return transceiveFramed((byte)0xbb, fileNo, offset, length);
    }

    /**
     * Sent without a MAC, so iv does not move even when secure. Sizes and counts are 3-byte
     * little-endian; unknown types return only the common fields.
     */
    public FileSettings getFileSettings(byte fileNo) {
        byte[] response = transceive(new byte[] { (byte)0xf5, fileNo });
        if (response[0] != 0) return null;
        if (response.length < 5) return null;
        FileSettings fileSettings = new FileSettings();
        int off = 1;
        fileSettings.type         = response[off++];
        fileSettings.commSettings = response[off++];
        fileSettings.accessRights = (short)(((response[off++] & 0xff)) | ((response[off++] & 0xff) << 8));
        switch (fileSettings.type) {
            case 0:
            case 1:
                if (response.length < off + 3) return null;
                fileSettings.size = (((response[off++] & 0xff)) |
                        (((response[off++] & 0xff)) << 8) |
                        (((response[off++] & 0xff)) << 16));
                break;
            case 2:
                break;
            case 3:
            case 4:
                if (response.length < off + 9) return null;
                fileSettings.size     = (((response[off++] & 0xff)) |
                        (((response[off++] & 0xff)) << 8) |
                        (((response[off++] & 0xff)) << 16));
                fileSettings.maxCount = (((response[off++] & 0xff)) |
                        (((response[off++] & 0xff)) << 8) |
                        (((response[off++] & 0xff)) << 16));
                fileSettings.count    = (((response[off++] & 0xff)) |
                        (((response[off++] & 0xff)) << 8) |
                        (((response[off++] & 0xff)) << 16));
                break;
        }
        return fileSettings;
    }

    /**
     * 3-byte little-endian size, e.g. status 00 followed by 00 10 00 gives 0x1000 = 4096; -1 on
     * error.
     */
    public int getFreeMemory() {
        byte[] response = transceive(new byte[] { 0x6e  });
        if (response[0] != 0) return -1;
        if (response.length < 4) return -1;
        return ((response[3] & 0xff) << 16) + ((response[2] & 0xff) << 8) + ((response[1] & 0xff)) ;
    }

    /**
     * Read-and-clear, so each error is reported once.
     */
    public byte takeStatus() {
        byte res = status;
        status = 0;
        return res;
    }

    /**
     * The version is read in three frames; all three must be fetched before the card accepts
     * another command, and any unexpected status yields "".
     */
    public String getCardType() {
        byte[] x = new byte[] {0x60}, version = transceive(x);
        if (version[0] != (byte)0xaf) return "";
        x[0] = (byte)0xaf;
        byte[] y = transceive(x);
        if (y[0] != (byte)0xaf) return "";
        y = transceive(x);
        if (y[0] != 0) return "";
        if (version.length < 5) return "";
        // the type is taken from the first response frame
        switch(version[4]) {
            case 0x33: return "EV3";
            case 0x12: return "EV2";
            case 0x01: return "EV1";
            case 0x00: return "";
            default:   return "???";
        }
    }

    public byte[] getUid() {
        return isoDep.getTag().getId();
    }

    public boolean isTagConnected() {
        return isoDep != null && isoDep.isConnected();
    }

    /**
     * With commMode 0 the data is plain; when secure, an 8-byte MAC must follow exactly length
     * bytes. Any other commMode is treated as encrypted: everything is decrypted with the session
     * key and the CRC read at index length must match. Both checks cover the data plus one zero
     * byte.
     */
    public byte[] readFileData(int fileNo, int offset, int length, int commMode)
    {
        byte[] data = transceiveFramed((byte) 0xbd, fileNo, offset, length);
        if (data == null) return null;
        // MAC and CRC cover the data followed by a zero status byte
        byte[] dataAndStatus = new byte[length+1];
        if (commMode == 0) {
            if (secure) {
                if (data.length != length+8) return null;
                System.arraycopy(data, 0, dataAndStatus, 0, length);
                dataAndStatus[length] = 0;
                byte[] mac = computeMac(dataAndStatus, 0, length+1);
                if (!equalsRange(data, length, mac, 0, 8)) return null;
                return Arrays.copyOf(data, length);
            }
            return data;
        } else {
            if (length < 0 || data.length < length + 4) return null;
            // data.length must be a multiple of 16 for the decryption to succeed.
            decryptIv(session.getKeyBytes(), data, 0, data.length);
            int crc32 = ByteUtils.wrap(data).getInt(length);
            System.arraycopy(data, 0, dataAndStatus, 0, length);
            int crc32ofData = crc32(dataAndStatus, 0, length+1);
            return (crc32ofData == crc32) ? Arrays.copyOfRange(data, 0, length) : null;
        }
    }

    public boolean selectApplication(int appId) {
        if (!connected) return false;
        // Selecting ends the authentication on the card, so no MAC follows.
        secure = false;
        // The 24-bit id is sent low byte first, e.g. 0x123456 gives 5a 56 34 12.
        int hi = (appId >>> 16), mid = (appId >>> 8), lo = appId;
        byte[] frame = new byte[] { 0x5a,
                (byte)lo,  (byte)mid, (byte)hi };
        return isSuccess(frame);
    }

    protected void setStatus(byte status) { this.status = status; }

    /**
     * Commands longer than maxFrameSize are sent as a first frame of maxFrameSize bytes, then as
     * 0xaf frames carrying up to maxFrameSize-1 further bytes each, while the card keeps answering
     * 0xaf. Example with 55 and 120 bytes: bytes 0..54, then 55..108, then 109..119.
     */
    protected byte[] transceive(byte[] in) {
        if (in.length > maxFrameSize) {
            byte[] response = transceive(Arrays.copyOf(in, maxFrameSize));
            int off = maxFrameSize;
            while (response[0] == (byte)0xaf && off < in.length) {
                // The copy starts one byte early so that slot can be overwritten with 0xaf without
                // losing data.
                byte[] chunk = Arrays.copyOfRange(in, off - 1,
                        (in.length-off>maxFrameSize-1)? maxFrameSize+off-1 : in.length);
                chunk[0] = (byte)0xaf;
                response = transceive(chunk);
                off += (maxFrameSize-1);
            }
            return response;
        }

        byte dataLength = (byte)(in.length - 1);
        // Layout: 0x90, command, 00, 00, then length, data and a trailing 00 when there is data;
        // without data the frame is 5 bytes.
        byte[] frame = new byte[((dataLength>0)? (dataLength + 1 + 4) : (4)) + 1];
        frame[0] = (byte)0x90;
        frame[1] = in[0];
        frame[2] = 0x00;
        frame[3] = 0x00;
        if (dataLength > 0) {
            frame[4] = dataLength;
            System.arraycopy(in, 1, frame, 5, dataLength);
            frame[5+dataLength] = 0x00;
        } else {
            frame[4] = 0x00;
        }

        byte[] response;
        try {
            response = isoDep.transceive(frame);
            // Responses not ending in 0x91 and a status are returned unchanged.
            if (response.length < 2 || response[response.length-2] != (byte)0x91) {
                return response;
            }
            // Moves the trailing status byte to the front, e.g. AA BB 91 00 becomes 00 AA BB.
            byte[] result = new byte[response.length-1];
            System.arraycopy(response, 0, result, 1, response.length-2);
            result[0] = response[response.length-1];
            if (result[0] != 0 && result[0] != (byte)0xaf) {
                setStatus(result[0]);
            }
            return result;
        } catch (TagLostException ex) {
            // Failures become a one-byte response, so callers see a non-zero status and never an
            // exception.
            setStatus((byte)0xff);
            return new byte[] { (byte)0xff };
        } catch (IOException ex) {
            setStatus((byte)0xca);
            return new byte[] { (byte)0xca };
        }
    }

    public boolean sendAndCheck(int fileNo, int offset, byte[] data, byte commMode) {
        return writeFileData(fileNo, offset, data, commMode)[0] == 0;
    }

    /**
     * Header: 0x3d, file number, and 3-byte little-endian offset and length, then the data. A
     * failed MAC check is reported by setting the response status to 0x1e. Modes other than 0 and
     * 3 are sent plain and unchecked.
     */
    public byte[] writeFileData(int fileNo, int offset, byte[] data, byte commMode) {
        try {
            ExposedByteStream stream = new ExposedByteStream();
            stream.write(0x3d);
            stream.write(fileNo);
            stream.writeLittleEndian(offset, 3);
            stream.writeLittleEndian(data.length, 3);
            stream.write(data, 0, data.length);
            switch (commMode) {
                case 0: {
                    if (secure) computeMac(stream.getBuffer(), 0, stream.size());
                    byte[] response = transceive(stream.toByteArray());
                    if (secure && !verifyMac(response)) response[0] = 0x1e;
                    return response;
                }
                case 3: {
                    appendCrc(stream);
                    // CRC over header and data, then padding and encryption start after the 8-byte
                    // header, e.g. 10 data bytes: 22 bytes, 14 after the header padded to 16.
                    padToBlock(stream, 8, 16);
                    encryptIv(session.getKeyBytes(), stream.getBuffer(), 8, stream.size() - 8); // Command header is not encrypted
                }   // falls through
                default: {
                    byte[] response = transceive(stream.toByteArray());
                    if (commMode == 3 && !verifyMac(response)) response[0] = 0x1e;
                    return response;
                }
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public boolean authenticate(int keyNo, CardKey cardKey) {
        // Any non-AES key, including type -1, uses 0x0a and so gives a non-secure session.
        byte command = (cardKey.getKeyType() == CardKey.AES)?
                (byte)0xaa : (byte)0x0a;
        return authenticatePhase1(command, keyNo, cardKey);
    }

    public boolean changeKey(int newKeyNo, CardKey newCardKey) {
        try {
            // Changing the authenticated key sends the new key in full, its version for AES, and a
            // CRC32 over the frame when secure or else a CRC16 of the key. The frame is padded to
            // the new key's block size and enciphered with the session key, e.g. a 16-byte DES key
            // unsecured: 2+16+2 = 20, 18 after the header padded to 24. Only the status byte is
            // checked.
            if (newKeyNo == authKeyNo) {
                ExposedByteStream stream = new ExposedByteStream();
                stream.write(0xc4); stream.write(newKeyNo);
                stream.write(newCardKey.getKeyBytes(), 0, newCardKey.getKeyLength());
                if (newCardKey.getKeyType() == CardKey.AES) stream.write(newCardKey.getKeyVersion());
                if (secure) appendCrc(stream);
                else stream.writeLittleEndian(crc16(newCardKey.getKeyBytes()), 2);
                padToBlock(stream, 2, newCardKey.getBlockSize());
                byte[] frame = stream.toByteArray();
                if (session.getKeyType() == CardKey.DES) desDecryptEcb(session.getKeyBytes(), frame, 2, frame.length-2);
                else encryptIv(session.getKeyBytes(), frame, 2, frame.length-2);
                return isSuccess(frame);
            }

            return changeOtherKey(newKeyNo, newCardKey);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public boolean commitTransaction() {
        return isSuccess(new byte[] { (byte)0xc7 });
    }

    public boolean connect() {
        // Returns at once when already connected; a failed connect leaves connected false and the
        // exception is swallowed.
        if (connected) return true;
        try {
            if (isoDep != null) {
                isoDep.connect();
                connected = isoDep.isConnected();
                if (!connected) isoDep.close();
            }
        } catch (IOException ex) {}
        return connected;
    }

    public boolean createApplication(int appId,
                                     byte permMask, int numKeys, byte cryptoType)
    {
        // Crypto type sits in the top two bits of the key byte, e.g. type 2 with 3 keys gives
        // 0x83.
        int hi = (appId >>> 16), mid = (appId >>> 8), lo = appId, km = ((cryptoType << 6) | numKeys);
        return isSuccess(new byte[] { (byte)0xca,
                (byte)lo,  (byte)mid, (byte)hi,
                permMask,  (byte)km });
    }

    public boolean createDataFile(int fileNo,
                                  byte commMode, int ioPermission, int fileSize)
    {
        return createFile((byte)0xcd, (byte)fileNo, commMode,
                (short)ioPermission, fileSize);
    }

    public boolean deleteApplication(int appId) {
        int hi = (appId >>> 16), mid = (appId >>> 8), lo = appId;
        byte[] frame = new byte[] { (byte)0xda,
                (byte)lo,  (byte)mid, (byte)hi };
        return isSuccess(frame);
    }

    /**
     * If close throws, connected stays true.
     */
    public void disconnect() {
        if (connected) {
            try {
                isoDep.close();
                connected = false;
            } catch (IOException ex) {}
        }
    }

    // Sends command 0xfc with a longer timeout
    public boolean formatPicc() {
        // The original timeout is restored afterwards; transceive catches I/O failures, so the
        // restore line is reached.
        int timeout = isoDep.getTimeout();
        isoDep.setTimeout(5000);
        boolean r = isSuccess(new byte[] { (byte)0xfc });
        isoDep.setTimeout(timeout);
        return r;
    }

    public int[] getApplicationIds() {
        byte[] response = transceive(new byte[] { 0x6a });
        // The payload must split into 3-byte little-endian ids; an empty list gives an empty
        // array.
        if (response[0] != 0 || (response.length-1)%3 != 0) return null;
        int[] xs = new int[(response.length-1)/3];
        int off = 1;
        for (int i=0; i<xs.length; i++) {
            xs[i] = (((response[off++] & 0xff)) | (((response[off++] & 0xff)) << 8) | ((response[off++] & 0xff) << 16));
        }
        return xs;
    }

    public static class ExposedByteStream extends ByteArrayOutputStream {
        /**
         * The internal buffer may be longer than size(); only the first size() bytes are valid.
         */
        public byte[] getBuffer() { return buf; }
        /**
         * Writes length bytes low first, e.g. 0x012345 with 3 gives 45 23 01.
         */
        public void writeLittleEndian(int val, int length) throws IOException {
            while (length-- != 0) {
                write(val & 0xff);
                val >>>= 8;
            }
        }
        @Override
        public void write(byte[] a) throws IOException {
            for (int i=0; i<a.length; i++) write(a[i]);
        }
    }
}

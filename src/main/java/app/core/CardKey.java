/*
 * Holds DES or AES key material for card authentication and derives the two CMAC subkeys used to
 * MAC commands. The constructor expands an 8-byte DES key to 16 bytes and marks unsupported
 * lengths with type -1. fromParts assembles a session key from the two random challenges exchanged
 * during authentication and, for AES, immediately calls generateSubkeys so the key is ready for
 * MAC computation. getBlockSize picks 16 for AES and 8 otherwise, and that choice drives both
 * subkey length and padding elsewhere.
 */
package app.core;

import java.util.Arrays;

public class CardKey {
    public static final byte DES = 0, AES = 3;
    public static final CardKey NO_KEY = new CardKey(DES, new byte[8]);

    private byte[] keyBytes, subKey1, subKey2;
    private byte keyType;

    /**
     * An 8-byte DES key k becomes k||k (16 bytes); a 16-byte DES key whose two halves differ, or
     * any other length, gets type -1, as does an AES key that is not 16 bytes. Except in the
     * 8-byte case the caller's array is stored as given.
     */
    public CardKey(byte keyType, byte[] keyBytes) {
        this.keyType = keyType;
        switch (keyType) {
            case DES: switch (keyBytes.length) {
                case  8: {
                    byte[] tmp = new byte[16];
                    System.arraycopy(keyBytes, 0, tmp, 0, 8);
                    System.arraycopy(keyBytes, 0, tmp, 8, 8);
                    keyBytes = tmp;
                    break;
                }
                case 16: if (!Arrays.equals(Arrays.copyOfRange(keyBytes, 0, 8),
                        Arrays.copyOfRange(keyBytes, 8, 8+8))) this.keyType = (byte) -1;
                    break;
                default: this.keyType = (byte) -1;
            }
            break;
            case AES: if (keyBytes.length != 16) this.keyType = (byte) -1;
                break;
        }
        this.keyBytes = keyBytes;
    }

    /**
     * Shifts the whole array left by one bit as a big-endian number, carrying each next byte's top
     * bit in; the first byte's top bit is lost, so callers read it beforehand.
     */
    private void shiftLeft(byte[] x) {
        for (int i=0; i<x.length-1; i++)
            x[i] = (byte)((x[i] << 1) | ((x[i+1] & 0xff) >> 7));
        x[x.length-1] <<= 1;
    }

    /**
     * DES takes bytes 0..3 of rndA and rndB (8 bytes, later doubled by the constructor); AES also
     * takes bytes 12..15 of each, so both arrays need at least 16 bytes. Unknown types yield null.
     */
    static CardKey fromParts(byte keyType, byte[] rndA, byte[] rndB) {
        byte[] keyBytes;
        switch (keyType) {
            case DES:
                keyBytes = new byte[8];
                System.arraycopy(rndA, 0, keyBytes, 0, 4);
                System.arraycopy(rndB, 0, keyBytes, 4, 4);
                return new CardKey(DES, keyBytes);
            case AES:
                keyBytes = new byte[16];
                System.arraycopy(rndA,  0, keyBytes,  0, 4);
                System.arraycopy(rndB,  0, keyBytes,  4, 4);
                System.arraycopy(rndA, 12, keyBytes,  8, 4);
                System.arraycopy(rndB, 12, keyBytes, 12, 4);
                CardKey cardKey = new CardKey(AES, keyBytes);
                cardKey.generateSubkeys();
                return cardKey;
            default:
                return null;
        }
    }

    /**
     * Encrypts a zero block with the key, then shifts left one bit and XORs the last byte with Rb
     * when the dropped top bit was set; subKey2 repeats that step on subKey1. Rb's low byte is
     * 0x87 for 16-byte blocks and 0x1b for 8-byte blocks.
     */
    public void generateSubkeys() {
        int blockLength = getBlockSize();
        int Rb = (blockLength == 8) ? (byte)0x1b : (byte)0x87, msbit;
        subKey1 = new byte[blockLength];
        DesfireCard.aesEncryptCbc(new byte[16], keyBytes, subKey1, 0, 16);
        msbit = subKey1[0] & 0x80;
        shiftLeft(subKey1);
        if (msbit != 0) subKey1[blockLength-1] ^= Rb;

        subKey2 = subKey1.clone();
        msbit = subKey2[0] & 0x80;
        shiftLeft(subKey2);
        if (msbit != 0) subKey2[blockLength-1] ^= Rb;
    }

    /**
     * Only AES gives 16; DES and the -1 type give 8.
     */
    public int    getBlockSize() { return (keyType == AES)? 16:8; }
    public byte[] getKeyBytes() { return keyBytes; }
    public int    getKeyLength() { return keyBytes.length; }
    public byte[] getSubKey1() { return subKey1; }
    public byte[] getSubKey2() { return subKey2; }
    public byte   getKeyType() { return keyType; }
    public byte   getKeyVersion() { return (byte)0; }
}

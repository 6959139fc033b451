/*
 * Wraps a pair of AES/CBC ciphers that share one key. TEXT mode encrypts and decrypts whole
 * strings as Base64 with PKCS5 padding. BINARY mode streams unpadded chunks, and the IV for each
 * stream is set with resetDecryptIv. Both constructors end in initCiphers, which sets ready only
 * if every cipher was created; while ready is false, every public method returns its input
 * unchanged.
 */
package app.core;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
	public enum CipherMode {TEXT, BINARY}

	private Cipher          encryptCipher;
	private Cipher          decryptCipher;
	private SecretKeySpec   encryptKey;
	private SecretKeySpec   decryptKey;
	private boolean         ready;

	/**
	 * The two longs are laid out little-endian into a 16-byte AES-128 key, key1 in bytes 0–7 and
	 * key2 in bytes 8–15; for example key1 = 0x0102 puts 0x02 in byte 0 and 0x01 in byte 1.
	 */
	public AesCipher(final AesCipher.CipherMode cipherMode, final long key1, final long key2) {
		final ByteBuffer byteBuffer = ByteBuffer.allocate(16);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putLong(key1);
		byteBuffer.putLong(key2);
		this.initCiphers(cipherMode, byteBuffer.array());
	}

	public AesCipher(final AesCipher.CipherMode cipherMode, final byte[] keyBytes) {
		this.initCiphers(cipherMode, keyBytes);
	}

	private void initCiphers(final AesCipher.CipherMode cipherMode, final byte[] keyBytes) {
		try {
			this.encryptKey = new SecretKeySpec(keyBytes, "AES");
			this.decryptKey = new SecretKeySpec(keyBytes, "AES");
			if (cipherMode == CipherMode.TEXT) {
				this.encryptCipher = Cipher.getInstance("AES/CBC/pkcs5padding");
				this.decryptCipher = Cipher.getInstance("AES/CBC/pkcs5padding");
				final byte[] ivBytes = new byte[16];
				// Both ciphers get the same 16-byte IV, and because doFinal returns a cipher to
				// its initialized state, every encryptText or decryptText call starts again from
				// this IV.
				this.encryptCipher.init(Cipher.ENCRYPT_MODE, this.encryptKey, new IvParameterSpec(ivBytes));
				this.decryptCipher.init(Cipher.DECRYPT_MODE, this.decryptKey, new IvParameterSpec(ivBytes));
			}
			else {
				// binary mode ciphers get their IV later via resetDecryptIv
				this.encryptCipher = Cipher.getInstance("AES/CBC/nopadding");
				this.decryptCipher = Cipher.getInstance("AES/CBC/nopadding");
			}
			this.ready = true;
		}
		catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	public String decryptText(final String encryptedText) {
		if (this.ready && encryptedText != null && encryptedText.length() != 0) {
			try {
				// NO_PADDING means the input carries no trailing '=' characters, matching what
				// encryptText produces.
				final byte[] encryptedBytes = Base64.decode(encryptedText, Base64.NO_WRAP | Base64.NO_PADDING);
				final byte[] decryptedBytes = this.decryptCipher.doFinal(encryptedBytes);
				return new String(decryptedBytes, "UTF-8");
			}
			catch (final Exception ex) {
				// Gives null on bad Base64, a wrong key or broken padding, while null or empty
				// input is returned as is below.
				return null;
			}
		}

		return encryptedText;
	}

	public byte[] decryptChunk(final byte[] encryptedChunk) {
		if (this.ready && encryptedChunk != null && encryptedChunk.length != 0) {
			try {
				// update, not doFinal, keeps the CBC chain running across calls, so consecutive
				// chunks decrypt as one stream; with no padding only whole 16-byte blocks come out
				// and any tail is held for the next call.
				return this.decryptCipher.update(encryptedChunk);
			}
			catch (final Exception ex) {
				return null;
			}
		}

		return encryptedChunk;
	}

	public String encryptText(final String cleartext) {
		if (this.ready && cleartext != null && cleartext.length() != 0) {
			try {
				final byte[] cleartextBytes = cleartext.getBytes("UTF-8");
				final byte[] encryptedBytes = this.encryptCipher.doFinal(cleartextBytes);
				return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP | Base64.NO_PADDING);
			}
			catch (final Exception ex) {
				return null;
			}
		}

		return cleartext;
	}

	public void resetDecryptIv(final long iv) {
		final ByteBuffer ivByteBuffer = ByteBuffer.allocate(16);
		ivByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// The same long is written twice, e.g. iv = 0x0102 gives bytes 02 01 00 … in positions 0–7
		// and again in 8–15; re-initialising also drops any buffered partial block.
		ivByteBuffer.putLong(iv);
		ivByteBuffer.putLong(iv);
		try {
			this.decryptCipher.init(Cipher.DECRYPT_MODE, this.decryptKey, new IvParameterSpec(ivByteBuffer.array()));
		}
		catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

}

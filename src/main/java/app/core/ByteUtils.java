/*
 * Static helpers for the rest of the app. They build little-endian byte buffers and compute a
 * 16-bit CRC and XTEA block ciphering over those buffers. They also give clock values in
 * milliseconds or in seconds since 2000 and format them, and parse fixed-width strings, hex and
 * IPv4 text. Nothing is shared between calls except the random source behind nextId.
 */
package app.core;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public final class ByteUtils {

	/* buffers: little-endian, like BinaryReader */
	public static ByteBuffer allocate(final int size) {
		// The order matters because every getInt/putInt on the buffer, including those in encrypt
		// and decipher, reads and writes in this order.
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	public static ByteBuffer wrap(final byte[] bytes) {
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * CRC-16 in the reflected form (polynomial 0x8408, no final xor), as in ISO 14443 / DESFire.
	 * The result is stored little-endian, so the CRC over the data followed by its CRC is 0.
	 *
	 * @param seed initial value (0xFFFF), or the result of a previous call to chain them
	 */
	public static int crc16(final int seed, final byte[] buf, final int off, final int len) {
		// The seed is masked to 16 bits, so a chained result or 0xFFFF can be passed straight back
		// in. For seed 0xFFFF and one byte 0x00: val = 0xFF, val2 = 0x0F, crc = 0x00FF ^ 0x0F00 ^
		// 0x78 ^ 0 = 0x0F87.
		int crc = seed & 0xffff;
		for (int i = off; i < off + len; i++) {
			final int val = ((buf[i] & 0xff) ^ (crc & 0xff)) & 0xff;
			final int val2 = (val ^ (val << 4)) & 0xff;
			crc = (crc >>> 8) ^ (val2 << 8) ^ (val2 << 3) ^ (val2 >>> 4);
		}
		return crc & 0xffff;
	}

	/**
	 * XTEA over 8-byte blocks in place, each block read as two ints in the buffer's byte order.
	 *
	 * @param rounds number of XTEA cycles
	 * @param key    4 key words; missing words count as 0
	 */
	public static void encrypt(final ByteBuffer buf, final int off, final int blocks, final int rounds, final int[] key) {
		// copyOf pads a short key with zero words and drops any words past the fourth, so k always
		// has exactly 4 entries.
		final int[] k = Arrays.copyOf(key, 4);
		for (int b = 0; b < blocks; b++) {
			final int pos = off + b * 8;
			// These are absolute reads and writes, so the buffer's position is left unchanged, and
			// each 8-byte block is replaced in place.
			int v0 = buf.getInt(pos), v1 = buf.getInt(pos + 4), sum = 0;
			for (int i = 0; i < rounds; i++) {
				v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
				// The additions to sum overflow int on purpose, and decipher relies on the same
				// wraparound when it starts from 0x9E3779B9 * rounds.
				sum += 0x9E3779B9;
				v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
			}
			buf.putInt(pos, v0);
			buf.putInt(pos + 4, v1);
		}
	}

	/** The inverse of encrypt. */
	public static void decipher(final ByteBuffer buf, final int off, final int blocks, final int rounds, final int[] key) {
		final int[] k = Arrays.copyOf(key, 4);
		for (int b = 0; b < blocks; b++) {
			final int pos = off + b * 8;
			// Starting from sum = delta * rounds with int overflow gives exactly the sum that
			// encrypt reached after the same number of rounds. Each round then undoes v1 before
			// v0, the reverse of encrypt's order.
			int v0 = buf.getInt(pos), v1 = buf.getInt(pos + 4), sum = 0x9E3779B9 * rounds;
			for (int i = 0; i < rounds; i++) {
				v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
				sum -= 0x9E3779B9;
				v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
			}
			buf.putInt(pos, v0);
			buf.putInt(pos + 4, v1);
		}
	}

	/**
	 * Current time in ms since 1970.
	 *
	 * @param wholeSeconds true to drop the milliseconds, for a comparison with a time kept in seconds
	 */
	public static long now(final boolean wholeSeconds) {
		final long ms = System.currentTimeMillis();
		// For ms = 1234567 this returns 1234000.
		return wholeSeconds ? ms / 1000 * 1000 : ms;
	}

	/** Current time in seconds since 2000-01-01 UTC (946684800 seconds after 1970). */
	public static int getTimeSeconds() {
		// The cast to int holds the seconds since 2000 well past the present.
		return (int) (System.currentTimeMillis() / 1000 - 946684800L);
	}

	/** Formats seconds since 2000-01-01 UTC in the local time zone. */
	public static String formatDate(final int secondsSince2000, final String pattern) {
		// A new SimpleDateFormat is built on each call, so callers never share a formatter's
		// state. The default time zone of the device applies.
		return new SimpleDateFormat(pattern).format(new Date((secondsSince2000 + 946684800L) * 1000L));
	}

	/** Version kept as a decimal number: 312 is shown as "3.12". */
	public static String formatVersion(final short version) {
		// For 5, the %02d gives "0.05".
		return String.format("%d.%02d", version / 100, version % 100);
	}

	/** Appends text on a new line (no line break before the first line). */
	public static void appendLine(final StringBuilder builder, final String text) {
		if (builder.length() > 0)
			builder.append('\n');
		builder.append(text);
	}

	/**
	 * A null argument is ignored. A failing close is only printed, never thrown.
	 */
	public static void closeQuietly(final Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Reads at most maxLen bytes, up to the first 0 byte, one char per byte. */
	public static String readString(final byte[] bytes, final int off, final int maxLen) {
		int len = 0;
		// The scan ends at the first 0 byte or after maxLen bytes. It reads past the array only if
		// the array ends before both of those.
		while (len < maxLen && bytes[off + len] != 0)
			len++;
		return new String(bytes, off, len, StandardCharsets.ISO_8859_1);
	}

	/** "A1B2" gives { 0xA1, 0xB2 }. */
	public static byte[] hexToBytes(final String hex) {
		// An odd-length string drops its last character. For "A1", parseInt gives 161, which is
		// stored as the byte 0xA1.
		final byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return bytes;
	}

	/**
	 * Checks an IPv4 address in dotted-quad form.
	 *
	 * @param strict true to also require each part to be 0..255
	 */
	public static boolean isValidAddress(final String address, final boolean strict) {
		if (!address.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
			return false;
		if (strict) {
			for (final String part : address.split("\\."))
				if (Integer.parseInt(part) > 255)
					return false;
		}
		return true;
	}

	/** A random UDP session id. */
	private static final SecureRandom random = new SecureRandom();

	public static int nextId() {
		// Any int can come out, including 0 and negative values.
		return random.nextInt();
	}

	public static void sleep(final int ms) {
		try {
			// An interrupt ends the sleep early; the exception is only printed, and the method
			// still returns normally.
			Thread.sleep(ms);
		}
		catch (final InterruptedException e) {
			e.printStackTrace();
		}
	}
}

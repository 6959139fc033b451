/*
 * Guards the lock's fields with its own monitor, since LockDriver's thread and the tag link share
 * them. The clock advances from the last setClock by wall time. On the tag link, transceive
 * unwraps the frame and process answers it. A failed check's hex message, or an index overrun as
 * 0x7E, becomes the status and drops any pending challenge and write.
 */
package stubs;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.core.ByteUtils;

/**
 * Stands in for an electronic lock (BeeLock, Contact or Vespa). Read as a tag (tag(), through
 * ShadowIsoDep) it answers the frames smart6000.NfcCardReader sends for BadgeSession,
 * BeeLockStatusActivity and EventsOfAllActivity (90 cmd 00 00 Lc data; reply data 91 status); laid
 * on the phone, LockDriver carries the same lock to BlkService. Its tag's NDEF record
 * (application/blk1000) is its product info.
 * - 5A selects its application 11435449 (0xA0 for any other); 0A 00 starts the CRC handshake of
 *   NfcCardReader.authenticate: it sends 8 random bytes, wants back their chained CRCs (seed 0xBEE0,
 *   crc16 over the shrinking tail, 2 bytes per step) and the same over those, and answers with the
 *   chain of the second half. Files need the handshake (0xAE).
 * - BD reads file 0 product info (HeaderRecord, 36: 1, type, serial, boot revision/version, app
 *   revision/version, test date, tester), 1 status (BatteryInfo, 20: clock in seconds since 2000,
 *   badges read, allowed, IR detections, 0xAD01 running / 0xBE01 after a reboot, battery time,
 *   battery level, voltage), 2 configuration (ApplicationRecord, 64), 3 time zone (ConfigRecord, 98).
 * - 3D writes (in AF frames when long): 2 and 3 are checked with their CRC16 at the end (0x1E) and
 *   kept; a configuration also sets the clock to its first int. File 7: no data checks the link;
 *   {4, 0, 0, 0, int date, short code} picks the events after that one and answers their count.
 *   4 (boot), 5 (application), 8 (relay) are images, made by CD (createDataFile), written, and
 *   installed by C7 if their CRC16 at 0x100 (over the rest of the image) holds; the boot and
 *   application images give the product info's revision (that CRC) and version (short at 0x102).
 * - BB reads the picked event records of file 6 (10 bytes each, oldest first) from a record index.
 * Where the app's names leave a field's meaning open, it follows the app's calls.
 */
public class LockStub implements Card {
	public static final int AID = 11435449;
	public static final int BEELOCK = 0x7DB9, CONTACT = 0x85A2, VESPA = 0x898D;
	public static final int BOOT = 4, APPLICATION = 5, RELAY = 8;
	/** Battery time a new battery gives. */
	public static final int FULL_BATTERY = 5000;

	public final int type, serial;
	public int testDate;
	public String tester = "";
	public short bootRevision, bootVersion, appRevision, appVersion;
	public int badgesRead, allowed, irDetections, batteryTime = FULL_BATTERY, batteryLevel, voltage = 140;
	public volatile boolean rebooted;
	public byte[] configuration = withCrc(unassigned()), timeZone = withCrc(new byte[98]);
	public final Map<Integer, byte[]> images = new TreeMap<>();
	public final List<byte[]> events = new ArrayList<>();
	/** What was asked of it laid on the phone: new batteries and counter resets. */
	public int newBatteries, counterResets;

	private int clock;
	private long clockSetAt = System.currentTimeMillis();
	private List<byte[]> picked = new ArrayList<>();
	private final Map<Integer, byte[]> created = new TreeMap<>();
	private final SecureRandom random = new SecureRandom();
	private boolean selected, authenticated;
	private byte[] challenge;
	private ByteArrayOutputStream write;	// a write arriving in AF frames

	public LockStub(int type, int serial) {
		this.type = type;
		this.serial = serial;
		setClock(ByteUtils.getTimeSeconds());
	}

	// ---- the lock's data, as both links carry it ----

	public synchronized void setClock(int secondsSince2000) {
		clock = secondsSince2000;
		clockSetAt = System.currentTimeMillis();
	}

	public synchronized int clock() { return clock + (int) ((System.currentTimeMillis() - clockSetAt) / 1000); }

	public synchronized byte[] productInfo() {
		ByteBuffer b = le(36).putShort(0, (short) 1).putShort(2, (short) type).putInt(4, serial)
				.putShort(8, bootRevision).putShort(10, bootVersion).putShort(12, appRevision).putShort(14, appVersion)
				.putInt(16, testDate);
		byte[] name = tester.getBytes();
		System.arraycopy(name, 0, b.array(), 20, Math.min(16, name.length));
		return b.array();
	}

	public synchronized byte[] status() {
		return le(20).putInt(0, clock()).putShort(4, (short) badgesRead).putShort(6, (short) allowed)
				.putShort(8, (short) irDetections).putShort(10, (short) (rebooted ? 0xBE01 : 0xAD01))
				.putShort(12, (short) batteryTime).put(18, (byte) batteryLevel).put(19, (byte) voltage).array();
	}

	public synchronized boolean configure(byte[] record) {
		if (record.length != 64 || !crcHolds(record))
			return false;
		configuration = record.clone();
		setClock(le(record).getInt(0));
		return true;
	}

	public synchronized boolean setTimeZone(byte[] record) {
		if (record.length != 98 || !crcHolds(record))
			return false;
		timeZone = record.clone();
		return true;
	}

	public synchronized boolean install(int code, byte[] image) {
		if (image.length < 0x10A || le(image).getShort(0x100) != imageCrc(image))
			return false;
		images.put(code, image.clone());
		if (code == BOOT) {
			bootRevision = le(image).getShort(0x100);
			bootVersion = le(image).getShort(0x102);
		} else if (code == APPLICATION) {
			appRevision = le(image).getShort(0x100);
			appVersion = le(image).getShort(0x102);
			rebooted = false;	// the new application starts
		}
		return true;
	}

	/** Picks the events after the one of this date and code (all of them for date 0) and gives their count. */
	public synchronized int pickEvents(int date, short code) {
		int from = 0;
		if (date != 0) {
			from = events.size();
			for (int i = events.size() - 1; i >= 0; i--) {
				ByteBuffer e = le(events.get(i));
				int d = 315619200 + 4 * (e.getInt(0) & 0xFFFFFFF);
				if (d == date && e.getShort(8) == code) { from = i + 1; break; }
				if (d > date) from = i;
			}
		}
		picked = new ArrayList<>(events.subList(from, events.size()));
		return picked.size();
	}

	public synchronized List<byte[]> picked() { return new ArrayList<>(picked); }

	/** Records an event: date in seconds since 2000 (kept to 4 s), user code, type 0-7, value 0-127. */
	public synchronized void addEvent(int date, int code, int type, int value) {
		int raw = (value & 0x7F) | (type & 7) << 7;
		events.add(le(10).putInt(0, ((date - 315619200) / 4) & 0xFFFFFFF)
				.putInt(4, (events.size() & 0x3FFF) | raw << 14).putShort(8, (short) code).array());
	}

	public synchronized void newBattery() {
		newBatteries++;
		batteryTime = FULL_BATTERY;
		batteryLevel = 0;
		voltage = 160;
	}

	public synchronized void resetCounters() {
		counterResets++;
		badgesRead = allowed = irDetections = 0;
	}

	// ---- read as a tag ----

	/** A tag of this lock (NfcA, IsoDep, NDEF with its product info), laid in the field under this UID. */
	public Tag tag(byte[] uid) {
		ShadowIsoDep.bind(uid, this);
		Bundle a = new Bundle();
		a.putShort("sak", (short) 0x20);
		a.putByteArray("atqa", new byte[] { 0x44, 0x03 });
		Bundle iso = new Bundle();
		iso.putByteArray("histbytes", new byte[] { (byte) 0x80 });
		Bundle ndef = new Bundle();
		ndef.putParcelable("ndefmsg", new NdefMessage(NdefRecord.createMime("application/blk1000", productInfo())));
		ndef.putInt("ndefmaxlength", 128);
		ndef.putInt("ndefcardstate", 3);	// read only
		ndef.putInt("ndeftype", 4);	// DESFire
		return Tag.createMockTag(uid, new int[] { 1, 3, 6 }, new Bundle[] { a, iso, ndef }, 0L);
	}

	@Override
	public synchronized void connected() {
		selected = authenticated = false;
		challenge = null;
		write = null;
		created.clear();
	}

	@Override
	public synchronized byte[] transceive(byte[] frame) {
		int lc = frame.length > 4 ? frame[4] & 0xff : 1;
		if (frame.length < 5 + lc || frame[0] != (byte) 0x90)
			return new byte[] { 0x6e, 0x00 };
		byte[] d = Arrays.copyOfRange(frame, 5, 5 + lc), r;
		try {
			r = process(frame[1] & 0xff, d);
		} catch (IllegalStateException | IndexOutOfBoundsException e) {
			challenge = null;
			write = null;
			r = new byte[] { (byte) (e instanceof IllegalStateException ? Integer.parseInt(e.getMessage(), 16) : 0x7e) };
		}
		byte[] reply = Arrays.copyOf(Arrays.copyOfRange(r, 1, r.length), r.length + 1);
		reply[r.length - 1] = (byte) 0x91;
		reply[r.length] = r[0];
		return reply;
	}

	private byte[] process(int cmd, byte[] d) {
		if (cmd == 0xaf && challenge != null) {
			byte[] c = challenge;
			challenge = null;
			check(d.length == 16 && Arrays.equals(Arrays.copyOf(d, 8), chain(c, 0))
					&& Arrays.equals(Arrays.copyOfRange(d, 8, 16), chain(d, 0)), "AE");
			authenticated = true;
			return ok(chain(d, 8));
		}
		if (cmd == 0xaf && write != null) {
			write.write(d, 0, d.length);
			return written();
		}
		challenge = null;
		write = null;
		switch (cmd) {
			case 0x5a:
				check(d.length == 3 && u24(d, 0) == AID, "A0");
				selected = true;
				authenticated = false;
				return ok();
			case 0x0a:
				check(selected, "A0");
				check(d.length == 1 && d[0] == 0, "40");
				authenticated = false;
				challenge = new byte[8];
				random.nextBytes(challenge);
				byte[] r = ok(challenge);
				r[0] = (byte) 0xaf;
				return r;
			case 0xbd: {
				check(authenticated, "AE");
				byte[] f = d[0] == 0 ? productInfo() : d[0] == 1 ? status() : d[0] == 2 ? configuration : d[0] == 3 ? timeZone : null;
				check(f != null, "F0");
				int off = u24(d, 1), len = u24(d, 4);
				if (len == 0) len = f.length - off;
				check(off + len <= f.length, "BE");
				return ok(Arrays.copyOfRange(f, off, off + len));
			}
			case 0xbb: {
				check(authenticated, "AE");
				check(d[0] == 6, "F0");
				int off = u24(d, 1), n = u24(d, 4);
				check(off < picked.size(), "BE");
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				for (byte[] e : picked.subList(off, n == 0 ? picked.size() : Math.min(picked.size(), off + n)))
					o.write(e, 0, e.length);
				return ok(o.toByteArray());
			}
			case 0x3d:
				check(authenticated, "AE");
				write = new ByteArrayOutputStream();
				write.write(d, 0, d.length);
				return written();
			case 0xcd:
				check(authenticated, "AE");
				check(d[0] == BOOT || d[0] == APPLICATION || d[0] == RELAY, "9E");
				created.put((int) d[0], new byte[u24(d, 4)]);
				return ok();
			case 0xc7:
				check(authenticated, "AE");
				boolean good = true;
				for (Map.Entry<Integer, byte[]> e : created.entrySet())
					good &= install(e.getKey(), e.getValue());
				created.clear();
				check(good, "1E");
				return ok();
			default:
				throw new IllegalStateException("1C");
		}
	}

	/** A write once all its bytes are there (file, offset, length, data). */
	private byte[] written() {
		byte[] w = write.toByteArray();
		int off = u24(w, 1), len = u24(w, 4), file = w[0];
		if (w.length < 7 + len)
			return new byte[] { (byte) 0xaf };
		write = null;
		byte[] data = Arrays.copyOfRange(w, 7, 7 + len);
		switch (file) {
			case 2:
				check(off == 0 && configure(data), "1E");
				return ok();
			case 3:
				check(off == 0 && setTimeZone(data), "1E");
				return ok();
			case 7:
				if (len == 0)
					return ok();	// link check
				check(len == 10 && data[0] == 4, "9E");
				return ok(le(2).putShort(0, (short) pickEvents(le(data).getInt(4), le(data).getShort(8))).array());
			default:
				byte[] image = created.get(file);
				check(image != null, "F0");
				check(off + len <= image.length, "BE");
				System.arraycopy(data, 0, image, off, len);
				return ok();
		}
	}

	// ---- helpers ----

	/** Sets the CRC16 (seed 0xFFFF) of a record's other bytes in its last two. */
	public static byte[] withCrc(byte[] record) {
		le(record).putShort(record.length - 2, (short) ByteUtils.crc16(0xFFFF, record, 0, record.length - 2));
		return record;
	}

	private static boolean crcHolds(byte[] record) {
		return le(record).getShort(record.length - 2) == (short) ByteUtils.crc16(0xFFFF, record, 0, record.length - 2);
	}

	/** The CRC16 of an image but for its own two bytes at 0x100. */
	private static short imageCrc(byte[] image) {
		return (short) ByteUtils.crc16(ByteUtils.crc16(0xFFFF, image, 0, 0x100), image, 0x102, image.length - 0x102);
	}

	private static byte[] unassigned() {
		byte[] r = new byte[64];
		le(r).putShort(8, (short) -1).putShort(10, (short) -1);
		return r;
	}

	/** The CRCs of NfcCardReader.computeCrc: 4 chained CRC16 over the shrinking tail of 8 bytes. */
	private static byte[] chain(byte[] src, int off) {
		byte[] r = new byte[8];
		int crc = 0xBEE0;
		for (int i = 0; i < 8; i += 2) {
			crc = ByteUtils.crc16(crc, src, off + i, 8 - i);
			r[i] = (byte) crc;
			r[i + 1] = (byte) (crc >> 8);
		}
		return r;
	}

	private static void check(boolean ok, String status) { if (!ok) throw new IllegalStateException(status); }

	private static byte[] ok(byte[]... data) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0);
		for (byte[] p : data) o.write(p, 0, p.length);
		return o.toByteArray();
	}

	private static int u24(byte[] b, int off) { return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16; }

	static ByteBuffer le(int size) { return le(new byte[size]); }

	static ByteBuffer le(byte[] b) { return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN); }
}

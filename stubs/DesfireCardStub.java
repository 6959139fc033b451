/*
 * Keeps one application selected (cur) and, across commands, the authenticated key number, session
 * key, running IV and any pending reply queue or write chain. transceive strips the 90 wrapper and
 * process dispatches on the command byte. A Refused status, or an index overrun reported as 0x7E,
 * drops the pending authentication, the write chain and the queued replies.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for a DESFire EV1-like card: applications, keys and files in memory, answering the frames
 * app.core.DesfireCard sends (90 cmd 00 00 [Lc data] 00; reply data 91 status) as DesfireCard, its only
 * spec, expects them: DES (0x0A) and AES (0xAA) authentication with the real crypto (a wrong key gets
 * 0xAE) and DesfireCard's session key; after AES, DesfireCard's running IV and 8-byte CMACs on the
 * commands and replies DesfireCard MACs; files of a non-zero comm mode travel AES-CBC enciphered under
 * the session key bytes (after DES too, as DesfireCard does) with its inverted CRC32. Refusals: 0xAE
 * key/permission, 0xA0 no application, 0xF0 no file, 0xDE duplicate, 0xBE bounds, 0x1E integrity,
 * 0x7E length, 0x40 no key, 0x9E parameter, 0x0E memory, 0x1C unknown command. Files need an
 * authentication in their application (creating them, key 0); creating applications and formatting
 * need card-level key 0; deleting one, that or its own key 0. A new card is blank: card-level key 0 is
 * DES all zero, no application.
 */
public class DesfireCardStub implements Card {
	/** File types as getFileSettings reports them. */
	public static final int STD = 0, BACKUP = 1, LINEAR = 3, CYCLIC = 4;

	public static class DFile {
		public int type, comm, access, size, maxRecords;
		byte[] data, pending;	// a backup file's writes wait in pending until commit
		public final List<byte[]> records = new ArrayList<>();	// oldest first
	}

	public static class App {
		public final int aid;
		public final boolean aes;
		public final byte[][] keys;
		public final TreeMap<Integer, DFile> files = new TreeMap<>();
		App(int aid, int numKeys, boolean aes) { this.aid = aid; this.aes = aes; keys = new byte[numKeys][16]; }
	}

	private static class Refused extends RuntimeException {
		final int status;
		Refused(int status) { this.status = status; }
	}

	public int capacity = 8192;
	/** Hardware major version in the first GetVersion frame: 0x01 EV1, 0x12 EV2, 0x33 EV3. */
	public int major = 0x01;

	private final TreeMap<Integer, App> apps = new TreeMap<>();
	private final SecureRandom random = new SecureRandom();
	private final Deque<byte[]> out = new ArrayDeque<>();	// reply frames still to fetch with 0xAF
	private App cur;
	private int authKey = -1, authNo, inExpected;
	private boolean aesSession;
	private byte[] sKey, rndB, iv = new byte[16];
	private ByteArrayOutputStream inChain;	// a write arriving in 0xAF frames

	public DesfireCardStub() {
		apps.put(0, new App(0, 1, false));
		connected();
	}

	// ---- set-up and inspection for tests (aid 0 is the card level) ----

	public App addApp(int aid, int numKeys, boolean aes) {
		App a = new App(aid, numKeys, aes);
		apps.put(aid, a);
		return a;
	}

	public App app(int aid) { return apps.get(aid); }

	/** The applications' ids, card level left out. */
	public int[] appIds() { return apps.keySet().stream().filter(k -> k != 0).mapToInt(k -> k).toArray(); }

	public int[] fileIds(int aid) { return apps.get(aid).files.keySet().stream().mapToInt(k -> k).toArray(); }

	/** A key of 8 bytes is a DES key, kept twice as DesfireCard's CardKey keeps it. */
	public void setKey(int aid, int keyNo, byte[] key) { apps.get(aid).keys[keyNo] = key.length == 8 ? cat(key, key) : key.clone(); }

	public byte[] key(int aid, int keyNo) { return apps.get(aid).keys[keyNo].clone(); }

	/** size is the record size for record files. */
	public DFile addFile(int aid, int fileNo, int type, int comm, int access, int size, int maxRecords) {
		DFile f = new DFile();
		f.type = type; f.comm = comm; f.access = access; f.size = size; f.maxRecords = maxRecords;
		f.data = type <= BACKUP ? new byte[size] : null;
		apps.get(aid).files.put(fileNo, f);
		return f;
	}

	public void writeFile(int aid, int fileNo, int offset, byte[] data) {
		System.arraycopy(data, 0, apps.get(aid).files.get(fileNo).data, offset, data.length);
	}

	/** The committed bytes of a data file. */
	public byte[] readFile(int aid, int fileNo) { return apps.get(aid).files.get(fileNo).data.clone(); }

	/** Appends a record; a full cyclic file drops its oldest. */
	public void addRecord(int aid, int fileNo, byte[] record) {
		DFile f = apps.get(aid).files.get(fileNo);
		if (f.records.size() == f.maxRecords) {
			if (f.type == LINEAR) throw new IllegalStateException("record file full");
			f.records.remove(0);
		}
		f.records.add(Arrays.copyOf(record, f.size));
	}

	/**
	 * A real DESFire allocates file memory in 32-byte blocks, and applications take memory too.
	 * Here each file costs exactly its bytes, so free memory comes out higher than on a card.
	 */
	public int freeMemory() {
		int used = 0;
		for (App a : apps.values())
			for (DFile f : a.files.values()) used += f.type <= BACKUP ? f.size : f.size * f.maxRecords;
		return capacity - used;
	}

	// ---- the card ----

	@Override
	public void connected() {
		cur = apps.get(0);
		deselect();
	}

	private void deselect() {
		authKey = -1;
		sKey = rndB = null;
		inChain = null;
		out.clear();
		for (DFile f : cur.files.values()) f.pending = null;
	}

	@Override
	public byte[] transceive(byte[] apdu) {
		int lc = apdu.length > 5 ? apdu[4] & 0xff : 0;
		// A real EV1 also answers ISO 7816 commands such as SELECT by name. Here any frame not of
		// class 90 gets 6E00.
		if (apdu.length < 5 + lc || apdu[0] != (byte) 0x90) return new byte[] { 0x6e, 0x00 };
		byte[] cmd = Arrays.copyOfRange(apdu, 4, 5 + lc), r;
		cmd[0] = apdu[1];
		try {
			r = process(cmd);
		} catch (Refused | IndexOutOfBoundsException e) {
			rndB = null;
			inChain = null;
			out.clear();
			r = new byte[] { (byte) (e instanceof Refused ? ((Refused) e).status : 0x7e) };
		}
		return cat(Arrays.copyOfRange(r, 1, r.length), new byte[] { (byte) 0x91, r[0] });
	}

	private byte[] process(byte[] cmd) {
		int c = cmd[0] & 0xff;
		if (c == 0xaf) {
			if (rndB != null) return authenticate2(cmd);
			if (inChain != null) {
				inChain.write(cmd, 1, cmd.length - 1);
				return moreIn();
			}
			check(!out.isEmpty(), 0x1c);
			return next();
		}
		rndB = null;
		inChain = null;
		out.clear();
		switch (c) {
			case 0x0a: case 0xaa: return authenticate1(cmd);
			case 0x5a: {
				App a = apps.get(u24(cmd, 1));
				check(a != null, 0xa0);
				deselect();
				cur = a;
				return ok();
			}
			case 0x6a: {
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				for (int aid : appIds()) o.write(le(aid, 3), 0, 3);
				return ok(o.toByteArray());
			}
			case 0x6e: return ok(le(freeMemory(), 3));
			case 0x60:
				out.add(new byte[] { 4, 1, 1, (byte) major, 0, 0x18, 5 });
				out.add(new byte[] { 4, 1, 1, (byte) major, 4, 0x18, 5 });
				// A real card's third GetVersion frame holds its UID, batch number and production
				// week and year. Here it is 14 zero bytes.
				out.add(new byte[14]);
				return next();
			case 0xca: {
				check(cur.aid == 0 && authKey == 0, 0xae);
				int aid = u24(cmd, 1), keys = cmd[5] & 0x0f;
				check(!apps.containsKey(aid), 0xde);
				check(aid != 0 && keys >= 1 && keys <= 14, 0x9e);
				// The key settings byte cmd[4] is ignored here. A real card stores it and enforces
				// it on later key changes and on file and application management.
				addApp(aid, keys, (cmd[5] & 0x80) != 0);	// DesfireCard: cryptoType 2 << 6 = AES
				return ok();
			}
			case 0xda: {
				int aid = u24(cmd, 1);
				check(aid != 0, 0x9e);
				check(apps.containsKey(aid), 0xa0);
				check(authKey == 0 && (cur.aid == 0 || cur.aid == aid), 0xae);
				apps.remove(aid);
				if (cur.aid == aid) connected();
				return ok();
			}
			case 0xfc:
				check(cur.aid == 0 && authKey == 0, 0xae);
				apps.keySet().removeIf(k -> k != 0);
				return ok();
			case 0x6f: {
				if (macOn()) cmac(cmd);
				byte[] ids = new byte[cur.files.size()];
				int i = 0;
				for (int n : cur.files.keySet()) ids[i++] = (byte) n;
				return macOn() ? okMac(ids) : ok(ids);
			}
			case 0xf5: {
				DFile f = file(cmd[1]);
				byte[] s = cat(new byte[] { (byte) f.type, (byte) f.comm }, le(f.access, 2), le(f.size, 3));
				return ok(f.type <= BACKUP ? s : cat(s, le(f.maxRecords, 3), le(f.records.size(), 3)));
			}
			case 0xcd: case 0xcb: case 0xc1: case 0xc0: return createFile(cmd, c);
			case 0xbd: return readData(cmd);
			case 0xbb: return readRecords(cmd);
			case 0x3d: {
				DFile f = dataFile(cmd[1]);
				int len = u24(cmd, 5);
				check(u24(cmd, 2) + len <= f.size, 0xbe);
				inExpected = 8 + (f.comm == 0 ? len : (len + 4 + 15) / 16 * 16);
				inChain = new ByteArrayOutputStream();
				inChain.write(cmd, 0, cmd.length);
				return moreIn();
			}
			case 0xc7:
				check(authKey >= 0, 0xae);
				for (DFile f : cur.files.values())
					if (f.pending != null) { f.data = f.pending; f.pending = null; }
				// In an AES session a real card appends a CMAC to this reply. Here the reply is
				// bare and the running IV is not advanced.
				return ok();
			case 0xc4: return changeKey(cmd);
			default: throw new Refused(0x1c);
		}
	}

	private byte[] authenticate1(byte[] cmd) {
		authKey = -1;
		sKey = null;
		authNo = cmd[1] & 0xff;
		check(authNo < cur.keys.length, 0x40);
		check((cmd[0] == (byte) 0xaa) == cur.aes, 0xae);
		byte[] b = new byte[cur.aes ? 16 : 8], key = cur.keys[authNo];
		random.nextBytes(b);
		iv = new byte[16];
		byte[] r = ok(cur.aes ? aesCbc(true, key, b) : des(key, b));
		rndB = b;
		r[0] = (byte) 0xaf;
		return r;
	}

	private byte[] authenticate2(byte[] cmd) {
		byte[] key = cur.keys[authNo], b = rndB, in = Arrays.copyOfRange(cmd, 1, cmd.length), a, b1;
		rndB = null;
		check(in.length == 2 * b.length, 0x7e);
		if (cur.aes) {
			byte[] p = aesCbc(false, key, in);
			a = Arrays.copyOf(p, 16);
			b1 = Arrays.copyOfRange(p, 16, 32);
		} else {	// the reader deciphered rndA, then (rndB rotated ^ its first block)
			a = des(key, Arrays.copyOf(in, 8));
			b1 = xor(des(key, Arrays.copyOfRange(in, 8, 16)), Arrays.copyOf(in, 8));
		}
		check(Arrays.equals(b1, rotate(b)), 0xae);
		byte[] reply = cur.aes ? aesCbc(true, key, rotate(a)) : des(key, rotate(a));
		byte[] a4 = Arrays.copyOf(a, 4), b4 = Arrays.copyOf(b, 4);
		sKey = cur.aes ? cat(a4, b4, Arrays.copyOfRange(a, 12, 16), Arrays.copyOfRange(b, 12, 16)) : cat(a4, b4, a4, b4);
		aesSession = cur.aes;
		authKey = authNo;
		iv = new byte[16];
		return ok(reply);
	}

	private byte[] createFile(byte[] cmd, int c) {
		check(cur.aid != 0 && authKey == 0, 0xae);
		if (macOn()) cmac(cmd);
		int no = cmd[1] & 0xff, type = c == 0xcd ? STD : c == 0xcb ? BACKUP : c == 0xc1 ? LINEAR : CYCLIC;
		int size = u24(cmd, 5), max = type <= BACKUP ? 0 : u24(cmd, 8);
		check(!cur.files.containsKey(no), 0xde);
		check(no < 32 && size > 0 && (type <= BACKUP || max > 0), 0x9e);
		check(freeMemory() >= (type <= BACKUP ? size : size * max), 0x0e);
		addFile(cur.aid, no, type, cmd[2], (cmd[3] & 0xff) | (cmd[4] & 0xff) << 8, size, max);
		return macOn() ? okMac() : ok();
	}

	private byte[] readData(byte[] cmd) {
		DFile f = dataFile(cmd[1]);
		int off = u24(cmd, 2), len = u24(cmd, 5);
		if (len == 0) len = f.size - off;
		check(off + len <= f.size, 0xbe);
		if (macOn()) cmac(cmd);
		byte[] d = Arrays.copyOfRange(f.data, off, off + len);
		if (f.comm == 0) return chunks(macOn() ? cat(d, cmac(cat(d, new byte[1]))) : d);
		byte[] plain = cat(d, le(crc32(cat(d, new byte[1])), 4));
		// A real card only MACs a file of comm mode 1 and enciphers only mode 3. Here both come
		// back enciphered.
		return chunks(aesCbc(true, sKey, Arrays.copyOf(plain, (plain.length + 15) / 16 * 16)));
	}

	private byte[] readRecords(byte[] cmd) {
		DFile f = file(cmd[1]);
		check(f.type >= LINEAR, 0x9e);
		check(authKey >= 0, 0xae);
		int off = u24(cmd, 2), n = u24(cmd, 5), have = f.records.size();
		if (n == 0) n = have - off;
		check(n > 0 && off + n <= have, 0xbe);
		if (macOn()) cmac(cmd);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] r : f.records.subList(have - off - n, have - off)) o.write(r, 0, r.length);	// offset 0 = newest
		// Records come back plain, whatever the file's comm mode, and with no CMAC, although the
		// IV is still advanced over the command. A real card enciphers or MACs them as it does
		// data files.
		return chunks(o.toByteArray());
	}

	private byte[] moreIn() {
		if (inChain.size() < inExpected) return new byte[] { (byte) 0xaf };
		byte[] all = inChain.toByteArray(), d;
		inChain = null;
		check(all.length == inExpected, 0x7e);
		DFile f = dataFile(all[1]);
		int off = u24(all, 2), len = u24(all, 5);
		if (f.comm == 0) {
			d = Arrays.copyOfRange(all, 8, 8 + len);
			if (macOn()) cmac(all);
		} else {
			byte[] p = aesCbc(false, sKey, Arrays.copyOfRange(all, 8, all.length));
			d = Arrays.copyOf(p, len);
			check(u32(p, len) == crc32(cat(Arrays.copyOf(all, 8), d)), 0x1e);
		}
		if (f.type == BACKUP && f.pending == null) f.pending = f.data.clone();
		System.arraycopy(d, 0, f.type == BACKUP ? f.pending : f.data, off, len);
		return macOn() ? okMac() : ok();
	}

	/** The authenticated key: key, [AES version], CRC16 (DES session) or CRC32 (AES), padded to the new
	 * key's block, sent DES-"send"-deciphered or AES-CBC; it ends the authentication. Another key, under
	 * key 0: key, version, CRC32 of the command, CRC32 of the key, always AES-CBC. */
	private byte[] changeKey(byte[] cmd) {
		int no = cmd[1] & 0xff;
		check(authKey >= 0, 0xae);
		check(no < cur.keys.length, 0x40);
		byte[] c = Arrays.copyOfRange(cmd, 2, cmd.length), head = { (byte) 0xc4, (byte) no };
		if (no == authKey) {
			int keyLen = cur.aes ? 17 : 16, block = cur.aes ? 16 : 8;
			check(c.length == (keyLen + (aesSession ? 4 : 2) + block - 1) / block * block, 0x7e);
			byte[] p = aesSession ? aesCbc(false, sKey, c) : desUnsend(sKey, c), key = Arrays.copyOf(p, 16);
			check(aesSession ? u32(p, keyLen) == crc32(cat(head, Arrays.copyOf(p, keyLen)))
					: ((p[16] & 0xff) | (p[17] & 0xff) << 8) == crc16(key), 0x1e);
			cur.keys[no] = key;
			authKey = -1;
			sKey = null;
			return ok();
		}
		check(authKey == 0, 0xae);
		check(c.length == 32, 0x7e);
		byte[] p = aesCbc(false, sKey, c), key = Arrays.copyOf(p, 16);
		check(u32(p, 17) == crc32(cat(head, Arrays.copyOf(p, 17))) && u32(p, 21) == crc32(key), 0x1e);
		cur.keys[no] = key;
		return macOn() ? okMac() : ok();
	}

	// ---- helpers ----

	private boolean macOn() { return sKey != null && aesSession; }

	private DFile file(byte no) {
		DFile f = cur.files.get(no & 0xff);
		check(cur.aid != 0 && f != null, 0xf0);
		return f;
	}

	/**
	 * Here any authentication in the application opens every data file. A real card checks each
	 * command against the file's access rights, which can grant free access or bar the
	 * authenticated key.
	 */
	private DFile dataFile(byte no) {
		DFile f = file(no);
		check(f.type <= BACKUP, 0x9e);
		check(authKey >= 0, 0xae);
		return f;
	}

	private static void check(boolean ok, int status) { if (!ok) throw new Refused(status); }

	private static byte[] ok(byte[]... data) { return cat(new byte[1], cat(data)); }

	/** Status 00, data, and the first 8 bytes of the CMAC over both. */
	private byte[] okMac(byte[]... data) {
		byte[] r = ok(data);
		return cat(r, cmac(r));
	}

	private byte[] chunks(byte[] data) {
		for (int i = 0; i == 0 || i < data.length; i += 59) out.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + 59)));
		return next();
	}

	private byte[] next() {
		byte[] r = ok(out.poll());
		r[0] = (byte) (out.isEmpty() ? 0 : 0xaf);
		return r;
	}

	private static int u24(byte[] b, int off) { return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16; }

	private static int u32(byte[] b, int off) { return u24(b, off) | (b[off + 3] & 0xff) << 24; }

	private static byte[] le(int v, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (v >>> (8 * i));
		return b;
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts) o.write(p, 0, p.length);
		return o.toByteArray();
	}

	private static byte[] xor(byte[] a, byte[] b) {
		byte[] r = a.clone();
		for (int i = 0; i < r.length; i++) r[i] ^= b[i];
		return r;
	}

	private static byte[] rotate(byte[] a) {
		byte[] r = Arrays.copyOfRange(a, 1, a.length + 1);
		r[a.length - 1] = a[0];
		return r;
	}

	private static int crc32(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return (int) ~crc.getValue();
	}

	private static int crc16(byte[] data) {
		int crc = 0x6363;
		for (byte b : data) {
			int x = (b ^ crc) & 0xff;
			x = (x ^ (x << 4)) & 0xff;
			crc = (crc >>> 8) ^ (x << 8) ^ (x << 3) ^ (x >>> 4);
		}
		return crc & 0xffff;
	}

	/** 2K3DES enciphering (ECB) with a 16-byte key. */
	private static byte[] des(byte[] key16, byte[] block) { return crypt("DESede/ECB", true, cat(key16, Arrays.copyOf(key16, 8)), null, block); }

	/** Undoes DesfireCard's DES "send" deciphering (out_i = D(in_i ^ out_i-1)): in_i = E(out_i) ^ out_i-1. */
	private static byte[] desUnsend(byte[] key16, byte[] data) {
		byte[] r = new byte[data.length], prev = new byte[8];
		for (int i = 0; i < data.length; i += 8) {
			byte[] o = Arrays.copyOfRange(data, i, i + 8);
			System.arraycopy(xor(des(key16, o), prev), 0, r, i, 8);
			prev = o;
		}
		return r;
	}

	/** AES-CBC from the running IV, which ends as the last ciphertext block (as in DesfireCard). */
	private byte[] aesCbc(boolean encrypt, byte[] key, byte[] data) {
		byte[] r = crypt("AES/CBC", encrypt, key, iv, data);
		iv = Arrays.copyOfRange(encrypt ? r : data, data.length - 16, data.length);
		return r;
	}

	private static byte[] crypt(String alg, boolean encrypt, byte[] key, byte[] iv, byte[] data) {
		try {
			Cipher c = Cipher.getInstance(alg + "/NoPadding");
			SecretKeySpec k = new SecretKeySpec(key, alg.substring(0, alg.indexOf('/')));
			int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			if (iv == null) c.init(mode, k); else c.init(mode, k, new IvParameterSpec(iv));
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** DesfireCard's CMAC: CBC over the padded message from the running IV; the MAC is the IV's first 8 bytes. */
	private byte[] cmac(byte[] msg) {
		byte[] save = iv;
		iv = new byte[16];
		byte[] k1 = shift(aesCbc(true, sKey, new byte[16])), k2 = shift(k1), k = msg.length % 16 == 0 ? k1 : k2;
		iv = save;
		int n = msg.length;
		byte[] m = Arrays.copyOf(msg, (n + 15) / 16 * 16);
		if (n % 16 != 0) m[n] = (byte) 0x80;
		for (int i = 0; i < 16; i++) m[m.length - 16 + i] ^= k[i];
		aesCbc(true, sKey, m);
		return Arrays.copyOf(iv, 8);
	}

	private static byte[] shift(byte[] x) {
		byte[] r = new byte[16];
		for (int i = 0; i < 16; i++) r[i] = (byte) (x[i] << 1 | (i < 15 ? (x[i + 1] & 0xff) >>> 7 : 0));
		if ((x[0] & 0x80) != 0) r[15] ^= (byte) 0x87;
		return r;
	}
}

package stubs;

import app.core.ByteUtils;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the access-control system's control server: the UDP commands the app sends to the
 * server port (frames made by smart6000.UdpPacket) and the FTP server on port 6021 from which
 * MainActivity downloads the installation files. Everything it answers comes from the class path
 * resource /site.properties (format in that file), or from the Properties given.
 *
 * Request frame (UdpPacket.buildPacket): byte 0 command, byte 1 padding count, short 2 sequence,
 * bytes 4..11 {int session id, int appUid} enciphered 5 cycles with no key, from byte 12 {int
 * -1371782679, int uniqueInstId, payload padded to 8} enciphered 3 cycles with key {sid, 0, 0, sid}.
 * Answer (UdpPacket.validateResponse): command, padding count, the request's sequence, from byte 4
 * {int -1359778434, int 0, payload padded to 8} enciphered 3 cycles with the request's key.
 * Short answer (UdpPacket.isAck): the 4 bytes {6, 0, sequence}.
 *	0x80 test		-> {byte 0, 3 bytes 0, int installation id}
 *	0x83 download		-> {int 0, int suffix}: files generated for the frame's appUid and
 *				uniqueInstId, FTP login AndroidUser / String.format("AU%08X$", suffix)
 *	0x81 {long badge}	-> the 256-byte ExtendedRecord, no payload for an unknown badge
 *	{6, 0, seq} from the app	-> 0x82 {byte 1 on the last chunk, 3 bytes 0, int offset, <= 1024
 *				bytes of the photo}, sequence seq; the app's first one asks for the first
 *				chunk, each later one acknowledges a chunk and asks for the next
 *	0x85 {byte site code, 3 bytes, int site id, n * {byte site code, 8 bytes of the event}}
 *				-> the short answer; the events are kept (getEvents)
 *
 * Generated files (0x83), in getFilesDir(): Site.dat, Groups.dat, BeeLocks.dat and Users.dat as
 * DataFile containers keyed with the frame's appUid and uniqueInstId, and the firmware images, in
 * the layout described at the top of smart6000.BeeLockManager. An image is a 0x100-byte block, then
 * {short 0, short version, int file size, short checksum} and filler bytes; the checksum (crc16 of
 * the bytes after it) is also its InfoRecord code in Site.dat.
 */
public class ControlServer {

	/** Site.dat's order of the firmware images. */
	private static final String[] IMAGES = { "bootBeeLock", "beeLock", "bootContact", "contact", "bootVespa", "vespa", "relay" };
	private static final int CHUNK = 1024;

	private static class Transfer {
		int[] key;
		byte[] photo;
		int offset;
	}

	private final Properties site;
	private final int udpPort;
	private final File filesDir;
	private final List<byte[]> events = Collections.synchronizedList(new ArrayList<byte[]>());
	private final Map<SocketAddress, Transfer> transfers = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private volatile int lastUniqueInstId;
	private DatagramSocket socket;
	private Thread thread;
	private FtpServer ftp;
	private UserManager users;

	/** Runs it on the default server port 6006 until the process ends. */
	public static void main(final String[] args) throws Exception {
		final ControlServer server = new ControlServer(args.length > 0 ? Integer.parseInt(args[0]) : 6006);
		server.start();
		System.out.println("Control server on 127.0.0.1, files in " + server.getFilesDir());
		Thread.currentThread().join();
	}

	public ControlServer(final int udpPort) throws IOException {
		this(udpPort, load());
	}

	public ControlServer(final int udpPort, final Properties site) throws IOException {
		this.udpPort = udpPort;
		this.site = site;
		this.filesDir = Files.createTempDirectory("ControlServer").toFile();
	}

	private static Properties load() throws IOException {
		final Properties p = new Properties();
		try (InputStream in = ControlServer.class.getResourceAsStream("/site.properties")) {
			p.load(in);
		}
		return p;
	}

	public void start() throws Exception {
		final InetAddress loopback = InetAddress.getByName("127.0.0.1");
		socket = new DatagramSocket(new InetSocketAddress(loopback, udpPort));

		final FtpServerFactory factory = new FtpServerFactory();
		final ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(6021);
		factory.addListener("default", listener.createListener());
		final ConnectionConfigFactory connection = new ConnectionConfigFactory();
		connection.setAnonymousLoginEnabled(false);
		factory.setConnectionConfig(connection.createConnectionConfig());
		final PropertiesUserManagerFactory userFactory = new PropertiesUserManagerFactory();
		userFactory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		users = userFactory.createUserManager();
		factory.setUserManager(users);
		ftp = factory.createServer();
		ftp.start();

		thread = new Thread(this::run, "ControlServer");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		if (socket != null)
			socket.close();
		if (ftp != null)
			ftp.stop();
		try {
			if (thread != null)
				thread.join(2000);
		}
		catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The 8 bytes of each event received by 0x85, in the order received. */
	public List<byte[]> getEvents() {
		synchronized (events) {
			return new ArrayList<>(events);
		}
	}

	public int getLastUniqueInstId() {
		return lastUniqueInstId;
	}

	/** The FTP home: the files generated by the last 0x83. */
	public File getFilesDir() {
		return filesDir;
	}

	/**
	 * The 20-character activation code that ReadMobileInfoActivity.onOK accepts for the number it
	 * shows ("1234 - ABCD"). onOK saves siteId (20 bits) as the e-badge's access code and badgeKey as
	 * the e-badge. 12 bytes {long badgeKey, int siteId | crc << 20} (crc: the 12 low bits of crc16
	 * over bytes 0..9) are enciphered, then read out 5 bits a character, 'A'..'Z' then '2'..'7'.
	 */
	public static String activationCode(final String shown, final int siteId, final long badgeKey) {
		final int nonce = (int) Long.parseLong(shown.replaceAll("[^0-9A-Fa-f]", ""), 16);
		final byte[] data = new byte[12];
		final ByteBuffer b = ByteUtils.wrap(data);
		b.putLong(0, badgeKey);
		b.putInt(8, siteId & 0xFFFFF);
		b.putInt(8, b.getInt(8) | (ByteUtils.crc16(0xFFFF, data, 0, 10) & 0xFFF) << 20);
		final int[] key = { 0, 0, nonce, 0 };
		ByteUtils.encrypt(b, 0, 1, 3, key);
		ByteUtils.encrypt(b, 4, 1, 3, key);
		// onOK rotates 96 bits left 5 at a time and ORs each character in: character i (0..19)
		// ends at bit 5 * (19 - i); the first one's top 4 bits land on bits 0..3, so it carries only bit 95
		final StringBuilder code = new StringBuilder();
		for (int i = 0; i < 20; i++) {
			int v = 0;
			for (int j = 0; j < 5; j++) {
				final int bit = 5 * (19 - i) + j;
				if (bit < 96 && (data[bit / 8] >> (bit % 8) & 1) != 0)
					v |= 1 << j;
			}
			code.append((char) (v < 26 ? 'A' + v : '2' + v - 26));
		}
		return code.toString();
	}

	/** The e-badge key whose MobilePrefs.packBadge is this badge code (56 bits). */
	public static long badgeKey(final long badgeCode) {
		final ByteBuffer b = ByteUtils.allocate(8);
		b.putLong(0, badgeCode);
		ByteUtils.encrypt(b, 0, 1, 3, new int[] { });
		return b.getLong(0);
	}

	private void run() {
		final byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			try {
				final DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				handle(p, Arrays.copyOf(p.getData(), p.getLength()));
			}
			catch (final Exception e) {
				if (!socket.isClosed())
					e.printStackTrace();
			}
		}
	}

	private void handle(final DatagramPacket p, final byte[] data) throws IOException {
		if (data.length == 4 && data[0] == 6) {
			sendChunk(p.getSocketAddress(), data);
			return;
		}
		final int[] key = decipher(data);
		if (key == null)
			return;
		final ByteBuffer b = ByteUtils.wrap(data);
		final int appUid = b.getInt(8);
		lastUniqueInstId = b.getInt(16);
		final byte[] payload = Arrays.copyOfRange(data, 20, data.length - data[1]);
		final ByteBuffer answer;

		switch (data[0]) {
			case (byte) 0x80:
				answer = ByteUtils.allocate(8).putInt(4, number("installation.id"));
				break;
			case (byte) 0x83:
				answer = ByteUtils.allocate(8);
				try {
					generate(appUid, lastUniqueInstId);
					final int suffix = random.nextInt();
					final BaseUser user = new BaseUser();
					user.setName("AndroidUser");
					user.setPassword(String.format("AU%08X$", suffix));
					user.setHomeDirectory(filesDir.getAbsolutePath());
					users.save(user);
					answer.putInt(4, suffix);
				}
				catch (final Exception e) {
					e.printStackTrace();
					answer.putInt(0, 1); // FAIL_GEN_FILES_ON_SERVER
				}
				break;
			case (byte) 0x81:
				final Map.Entry<Long, String[]> user = findUser(payload.length >= 8 ? ByteUtils.wrap(payload).getLong(0) : 0);
				if (user == null) {
					answer = ByteUtils.allocate(0);
					break;
				}
				answer = ByteUtils.allocate(256);
				final String[] f = Arrays.copyOf(user.getValue(), 7);
				for (int i = 0; i < f.length; i++)
					f[i] = (f[i] == null) ? "" : f[i];
				fillRecord(answer, user.getKey().intValue(), f);
				final byte[] photo = resource(f[6]);
				answer.putInt(20, photo.length);
				if (photo.length > 0) {
					final Transfer t = new Transfer();
					t.key = key;
					t.photo = photo;
					transfers.put(p.getSocketAddress(), t);
				}
				break;
			case (byte) 0x85:
				for (int k = 0; 8 + k * 9 + 9 <= payload.length; k++)
					events.add(Arrays.copyOfRange(payload, 9 + k * 9, 17 + k * 9));
				socket.send(new DatagramPacket(new byte[] { 6, 0, data[2], data[3] }, 4, p.getSocketAddress()));
				return;
			default:
				return;
		}
		send(p.getSocketAddress(), data[0], data, key, answer.array());
	}

	/** Deciphers in place a frame made by UdpPacket.buildPacket: its key {sid, 0, 0, sid}, or null for no such frame. */
	static int[] decipher(final byte[] data) {
		if (data.length < 20 || (data.length - 20) % 8 != 0 || data[1] < 0 || data[1] > 7)
			return null;
		final ByteBuffer b = ByteUtils.wrap(data);
		ByteUtils.decipher(b, 4, 1, 5, new int[] { });
		final int[] key = { b.getInt(4), 0, 0, b.getInt(4) };
		ByteUtils.decipher(b, 12, (data.length - 12) / 8, 3, key);
		return b.getInt(12) == -1371782679 ? key : null;
	}

	private void send(final SocketAddress to, final byte cmd, final byte[] request, final int[] key, final byte[] payload) throws IOException {
		final int padded = (payload.length + 7) / 8 * 8;
		final byte[] out = new byte[12 + padded];
		out[0] = cmd;
		out[1] = (byte) (padded - payload.length);
		out[2] = request[2];
		out[3] = request[3];
		final ByteBuffer b = ByteUtils.wrap(out);
		b.putInt(4, -1359778434);
		System.arraycopy(payload, 0, out, 12, payload.length);
		ByteUtils.encrypt(b, 4, (out.length - 4) / 8, 3, key);
		socket.send(new DatagramPacket(out, out.length, to));
	}

	private void sendChunk(final SocketAddress from, final byte[] ack) throws IOException {
		final Transfer t = transfers.get(from);
		if (t == null)
			return;
		final int length = Math.min(CHUNK, t.photo.length - t.offset);
		final boolean last = t.offset + length == t.photo.length;
		final ByteBuffer chunk = ByteUtils.allocate(8 + length);
		chunk.put(0, (byte) (last ? 1 : 0));
		chunk.putInt(4, t.offset);
		System.arraycopy(t.photo, t.offset, chunk.array(), 8, length);
		send(from, (byte) 0x82, ack, t.key, chunk.array());
		t.offset += length;
		if (last)
			transfers.remove(from);
	}

	/** ExtendedRecord as BadgeActivity reads it; the photo size (20) is written by the caller. */
	private void fillRecord(final ByteBuffer r, final int number, final String[] user) {
		r.putInt(4, number);
		r.put(8, (byte) (user[5].equals("disabled") ? 1 : 0));
		r.put(10, (byte) (user[5].equals("lost") ? 1 : 0));
		if (user[2].equals("always"))
			r.put(9, (byte) 1);
		else {
			final String[] range = user[2].split("\\.\\.");
			r.putInt(12, seconds(range[0]));
			r.putInt(16, seconds(range[1]) + 86399);
		}
		putString(r, 24, user[1], 51);
		putString(r, 75, user[3], 33);
		putString(r, 108, user[4], 51);
	}

	/** Seconds since 2000-01-01 UTC at the start of the day yyyy-MM-dd. */
	private static int seconds(final String day) {
		return (int) (LocalDate.parse(day.trim()).atStartOfDay().toEpochSecond(ZoneOffset.UTC) - 946684800L);
	}

	/** The user whose badge this is: {number, {badge code, name, validity, main category, BeeLock category, state, photo}}. */
	private Map.Entry<Long, String[]> findUser(final long badgeCode) {
		for (final Map.Entry<Long, String[]> e : list("user.").entrySet())
			if (Long.parseUnsignedLong(e.getValue()[0], 16) == badgeCode)
				return e;
		return null;
	}

	public void generate(final int appUid, final int instId) throws Exception {
		final ByteBuffer s = ByteUtils.allocate(612);
		s.putInt(0, number("site.id"));
		s.put(4, (byte) number("site.code"));
		s.put(5, (byte) (Boolean.parseBoolean(value("site.encrypted")) ? 1 : 0));
		s.putInt(8, number("site.secureAppId"));
		putBytes(s, 12, value("site.primaryKey"), 8);
		putBytes(s, 20, value("site.secondaryKey"), 8);
		putBytes(s, 28, value("site.configKeyA"), 16);
		putBytes(s, 44, value("site.configKeyB"), 16);
		putString(s, 64 + 4, value("supervision.url"), 124);
		putString(s, 64 + 0x80, value("supervision.user"), 17);
		putString(s, 64 + 0x91, value("supervision.password"), 17);
		s.put(64 + 0xA7, (byte) (Boolean.parseBoolean(value("supervision.authorization")) ? 1 : 0));
		for (int i = 0; i < IMAGES.length; i++) {
			final String[] f = value("image." + IMAGES[i]).split("\\|");
			if (f.length < 3)
				continue;
			s.putShort(248 + i * 52, writeImage(f[0].trim(), Integer.parseInt(f[1].trim()), Integer.decode(f[2].trim())));
			putString(s, 250 + i * 52, f[0].trim(), 50);
		}
		writeData("Site.dat", s.array(), appUid, instId);

		final Map<Long, String[]> groups = list("group.");
		final ByteBuffer g = ByteUtils.allocate(groups.size() * 52);
		int o = 0;
		for (final Map.Entry<Long, String[]> e : groups.entrySet()) {
			g.putShort(o, e.getKey().shortValue());
			putString(g, o + 2, e.getValue()[0], 50);
			o += 52;
		}
		writeData("Groups.dat", g.array(), appUid, instId);

		// RecordPair: ApplicationRecord (64), ConfigRecord (98: the lock's time-zone data, zeros here), name (50)
		final Map<Long, String[]> locks = list("beelock.");
		final ByteBuffer l = ByteUtils.allocate(locks.size() * 212);
		o = 0;
		for (final Map.Entry<Long, String[]> e : locks.entrySet()) {
			l.putInt(o + 4, number("lock.version"));
			l.putShort(o + 8, (short) Integer.parseInt(e.getValue()[0]));
			l.putShort(o + 10, e.getKey().shortValue());
			putBytes(l, o + 12, value("lock.keyA"), 16);
			putBytes(l, o + 28, value("lock.keyB"), 16);
			l.put(o + 44, (byte) number("lock.flags"));
			l.put(o + 45, (byte) number("lock.mode"));
			putBytes(l, o + 46, value("lock.iv"), 16);
			l.putShort(o + 62, (short) ByteUtils.crc16(0xFFFF, l.array(), o, 62));
			l.putShort(o + 64 + 96, (short) ByteUtils.crc16(0xFFFF, l.array(), o + 64, 96));
			putString(l, o + 162, e.getValue()[1], 50);
			o += 212;
		}
		writeData("BeeLocks.dat", l.array(), appUid, instId);

		final Map<Long, String[]> people = list("user.");
		final ByteBuffer u = ByteUtils.allocate(people.size() * 60);
		o = 0;
		for (final Map.Entry<Long, String[]> e : people.entrySet()) {
			u.putLong(o, Long.parseUnsignedLong(e.getValue()[0], 16));
			u.putShort(o + 8, e.getKey().shortValue());
			putString(u, o + 10, e.getValue()[1], 50);
			o += 60;
		}
		writeData("Users.dat", u.array(), appUid, instId);
	}

	/** DataFile container: clear {0xAEB00001, 0, iv}, then AES-CBC of {0xAEB00001, length, iv} + data. */
	private void writeData(final String name, final byte[] data, final int appUid, final int instId) throws Exception {
		final long iv = random.nextLong();
		final ByteBuffer clear = ByteUtils.allocate(16 + (data.length + 15) / 16 * 16);
		clear.putInt(0, 0xAEB00001).putInt(4, data.length).putLong(8, iv);
		System.arraycopy(data, 0, clear.array(), 16, data.length);
		final Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ByteUtils.allocate(16).putLong(0, appUid).putLong(8, instId).array(), "AES"),
				new IvParameterSpec(ByteUtils.allocate(16).putLong(0, iv).putLong(8, iv).array()));
		try (OutputStream out = new FileOutputStream(new File(filesDir, name))) {
			out.write(ByteUtils.allocate(16).putInt(0, 0xAEB00001).putLong(8, iv).array());
			out.write(aes.doFinal(clear.array()));
		}
	}

	/** Writes a firmware image of this size and version and gives its checksum. */
	private short writeImage(final String name, final int version, final int size) throws IOException {
		final byte[] image = new byte[size];
		new Random(version * 31L + size).nextBytes(image);
		final ByteBuffer b = ByteUtils.wrap(image);
		b.putShort(0x100, (short) 0).putShort(0x102, (short) version).putInt(0x104, size);
		final short checksum = (short) ByteUtils.crc16(0xFFFF, image, 0x10A, size - 0x10A);
		b.putShort(0x108, checksum);
		Files.write(new File(filesDir, name).toPath(), image);
		return checksum;
	}

	/** The entries prefix + number, sorted by number, their value split at '|'. */
	private Map<Long, String[]> list(final String prefix) {
		final Map<Long, String[]> map = new TreeMap<>();
		for (final String key : site.stringPropertyNames())
			if (key.startsWith(prefix) && key.substring(prefix.length()).matches("\\d+")) {
				final String[] f = site.getProperty(key).split("\\|", -1);
				for (int i = 0; i < f.length; i++)
					f[i] = f[i].trim();
				map.put(Long.parseLong(key.substring(prefix.length())), f);
			}
		return map;
	}

	private String value(final String key) {
		return site.getProperty(key, "").trim();
	}

	private int number(final String key) {
		return Long.decode(value(key)).intValue();
	}

	private byte[] resource(final String name) throws IOException {
		if (name.isEmpty())
			return new byte[0];
		try (InputStream in = ControlServer.class.getResourceAsStream("/" + name)) {
			return in.readAllBytes();
		}
	}

	private static void putBytes(final ByteBuffer b, final int offset, final String hex, final int length) {
		final byte[] bytes = ByteUtils.hexToBytes(hex);
		System.arraycopy(bytes, 0, b.array(), offset, Math.min(bytes.length, length));
	}

	private static void putString(final ByteBuffer b, final int offset, final String text, final int maxLength) {
		final byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(bytes, 0, b.array(), offset, Math.min(bytes.length, maxLength));
	}
}

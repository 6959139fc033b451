package stubs;

import app.core.ByteUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the workstation that enrols badges: a UDP listener on 127.0.0.1 (the settings'
 * workstation port, default 6011) to which the enrol and Secure6000 screens send a badge code.
 *
 * Request (smart6000.UdpPacket.buildPacket, decoded as ControlServer does): byte 0 command 0x84,
 * byte 1 padding count, short 2 sequence, bytes 4..11 {int session id, int appUid} enciphered 5
 * cycles with no key, from byte 12 {int -1371782679, int uniqueInstId, long badge code}
 * enciphered 3 cycles with key {sid, 0, 0, sid}. Each code received is recorded (getCodes) and
 * acknowledged with the 4 bytes {6, 0, sequence} that UdpPacket.isAck accepts.
 */
public class Workstation {

	private final int port;
	private final List<Long> codes = new ArrayList<>();
	private DatagramSocket socket;
	private Thread thread;

	public static void main(final String[] args) throws Exception {
		final Workstation workstation = new Workstation(args.length > 0 ? Integer.parseInt(args[0]) : 6011);
		workstation.start();
		System.out.println("Workstation listening on 127.0.0.1:" + workstation.port);
		workstation.thread.join();
	}

	public Workstation(final int port) {
		this.port = port;
	}

	public void start() throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		thread = new Thread(this::run, "Workstation");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		if (socket != null)
			socket.close();
		try {
			if (thread != null)
				thread.join(2000);
		}
		catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The badge codes received, in the order received. */
	public List<Long> getCodes() {
		synchronized (codes) {
			return new ArrayList<>(codes);
		}
	}

	private void run() {
		final byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			try {
				final DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				final byte[] data = Arrays.copyOf(p.getData(), p.getLength());
				if (data.length < 28 || data[0] != (byte) 0x84 || ControlServer.decipher(data) == null)
					continue;
				final ByteBuffer b = ByteUtils.wrap(data);
				synchronized (codes) {
					codes.add(b.getLong(20));
				}
				System.out.println("Workstation: badge " + Long.toUnsignedString(b.getLong(20)));
				socket.send(new DatagramPacket(new byte[] { 6, 0, data[2], data[3] }, 4, p.getSocketAddress()));
			}
			catch (final Exception e) {
				if (!socket.isClosed())
					e.printStackTrace();
			}
		}
	}
}

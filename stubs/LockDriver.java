/*
 * Runs one thread that selects BlkService, then polls every 5 ms while laid. For each answer that
 * asks a function, it sends the lock's data, fetches a transfer or acts, chaining answers until
 * one asks nothing. lift() joins the thread before reporting link loss, so no command overlaps
 * onDeactivated.
 */
package stubs;

import android.nfc.cardemulation.HostApduService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import app.core.ByteUtils;

/**
 * Stands in for a lock (a LockStub) with the phone laid on it: the lock is the reader and calls
 * smart6000.BlkService.processCommandApdu, on its own thread, as BlkService expects: SELECT (00 A4 04 00
 * F04245454C4F434B), then polls (00 A0) and does what each answer {1, function} asks:
 * - 16, 17, 18, 19: sends its product info, status, configuration or time zone (00 D0 function 00 Lc data);
 * - 64 {int date, short code} inline: picks the events after that one and sends their count (D0 64);
 * - 20: sends the picked events, 24 records a block, blocks numbered 0, 1, .. and the last 255, each
 *   answered {1, 20} for the next;
 * - 0x22 configuration, 0x23 time zone, '1' boot, '0' application, '2' relay image: fetches the data
 *   (00 B0 code sync 04 int position; reply sync, more, size, data, CRC16 of those), asking again
 *   for a chunk whose sync or CRC is wrong, then keeps it (LockStub checks it);
 * - commands 0x24 link check, 0x25 reset counters, 0x28 new battery, 0x26 reboot (the link drops,
 *   onDeactivated, and the lock comes back in boot mode and selects again).
 * lift() takes the lock off the phone (onDeactivated).
 */
public class LockDriver {
	private static final byte[] SELECT = { 0, (byte) 0xA4, 4, 0, 8, (byte) 0xF0, 0x42, 0x45, 0x45, 0x4C, 0x4F, 0x43, 0x4B, 0 };
	private static final byte[] POLL = { 0, (byte) 0xA0, 0, 0, 0 };

	private final HostApduService service;
	private final LockStub lock;
	private volatile boolean laid;
	private Thread thread;
	private int sync;

	public LockDriver(HostApduService service, LockStub lock) {
		this.service = service;
		this.lock = lock;
	}

	/** Lays the lock on the phone: it selects the service and polls until lifted. */
	public void lay() {
		laid = true;
		// Android delivers commands and onDeactivated on the main thread. Here they come from this
		// thread, and a null answer is never completed by sendResponseApdu.
		thread = new Thread(() -> {
			send(SELECT);
			while (laid) {
				serve(send(POLL));
				ByteUtils.sleep(5);
			}
		}, "lock");
		thread.start();
	}

	public void lift() throws InterruptedException {
		if (!laid)
			return;
		laid = false;
		thread.join();
		service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
		lock.rebooted = false;
	}

	private byte[] send(byte[] apdu) { return service.processCommandApdu(apdu, null); }

	private static byte[] d0(int function, int position, byte[] data) {
		byte[] f = Arrays.copyOf(new byte[] { 0, (byte) 0xD0, (byte) function, (byte) position, (byte) data.length }, 5 + data.length);
		System.arraycopy(data, 0, f, 5, data.length);
		return f;
	}

	/** Does what a poll answer asks, and what each answer to that asks in turn. */
	private void serve(byte[] answer) {
		while (laid && answer != null && answer.length >= 2 && answer[0] == 1 && answer[1] != 0) {
			int function = answer[1] & 0xff;
			switch (function) {
				case 16: answer = send(d0(16, 0, lock.productInfo())); break;
				case 17: answer = send(d0(17, 0, lock.status())); break;
				case 18: answer = send(d0(18, 0, lock.configuration)); break;
				case 19: answer = send(d0(19, 0, lock.timeZone)); break;
				case 64: {
					ByteBuffer b = LockStub.le(Arrays.copyOfRange(answer, 2, 8));
					int count = lock.pickEvents(b.getInt(0), b.getShort(4));
					answer = send(d0(64, 0, LockStub.le(2).putShort(0, (short) count).array()));
					break;
				}
				case 20: answer = sendEvents(); break;
				case 0x22: answer = null; lock.configure(fetch(function)); break;
				case 0x23: answer = null; lock.setTimeZone(fetch(function)); break;
				case '1': answer = null; lock.install(LockStub.BOOT, fetch(function)); break;
				case '0': answer = null; lock.install(LockStub.APPLICATION, fetch(function)); break;
				case '2': answer = null; lock.install(LockStub.RELAY, fetch(function)); break;
				case 0x25: answer = null; lock.resetCounters(); break;
				case 0x28: answer = null; lock.newBattery(); break;
				case 0x26:
					answer = null;
					service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
					lock.rebooted = true;
					ByteUtils.sleep(100);
					send(SELECT);
					break;
				default: answer = null;	// 0x24 link check
			}
		}
	}

	private byte[] sendEvents() {
		List<byte[]> events = lock.picked();
		byte[] answer = null;
		for (int block = 0; laid && (block == 0 || block * 24 < events.size()); block++) {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			for (byte[] e : events.subList(block * 24, Math.min(events.size(), block * 24 + 24)))
				o.write(e, 0, e.length);
			boolean last = (block + 1) * 24 >= events.size();
			answer = send(d0(20, last ? 255 : block, o.toByteArray()));
			if (!last && (answer == null || answer.length < 2 || answer[1] != 20))
				return answer;	// the phone gave up on this transfer
		}
		return answer;
	}

	/** The data of an announced transfer, chunk by chunk; empty if the phone drops it. */
	private byte[] fetch(int code) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		boolean more = true;
		for (int tries = 0; laid && more && tries < 50; tries++) {
			byte s = (byte) ++sync;
			ByteBuffer f = LockStub.le(9).put(1, (byte) 0xB0).put(2, (byte) code).put(3, s).put(4, (byte) 4).putInt(5, data.size());
			byte[] r = send(f.array());
			int size = r != null && r.length >= 5 ? r[2] & 0xff : 0;
			if (r == null || r.length != size + 5 || r[0] != s
					|| LockStub.le(r).getShort(size + 3) != (short) ByteUtils.crc16(0xFFFF, r, 0, size + 3)) {
				ByteUtils.sleep(5);
				continue;
			}
			data.write(r, 3, size);
			more = r[1] != 0;
		}
		return more ? new byte[0] : data.toByteArray();
	}
}

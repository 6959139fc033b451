package stubs;

import android.nfc.cardemulation.HostApduService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stands in for an access-control reader that reads the phone as an e-badge (smart6000.eBadgeService,
 * host card emulation): as the phone's NFC stack does when a reader comes near, it hands the service the
 * reader's SELECT of the e-badge application (the AID that res/xml/ebadge_service.xml registers) and
 * reads the answer.
 */
public final class EbadgeReader {

	/** The e-badge application id, F0454241444745 ("\u00f0EBADGE"). */
	private static final byte[] AID = { (byte) 0xF0, 0x45, 0x42, 0x41, 0x44, 0x47, 0x45 };

	private EbadgeReader() {
	}

	/** Sends the phone the ISO 7816-4 SELECT by name (00 A4 04 00 Lc AID 00) and returns its answer. */
	public static byte[] select(final HostApduService phone) {
		final ByteBuffer apdu = ByteBuffer.allocate(6 + AID.length);
		apdu.put(new byte[] { 0x00, (byte) 0xA4, 0x04, 0x00, (byte) AID.length }).put(AID).put((byte) 0);
		// Android calls processCommandApdu on the main thread, and a null return waits for
		// sendResponseApdu. Here null is the answer.
		return phone.processCommandApdu(apdu.array(), null);
	}

	/** The e-badge an answer carries (8 bytes, little-endian as the app writes them), null for any other answer (a refusal). */
	public static Long ebadge(final byte[] answer) {
		if (answer == null || answer.length != 8)
			return null;
		return ByteBuffer.wrap(answer).order(ByteOrder.LITTLE_ENDIAN).getLong();
	}
}

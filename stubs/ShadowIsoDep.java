package stubs;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the phone's IsoDep link to a tag: keeps the real IsoDep fields (getTag, historical
 * bytes; Robolectric's own IsoDep shadow leaves them empty) and hands each frame to the Card bound to
 * the tag's UID. Use with {@code @Config(shadows = stubs.ShadowIsoDep.class)}. A removed card has left
 * the field: connect/transceive throw TagLostException, isConnected is false. The MIFARE tags carry no
 * card: MifareClassic/MifareUltralight get, getType and getSize run on Android's own code.
 */
@Implements(IsoDep.class)
public class ShadowIsoDep extends org.robolectric.shadows.ShadowIsoDep {
	private static final Map<String, Card> cards = new ConcurrentHashMap<>();

	@RealObject
	private IsoDep realIsoDep;
	private boolean open;

	/** A DESFire tag (NfcA + IsoDep) with this UID, answered by card. */
	public static Tag desfireTag(byte[] uid, Card card) {
		bind(uid, card);
		Bundle iso = new Bundle();
		iso.putByteArray("histbytes", new byte[] { (byte) 0x80 });
		return Tag.createMockTag(uid, new int[] { 1, 3 }, new Bundle[] { nfcA(0x20, 0x44, 0x03), iso }, 0L);
	}

	/** A MIFARE Classic 1K tag (NfcA SAK 0x08 + MifareClassic). */
	public static Tag mifareClassicTag(byte[] uid) {
		return Tag.createMockTag(uid, new int[] { 1, 8 }, new Bundle[] { nfcA(0x08, 0x04, 0x00), new Bundle() }, 0L);
	}

	/** A MIFARE Ultralight (or Ultralight C) tag; Android names its type only when uid[0] is 0x04 (NXP). */
	public static Tag ultralightTag(byte[] uid, boolean ultralightC) {
		Bundle ul = new Bundle();
		ul.putBoolean("isulc", ultralightC);
		return Tag.createMockTag(uid, new int[] { 1, 9 }, new Bundle[] { nfcA(0x00, 0x44, 0x00), ul }, 0L);
	}

	private static Bundle nfcA(int sak, int atqa0, int atqa1) {
		Bundle b = new Bundle();
		b.putShort("sak", (short) sak);
		b.putByteArray("atqa", new byte[] { (byte) atqa0, (byte) atqa1 });
		return b;
	}

	/** Lays card in the field under this UID (replacing any other). */
	public static void bind(byte[] uid, Card card) { cards.put(key(uid), card); }

	/** Takes the card with this UID out of the field. */
	public static void remove(byte[] uid) { cards.remove(key(uid)); }

	public static Card cardOf(byte[] uid) { return cards.get(key(uid)); }

	@Resetter
	public static void reset() { cards.clear(); }

	private static String key(byte[] uid) {
		StringBuilder s = new StringBuilder();
		for (byte b : uid) s.append(String.format("%02X", b));
		return s.toString();
	}

	private Card card() { return cards.get(key(realIsoDep.getTag().getId())); }

	@Implementation
	protected void __constructor__(Tag tag) {
		Shadow.invokeConstructor(IsoDep.class, realIsoDep, ClassParameter.from(Tag.class, tag));
	}

	@Implementation
	protected void connect() throws IOException {
		Card card = card();
		if (card == null) throw new TagLostException();
		// Unlike Android, where connecting while the tag already has a connected technology throws
		// IllegalStateException, this stub accepts a second connect and notifies the card again;
		// the open flag belongs to this IsoDep object, not to the Tag.
		card.connected();
		open = true;
	}

	@Implementation
	protected void close() { open = false; }

	@Implementation
	protected boolean isConnected() { return open && card() != null; }

	@Implementation
	protected byte[] transceive(byte[] data) throws IOException {
		if (!open) throw new IllegalStateException("Call connect() first!");	// as Android's checkConnected
		Card card = card();
		if (card == null) throw new TagLostException("Tag was lost.");
		return card.transceive(data.clone());
	}
}

package app.core;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

abstract public class BaseActivity2 extends BaseActivity {

	protected NfcAdapter    nfcAdapter;
	protected int           cacheFrameSize;
	private   PendingIntent nfcIntent;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initNfc();
	}

	/**
	 * Gets the NFC adapter (null on a device without NFC) and the intent that brings every tag
	 * seen while this activity is in front to its onNewIntent.
	 */
	protected void initNfc() {
		this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		final Intent intent = new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.nfcIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.nfcAdapter != null)
			this.nfcAdapter.enableForegroundDispatch(this, this.nfcIntent, null, null);
	}

	@Override
	protected void onPause() {
		if (this.nfcAdapter != null)
			this.nfcAdapter.disableForegroundDispatch(this);
		super.onPause();
	}

	/** Called by the subclasses' onNewIntent with the tag it carries. */
	protected void handleTag(final Tag tag) {
	}

	/** Called after setContentView when the settings are not optimised for V3; nothing by default. */
	protected void applyLegacyStyle() {
	}

	/** The UID as a little-endian number: uid[0] is the lowest byte. */
	public static long uidToLong(final byte[] uid) {
		long value = 0;
		for (int i = uid.length - 1; i >= 0; i--)
			value = (value << 8) | (uid[i] & 0xff);
		return value;
	}
}

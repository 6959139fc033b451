/*
 * Reads, provisions and erases a DESFire application that holds an 8-byte card number, and can
 * send that number to a workstation over UDP. Each tag that arrives through onNewIntent goes to
 * handleTag. It skips configuration and management badges, then tries to authenticate the secure
 * application with diversified key 0 or key 1 and shows the stored number. If neither key works,
 * it provisions the card through provisionCard. The fields card, cardId, uidBase, keyIncorrect,
 * otherSystemCard and countdown are shared by handleTag, pollRunnable, the delete and send buttons
 * and setStatus. After each tag, pollRunnable rechecks every second until the tag leaves, then
 * returns the screen to standby.
 */
package smart6000;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.core.BaseActivity;
import app.core.ByteUtils;
import app.core.CardKey;
import app.core.DesfireCard;

import be.dinec.smart6000.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

public class CreateSecureCardActivity extends WifiActivity
{

	/**
	 * Connected card, or null when no DESFire tag is present; pollRunnable clears it once the tag
	 * leaves, and onDeleteCard does nothing while it is null.
	 */
	private DesfireCard card;

	/**
	 * Set only when key 1 of the secure application authenticates but key 0 does not; setStatus
	 * then plays the warning sound and showCardInfo adds a note.
	 */
	private boolean otherSystemCard;

	/**
	 * Set when key 0 works but key 1 fails or reads a different number; it makes card-read
	 * statuses use the warning colour and sound.
	 */
	private boolean keyIncorrect;

	/**
	 * Ticks of pollRunnable left before the card info is shown again without sound; zero means no
	 * redisplay is pending.
	 */
	private int countdown;

	/**
	 * Number last read from or written to file 0 of the secure application; it is also the value
	 * sent to the workstation.
	 */
	private long cardId;

	/**
	 * Tag UID as a long; showCardInfo compares cardId with it to tell a UID-based number from a
	 * client number.
	 */
	private long uidBase;

	/**
	 * Spinner position persisted under "Secure6000IdentType"; position 0 makes new numbers carry
	 * the UID prefix.
	 */
	private int identType;

	private ImageView sendImage;

	private ImageView deleteImage;

	private TextView infoText;


	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		setContentView (R.layout.activity_create_secure_card);

		cacheFrameSize = 256;

		initNfc ();
		ActionBar actionBar = getActionBar ();
		if (actionBar != null) {
			actionBar.hide ();
		}

		if (BeeLockManager.textScale != 1) {
			scaleTextView (R.id.TXT_TITLE);
			scaleTextView (R.id.TXT_DATA);
			scaleTextView (R.id.TXT_INFO);
			scaleTextView (R.id.INFO);
		}

		// Restores the last chosen mode, so the spinner opens on the same selection as before.
		SharedPreferences pref = BeeLockManager.activity.getSharedPreferences ("Smart6000", Context.MODE_PRIVATE);
		identType = pref.getInt ("Secure6000IdentType", 0);

		Spinner spinner = findViewById (R.id.SECURE6000_MODE);
		spinner.setSelection (identType);
		spinner.setOnItemSelectedListener (new Spinner.OnItemSelectedListener ()
		{
			public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
			{
				if (BeeLockManager.textScale != 1) {
					TextView text = (TextView) view;
					text.setTextSize (TypedValue.COMPLEX_UNIT_PX, text.getTextSize () * BeeLockManager.textScale);
				}

				// The choice is saved at once, so it survives leaving the screen even if no card
				// is provisioned.
				identType = position;

				SharedPreferences pref = BeeLockManager.activity.getSharedPreferences ("Smart6000", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit ();
				edit.putInt ("Secure6000IdentType", identType);
				edit.apply ();
			}

			public void onNothingSelected (AdapterView<?> parent)
			{
			}

		});

		handler = new Handler ();

		// These views must be found before showStandby runs, because showStandby and setStatus use
		// them.
		sendImage = findViewById (R.id.SEND);
		deleteImage = findViewById (R.id.DELETE);
		infoText = findViewById (R.id.INFO);

		String appId = "AppID : " + BeeLockManager.secureAppId + "\n(";
		appId += BeeLockManager.keysDiversified ? "keys diversified" : "key not diversified";
		appId += ")";
		TextView idText = findViewById (R.id.TXT_APP_ID);
		idText.setText (appId);

		showStandby ();
	}


	@Override
	public void onResume ()
	{
		super.onResume ();
		// Without NFC the screen cannot work, so it closes whenever NFC is off on resume.
		if (!nfcAdapter.isEnabled ()) {
			finish ();
		}
	}


	@Override
	protected void onNewIntent (final Intent intent)
	{
		Tag tag = intent.getParcelableExtra (NfcAdapter.EXTRA_TAG);
		if (tag != null) {
			handleTag (tag);
		}
	}


	@Override
	protected void handleTag (final Tag tag)
	{
		int rc;

		uidBase = BaseActivity.uidToLong (tag.getId ());

		// Both flags are cleared for every tag, so a warning from the previous card does not carry
		// over to this one.
		keyIncorrect = false;
		otherSystemCard = false;

		int restart_ms;
		IsoDep techIso = IsoDep.get (tag);
		if (techIso != null) {
			if ((card = new DesfireCard (techIso)).connect ()) {
				restart_ms = 1000;

				rc = 0;

				// Configuration badges, and cards whose site file 3 parses to an AccessRecord with
				// count 0x3ffff, set rc to 1 so the card is never modified.
				if (AppSetup.isConfigBadge (card)) {
					setStatus ("<b>" + getString (R.string.DA5003_CONFIG_CARD), 1);
					rc = 1;
				}
				else if (BeeLockManager.hasConfig ()) {
					if (card.selectApplication (BeeLockManager.siteId)) {
						if (card.authenticate (0, BeeLockManager.secondaryKey)) {
							byte[] settingBuf = card.readFileData (3, 0, 32, 0);
							if ((settingBuf != null) && (settingBuf.length == 32)) {
								AccessRecord settings = AccessRecord.parse (settingBuf);
								if ((settings != null) && (settings.getCount24 () == 0x3ffff)) {
									setStatus ("<b>" + getString (R.string.BEELOCK_MANAGEMENT_CARD), 1);
									rc = 1;
								}
							}
						}
					}
				}

				if (0 == rc) {
					// Key 0 working marks the card as already provisioned here; a key 1 failure or
					// a mismatched second read only sets keyIncorrect, and the number is still
					// shown.
					if (card.selectApplication (BeeLockManager.secureAppId)) {

						final CardKey keyA = BeeLockManager.diversifyKey (card.getUid (), 0, BeeLockManager.configKeyA);
						if (card.authenticate (0, keyA)) {

							if (readCardId (true)) {

								long oldCardId = cardId;

								final CardKey keyB = BeeLockManager.diversifyKey (card.getUid (), 1, BeeLockManager.configKeyB);
								if ((!card.authenticate (1, keyB)) || (!readCardId (false)) || (cardId != oldCardId)) {
									keyIncorrect = true;
								}
								showCardInfo (true);
								deleteImage.setVisibility (View.VISIBLE);
							}
							// rc is set even when readCardId fails, so a card whose file cannot be
							// read is never reprovisioned.
							rc = 1;
						}
						else {
							final CardKey keyB = BeeLockManager.diversifyKey (card.getUid (), 1, BeeLockManager.configKeyB);
							if (card.authenticate (1, keyB)) {
								otherSystemCard = true;
								if (readCardId (true)) {
									showCardInfo (true);
									deleteImage.setVisibility (View.VISIBLE);
								}
								rc = 1;
							}
							else {	// application still has the default zero key: provision it below
								// If this fresh 16-byte AES key authenticates, rc stays 0 and the
								// card is provisioned below; a missing secure application also
								// leaves rc at 0, so provisionCard creates it.
								final CardKey oldKeyA = new CardKey (CardKey.AES, new byte[16]);
								if (!card.authenticate (0, oldKeyA)) {
									setStatus (getString (R.string.AUTHENTICATE_FAILED), 2);
									rc = 1;
								}
							}
						}
					}

					if (rc == 0) {

						card.selectApplication (0);
						if ((card.authenticate (0, CardKey.NO_KEY)) || (BeeLockManager.hasConfig () && card.authenticate (0, BeeLockManager.primaryKey))) {

							// Example: uidBase 123456 in mode 0 gives 1000000000000123456; other
							// modes store the UID unchanged.
							cardId = uidBase;
							if (0 == identType) {
								cardId += 1000000000000000000L;		// prefix for card UID
							}

							rc = provisionCard (cardId);

							if (rc == 0) {
								setStatus (getString (R.string.SECURE6000_DATA_CREATED), 5);
								// With pollRunnable ticking each second, the card info replaces
								// the success message about two seconds later.
								countdown = 2;
							}
							else {
								setStatus (getString (rc), 2);
							}
						}
						else {
							setStatus (getString (R.string.CARD_UNKNOWN_KEY), 2);
						}
					}
				}
			}
			else {
				card = null;
				setStatus (getString (R.string.NOT_A_DESFIRE), 2);
				restart_ms = 3000;
			}
		}
		else {
			setStatus (getString (R.string.NOT_A_DESFIRE), 2);
			restart_ms = 3000;
		}
		// Polling restarts after 1 s for a connected DESFire card and after 3 s when the tag was
		// not one.
		runDelayed (restart_ms, pollRunnable);
	}


	/**
	 * Keeps rescheduling itself while the tag stays connected, counting down to the silent
	 * showCardInfo. Once the tag is gone, or no card was connected, it shows standby and stops
	 * until the next tag.
	 */
	private final Runnable pollRunnable = new Runnable ()
	{
		public void run ()
		{
			if (card != null) {
				if (card.isTagConnected ()) {
					if (countdown != 0) {
						if (--countdown == 0) {
							showCardInfo (false);
							deleteImage.setVisibility (View.VISIBLE);
						}
					}
					runDelayed (1000, pollRunnable);
				}
				else {
					card.disconnect ();
					card = null;

					showStandby ();
				}
			}
			else {
				showStandby ();
			}
		}
	};


	private void showStandby ()
	{
		setStatus (getString (R.string.SECURE6000_STANDBY), 0);
		sendImage.setVisibility (View.INVISIBLE);
		deleteImage.setVisibility (View.INVISIBLE);
		// Clearing countdown stops a pending redisplay from overwriting the standby text.
		countdown = 0;
	}

	
	private void scaleTextView (int id)
	{
		TextView text = findViewById (id);

		if (text != null) {
			text.setTextSize (TypedValue.COMPLEX_UNIT_PX, text.getTextSize () * BeeLockManager.textScale);
		}
	}


	/**
	 * Reads 8 bytes at offset 0 of file 0 and decodes them with ByteUtils.wrap, matching the
	 * ByteUtils.allocate buffer that provisionCard writes. On a short or null read, cardId is left
	 * unchanged and false is returned.
	 */
	private boolean readCardId (boolean showError)
	{
		byte[] data = card.readFileData (0, 0, 8, 3);
		if ((data != null) && (data.length == 8)) {

			cardId = ByteUtils.wrap (data).getLong ();
			return true;
		}

		if (showError) {
			setStatus (getString (R.string.SECURE6000_READ_ERROR), 2);
		}
		return false;
	}


	private void showCardInfo (boolean withSound)
	{
		String rc = "Secure6000 ";

		// Example: uidBase 5 with cardId 1000000000000000005 gets the UID prefix label; any other
		// value not equal to 5 is labelled as a client number.
		if (cardId == uidBase) {
			rc += "(UID)";
		}
		else if (cardId == uidBase + 1000000000000000000L) {
			rc += getString (R.string.UID_PREFIX);
		}
		else {
			rc += getString (R.string.CLIENT);
		}

		rc += "<br>" + String.format ("%,d", cardId);

		if (otherSystemCard) {
			rc += "<br><small><small>" + getString (R.string.SECURE_CARD_OTHER_SYSTEM);
		}
		else if (keyIncorrect) {
			rc += "<br>Key 1 not correct!";
		}

		setStatus (rc, withSound ? 3 : 4);

		// The send button only appears when a workstation IP is set and a network is connected;
		// this method never hides it.
		if (!BeeLockManager.workstationIp.isEmpty ()) {
			ConnectivityManager connManager = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connManager.getActiveNetworkInfo ();

			if ((info != null) && info.isConnected ()) {
				sendImage.setVisibility (View.VISIBLE);
			}
		}
	}

	
	// type: 0 standby/info, 1 special card, 2 error, 3 card read, 4 card shown again, 5 success
	private void setStatus (String text, int type)
	{
		// Type 1 keeps these starting values, so special cards get the warning colour and sound;
		// type 0 and any unlisted type use the default branch and play nothing.
		int colour = 0xffc06000;
		int icon = R.raw.warning;

		switch (type) {
			case 1:
				break;

			case 2:
				colour = 0xffc00000;
				icon = R.raw.fail;
				break;

			case 3:
				colour = keyIncorrect ? 0xffc06000 : 0xff008000;
				icon = otherSystemCard || keyIncorrect ? R.raw.warning : R.raw.ok;
				break;

			case 4:
				colour = keyIncorrect ? 0xffc06000 : 0xff008000;
				icon = 0;
				break;

			case 5:
				colour = 0xff008000;
				icon = R.raw.success;
				break;

			default:
				colour = 0xff287080;
				icon = 0;
				break;
		}

		infoText.setBackgroundColor (colour);

		// The text goes through Html.fromHtml, so messages may contain tags such as <b> and <br>,
		// and the product names are bolded in every message.
		text = text.replace ("DESFire", "<b>DESFire</b>");
		text = text.replace ("Secure6000", "<b><i>Secure6000</i></b>");
		infoText.setText (Html.fromHtml (text));

		if (icon != 0) {
			playSound (icon);
		}
	}


	public void onDeleteCard (View vw)
	{
		// The button acts only while a card is connected; on success it clears countdown and hides
		// both buttons, so no stale number is redisplayed or sent.
		if (card != null) {
			int rc = eraseCard ();
			if (0 == rc) {
				setStatus (getString (R.string.SECURE6000_DATA_ERASED), 5);
				deleteImage.setVisibility (View.INVISIBLE);
				sendImage.setVisibility (View.INVISIBLE);
				countdown = 0;
			}
			else {
				setStatus (getString (rc), 2);
			}
		}
	}


	/**
	 * Sends cardId off the UI thread. A timeout becomes a readable message, and any other
	 * exception keeps its own message.
	 */
	private class SendCodeTask extends AsyncTask<Void, Void, Boolean>
	{
		private String errorMessage;

		@Override
		protected Boolean doInBackground (Void... params)
		{
			try {
				return sendToWorkstation (cardId);
			}
			catch (SocketTimeoutException ex) {
				errorMessage = getString (R.string.NO_ANSWER_FROM_WORKSTATION);
			}
			catch (Exception ex) {
				errorMessage = ex.getMessage ();
			}

			return false;
		}


		@Override
		protected void onPostExecute (Boolean result)
		{
			// The result is handled on the UI thread: polling, stopped by onSendCode, resumes
			// after 2 s or 4 s, countdown 1 brings the card info back on the next tick, and both
			// buttons are enabled again.
			if (result) {
				setStatus (getString (R.string.CODE_SENT_SUCCESS), 5);

				runDelayed (2000, pollRunnable);
			}
			else {
				setStatus ((errorMessage != null) ? errorMessage : "", 2);

				runDelayed (4000, pollRunnable);
			}

			countdown = 1;
			deleteImage.setEnabled (true);
			sendImage.setEnabled (true);
		}
	}


	/**
	 * Sends a code to the workstation (UDP 0x84). Only a reply that passes isAck
	 * counts: any other reply gives false with no error message, which shows an empty error.
	 */
	static boolean sendToWorkstation (long code) throws Exception
	{
		// try-with-resources closes the socket on every path, including a timeout.
		try (DatagramSocket sock = new DatagramSocket ()) {
			UdpPacket frame = new UdpPacket ((byte) 0x84, 8);
			frame.putLong (0, code);

			sock.send (frame.buildPacketForHost (BeeLockManager.workstationIp, BeeLockManager.workstationPort));

			// The timeout applies to receive, so a silent workstation raises
			// SocketTimeoutException after 1.5 s, which SendCodeTask turns into its no-answer
			// message.
			sock.setSoTimeout (1500);

			DatagramPacket receivePacket = frame.createReceiveBuffer (0);
			sock.receive (receivePacket);

			return frame.isAck (receivePacket);
		}
	}


	public void onSendCode (View vw)
	{
		// Removing pollRunnable stops it from overwriting the sending status, and disabling the
		// buttons prevents a second send or a delete while the task runs.
		setStatus (getString (R.string.SENDING), 0);

		deleteImage.setEnabled (false);
		sendImage.setEnabled (false);
		removeCallback (pollRunnable);

		new SendCodeTask ().execute ();
	}


	/**
	 * Returns 0 on success or the string resource id of the failing step, which handleTag shows
	 * with getString.
	 */
	protected int provisionCard (long newId)
	{
		card.selectApplication (0);

		// Master-level authentication with no key or the site primary key is needed before the
		// secure application can be created.
		if (!card.authenticate (0, CardKey.NO_KEY)) {
			if ((!BeeLockManager.hasConfig ()) || (!card.authenticate (0, BeeLockManager.primaryKey))) {
				return R.string.AUTHENTICATE_FAILED;
			}
		}

		boolean needsApp = !card.selectApplication (BeeLockManager.secureAppId);
		if (needsApp) {
			if (!card.createApplication (BeeLockManager.secureAppId, (byte) 0x0b, 2, (byte) 2)) {
				return R.string.FAIL_CREATE_APP;
			}
			if (!card.selectApplication (BeeLockManager.secureAppId)) {
				return R.string.FAIL_CREATE_APP;
			}
		}

		// Key 0 of the application must still be this fresh key; once provisioned the keys are
		// changed, so calling this on a provisioned card fails here.
		final CardKey oldKeyA = new CardKey (CardKey.AES, new byte[16]);
		if (!card.authenticate (0, oldKeyA)) {
			return R.string.AUTHENTICATE_FAILED;
		}

		// A new application always needs the file; an existing one needs it unless its file list
		// is exactly one file with id 0.
		boolean needsFile = needsApp;
		if (!needsFile) {
			byte[] buf = card.getFileIds ();
			needsFile = ((buf == null) || (buf.length != 1) || (buf[0] != 0));
		}

		if (needsFile) {
			if (!card.createDataFile (0, (byte) 0x03, 4096, 8)) {
				return R.string.FAIL_CREATE_FILE;
			}
		}

		ByteBuffer bb = ByteUtils.allocate (8);
		bb.putLong (newId);

		if (!card.sendAndCheck (0, 0, bb.array (), (byte) 0x03)) {
			return R.string.FAIL_WRITE_DATA;
		}

		// Key 1 is changed while the key 0 session is still open, key 0 is changed last, and then
		// the application is reselected and authenticated with the new key 0.
		final CardKey keyB = BeeLockManager.diversifyKey (card.getUid (), 1, BeeLockManager.configKeyB);
		if (!card.changeKey (1, keyB)) {
			return R.string.FAIL_CHANGE_KEY;
		}

		final CardKey keyA = BeeLockManager.diversifyKey (card.getUid (), 0, BeeLockManager.configKeyA);
		if (!card.changeKey (0, keyA)) {
			return R.string.FAIL_CHANGE_KEY;
		}

		// Success requires reading back the same number with the new key 0; any failure on this
		// path reports FAIL_WRITE_DATA.
		if (card.selectApplication (BeeLockManager.secureAppId)) {
			if (card.authenticate (0, keyA)) {
				byte[] newBuf = card.readFileData (0, 0, 8, 3);
				if ((newBuf != null) && (newBuf.length == 8)) {

					long newCardId = ByteUtils.wrap (newBuf).getLong ();
					return newCardId == newId ? 0 : R.string.FAIL_WRITE_DATA;
				}
			}
		}

		return R.string.FAIL_WRITE_DATA;
	}


	protected int eraseCard ()
	{
		card.selectApplication (0);

		// Authentication falls back from no key, to the site primary key, to diversified key 0
		// inside the secure application; a failed delete is also reported as AUTHENTICATE_FAILED.
		if (!card.authenticate (0, CardKey.NO_KEY)) {

			if ((!BeeLockManager.hasConfig ()) || (!card.authenticate (0, BeeLockManager.primaryKey))) {

				if (card.selectApplication (BeeLockManager.secureAppId)) {
					final CardKey keyA = BeeLockManager.diversifyKey (card.getUid (), 0, BeeLockManager.configKeyA);
					if (!card.authenticate (0, keyA)) {
						return R.string.AUTHENTICATE_FAILED;
					}
				}
				else {
					return R.string.AUTHENTICATE_FAILED;
				}
			}
		}

		if (!card.deleteApplication (BeeLockManager.secureAppId)) {
			return R.string.AUTHENTICATE_FAILED;
		}

		return 0;
	}
}

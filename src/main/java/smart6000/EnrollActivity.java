/*
 * Reads a badge through NFC and shows its code. It sends the code to the workstation on a
 * background AsyncTask, either at once when autoSendBadge is set or when the send image is tapped.
 * badgeCode holds the last read between the tag handler and the send button. While a send is
 * running, the send image is disabled, and onPostExecute enables it again.
 */
package smart6000;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.core.BaseActivity;
import be.dinec.smart6000.R;

import java.net.SocketTimeoutException;

/**
 * Operator reader: each badge read gives its code (as BadgeCard works it out from the reader
 * configuration), which is sent to the workstation, at once when autoSendBadge is set, otherwise
 * with the send button. The screen reuses the Secure6000 layout: its INFO box shows the badge and
 * its SEND image sends the code.
 */
public class EnrollActivity extends BaseActivity {

	private TextView infoText;
	private View sendImage;
	private long badgeCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_secure_card);

		setTextView(R.id.TXT_TITLE, getString(R.string.OPERATOR_READER));
		findViewById(R.id.TXT_APP_ID).setVisibility(View.GONE);
		findViewById(R.id.TXT_DATA).setVisibility(View.GONE);
		findViewById(R.id.SECURE6000_MODE).setVisibility(View.GONE);
		findViewById(R.id.TXT_INFO).setVisibility(View.GONE);
		findViewById(R.id.DELETE).setVisibility(View.GONE);

		infoText = findViewById(R.id.INFO);
		sendImage = findViewById(R.id.SEND);
		sendImage.setVisibility(View.INVISIBLE);
		setStatus(getString(R.string.OPERATOR_READER_INFO), 0xff287080);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Tags reach this activity as new intents, and the tag comes from the NFC extra. An intent
		// without a tag is ignored.
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag != null) {
			handleTag(tag);
		}
	}

	@Override
	protected void handleTag(Tag tag) {
		BadgeCard card = new BadgeCard(tag, 7);

		badgeCode = card.getCode();
		// A code of 0 means the read failed. The send image is hidden so that no stale code can be
		// sent.
		if (badgeCode == 0) {
			sendImage.setVisibility(View.INVISIBLE);
			setStatus(getString(R.string.FAIL_READ_BADGE), 0xffc00000);
			playSound(R.raw.fail);
			return;
		}

		setStatus(card.describe(true) + "\n" + String.format("%,d", badgeCode), 0xff008000);
		if (BeeLockManager.autoSendBadge) {
			// On auto-send the ok sound is skipped; the send result plays success or fail instead.
			onSendCode(null);
		} else {
			sendImage.setVisibility(View.VISIBLE);
			playSound(R.raw.ok);
		}
	}

	private void setStatus(String text, int colour) {
		infoText.setBackgroundColor(colour);
		infoText.setText(text);
	}

	public void onSendCode(View vw) {
		sendImage.setEnabled(false);
		// The code is taken when the task is created, so a badge read during the send does not
		// change what is sent.
		new SendCodeTask(badgeCode).execute();
	}

	/** Sends the code to the workstation through CreateSecureCardActivity.sendToWorkstation (UDP 0x84). */
	private class SendCodeTask extends AsyncTask<Void, Void, Boolean> {
		private final long code;
		private String errorMessage;

		SendCodeTask(long code) {
			this.code = code;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return CreateSecureCardActivity.sendToWorkstation(code);
			} catch (SocketTimeoutException ex) {
				errorMessage = getString(R.string.NO_ANSWER_FROM_WORKSTATION);
			} catch (Exception ex) {
				// Some exceptions carry no message. Then errorMessage stays null, and
				// onPostExecute shows an empty text.
				errorMessage = ex.getMessage();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				setStatus(getString(R.string.CODE_SENT_SUCCESS) + "\n" + String.format("%,d", code), 0xff008000);
				playSound(R.raw.success);
			} else {
				setStatus((errorMessage != null) ? errorMessage : "", 0xffc00000);
				playSound(R.raw.fail);
			}
			sendImage.setEnabled(true);
		}
	}
}

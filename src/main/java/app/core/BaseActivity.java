/*
 * Common base for the app's activities, with helpers to read and write views by resource id, show
 * alert dialogs titled with the app label, play one sound at a time and vibrate. It also wires NFC
 * foreground dispatch to the lifecycle: onCreate runs initNfc, onResume turns dispatch on and
 * onPause turns it off. While the activity is in front, every tag is delivered back to it as a new
 * intent, and subclasses pass that tag to handleTag. Delayed tasks go through the handler field,
 * which this class only reads.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.TextView;

abstract public class BaseActivity extends Activity {

	/**
	 * Static, so it is shared by all activities; playSound releases the previous player before
	 * creating the next, so at most one sound plays at a time.
	 */
	private static MediaPlayer mediaPlayer;
	protected Handler          handler;
	protected NfcAdapter       nfcAdapter;
	protected int              cacheFrameSize;
	private   PendingIntent    nfcIntent;

	/**
	 * Returns an empty string when the view is missing or has no text, never null.
	 */
	public String getInputText(final int nTextEditId) {
		final EditText editText = (EditText) findViewById(nTextEditId);
		if (editText != null) {
			final Editable inputText = editText.getText();
			if (inputText != null)
				return inputText.toString();
		}
		return "";
	}

	public int getInputInt(final int nTextEditId) {
		final String text = this.getInputText(nTextEditId);
		// Normalises the field to the parsed value, e.g. "007" gives 7 and the field is rewritten
		// to "7", and an empty field gives 0 and is set to "0"; non-numeric text makes parseInt
		// throw NumberFormatException.
		final int nValue = text.isEmpty() ? 0 : Integer.parseInt(text);
		final String textValue = Integer.toString(nValue);
		if (!textValue.equals(text))
			((EditText) findViewById(nTextEditId)).setText(textValue);
		return nValue;
	}

	public String getVersionName() {
		try {
			final PackageManager packageManager = this.getPackageManager();
			if (packageManager != null) {
				final PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
				if (packageInfo != null)
					return packageInfo.versionName;
			}
		}
		catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return "???";
	}


	protected void removeCallback(final Runnable runnable) {
		if (this.handler != null) this.handler.removeCallbacks(runnable);
	}


	protected void showDialogRes(final int dialogStyleNYC, final int nBodyStringId, final DialogInterface.OnClickListener onClickListener) {
		this.showDialogWithAppTitle(dialogStyleNYC, this.getString(nBodyStringId), onClickListener);
	}

	protected void showDialogWithAppTitle(final int dialogStyleNYC, final String sBody, final DialogInterface.OnClickListener onClickListener) {
		String appTitle = "???";

		final Context appContext = this.getApplicationContext();
		if (appContext != null) {
			final PackageManager pm = appContext.getPackageManager();
			final PackageItemInfo appInfo = appContext.getApplicationInfo();
			if (pm != null && appInfo != null) {
				final CharSequence label = appInfo.loadLabel(pm);
				if (label != null)
					appTitle = label.toString();
			}
		}

		this.showAlertDialog(dialogStyleNYC, sBody, appTitle, onClickListener);
	}

	/**
	 * Show alert dialog.
	 *
	 * @param dialogStyleNYC    Low 16 bits equal to 1: Yes/No buttons, otherwise an OK button.
	 *                          Bit 0x10000 set: dialog is cancelable.
	 * @param sBody            Dialog body message.
	 * @param sHeader          Optional custom dialog header.
	 * @param onClickListener
	 */
	protected void showAlertDialog(final int dialogStyleNYC, final String sBody, final String sHeader, final DialogInterface.OnClickListener onClickListener) {
		final AlertDialog.Builder aDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));

		if (sHeader != null)
			aDialog.setTitle(sHeader);
		aDialog.setMessage(sBody);
		// For example 0x10001 gives a cancelable Yes/No dialog, and 0x00002 a non-cancelable
		// dialog with an OK button.
		aDialog.setCancelable((dialogStyleNYC & 0x10000) != 0);
		if ((dialogStyleNYC & 0xffff) == 1) {
			// Labels come from string resources named YES and NO, or are the names themselves if
			// those are absent; the single listener tells the buttons apart by its which argument
			// (BUTTON_POSITIVE or BUTTON_NEGATIVE).
			aDialog.setPositiveButton(this.getStringByName("YES"), onClickListener);
			aDialog.setNegativeButton(this.getStringByName("NO"), onClickListener);
		}
		else {
			aDialog.setNeutralButton("OK", onClickListener);
		}

		aDialog.create().show();
	}

	public void playSound(final int soundId) {
		if (mediaPlayer != null)
			mediaPlayer.release();
		mediaPlayer = MediaPlayer.create(this.getApplicationContext(), soundId);
		if (mediaPlayer != null) mediaPlayer.start();
	}

	public void setTextView(final int nTextViewId, final CharSequence newText) {
		final TextView textView = (TextView) findViewById(nTextViewId);
		if (textView != null)
			textView.setText(newText);
	}

	public void setIntText(final int nTextEditId, final int nValue) {
		setEditText(nTextEditId, Integer.toString(nValue));
	}

	public void setEditText(final int nTextEditId, final String newText) {
		final EditText textView = (EditText) findViewById(nTextEditId);
		if (textView != null) {
			textView.setText(newText);
			textView.selectAll();
		}
	}

	protected void runDelayed(final int ms, final Runnable task) {
		if (this.handler != null) {
			// Removing first keeps at most one pending run of the same task, so a repeat call
			// restarts the delay instead of queuing a second run; with no handler nothing is
			// scheduled.
			this.handler.removeCallbacks(task);
			this.handler.postDelayed(task, ms);
		}
	}

	public void vibratePattern(final int vibrationRepeats, final long vibrationOnDuration, final long vibrationOffDuration) {
		final long[] vibrationPattern = new long[vibrationRepeats * 2];
		for (int ii = 0; ii < vibrationPattern.length; ii += 2) {
			// The pattern alternates off and on times and starts with 0 so vibration begins at
			// once; repeats 3, on 100, off 50 gives [0,100,50,100,50,100], and 0 repeats gives an
			// empty pattern.
			vibrationPattern[ii] = (ii == 0 ? 0 : vibrationOffDuration); //vibrate off
			vibrationPattern[ii + 1] = vibrationOnDuration; //vibrate
		}
		((Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(vibrationPattern,
				-1); //don't repeat
	}

	protected String getStringByName(final String sName) {
		String result = sName;
		final String packageName = this.getPackageName();
		final int stringId = this.getResources().getIdentifier(sName, "string", packageName);
		// getIdentifier returns 0 for an unknown name, in which case the name itself is returned
		// as the text.
		if (stringId != 0)
			result = this.getString(stringId);
		return result;
	}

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
		// SINGLE_TOP makes the system deliver the tag to the running instance's onNewIntent
		// instead of starting a new instance.
		final Intent intent = new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The intent must be mutable so the system can add the tag extras to it.
		this.nfcIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Null filters and tech lists route every tag type to this activity while it is resumed.
		if (this.nfcAdapter != null)
			this.nfcAdapter.enableForegroundDispatch(this, this.nfcIntent, null, null);
	}

	@Override
	protected void onPause() {
		// Dispatch must be disabled before onPause completes, hence before the super call.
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
		// Walks from the last byte down so that uid[0] ends in the low bits: {0x01, 0x02} gives
		// 0x0201 = 513; entries above index 7 are shifted out of the long.
		for (int i = uid.length - 1; i >= 0; i--)
			value = (value << 8) | (uid[i] & 0xff);
		return value;
	}
}

/*
 * An Android screen that edits the reader configuration (LED behaviour, MIFARE and DESFire data
 * sources, badge UID) and either saves it or writes it onto a DESFire badge tapped on the phone.
 * onCreate builds config from BeeLockManager.config and loads every widget from it, and
 * validateConfig reads the widgets back, checks their ranges and saves when something changed.
 * onNewIntent gets an NFC tag, connects a DesfireCard, sorts the badge with AppSetup and sets the
 * write and create/erase buttons plus the creatingBadge and canErase flags that the button
 * handlers later read. cardPoller checks the tag every second and hides the badge panel once the
 * card is gone.
 */
package smart6000;

import android.content.Intent;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import app.core.BaseActivity;
import app.core.ByteUtils;
import app.core.CardKey;
import app.core.DesfireCard;
import be.dinec.smart6000.R;

public class ConfigDA5003Activity extends BaseActivity
	implements AdapterView.OnItemSelectedListener {

	/**
	 * Set by onNewIntent for the card just tapped, and both reset to false on each tap; they
	 * decide whether onWriteToBadge creates or updates, and whether onCreateResetBadge creates a
	 * reset badge, erases or does nothing.
	 */
	private boolean creatingBadge, canErase;
	/**
	 * Connected card from the last tap, or null when none; it is cleared after each write or erase
	 * and by cardPoller when the tag leaves.
	 */
	private DesfireCard card;
	private AppSetup badgeWriter;
	private Config config;
	private View scrollView;
	/**
	 * Height seen on the first layout pass and used as the reference for later passes; stays 0
	 * until then.
	 */
	private int baseScrollHeight;

	@Override
	protected void onCreate(Bundle inst) {
		super.onCreate(inst);

		setContentView(R.layout.activity_config5003);
		// Edits go into this Config; validateConfig compares it with BeeLockManager.config through
		// sameAs to decide whether to save.
		config = new Config(BeeLockManager.config);
		handler = new Handler();
		badgeWriter = new AppSetup();

		scrollView = findViewById(R.id.CNF_SCROLL);
		ViewTreeObserver observer = scrollView.getViewTreeObserver();
		if (observer != null) {
			// Hide the buttons when the scroll view shrinks (e.g. soft keyboard shown)
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The first layout pass records the full height as the reference.
					if (baseScrollHeight == 0)
						baseScrollHeight = scrollView.getHeight();
					// Integer percentage: a base of 1000 and a current height of 650 give 65,
					// below 70, so the buttons are hidden; 700 gives exactly 70, so they stay
					// shown.
					boolean hideButtons = (scrollView.getHeight() * 100 / baseScrollHeight < 70);
					setViewVisible(R.id.LAYOUT_BUTTONS, !hideButtons);
				}
			});
		}

		((CheckBox)findViewById(R.id.FOLLOW_RDR)).setChecked(config.ledFollowReader);
		Spinner spinner = findViewById(R.id.LED_MODE);
		spinner.setOnItemSelectedListener(this);
		// The listener is set before the selection so onItemSelected shows the color and speed
		// rows that the stored mode needs.
		spinner.setSelection(config.ledMode);
		final AdapterView.OnItemSelectedListener ledOnSelect = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
				// Each spinner position stands for a step of 16: position 3 gives 48, and position
				// 16 gives 256, clamped to 255, so the positions cover 0 to 255.
				int color = (pos << 4);
				if (color == 256)
					color = 255;
				// One listener serves all six color spinners; comparing adapterView with each view
				// picks the channel to set.
				if (adapterView == findViewById(R.id.LED_COLOR1_RED))
					config.ledColor1.red = color;
				if (adapterView == findViewById(R.id.LED_COLOR1_GREEN))
					config.ledColor1.green = color;
				if (adapterView == findViewById(R.id.LED_COLOR1_BLUE))
					config.ledColor1.blue = color;
				if (adapterView == findViewById(R.id.LED_COLOR2_RED))
					config.ledColor2.red = color;
				if (adapterView == findViewById(R.id.LED_COLOR2_GREEN))
					config.ledColor2.green = color;
				if (adapterView == findViewById(R.id.LED_COLOR2_BLUE))
					config.ledColor2.blue = color;
				// Both previews are redrawn after any change, since the listener does not track
				// which color it touched.
				findViewById(R.id.COLOR1_PREVIEW).setBackgroundColor(config.ledColor1.toArgb());
				findViewById(R.id.COLOR2_PREVIEW).setBackgroundColor(config.ledColor2.toArgb());
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		};

		spinner = findViewById(R.id.LED_COLOR1_RED);
		spinner.setOnItemSelectedListener(ledOnSelect);
		// Inverse of the listener's mapping: 48 gives 49/16 = 3, and the clamped 255 gives 256/16
		// = 16, the last position.
		spinner.setSelection((config.ledColor1.red + 1) / 16);
		spinner = findViewById(R.id.LED_COLOR1_GREEN);
		spinner.setOnItemSelectedListener(ledOnSelect);
		spinner.setSelection((config.ledColor1.green + 1) / 16);
		spinner = findViewById(R.id.LED_COLOR1_BLUE);
		spinner.setOnItemSelectedListener(ledOnSelect);
		spinner.setSelection((config.ledColor1.blue + 1) / 16);
		spinner = findViewById(R.id.LED_COLOR2_RED);
		spinner.setOnItemSelectedListener(ledOnSelect);
		spinner.setSelection((config.ledColor2.red + 1) / 16);
		spinner = findViewById(R.id.LED_COLOR2_GREEN);
		spinner.setOnItemSelectedListener(ledOnSelect);
		spinner.setSelection((config.ledColor2.green + 1) / 16);
		spinner = findViewById(R.id.LED_COLOR2_BLUE);
		spinner.setOnItemSelectedListener(ledOnSelect);
		spinner.setSelection((config.ledColor2.blue + 1) / 16);

		setIntText(R.id.LED_SPEED, config.ledSpeed);

		CheckBox chk = findViewById(R.id.MIFARE_DATA);
		chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setViewVisible(R.id.MIFARE_LAYOUT, isChecked);
			}
		});
		chk.setChecked(config.mifareData);
		// setChecked calls the listener only when the state changes, so visibility is set here for
		// the case where the stored value matches the box's current state.
		setViewVisible(R.id.MIFARE_LAYOUT, config.mifareData);
		setIntText(R.id.MIFARE_SECTOR, config.mifareSector);
		setEditText(R.id.MIFARE_KEY, config.mifareKey);
		setIntText(R.id.MIFARE_OFFSET, config.mifareOffset);
		setIntText(R.id.MIFARE_BYTES, config.mifareBytes);
		spinner = findViewById(R.id.MIFARE_DATA_TYPE);
		spinner.setSelection(config.mifareDataType);

		chk = findViewById(R.id.DESFIRE_DATA);
		chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setViewVisible(R.id.DESFIRE_LAYOUT, isChecked);
			}
		});
		chk.setChecked(config.desfireData);
		setViewVisible(R.id.DESFIRE_LAYOUT, config.desfireData);
		setIntText(R.id.DESFIRE_APPID, config.desfireAppId);
		setIntText(R.id.DESFIRE_KEY_NB, config.desfireKeyNb);
		setEditText(R.id.DESFIRE_KEY, config.desfireKey);
		setIntText(R.id.DESFIRE_FILE, config.desfireFile);
		setIntText(R.id.DESFIRE_OFFSET, config.desfireOffset);
		setIntText(R.id.DESFIRE_BYTES, config.desfireBytes);
		spinner = findViewById(R.id.DESFIRE_DATA_TYPE);
		spinner.setSelection(config.desfireDataType);
		spinner = findViewById(R.id.DESFIRE_KEY_TYPE);
		// This listener shows the AES version row when key type 3 is selected.
		spinner.setOnItemSelectedListener(this);
		spinner.setSelection(config.desfireKeyType);
		spinner = findViewById(R.id.DESFIRE_COM_MODE);
		spinner.setSelection(config.desfireModeCom);
		setIntText(R.id.DESFIRE_AES_VERSION, config.desfireAesVersion);

		chk = findViewById(R.id.BADGE_UID);
		chk.setChecked(config.badgeUid);

		// The badge panel stays hidden until a card is tapped.
		setViewVisible(R.id.LAYOUT_WRITE_BADGE, false);
	}

	@Override
	public void onBackPressed() {
	}

 	/**
 	 * Closes without saving, so edits held in config are dropped.
 	 */
 	public void onCancel(View view) {
 		finish();
  	}

	/**
	 * Copies every field into config, stops at the first invalid field and shows its error there.
	 * It saves only when the result differs from BeeLockManager.config. It returns false on a
	 * validation or save failure.
	 */
	private boolean validateConfig() {
		CheckBox chk;
		config.ledFollowReader = ((CheckBox)findViewById(R.id.FOLLOW_RDR)).isChecked();
		config.ledMode = ((Spinner)findViewById(R.id.LED_MODE)).getSelectedItemPosition();

		config.ledSpeed = getInputInt(R.id.LED_SPEED);
		// Speed is checked only for modes 2 and above, the modes where onItemSelected shows the
		// speed field.
		if (config.ledMode >= 2 && (config.ledSpeed < 1 || config.ledSpeed > 30)) {
			showFieldError(R.id.LED_SPEED, null);
			return false;
		}
		chk = findViewById(R.id.MIFARE_DATA);
		config.mifareData = chk.isChecked();
		config.mifareSector = getInputInt(R.id.MIFARE_SECTOR);
		config.mifareKey = getInputText(R.id.MIFARE_KEY);
		config.mifareOffset = getInputInt(R.id.MIFARE_OFFSET);
		config.mifareBytes = getInputInt(R.id.MIFARE_BYTES);
		config.mifareDataType = ((Spinner)findViewById(R.id.MIFARE_DATA_TYPE)).getSelectedItemPosition();
		if (config.mifareData) {
			// MIFARE fields are stored in any case but checked only when MIFARE data is enabled.
			if (config.mifareSector < 1 || config.mifareSector > 40) {
				showFieldError(R.id.MIFARE_SECTOR, null);
				return false;
			}
			if (config.mifareKey.length() != 12) {
				showFieldError(R.id.MIFARE_KEY, getString(R.string.INVALID_MIFARE_KEY));
				return false;
			}
			// Byte-count limits per data type, with 4 to 20 as the default for any other type;
			// type 2 keeps the default maximum and gives 3 to 20.
			int maxBytes = 20, minBytes = 4;
			switch (config.mifareDataType) {
				case 0 : case 1 :
					maxBytes = 8;
					minBytes = 2;
					break;
				case 2 :
					minBytes = 3;
					break;
				case 3 :
					maxBytes = 16;
					minBytes = 2;
					break;
				case 4 :
					maxBytes = 10;
					minBytes = 2;
					break;
			}
			if (config.mifareBytes < minBytes || config.mifareBytes > maxBytes) {
				showFieldError(R.id.MIFARE_BYTES, null);
				return false;
			}
			// Offset and length together must fit in 48 bytes: offset 40 with 10 bytes gives 50
			// and is rejected.
			if (config.mifareOffset + config.mifareBytes > 48) {
				showFieldError(R.id.MIFARE_OFFSET, null);
				return false;
			}
		}
		chk = findViewById(R.id.DESFIRE_DATA);
		config.desfireData = chk.isChecked();
		config.desfireAppId = getInputInt(R.id.DESFIRE_APPID);
		config.desfireKeyNb = (byte)getInputInt(R.id.DESFIRE_KEY_NB);
		config.desfireKey = getInputText(R.id.DESFIRE_KEY);
		config.desfireFile = getInputInt(R.id.DESFIRE_FILE);
		config.desfireOffset = getInputInt(R.id.DESFIRE_OFFSET);
		config.desfireBytes = getInputInt(R.id.DESFIRE_BYTES);
		config.desfireDataType = ((Spinner)findViewById(R.id.DESFIRE_DATA_TYPE)).getSelectedItemPosition();
		config.desfireKeyType = (byte)((Spinner)findViewById(R.id.DESFIRE_KEY_TYPE)).getSelectedItemPosition();
		config.desfireModeCom = (byte)((Spinner)findViewById(R.id.DESFIRE_COM_MODE)).getSelectedItemPosition();
		config.desfireAesVersion = getInputInt(R.id.DESFIRE_AES_VERSION);
		if (config.desfireData) {
			// 16777215 is 0xFFFFFF, the largest three-byte id.
			if (config.desfireAppId < 1 || config.desfireAppId > 16777215) {
				showFieldError(R.id.DESFIRE_APPID, null);
				return false;
			}
			if (config.desfireKeyNb < 0 || config.desfireKeyNb > 13) {
				showFieldError(R.id.DESFIRE_KEY_NB, null);
				return false;
			}
			// Expected key length by type: 0 or any unlisted type gives 16, types 1 and 3 give 32,
			// type 2 gives 48; the expected length replaces "#" in the error text.
			int keySize = 16;
			switch (config.desfireKeyType) {
				case 1 : keySize = 32; break;
				case 2 : keySize = 48; break;
				case 3 : keySize = 32; break;
			}
			if (config.desfireKey.length() != keySize) {
				showFieldError(R.id.DESFIRE_KEY, getString(R.string.INVALID_DESFIRE_KEY).replace("#", Integer.toString(keySize)));
				return false;
			}
			// AES version is checked only for key type 3, the only type whose version row is
			// shown.
			if (config.desfireKeyType == 3 && config.desfireAesVersion > 255) {
				showFieldError(R.id.DESFIRE_AES_VERSION, null);
				return false;
			}
			if (config.desfireFile > 31) {
				showFieldError(R.id.DESFIRE_FILE, null);
				return false;
			}
			// Same per-type byte limits as the MIFARE check.
			int maxBytes = 20, minBytes = 4;
			switch (config.desfireDataType) {
				case 0 : case 1 :
					maxBytes = 8;
					minBytes = 2;
					break;
				case 2 :
					minBytes = 3;
					break;
				case 3 :
					maxBytes = 16;
					minBytes = 2;
					break;
				case 4 :
					maxBytes = 10;
					minBytes = 2;
					break;
			}
			if (config.desfireBytes < minBytes || config.desfireBytes > maxBytes) {
				showFieldError(R.id.DESFIRE_BYTES, null);
				return false;
			}
		}
		chk = findViewById(R.id.BADGE_UID);
		config.badgeUid = chk.isChecked();
		// At least one code source is required; the error is shown on the MIFARE checkbox.
		if (!config.badgeUid && !config.mifareData && !config.desfireData) {
			showFieldError(R.id.MIFARE_DATA, getString(R.string.MISSING_CODE));
			return false;
		}
		// modified is renewed only when the settings differ, so an unchanged config keeps its old
		// value, which onWriteToBadge compares against the badge's version.
		if (!config.sameAs(BeeLockManager.config)) {
			config.modified = ByteUtils.getTimeSeconds();
			if (!BeeLockManager.saveConfig(this, config))
				return false;
		}
		return true;
	}

	public void onOK(View view) {
		if (!validateConfig())
			return;
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
	    try {
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (tag == null)
				return;
	        // IsoDep.get returns null for tags that do not support ISO-DEP, which this screen
	        // reports as not a DESFire card.
	        IsoDep isoDep = IsoDep.get(tag);
	        if (isoDep == null) {
				MainActivity.showColoredToast(this, getString(R.string.NOT_A_DESFIRE), 0xFF000080);
	        	return;
	        }
	        // Flags are reset before connecting so a failed tap leaves no earlier mode behind.
	        canErase = false;
	        creatingBadge = false;
			card = new DesfireCard(isoDep);
	        if (!card.connect()) {
	        	card = null;
				MainActivity.showColoredToast(this, getString(R.string.NOT_A_DESFIRE), 0xFF000080);
	        	return;
	        }
	        badgeWriter.setCard(card);
			// A null result means no settings were read from the badge, so the card's keys and
			// applications decide what can be done with it.
			Config badgeConfig = badgeWriter.readSettings(card);
			if (badgeConfig != null) {
				// The same id means this installation's badge. A badge with resetBadge set cannot be
				// written over, but it can still be erased.
				if (badgeConfig.id == config.id) {
					if (badgeConfig.resetBadge) {
						setWriteButton(false, getString(R.string.BADGE_TO_RESET_READERS));
					} else {
						setWriteButton(true, getString(R.string.UPDATE_BADGE));
					}
					canErase = true;
				} else if (badgeConfig.resetBadge) {
					// A foreign badge with id -1 and resetBadge set is the only foreign badge that
					// can be erased.
					if (badgeConfig.id == -1) {
						setWriteButton(false, "GLOBAL RESET BADGE");
						canErase = true;
					} else
						setWriteButton(false, getString(R.string.BADGE_TO_RESET_READERS_OTHER_INSTALL));
				} else
					setWriteButton(false, getString(R.string.CONFIG_BADGE_OTHER_INST));
			} else {
				// Failing with key 0 and NO_KEY means the card is not blank; erasing is still
				// offered if AppSetup.blankKey authenticates.
				if (!card.authenticate(0, CardKey.NO_KEY)) {
					setWriteButton(false, getString(R.string.BADGE_NOT_BLANK));
					if (card.authenticate(0, AppSetup.blankKey))
						canErase = true;
				} else {
					// Only a card that accepts the empty key and holds no applications is treated
					// as blank and ready for a new badge.
					int[] appIds = card.getApplicationIds();
					if (appIds == null || appIds.length == 0) {
						setWriteButton(true, getString(R.string.CREATE_CONFIG_BADGE));
						creatingBadge = true;
					} else
						setWriteButton(false, getString(R.string.BADGE_NOT_BLANK));
				}
			}
			// In creation mode the second button offers a reset badge; otherwise it becomes an
			// erase button when canErase is set and is hidden when not.
			if (creatingBadge) {
				((Button)findViewById(R.id.BUT_CREATE_RESET_BADGE)).setText(getString(R.string.CREATE_RESET_BADGE));
				setViewVisible(R.id.BUT_CREATE_RESET_BADGE, true);
			} else {
				if (!canErase)
					setViewVisible(R.id.BUT_CREATE_RESET_BADGE, false);
				else {
					((Button) findViewById(R.id.BUT_CREATE_RESET_BADGE)).setText(getString(R.string.ERASE_THE_BADGE));
					setViewVisible(R.id.BUT_CREATE_RESET_BADGE, true);
				}
			}
			setViewVisible(R.id.LAYOUT_WRITE_BADGE, true);
			// Starts polling so the panel disappears once the card leaves the field.
			runDelayed(1000, cardPoller);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	private Runnable cardPoller = new Runnable() {
		@Override public void run() {
			if (card != null) {
				// Reschedules itself only while the tag stays connected, so the loop ends once the
				// card is lost or already cleared by a handler.
				if (card.isTagConnected())
					runDelayed(1000, cardPoller);
				else {
					card.disconnect();
					card = null;
				}
			}
			// Also reached when a handler has already cleared card, which hides the panel on the
			// next run.
			if (card == null)
				setViewVisible(R.id.LAYOUT_WRITE_BADGE, false);
		}
	};

	/**
	 * In creation mode this writes a reset badge, using the true flag. Otherwise it erases through
	 * eraseBadge, but only when canErase was set on tap.
	 */
	public void onCreateResetBadge(View view) {
		if (card == null)
			return;
		int res;
		// createApp and eraseBadge return 0 on success, otherwise a string resource id that
		// showResult displays.
		if (creatingBadge)
			res = badgeWriter.createApp(config, true);
		else {
			if (!canErase)
				return;
			res = badgeWriter.eraseBadge();
		}
		showResult(res, creatingBadge ? R.string.BADGE_SUCCESSFULLY_CREATED : R.string.BADGE_SUCCESSFULLY_ERASED);
		// The card is released after any attempt, so a new write needs a new tap.
		card.disconnect();
		card = null;
	}

	public void onWriteToBadge(View view) {
		if (card == null)
			return;
		// Validation, and a save if needed, runs first so the badge gets checked values with the
		// current modified stamp.
		if (!validateConfig())
			return;
		int res;
		if (creatingBadge)
			res = badgeWriter.createApp(config, false);
		else {
			// A badge version equal to config.modified means the badge already holds these
			// settings; the card stays connected in this case.
			if (badgeWriter.getVersion() == config.modified) {
				showResult(0, R.string.BADGE_UP_TO_DATE);
				return;
			}
			res = badgeWriter.updateSettings(config);
		}
		showResult(res, creatingBadge ? R.string.BADGE_SUCCESSFULLY_CREATED : R.string.UPDATE_SUCCESSFULL);
		card.disconnect();
		card = null;
	}

	private void showResult(int res, int success) {
		int sound = R.raw.fail;
		// A res of 0 means success. Any other value is used as the string resource id of the
		// error.
		if (res == 0) {
			sound = R.raw.success;
			MainActivity.showColoredToast(this, getString(success), 0xFF008000);
		} else
			MainActivity.showColoredToast(this, getString(res), 0xFF800000);
		playSound(sound);
	}

	public void setViewVisible(int id, boolean visible) {
		findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {

		// Mode 0 hides everything, 1 shows color 1, 2 shows speed, and 3 or higher shows both
		// colors and speed.
		if (adapterView == findViewById(R.id.LED_MODE)) {
			boolean showColor1 = false, showColor2 = false, showSpeed = false;
			switch (pos) {
				case 0 : break;
				case 1 : showColor1 = true; break;
				case 2 :
					showSpeed = true;
					break;
				default :
					showColor1 = true;
					showColor2 = true;
					showSpeed = true;
			}
			setViewVisible(R.id.LABEL_COLOR1, showColor1);
			setViewVisible(R.id.LAYOUT_COLOR1, showColor1);
			setViewVisible(R.id.LABEL_COLOR2, showColor2);
			setViewVisible(R.id.LAYOUT_COLOR2, showColor2);
			setViewVisible(R.id.TXT_LED_SPEED, showSpeed);
			setViewVisible(R.id.LED_SPEED, showSpeed);
		} else if (adapterView == findViewById(R.id.DESFIRE_KEY_TYPE)) {
			setViewVisible(R.id.LAYOUT_AES_VERSION, pos == 3);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}

	private void setWriteButton(boolean enabled, String label) {
		Button button = findViewById(R.id.BUT_WRITE_BADGE);
		button.setEnabled(enabled);
		button.setText(label);
		// Green text marks an allowed write, yellow a blocked one whose label explains why.
		button.setTextColor(enabled ? Color.GREEN : Color.YELLOW);
	}

	private void showFieldError(int fieldId, String message) {
		View view = findViewById(fieldId);
		if (view instanceof EditText)
			((EditText)view).selectAll();
		view.requestFocus();
		View parent = (View)view.getParent();
		int top = 0;
		// Adds up the tops of the ancestors below scrollView to get the field's position inside
		// the scrolled content.
		while (parent != null && !parent.equals(scrollView)) {
			top += parent.getTop();
			parent = (View)parent.getParent();
		}
		final int targetY = top + view.getTop();
		// The scroll is posted so it runs after the focus change has been laid out, stopping 120
		// pixels above the field so its label stays visible.
		scrollView.post(new Runnable() {
			public void run() {
				((ScrollView)scrollView).smoothScrollTo(0, targetY - 120);
			}
		});
		playSound(R.raw.fail);
		if (message != null)
			MainActivity.showColoredToast(this, message, 0xFF800000);
	}

}

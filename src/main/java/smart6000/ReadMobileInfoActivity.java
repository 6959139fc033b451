/*
 * Shows a random 32-bit nonce as two hex groups and collects a 20-character reply split over four
 * 5-character fields. Focus moves to the next field as each one fills. On OK the characters are
 * packed as 5-bit symbols into 12 bytes and deciphered with a key that contains the nonce. The
 * result is accepted only if a 12-bit CRC check matches; the access code and badge are then stored
 * through MobilePrefs.
 */
package smart6000;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import app.core.BaseActivity;
import app.core.ByteUtils;

import be.dinec.smart6000.R;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

public class ReadMobileInfoActivity extends BaseActivity {
	
	private int nonce;
	
	private void markInvalidField(int field) {
		View v = findViewById(field);
		if (v instanceof EditText) {
			((EditText)v).selectAll();
		}
		v.requestFocus();
		playSound(R.raw.fail);
	}
	
	/**
	 * Rotates the whole array left by count bits as one 96-bit value with b[0] as its lowest byte.
	 * Bit 7 of each byte carries into bit 0 of the next, and the top bit of the last byte wraps
	 * into b[0]. The signed shift still works because a negative byte shifted left has bit 8 set.
	 */
	private void rotateLeft(byte b[], int count) {
		while (count-- > 0) {
			int save = 0;
			for (int i = 0; i < b.length; ++i) {
				int v = b[i] << 1;
				b[i] = (byte)v;
				if (save != 0) {
					b[i] |= 1;
				}
				save = (v & 0x100) != 0 ? 1 : 0;
			}
			if (save != 0) {
				b[0] |= 1;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_read_mobile_info);
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		
		nonce = new SecureRandom().nextInt();
		
		TextView tv = (TextView)findViewById(R.id.TXT_CODE_DBM6000);
		// Example: nonce 0x12345678 is shown as 1234 - 5678; the unsigned shift keeps the upper
		// half to four digits for negative values.
		tv.setText(String.format("%04X - %04X", nonce >>> 16, nonce & 0xFFFF));
		
		((EditText)findViewById(R.id.ED_CODE1)).addTextChangedListener(codeWatcher); 
		((EditText)findViewById(R.id.ED_CODE2)).addTextChangedListener(codeWatcher); 
		((EditText)findViewById(R.id.ED_CODE3)).addTextChangedListener(codeWatcher); 
		((EditText)findViewById(R.id.ED_CODE4)).addTextChangedListener(codeWatcher); 
	}
	
	TextWatcher codeWatcher= new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Five characters complete a field, so focus moves down or the keyboard is hidden on
			// the last field.
			if (s.length() == 5) {
	    		View focus = getCurrentFocus();
	    		if ( focus != null ) {
	    			IBinder token = focus.getWindowToken();
	    			View next = focus.focusSearch(View.FOCUS_DOWN);
	    			if (next == null) {
	    				// hide keyboard
		    			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		    			imm.hideSoftInputFromWindow( token, InputMethodManager.HIDE_NOT_ALWAYS);
	    			} else {
	    				// move to next field
	    				next.requestFocus();
	    			}
	    		}
			}
		}
	};

	public void onOK(View v) {
		String part1 = getInputText(R.id.ED_CODE1);
		if (part1.length() != 5) {
			markInvalidField(R.id.ED_CODE1);
			return;
		}
		String part2 = getInputText(R.id.ED_CODE2);
		if (part2.length() != 5) {
			markInvalidField(R.id.ED_CODE2);
			return;
		}
		part1 += part2;
		part2 = getInputText(R.id.ED_CODE3);
		if (part2.length() != 5) {
			markInvalidField(R.id.ED_CODE3);
			return;
		}
		part1 += part2;
		part2 = getInputText(R.id.ED_CODE4);
		if (part2.length() != 5) {
			markInvalidField(R.id.ED_CODE4);
			return;
		}
		// getBytes uses the platform charset, so a non-ASCII character yields more than 20 bytes
		// and is rejected here even though each field held 5 characters.
		byte[] encoded = (part1 + part2).getBytes();
		if (encoded.length != 20) {
			markInvalidField(R.id.ED_CODE1);
			return;
		}
		byte[] data = new byte[96/8];
		for (byte b : encoded) {
			// Maps A..Z to 0..25 and lower codes by subtracting 24, so '2'..'7' give 26..31; each
			// symbol is ORed into the low end after a 5-bit rotation.
			b -= b < 'A' ? 50 - 26 : 'A';
			rotateLeft(data, 5);
			data[0] |= b;
		}
		// the random nonce forms the third key word
		int[] encryptionKey = {0x00000000, 0x00000000, nonce, 0x00000000};
		ByteBuffer bb = ByteUtils.wrap(data);
		ByteUtils.decipher(bb, 4, 1, 3, encryptionKey);
		ByteUtils.decipher(bb, 0, 1, 3, encryptionKey);
		// Only the first 10 bytes are covered; the 12-bit result is compared with the top 12 bits
		// of the 16-bit value at offset 10.
		int checksum = ByteUtils.crc16(0xFFFF, data, 0, 10) & 0xFFF;
		int expectedChecksum = (bb.getShort(10) >> 4) & 0xFFF;
		if (checksum == expectedChecksum) {
			// OK
			int accessCode = bb.getInt(8) & 0x000FFFFF;
			long mobileBadge = bb.getLong(0);
			MobilePrefs.saveMobile(accessCode, mobileBadge);
			playSound(R.raw.success);
			setResult(RESULT_OK);
			finish();
		} else {
			// Incorrect
			playSound(R.raw.fail);
			MainActivity.showColoredToast(this, getString(R.string.INCORRECT_VALUES), Color.rgb(128, 0, 0));
		}
	}
}

/*
 * Keeps the mobile badge and code in the private "Smart6000" shared preferences of
 * BeeLockManager.activity. The code is stored encrypted with BeeLockManager.textCipher. packBadge
 * transforms a badge value into the 56-bit form used elsewhere.
 */
package smart6000;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.ByteBuffer;
import java.util.Scanner;

import app.core.ByteUtils;

class MobilePrefs {

	static long packBadge(long badge) {
		ByteBuffer b = ByteUtils.allocate(8);
		b.putLong(badge);
		ByteUtils.decipher(b, 0, 0x01, 3, new int[] { });
		// The mask keeps the low 56 bits of the transformed value.
		return b.getLong(0) & 0xFFFFFFFFFFFFFFL;
	}

	static void clearMobile() {
		SharedPreferences prefs = BeeLockManager.activity.getSharedPreferences("Smart6000", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("MobileBadge");
		editor.remove("MobileCode");
		editor.apply();
		// Also resets the entered-code flag, so the code has to be entered again.
		EnterCodeActivity.codeEntered = false;
	}

	static long getMobileBadge() {
		// Returns 0 when no badge has been saved.
		return BeeLockManager.activity.getSharedPreferences("Smart6000", Context.MODE_PRIVATE).getLong("MobileBadge", 0);
	}

	/**
	 * Returns defaultValue when nothing is stored or decryption gives null or empty text.
	 * Otherwise the first integer in the text is returned, and Scanner throws if the text does not
	 * start with one.
	 */
	static int getMobileCode(int defaultValue) {
		SharedPreferences prefs = BeeLockManager.activity.getSharedPreferences("Smart6000", Context.MODE_PRIVATE);
		if (prefs.contains("MobileCode")) {
			String obfuscatedCode = prefs.getString("MobileCode", "");
			String code = BeeLockManager.textCipher.decryptText(obfuscatedCode);
			if (code != null && !code.isEmpty()) {
				defaultValue = new Scanner(code).nextInt();
			}
		}
		return defaultValue;
	}

	/**
	 * A value of -1 leaves that entry as it is; apply writes the changes in the background.
	 */
	static void saveMobile(int code, long badge) {
		SharedPreferences prefs = BeeLockManager.activity.getSharedPreferences("Smart6000", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (code != -1) {
			String codeStr = Integer.toString(code);
			editor.putString("MobileCode", BeeLockManager.textCipher.encryptText(codeStr));
		}
		if (badge != -1) {
			editor.putLong("MobileBadge", badge);
		}
		editor.apply();
	}
}

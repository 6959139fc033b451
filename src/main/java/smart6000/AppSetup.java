/*
 * Writes, reads and erases a configuration badge: an application on the card holding one 160-byte
 * settings file protected by defaultKey. createApp builds the application and file, writes the
 * settings and then installs the keys, while updateSettings rewrites the file on a badge that is
 * already set up. writeSettings and readSettings share one layout: little-endian fields at fixed
 * offsets, key bytes in stored order, and a CRC16 in the last two bytes. The card given to setCard
 * is used by createApp, eraseBadge, updateSettings and writeSettings. isConfigBadge and
 * readSettings take their card as an argument, and readSettings caches its result in settings for
 * getVersion.
 */
package smart6000;

import app.core.ByteUtils;
import app.core.CardKey;
import app.core.DesfireCard;

import be.dinec.smart6000.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class AppSetup {
	/**
	 * Key installed on the settings application by createApp; isConfigBadge, readSettings and
	 * updateSettings authenticate with it.
	 */
	private static final CardKey defaultKey = new CardKey((byte)0, new byte[]{ });
	/**
	 * createApp installs this as key 0 of application 0; eraseBadge tries it before NO_KEY.
	 */
	static final CardKey blankKey = new CardKey((byte)0, new byte[]{ });

	private DesfireCard card;
	private Config settings;

	/**
	 * True only when the settings application exists and accepts defaultKey, so a card holding
	 * that application under another key is not treated as a config badge.
	 */
	static boolean isConfigBadge(DesfireCard card) {
		return card.selectApplication(0x00AE5003) && card.authenticate(0, defaultKey);
	}

	void setCard(DesfireCard value) {
		card = value;
	}

	/**
	 * Returns 0 on success, or the string resource id of the first step that failed; earlier steps
	 * are not undone. The application key is changed last so that file creation and writing still
	 * run under the NO_KEY session.
	 */
	int createApp(Config config, boolean resetBadge) {
		if (!card.selectApplication(0) || !card.authenticate(0, CardKey.NO_KEY)) {
			return R.string.AUTHENTICATE_FAILED;
		}

		if (!card.createApplication(0x00AE5003, (byte)0xFB, 1, (byte)0x00)) return R.string.FAIL_CREATE_APP;
		if (!card.selectApplication(0x00AE5003) || !card.authenticate(0, CardKey.NO_KEY)) return R.string.FAIL_CREATE_APP;
		if (!card.createDataFile(0, (byte)0x00, 0, 160)) return R.string.FAIL_CREATE_FILE;
		if (!writeSettings(config, resetBadge)) return R.string.FAIL_WRITE_DATA;
		if (!card.changeKey(0, defaultKey)) return R.string.FAIL_CHANGE_KEY;

		// The master key belongs to application 0, so it is selected and authenticated again
		// before that key is changed.
		if (!card.selectApplication(0) || !card.authenticate(0, CardKey.NO_KEY)) {
			return R.string.AUTHENTICATE_FAILED;
		}
		if (!card.changeKey(0, blankKey)) return R.string.FAIL_CHANGE_KEY;

		return 0;
	}

	/**
	 * Returns 0 or a string resource id. A card set up by createApp accepts blankKey, so force is
	 * set and key 0 goes back to NO_KEY after the format. A card that accepts NO_KEY is only
	 * formatted.
	 */
	int eraseBadge() {
		int err;
		boolean auth, force;
		if (!card.selectApplication(0)) {
			return R.string.AUTHENTICATE_FAILED;
		}
		if (card.authenticate(0, blankKey)) {
			auth = true; force = true;
		} else if (card.authenticate(0, CardKey.NO_KEY)) {
			auth = true; force = false;
		} else {
			auth = false; force = false;
		}
		if (auth) {
			if (!card.formatPicc()) {
				err = R.string.FORMAT_FAILED;
			} else if (force && !card.changeKey(0, CardKey.NO_KEY)) {
				err = R.string.FAIL_CHANGE_KEY;
			} else {
				err = 0;
			}
		} else {
			err = R.string.AUTHENTICATE_FAILED;
		}
		return err;
	}

	/**
	 * Get config version
	 * @return config version
	 */
	int getVersion() {
		// Gives 0 before any read, and after a failed read because readSettings then sets settings
		// to null.
		return (settings != null)? settings.modified : 0;
	}

	/**
	 * Accepts the file only when the CRC16 over all 160 bytes, including the checksum
	 * writeSettings stores at 158, comes out 0; otherwise settings is cleared and null is
	 * returned.
	 */
	Config readSettings(DesfireCard card) {
		if (card.selectApplication(0xAE5003) && card.authenticate(0, defaultKey)) {
			byte[] bytes = card.readFileData(0, 0, 160, 0);
			if (bytes != null && ByteUtils.crc16(0xffff, bytes, 0, 160) == 0) {
				ByteBuffer b = ByteBuffer.wrap(bytes);
				b.order(ByteOrder.LITTLE_ENDIAN);
				settings = new Config();
				// These two relative reads take offsets 0 and 4; the later fields use absolute
				// offsets that match writeSettings.
				settings.id = b.getInt();
				settings.modified = b.getInt();
				settings.badgeUid = b.get(8) != 0;
				// Only a stored 1 counts here, while the other flags accept any nonzero byte.
				settings.resetBadge = b.get(9) == 1;
				settings.mifareData = b.get(16) != 0;
				settings.mifareSector= b.get(17);
				settings.mifareOffset  =b.getShort(18);
				settings.mifareBytes = b.get(36);
				settings.mifareDataType = b.get(37);
				settings.desfireData = b.get(64) != 0;
				settings.desfireFile = b.get(65);
				settings.desfireOffset=b.getShort(66);
				settings.desfireAppId  = b.getInt(68);
				settings.desfireBytes  = b.get(96);
				settings.desfireDataType=b.get(97);
				settings.desfireKeyNb  = b.get(98);
				settings.desfireKeyType= b.get(99);
				settings.desfireModeCom= b.get(100);
				// writeSettings stores mode 2 as 3, so this maps it back and mode 2 survives a
				// write and read.
				if (settings.desfireModeCom==3) settings.desfireModeCom=2;
				settings.desfireAesVersion = b.get(101);
				settings.ledFollowReader   = b.get(124) != 0;
				settings.ledMode   = b.get(125);
				// The speed is stored in hundredths and integer division drops the rest: a stored
				// 250 reads back as 2.
				settings.ledSpeed  = b.getShort(126) / 100;
				settings.ledColor1.setRgb(b.getInt(128));
				settings.ledColor2.setRgb(b.getInt(132));
				// Key bytes are read big-endian so they come out in the order they are stored.
				b.order(ByteOrder.BIG_ENDIAN);

				// The Mifare key is 6 bytes at 20..25; shifting the 8-byte read right by 16 drops
				// bytes 26 and 27.
				long key = b.getLong(20) >>> 16;
				settings.mifareKey = String.format("", key);
				// The DESFire key is 8 bytes at 72, extended with 80 when the key type is nonzero
				// and with 88 when it is 2. This matches the 16, 32 or 48 hex characters that
				// writeSettings accepts.
				key = b.getLong(72);
				settings.desfireKey = String.format("", key);
				if (settings.desfireKeyType!=0) {
					key = b.getLong(80);
					settings.desfireKey += String.format("", key);
					if (settings.desfireKeyType==2) {
						key = b.getLong(88);
						settings.desfireKey += String.format("", key);
					}
				}

				return settings;
			}
		}
		settings = null;
		return null;
	}

	/**
	 * Needs the badge to accept defaultKey, and never sets the reset byte.
	 */
	int updateSettings(Config config) {
		if (!card.selectApplication(0xAE5003) || !card.authenticate(0, defaultKey)) {
			return R.string.AUTHENTICATE_FAILED;
		}
		return writeSettings(config, false) ? 0 : R.string.UPDATE_FAILED;
	}

	/**
	 * Fields that are not written stay zero, so a disabled Mifare or DESFire section reads back
	 * with its flag false. Byte 9 is set only when resetBadge is true.
	 */
	boolean writeSettings(Config config, boolean resetBadge) {
		byte[] buf = new byte[160];
		ByteBuffer b = ByteBuffer.wrap(buf);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(config.id);
		b.putInt(config.modified);
		b.put((byte) (config.badgeUid ? 1 : 0));
		if (resetBadge) b.put((byte)1);
		if (config.mifareData) {
			b.position(16);
			b.put((byte) 1);
			b.put((byte) config.mifareSector);
			b.putShort((short) config.mifareOffset);
			// Only a 12-hex-character key, which gives 6 bytes, is written; any other length
			// leaves offsets 20..25 zero.
			if (config.mifareKey.length() == 12) {
				b.put(ByteUtils.hexToBytes(config.mifareKey));
			}
			b.position(36);
			b.put((byte) config.mifareBytes);
			b.put((byte) config.mifareDataType);
		}
		if (config.desfireData) {
			b.position(64);
			b.put((byte) 1);
			b.put((byte) config.desfireFile);
			b.putShort((short) config.desfireOffset);
			b.putInt(config.desfireAppId);
			int klen = config.desfireKey.length();
			// A key of 16, 32 or 48 hex characters fills 8, 16 or 24 bytes from offset 72.
			if (klen == 16 || klen == 32 || klen == 48) {
				b.put(ByteUtils.hexToBytes(config.desfireKey));
			}
			b.position(96);
			b.put((byte) config.desfireBytes);
			b.put((byte) config.desfireDataType);
			b.put((byte) config.desfireKeyNb);
			b.put((byte) config.desfireKeyType);
			b.put((byte) (config.desfireModeCom == 2 ? 3 : config.desfireModeCom));
			b.put((byte) config.desfireAesVersion);
		}
		b.position(124);
		b.put((byte) (config.ledFollowReader ? 1 : 0));
		b.put((byte) config.ledMode);
		b.putShort((short)(config.ledSpeed * 100));
		b.putInt(config.ledColor1.toRgb());
		b.putInt(config.ledColor2.toRgb());
		// CRC16 over bytes 0..157, stored little-endian in the last two bytes, which readSettings
		// checks.
		b.putShort(158, (short) ByteUtils.crc16(0xffff, buf, 0, 158));
		return card.sendAndCheck(0, 0, buf, (byte) 0);
	}
}

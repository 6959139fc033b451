/*
 * Read-only view of a 256-byte record found at a given offset; parse returns null when wrapBuffer
 * rejects the data. Flags sit at 8 to 10, and ints at 4, 12, 16 and 20. The three strings follow
 * each other from 24 to 75 to 108, ending at 159.
 */
package smart6000;

import app.core.BinaryReader;

class ExtendedRecord extends BinaryReader {

	static ExtendedRecord parse(byte[] data, int offset) {
		ExtendedRecord inst = new ExtendedRecord();
		return inst.wrapBuffer(data, offset) ? inst : null;
	}

	boolean isDisabled() {
		return readByte(8) != 0;
	}

	boolean isAlwaysValid() {
		return readByte(9) != 0;
	}

	@Override
	protected int size() {
		return 256;
	}

	String getBeeLockCategory() {
		return readString(108, 51);
	}

	String getMainCategory() {
		return readString(75, 33);
	}

	String getUserName() {
		return readString(24, 51);
	}

	int getPhotoSize() {
		return readInt(20);
	}

	int getId() {
		return readInt(4);
	}

	int getValidFrom() {
		return readInt(12);
	}

	int getValidUntil() {
		return readInt(16);
	}

	boolean isLost() {
		return readByte(10) != 0;
	}
}

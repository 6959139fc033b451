/*
 * Read-only view of a 36-byte header at an offset, holding version words, a serial number, a test
 * date and a tester name. isValid checks the type and magic words.
 */
package smart6000;

import app.core.BinaryReader;

class HeaderRecord extends BinaryReader {

	static HeaderRecord parse(byte[] data, int offset) {
		HeaderRecord inst = new HeaderRecord();
		return inst.wrapBuffer(data, offset) ? inst : null;
	}

	String getTesterName() {
		return readString(20, 16);
	}

	/**
	 * True only for one of the three listed type codes with a magic value of at least 1. Magic is
	 * a signed short, so any negative value fails.
	 */
	boolean isValid() {
		int ty = getType();
		return (ty == 0x7DB9 || ty == 0x85A2 || ty == 0x898D)
			&& getMagic() >= 0x01;
	}

	@Override
	protected int size() {
		return 36;
	}

	short getAppVersion() {
		return readShort(14);
	}

	short getAppRevision() {
		return readShort(12);
	}

	short getBootVersion() {
		return readShort(10);
	}

	short getBootRevision() {
		return readShort(8);
	}

	int getType() {
		// Read as unsigned so that it can equal codes above 0x7FFF, such as 0x85A2.
		return readShort(2) & 0xFFFF;
	}

	int getSerialNumber() {
		return readInt(4);
	}

	short getMagic() {
		return readShort(0);
	}

	int getTestDate() {
		return readInt(16);
	}
}

/*
 * A 52-byte record with a short code at 0 and a 50-byte label at 2; the private constructor leaves
 * parse as the only way to create one, and it returns null when wrapBuffer rejects the data.
 */
package smart6000;

import app.core.BinaryReader;

class InfoRecord extends BinaryReader {
	private InfoRecord() { }

	static InfoRecord parse(byte[] data) {
		InfoRecord inst = new InfoRecord();
		return inst.wrapBuffer(data, 0) ? inst : null;
	}

	@Override
	protected int size() {
		return 52;
	}

	short getCode() {
		return readShort(0);
	}

	String getLabel() {
		return readString(2, 50);
	}
}

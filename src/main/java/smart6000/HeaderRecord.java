package smart6000;

import app.core.BinaryReader;

class HeaderRecord extends BinaryReader {

	static HeaderRecord parse(byte[] data, int offset) {
		HeaderRecord inst = new HeaderRecord();
		return inst.wrapBuffer(data, offset) ? inst : null;
	}

	String getOwnerName() {
		return readString(20, 16);
	}

	boolean isValid() {
		int ty = getType();
		return (ty == 0x7DB9 || ty == 0x85A2 || ty == 0x898D)
			&& getMagic() >= 0x01;
	}

	@Override
	protected int size() {
		return 36;
	}

	short getCounterD() {
		return readShort(14);
	}

	short getCounterC() {
		return readShort(12);
	}

	short getCounterB() {
		return readShort(10);
	}

	short getCounterA() {
		return readShort(8);
	}

	int getType() {
		return readShort(2) & 0xFFFF;
	}

	int getTotalSize() {
		return readInt(4);
	}

	short getMagic() {
		return readShort(0);
	}

	int getSerial() {
		return readInt(16);
	}
}

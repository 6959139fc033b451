package smart6000;

import app.core.BinaryReader;

class ExtendedRecord extends BinaryReader {

	static ExtendedRecord parse(byte[] data, int offset) {
		ExtendedRecord inst = new ExtendedRecord();
		return inst.wrapBuffer(data, offset) ? inst : null;
	}

	boolean isOnline() {
		return readByte(8) != 0;
	}

	boolean isActive() {
		return readByte(9) != 0;
	}

	@Override
	protected int size() {
		return 256;
	}

	String getHostName() {
		return readString(108, 51);
	}

	String getUser() {
		return readString(75, 33);
	}

	String getTitle() {
		return readString(24, 51);
	}

	int getPort() {
		return readInt(20);
	}

	int getId() {
		return readInt(4);
	}

	int getInterval() {
		return readInt(12);
	}

	int getMaxRetries() {
		return readInt(16);
	}

	boolean isSecure() {
		return readByte(10) != 0;
	}
}

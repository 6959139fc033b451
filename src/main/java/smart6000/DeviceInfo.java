/*
 * Read-only view of a 184-byte device information block; parse returns null when wrapBuffer
 * rejects the data.
 */
package smart6000;

import app.core.BinaryReader;

class DeviceInfo extends BinaryReader {

	static DeviceInfo parse(byte[] data) {
		DeviceInfo inst = new DeviceInfo();
		return inst.wrapBuffer(data, 0) ? inst : null;
	}

	@Override
	protected int size() {
		return 184;
	}

	String getUser() {
		return readString(0x80, 17);
	}

	String getPassword() {
		return readString(0x91, 17);
	}

	String getUrl() {
		return readString(4, 124);
	}

	int getCapacity() {
		// The int at 0xA4 also spans 0xA7, whose low bit usesAuthorization reads; the mask keeps
		// only the low 24 bits.
		return readInt(0xA4) & 0x00FFFFFF;
	}

	byte[] getUid() {
		return copyBytes(0xA8, 16);
	}

	boolean isLocked() {
		return readByte(2) != 0;
	}

	boolean usesAuthorization() {
		return (readByte(0xA7) & 0x01) != 0;
	}
}

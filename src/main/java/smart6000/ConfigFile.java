/*
 * Base for binary configuration files loaded from BeeLockManager.filesDir. Subclasses supply the
 * size bounds and the header size. load reads the whole file, checks the checksum field in the
 * header and then rewrites the header's size and CRC fields to describe the loaded bytes. The
 * header holds a CRC at 0, a version at 2, a file size at 4 and a checksum at 8.
 */
package smart6000;

import app.core.BinaryReader;
import app.core.ByteUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

abstract class ConfigFile extends BinaryReader {
	protected byte[] data;

	short getCrc() {
		return readShort(0);
	}

	int getChecksum() {
		return readShort(8) & 0xFFFF;
	}

	short getVersion() {
		return readShort(2);
	}

	@Override
	protected int size() {
		return 10;
	}

	void setCrc(short value) {
		writeShort(0, value);
	}

	void setFileSize(int value) {
		writeInt(4, value);
	}

	public abstract int getHeaderSize();
	public abstract int getMinSize();
	public abstract int getMaxSize();

	/**
	 * Load (and validate) from file
	 * @param fileName file name
	 * @param checksum expected checksum value
	 * @return true if it loaded successfully
	 */
	boolean load(String fileName, int checksum) {
		clear();
		data = null;
		File file = new File(BeeLockManager.filesDir, fileName);
		if (!file.exists()) {
			return false; // no file
		}
		// A file outside the subclass bounds is rejected; for example a 0x0800-byte file fails
		// LargeConfigFile's 0x1000 minimum.
		int fileSize = (int) file.length();
		if (fileSize < getMinSize() || fileSize > getMaxSize()) {
			return false; // invalid size
		}
		byte[] buf = new byte[fileSize];
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(file));
			// A single read must fill the buffer; a short read is treated as a bad file.
			if (in.read(buf, 0, fileSize) != fileSize) {
				in.close();
				return false; // Bad file
			}
			in.close();
			wrapBuffer(buf, getHeaderSize()); // set buffer
			// The stored checksum is compared as an unsigned 16-bit value, so a match needs an
			// expected value in 0..65535.
			if (getChecksum() != checksum) {
				clear();
				return false;
			}

			// file seems OK
			setFileSize(fileSize);
			// The CRC covers the header, skips the two bytes after it and continues to the end of
			// the file. With a 0x100 header that is bytes 0..255, then 258 onward.
			setCrc((short) ByteUtils.crc16(ByteUtils.crc16(0xffff, buf, 0, getHeaderSize()), buf, getHeaderSize() + 2, fileSize - getHeaderSize() - 2));
			data = buf;
			return true;
		} catch(IOException e) {
			return false;
		}
	}
}

/*
 * Reads and writes little-endian fields of fixed-size records held in a wrapped byte array, where
 * a subclass's size() gives the record length. wrapBuffer attaches the array and places offset at
 * the first record. Every accessor then addresses offset plus a field position, and skipRecord or
 * skip move offset on to later records.
 */
package app.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

abstract public class BinaryReader {
	protected ByteBuffer buffer;
	protected int        offset;

	protected abstract int size();

	public boolean isWrapped() { return this.buffer != null; }

	public void setOffset(final int newOffset) { this.offset = newOffset; }

	public void skipRecord() { this.offset += this.size(); }

	public void skip(final int nBytes) { this.offset += nBytes; }

	public boolean wrapBuffer(final byte[] bytes, final int startOffset) {
		// Needs room for one whole record at startOffset: with size() 16 and startOffset 32, the
		// array must hold at least 48 bytes.
		if (bytes == null || bytes.length < this.size() + startOffset) { //size() is the record length in bytes
			return false;
		}
		this.buffer = ByteBuffer.wrap(bytes, startOffset, bytes.length - startOffset);
		this.buffer.order(ByteOrder.LITTLE_ENDIAN);

		// The ByteBuffer's absolute get and put index the whole backing array, so offset is an
		// array index, not a position relative to startOffset.
		this.offset = startOffset;
		return true;
	}

	public short crc16(final int nRelativeOffset, final int nNumBytes) {
		// -1 means the whole current record; 0xFFFF is the CRC seed.
		final int sizeBytesCount = ((nNumBytes != -1) ? nNumBytes : this.size());
		return (short) ByteUtils.crc16(0xFFFF,
				this.buffer.array(),
				this.offset + nRelativeOffset,
				sizeBytesCount);
	}

	public void clear() {
		this.buffer = null;
		this.offset = 0;
	}

	public byte[] copyBytes(final int nRelativeOffset, final int nLength) {
		// The end index is exclusive: offset 10, relative 2 and length 4 copy array bytes 12–15.
		return Arrays.copyOfRange(this.buffer.array(),
				this.offset + nRelativeOffset,
				this.offset + nRelativeOffset + nLength);
	}

	public byte[] copyRecord() {
		return this.copyBytes(0, this.size());
	}

	/* read operations */
	public byte readByte(final int relativeOffset) {
		return this.buffer.get(this.offset + relativeOffset);
	}

	public int readInt(final int relativeOffset) {
		return this.buffer.getInt(this.offset + relativeOffset);
	}

	public short readShort(final int relativeOffset) {
		return this.buffer.getShort(this.offset + relativeOffset);
	}

	public String readString(final int relativeOffset, final int maxLength) {
		return ByteUtils.readString(this.buffer.array(), this.offset + relativeOffset, maxLength);
	}

	/* write operations */
	public void writeByte(final int relativeOffset, final byte val) {
		this.buffer.put(this.offset + relativeOffset, val);
	}

	public void writeInt(final int relativeOffset, final int val) {
		this.buffer.putInt(this.offset + relativeOffset, val);
	}

	public void writeShort(final int relativeOffset, final short nVal) {
		this.buffer.putShort(this.offset + relativeOffset, nVal);
	}
}

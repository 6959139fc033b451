package smart6000;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import app.core.ByteUtils;

class UdpPacket {
	private static int sequenceNumber = 0;

	private static final int[] noKeys = { };
	private byte[] packet;
	private int[] lastKeys;
	private ByteBuffer responseBuffer;
	private ByteBuffer requestBuffer;
	private int payloadLength;

	/**
	 * Creates a new instance and allocates the memory needed to communicate
	 *
	 * @param cmdCode  command to execute on the Smart6000
	 * @param dataLength length of the data passed
	 */
	UdpPacket(byte cmdCode, int dataLength) {
		packet = new byte[(dataLength + 7) / 8 * 8 + 20];
		requestBuffer = ByteUtils.wrap(packet);
		packet[0] = cmdCode;
	}

	/**
	 * Build the 4-byte acknowledgement {6, 0, sequence}
	 *
	 * @return UDP acknowledgement packet
	 */
	DatagramPacket buildAck(InetAddress addr, int port) {
		packet[0] = 6;
		packet[1] = 0;
		return new DatagramPacket(packet, 4, addr, port);
	}

	/**
	 * Create receive buffer to read response data into
	 *
	 * @param dataLength expected length of the response packet's payload
	 * @return unwritten UDP packet
	 */
	DatagramPacket createReceiveBuffer(int dataLength) {
		responseBuffer = ByteUtils.allocate((dataLength + 7) / 8 * 8 + 12);
		return new DatagramPacket(responseBuffer.array(), responseBuffer.limit());
	}

	/**
	 * Build packet
	 *
	 * @param dataLength length of the expected encrypted payload
	 * @param addr       address to send the packet to
	 * @param port       port to send the packet to
	 * @return filled UDP packet
	 */
	DatagramPacket buildPacket(int dataLength, InetAddress addr, int port) {
		int paddedLength = (dataLength + 7) / 8 * 8;
		packet[1] = (byte) (paddedLength - dataLength);

		int packetLength = paddedLength + 20;

		requestBuffer.putShort(2, (short) ++sequenceNumber); // sequence number
		int sessionId = ByteUtils.nextId();
		requestBuffer.putInt(4, sessionId); // session id
		requestBuffer.putInt(8, BeeLockManager.appUid);
		requestBuffer.putInt(12, -1371782679); // security check 1
		requestBuffer.putInt(16, BeeLockManager.uniqueInstId);
		ByteUtils.encrypt(requestBuffer, 4, 1, 5, noKeys);
		lastKeys = new int[] { sessionId, 0, 0, sessionId };
		ByteUtils.encrypt(requestBuffer, 12, (packetLength - 12) / 8, 3, lastKeys);
		return new DatagramPacket(packet, packetLength, addr, port);
	}

	DatagramPacket buildPacketForHost(String hostName, int port) throws UnknownHostException {
		return buildPacket(packet.length - 20, InetAddress.getByName(hostName), port);
	}

	DatagramPacket buildPacketTo(InetAddress addr, int port) {
		return buildPacket(packet.length - 20, addr, port);
	}

	boolean isValidResponse(DatagramPacket packet) {
		return validateResponse(packet, this.packet[0]);
	}

	boolean validateResponse(DatagramPacket rxPacket, byte originalCmdCode) {
		byte[] data = rxPacket.getData();

		// minimum packet length is 1 block
		// always a whole number of blocks
		if (rxPacket.getLength() < 12 || (rxPacket.getLength() - 4) % 8 != 0) {
			return false;
		}
		// check that the command code is correct
		if (data[0] != originalCmdCode) {
			return false;
		}
		// payload is at most 7 bytes shorter than expected during the request
		if (data[1] < 0 || data[1] > 7) {
			return false;
		}
		// check that the sequence number is correct
		if (data[2] != packet[2] || data[3] != packet[3]) {
			return false;
		}

		ByteBuffer b = ByteUtils.wrap(data);
		ByteUtils.decipher(b, 4, (rxPacket.getLength() - 4) / 8, 3, lastKeys);
		if (b.getInt(4) != -1359778434) { // security check 2
			return false;
		}
		payloadLength = rxPacket.getLength() - 12 - data[1];
		return true;
	}

	byte[] getBytes() {
		return responseBuffer.array();
	}

	byte getByte(int offset) {
		return responseBuffer.get(offset + 12);
	}

	int getHeaderSize() {
		return 12;
	}

	int getInt(int offset) {
		return responseBuffer.getInt(offset + 12);
	}

	int getPayloadLength() {
		return payloadLength;
	}

	boolean isAck(DatagramPacket packet) {
		boolean result = false;
		byte[] data = packet.getData();
		if (packet.getLength() == 4 && data[0] == 6) {
			if (data[2] == this.packet[2] && data[3] == this.packet[3]) {
				result = true;
			}
		}
		return result;
	}

	void nextSequence() {
		requestBuffer.putShort(2, (short) ++sequenceNumber); // sequence number
	}

	void putByte(int offset, byte value) {
		requestBuffer.put(20 + offset, value);
	}

	void putBytes(int offset, byte[] bytes, int length) {
		requestBuffer.position(20 + offset);
		requestBuffer.put(bytes, 0, length);
	}

	void putInt(int offset, int value) {
		requestBuffer.putInt(20 + offset, value);
	}

	void putLong(int offset, long value) {
		requestBuffer.putLong(20 + offset, value);
	}
}

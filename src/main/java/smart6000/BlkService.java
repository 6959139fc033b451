/*
 * Host card emulation service through which a lock, acting as the NFC reader, drives the exchange
 * by polling the phone. After a SELECT (0xA4) it polls with 0xA0 and gets the next code the phone
 * wants: a queued command first, then requests 16, 17, 18 and 19 in that order, then any pending
 * transfer. Replies come back as 0xD0 frames that fill BeeLockManager.channel; after record 19 the
 * session is marked simulated, its status is set and message 1 is broadcast. App threads talk to
 * the service through static fields: sendData and sendCommand queue work, the lock pulls data in
 * 240-byte chunks with 0xB0 frames, and waitForResponse polls responseReceived every 20 ms.
 */
package smart6000;

import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import app.core.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class BlkService extends HostApduService {

    /**
     * Released and replaced on each deactivation, and released again in onDestroy.
     */
    private ToneGenerator toneGenerator;
    /**
     * Index of the next event block expected in a function 20 frame; reset to 0 whenever the event
     * buffer is empty.
     */
    private int eventIndex;

    /**
     * Code of the queued outgoing transfer, 0 meaning none. Codes 64 and above are sent whole
     * inside the poll answer; lower codes are only announced and the lock then pulls the data with
     * 0xB0 frames.
     */
    static volatile byte transferCode;
    static byte[] transferData;
    static int transferIndex;
    /**
     * Set on the APDU thread when an awaited answer or the final chunk has gone through; cleared
     * and then polled by waitForResponse.
     */
    static boolean responseReceived;
    /**
     * Command to hand to the lock on its next poll, 0 meaning none; the poll clears it once it is
     * sent.
     */
    static byte pendingCommand;
    /**
     * Each flag stays set until its record arrives with the expected length, so the lock is asked
     * again on every poll until then.
     */
    static boolean pendingRequest19, pendingRequest18, pendingRequest16;

    /* ============== TOOLS ================== */

    static void requestCardData() {

        pendingRequest19 = true;
        pendingRequest18 = true;
        BeeLockManager.channel.ready = true;
        pendingRequest16 = true;
    }

    /**
     * transferIndex -1 means no block has gone yet. transferData is assigned before the volatile
     * transferCode, so a poll that sees the code also sees the data. The timeout grows with size,
     * e.g. 1000 bytes gives 1000 / 2 + 200 = 700 ms.
     */
    public static boolean sendData(byte aCode, byte[] aData) {

        Logger.logDebug(String.format("Data to send: %02X, %d bytes", aCode, aData.length));

        transferData = aData;
        transferCode = aCode;
        transferIndex = -1;

        return waitForResponse(aData.length / 2 + 200);
    }

    /**
     * Without waiting it returns true at once. With waiting it checks up to 10 times, 20 ms apart,
     * whether a poll has cleared pendingCommand, and it reports a timeout as soon as the channel
     * is not in a simulated session.
     */
    public static boolean sendCommand(byte aCmd, boolean aWaitResp) {

        Logger.logDebug(String.format("Command to send: %02X", aCmd));

        pendingCommand = aCmd;

        if (aWaitResp) {

            for (int k = 0; k < 10; k++) {

                if (!BeeLockManager.channel.simulated) {
                    break;
                }

                ByteUtils.sleep(20);

                if (pendingCommand == 0) {
                    return true;
                }
            }

            Logger.logDebug("TIMEOUT !");
            return false;
        }

        return true;
    }

    /**
     * Checks every 20 ms, e.g. 700 ms gives 35 checks, and returns false early once the session is
     * no longer simulated, as after onDeactivated.
     */
    public static boolean waitForResponse(int aWaitMs) {

        responseReceived = false;

        for (int k = 0; k < aWaitMs && BeeLockManager.channel.simulated; k += 20) {

            ByteUtils.sleep(20);

            if (responseReceived) {
                return true;
            }
        }

        Logger.logDebug("TIMEOUT !");
        return false;
    }

    /* ============== EVENT HANDLERS ================== */

    @Override
    public void onCreate() {

        super.onCreate();

        // The start tone is played only when a channel exists.
        if (BeeLockManager.channel != null) {

            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 90);
                toneGenerator.startTone(ToneGenerator.TONE_DTMF_D, 70);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDeactivated(int aReason) {

        // Ends the simulated session and drops any queued transfer, so waiting callers time out
        // and the next connection starts clean; message 3 tells listeners the lock is gone.
        if (BeeLockManager.channel != null) {

            BeeLockManager.channel.simulated = false;
            transferCode = 0;
            transferData = null;

            Intent msgIntent = new Intent("dinec.smart6000.blkmsg");
            msgIntent.putExtra("Msg", 3);
            sendBroadcast(msgIntent);

            Logger.logDebug("=== BeeLock DISCONNECTED ===");

            try {

                if (toneGenerator != null) {
                    toneGenerator.release();
                }

                toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 65);
                toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, 50);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {

        if (toneGenerator != null) {
            ByteUtils.sleep(50);
            toneGenerator.release();
        }

        super.onDestroy();
    }

    /**
     * Reads the function code from byte 2 and the block position from byte 3, with the record data
     * starting at byte 5. Each record is stored only when its data length is exactly the expected
     * one; anything else is ignored. A null return makes the caller answer as an ordinary poll.
     */
    private byte[] handleBlkCommand(byte[] aResp, int aDataLength) {

        switch (aResp[2]) {

            case 17:

                // 20 bytes of status; reading it clears channel.ready, so the poll stops asking
                // for 17.
                if (aDataLength == 20) {

                    BeeLockManager.channel.statusInfo = BatteryInfo.read(aResp, 5);
                    BeeLockManager.channel.ready = false;

                    int lockClock = BeeLockManager.channel.statusInfo.getClock();

                    // Only clock values above 315619200 update timeOffset, which is the clock minus phone
                    // seconds, e.g. 400001000 - 400000000 = 1000.
                    if (lockClock > 315619200) {
                        BeeLockManager.channel.timeOffset = lockClock - ByteUtils.getTimeSeconds();
                    }
                }
                break;

            case 16:

                // 36 bytes of header, which the 19 handler later checks for validity and serial
                // number.
                if (aDataLength == 36) {

                    BeeLockManager.channel.prodInfo = HeaderRecord.parse(aResp, 5);
                    pendingRequest16 = false;
                }
                break;

            case 19:

                // 98 bytes of configuration end the start-up exchange. The status depends on the
                // header read earlier: a missing or invalid header gives BAD_PCBID, a serial
                // number below 256 gives INVALID_SN, and anything else gives OK.
                if (aDataLength == 98) {

                    BeeLockManager.channel.timeZone = ConfigRecord.read(aResp, 5);
                    pendingRequest19 = false;

                    if (BeeLockManager.channel.prodInfo != null && BeeLockManager.channel.prodInfo.isValid()) {

                        if (BeeLockManager.channel.prodInfo.getSerialNumber() < 256) {
                            BeeLockManager.channel.status = BadgeSession.ConnectResult.INVALID_SN;
                        } else {
                            BeeLockManager.channel.status = BadgeSession.ConnectResult.OK;
                        }

                    } else {
                        BeeLockManager.channel.status = BadgeSession.ConnectResult.BAD_PCBID;
                    }

                    BeeLockManager.channel.simulated = true;
                    responseReceived = true;

                    Intent msgIntent = new Intent("dinec.smart6000.blkmsg");
                    msgIntent.putExtra("Msg", 1);
                    sendBroadcast(msgIntent);
                }
                break;

            case 18:

                if (aDataLength == 64) {

                    BeeLockManager.channel.config = ApplicationRecord.read(aResp, 5);
                    pendingRequest18 = false;
                }
                break;

            case 64:

                // A 2-byte answer sets the counter from the short at offset 5 and releases the
                // waiting sender.
                if (aDataLength == 2) {

                    ByteBuffer bb = ByteUtils.wrap(aResp);
                    BeeLockManager.channel.counter = bb.getShort(5);

                    responseReceived = true;
                }
                break;

            case 20:

                // Event data must be a whole number of 10-byte events, e.g. a 45-byte frame holds
                // 40 bytes, which is 4 events. Blocks must arrive in order 0, 1, 2 and so on, and
                // 255 marks the last block whatever the index. A lower index is logged and
                // ignored.
                String error = null;
                ByteArrayOutputStream bos = BeeLockManager.channel.buffer;

                if (bos == null) {
                    error = "Event buffer NULL";
                } else if ((aResp.length - 5) % 10 != 0) {
                    error = "Events: len ERROR";
                } else {

                    if (bos.size() == 0) {
                        eventIndex = 0;
                    }

                    int curIndex = aResp[3] & 0xFF;

                    if (curIndex < eventIndex) {
                        error = "Already received";
                    } else if (curIndex == eventIndex || curIndex == 255) {

                        bos.write(aResp, 5, aResp.length - 5);
                        eventIndex++;
                        transferIndex = eventIndex;

                        boolean last = (curIndex == 255);
                        // The answer asks for the next events block (20) or, after the last one,
                        // reports 0 for nothing more.
                        byte[] response = new byte[2];
                        response[0] = 1;

                        if (last) /* last block -> response to ACK */ {
                            responseReceived = true;
                            response[1] = 0;
                        } else { /* normal block -> next */
                            response[1] = 20;
                        }

                        return response;

                    } else {

                        /* out of sequence: drop the buffer and release the waiting sender */
                        Logger.logDebug("Invalid pos: ABORT");
                        BeeLockManager.channel.buffer = null;
                        responseReceived = true;
                        break;
                    }
                }

                if (error != null) {
                    Logger.logDebug(error);
                }
                break;
        }

        return null;
    }

    @Override
    public byte[] processCommandApdu(byte[] aResp, Bundle extras) {

        if (BeeLockManager.channel == null) {
            return null;
        }

        if (aResp == null || aResp.length < 2) {
            return new byte[]{(byte) 0x60, 0x00};
        }

        if (aResp[0] != 0) {
            return new byte[]{(byte) 0x60, 0x00};
        }

        // Data length leaves out the five header bytes: class, instruction, two parameters and
        // length.
        int aDataLength = aResp.length - 5;

        switch (aResp[1]) {

            case (byte) 0xD0:

                if (aResp.length < 4) {
                    return new byte[]{(byte) 0x60, 0x00};
                }

                Logger.logDebug(String.format("BLK => fnct=%02X, pos=%02X, len=%d", aResp[2], aResp[3], aDataLength));
                // When the record gives no direct answer, control falls through into the poll
                // case, so the lock learns its next request in the same exchange.
                byte[] blkAnswer = handleBlkCommand(aResp, aDataLength);
                if (blkAnswer != null) {
                    return blkAnswer;
                }
                /* no direct answer: continue as POLL */

            case (byte) 0xA0:
                // A poll answer is 1 followed by a code; code 0 means there is nothing to do.
                byte[] response = new byte[2];
                response[0] = 1; // OK

                if (pendingCommand != 0) {
                    response[1] = pendingCommand;
                    pendingCommand = 0;
                } else if (pendingRequest16) {
                    response[1] = 16;
                } else if (BeeLockManager.channel.ready) {
                    response[1] = 17;
                } else if (pendingRequest18) {
                    response[1] = 18;
                } else if (pendingRequest19) {
                    response[1] = 19;
                } else if (transferCode != 0) {

                    // Inline answers carry the whole transferData after the two header bytes and
                    // clear the transfer at once.
                    if (transferCode >= 64) {

                        response = new byte[transferData.length + 2];
                        response[0] = 1; /* OK */
                        response[1] = transferCode;

                        System.arraycopy(transferData, 0, response, 2, transferData.length);

                        transferCode = 0;

                        Logger.logDebug(String.format("POLL: answer=%02X, len=%d", response[1], response.length - 2));
                        return response;

                    } else {
                        // Lower codes are only announced; transferCode stays set until the 0xB0
                        // exchange sends the last chunk.
                        response[1] = transferCode;
                    }
                }

                if (response[1] != 0) {
                    Logger.logDebug(String.format("POLL: answer=%02X", response[1]));
                }
                return response;

            case (byte) 0xB0:

                // Needs the header plus a 4-byte position at offset 5, and the function must match
                // the queued transfer.
                if (aResp.length >= 9 && aResp[2] == transferCode && transferData != null) {

                    int aPos = ByteUtils.wrap(aResp).getInt(5);

                    if (aPos >= 0 && aPos < transferData.length) {

                        // Chunks are at most 240 bytes, e.g. 600 bytes go as positions 0 and 240
                        // with more set and then 480 with the last 120 bytes, giving transferIndex
                        // 0, 1 and 2.
                        int aSize = transferData.length - aPos;
                        boolean more = false;
                        int batchSize = 240;
                        if (aSize > batchSize) {
                            more = true;
                            aSize = batchSize;
                        }

                        transferIndex = aPos / batchSize;

                        Logger.logDebug(String.format("AND => fnct=%02X, sync=%02x, pos=%d, tx %d data",
                                aResp[2], aResp[3], aPos, aSize));

                        // The frame holds the echoed sync byte, the more flag, the size and the
                        // data, followed by a CRC16 that starts at 0xFFFF over those aTotal bytes
                        // and is stored right after them.
                        int aTotal = aSize + 3;

                        ByteBuffer resp = ByteUtils.allocate(aTotal + 2 /* idx + more + size + data + crc16 */);

                        resp.put(0, aResp[3]);
                        resp.put(1, more ? (byte) 0x01 : (byte) 0x00);
                        resp.put(2, (byte) aSize);
                        System.arraycopy(transferData, aPos, resp.array(), 3, aSize);
                        resp.putShort(aTotal, (short) (ByteUtils.crc16(0xFFFF, resp.array(), 0, aTotal) & 0xFFFF));

                        // The last chunk clears the transfer and releases the waiting sender.
                        if (!more) {
                            Logger.logDebug("Tx completed");
                            transferCode = 0;
                            responseReceived = true;
                        }

                        return resp.array();
                    }

                    Logger.logDebug(String.format("AND => fnct=%02X, pos %d INVALID", aResp[2], aPos));

                } else if (aResp.length >= 3) {
                    Logger.logDebug(String.format("AND => fnct=%02X INVALID", aResp[2]));
                }

                return new byte[]{(byte) 0x60, 0x00}; /* Error */

            case (byte) 0xA4:

                // 0xA4 is the ISO 7816 SELECT instruction. 90 00 reports success. The lock now
                // talks through this service, so a tag read before is gone.
                Logger.logDebug("=== BEELOCK CONNECTED ===");
                BeeLockManager.channel.card = null;
                requestCardData();
                return new byte[]{(byte) 0x90, 0x00};

            default:
                return new byte[]{(byte) 0x60, 0x00};
        }
    }
}

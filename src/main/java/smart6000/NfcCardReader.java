/*
 * Adapts a DESFire card driver to Android IsoDep. Each native command is wrapped in an ISO 7816
 * APDU, and each reply is unwrapped back into native form. authenticate uses this transport for a
 * two-step exchange whose answer computeCrc builds from the card's challenge. commitWithTimeout
 * applies a different timeout to a single commit.
 */
package smart6000;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import app.core.ByteUtils;
import app.core.CardKey;
import app.core.DesfireCard;

import java.io.IOException;

class NfcCardReader extends DesfireCard
{
    NfcCardReader(IsoDep isoDep)
    {
        super(isoDep);
        // Commands longer than this are passed to the base class transceive instead of being
        // wrapped here.
        maxFrameSize = 247;
    }

    // Fills 8 bytes of destBuffer with CRCs chained over the shrinking tail of the source block
    private void computeCrc(byte[] buffer, int srcOffset, byte[] destBuffer, int destOffset)
    {
        int crc = 0xBEE0;

        for(int i = 0; i < 8; i += 2)
        {
            // Each pass starts further into the block and covers bytes i to 7, seeded with the
            // previous CRC. The result for i = 2 therefore depends on 6 bytes and on the CRC from
            // i = 0. Each result is stored low byte first.
            crc = ByteUtils.crc16(crc, buffer, srcOffset + i, 8 - i);
            destBuffer[destOffset + i] = (byte)(crc & 0xFF);
            destBuffer[destOffset + i + 1] = (byte)((crc >> 8) & 0xFF);
        }
    }

    @Override
    protected byte[] transceive(byte[] command)
    {
        if(command.length > maxFrameSize)
        {
            return super.transceive(command);
        }
        // APDU layout: class 0x90, the native command code as INS, P1 and P2 zero, Lc equal to the
        // remaining length, then the data. Example: command 0A 00 becomes 90 0A 00 00 01 00.
        byte[]  buffer = new byte[command.length + 4];
        buffer[0] = (byte)0x90;
        buffer[1] = command[0];
        buffer[2] = 0;
        buffer[3] = 0;
        buffer[4] = (byte)(command.length - 1);
        System.arraycopy(command, 1, buffer, 5, command.length - 1);
        try
        {
            buffer = isoDep.transceive(buffer);
            // A reply that does not end in 91 xx is returned untouched, as raw APDU bytes.
            if((buffer.length < 2) || (buffer[buffer.length - 2] != (byte)0x91))
            {
                return buffer;
            }
            byte[] status = buffer;
            // The reply is rearranged into native form: the final status byte moves to the front,
            // the data follows it, and 0x91 is dropped. Example: 11 22 91 00 becomes 00 11 22.
            buffer = new byte[status.length - 1];
            System.arraycopy(status, 0, buffer, 1, status.length - 2);
            buffer[0] = status[status.length - 1];
            // 0x00 means success and 0xAF means more frames follow, so only other codes are
            // recorded.
            if((buffer[0] != 0) && (buffer[0] != (byte)0xAF))
            {
                setStatus(buffer[0]);
            }
            return buffer;
        }
        catch (TagLostException e)
        {
            // A lost tag or another I/O error becomes a one-byte reply carrying the recorded
            // status, so callers that check buffer[0] see a failure.
            setStatus((byte)-1);
            return new byte[] {(byte) -1};
        }
        catch (IOException e)
        {
            setStatus((byte) 0xCA);
            return new byte[] {(byte) 0xCA};
        }
    }

    boolean commitWithTimeout(int timeout)
    {
        boolean ok;
        int prevTimeout = isoDep.getTimeout();

        isoDep.setTimeout(timeout);
        ok = super.commitTransaction();
        // The previous timeout is restored whatever the commit result, so later commands use the
        // normal timeout.
        isoDep.setTimeout(prevTimeout);
        return ok;
    }

    @Override
    public boolean authenticate(int keyNo, CardKey cardKey)
    {
        boolean ok = false;

        byte[] cmd =
                {
                        (byte) 0x0A,
                        (byte) keyNo
                };

        byte[] buffer = transceive(cmd);

        // Step one must return status 0xAF plus 8 challenge bytes. The answer carries two 8-byte
        // blocks: computeCrc of the challenge, then computeCrc of that first block. Success needs
        // status 0 and 8 returned bytes; their content is not checked.
        if ((buffer.length == 9) && (buffer[0] == (byte) 0xAF))
        {
            cmd = new byte[17];
            cmd[0] = (byte) 0xAF;
            computeCrc(buffer, 1, cmd, 1);
            computeCrc(cmd, 1, cmd, 9);
            buffer = transceive(cmd);
            if ((buffer.length == 9) && (buffer[0] == 0))
            {
                ok = true;
            }
        }
        return ok;
    }
}

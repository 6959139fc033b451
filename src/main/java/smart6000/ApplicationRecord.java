/*
 * Gives typed access to a fixed 64-byte record held inside a shared byte buffer, built on
 * BinaryReader. read wraps the buffer at an offset. The getters decode fields at fixed offsets,
 * and the setters write back in place. After any write, updateCrc must run so the trailing 16-bit
 * value matches the contents. compareTo reports how two records differ; it does not order them.
 */
package smart6000;

import app.core.BinaryReader;

import java.util.Arrays;

class ApplicationRecord extends BinaryReader
{
    static ApplicationRecord read(byte buffer[], int offset)
    {
        ApplicationRecord   record = new ApplicationRecord();

        // A failed wrap gives a null record, so every caller of read must check for null before
        // using the result.
        if(!record.wrapBuffer(buffer, offset))
        {
            return null;
        }
        return record;
    }

    int getLastUpdate()
    {
        return readInt(0);
    }

    int getVersion()
    {
        return readInt(4);
    }

    short getGroupId()
    {
        return readShort(8);
    }

    short getBeeLockId()
    {
        return readShort(10);
    }

    byte[] getKeyA()
    {
        return copyBytes(12, 16);
    }

    byte[] getKeyB()
    {
        return copyBytes(28, 16);
    }

    byte getFlags()
    {
        return readByte(44);
    }

    byte getMode()
    {
        return readByte(45);
    }

    byte[] getIv()
    {
        return copyBytes(46, 16);
    }

    void setLastUpdate(int value)
    {
        writeInt(0, value);
    }

    void markUnassigned()
    {
        // Sets both the group id and the lock id to all-ones. The CRC is not refreshed here, so
        // updateCrc must follow.
        writeShort(8, (short)0xFFFF);
        writeShort(10, (short)0xFFFF);
    }

    void updateCrc()
    {
        // The CRC is stored at offset 62, the last two bytes of the 64-byte record. It must
        // therefore be written after every other field has its final value.
        writeShort(62, crc16(0, 62));
    }

    /**
     * Returns 1 when version, ids, keys or flags differ, 2 when only the mode or IV differ, and 0
     * when all of these match. lastUpdate and the CRC are never compared. The result is symmetric,
     * so a.compareTo(b) equals b.compareTo(a).
     */
    int compareTo(ApplicationRecord rhs)
    {
        if(getVersion() != rhs.getVersion())
        {
            return 1;
        }
        if(getGroupId() != rhs.getGroupId() || getBeeLockId() != rhs.getBeeLockId())
        {
            return 1;
        }
        if(!Arrays.equals(getKeyA(), rhs.getKeyA()))
        {
            return 1;
        }
        if(!Arrays.equals(getKeyB(), rhs.getKeyB()))
        {
            return 1;
        }
        if(getFlags() != rhs.getFlags())
        {
            return 1;
        }
        if(getMode() != rhs.getMode())
        {
            return 2;
        }
        if(!Arrays.equals(getIv(), rhs.getIv()))
        {
            return 2;
        }
        return 0;
    }

    @Override
    protected int size()
    {
        return 64;
    }
}

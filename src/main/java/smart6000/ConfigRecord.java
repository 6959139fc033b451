/*
 * Wraps a 98-byte configuration record in a shared buffer; its last two bytes, at offset 96, hold
 * a CRC. updateChecksum recomputes that CRC after edits. sameChecksum treats two records as equal
 * when their stored checksums match, without comparing the record bodies.
 */
package smart6000;

import app.core.BinaryReader;

class ConfigRecord extends BinaryReader
{
    static ConfigRecord read(byte buffer[], int offset)
    {
        ConfigRecord    record = new ConfigRecord();

        if(!record.wrapBuffer(buffer, offset))
        {
            return null;
        }
        return record;
    }

    @Override
    protected int size()
    {
        return 98;
    }

    short getChecksum()
    {
        return readShort(96);
    }

    boolean sameChecksum(ConfigRecord rhs)
    {
        return (getChecksum() == rhs.getChecksum());
    }

    void updateChecksum()
    {
        writeShort(96, crc16(0, 96));
    }
}

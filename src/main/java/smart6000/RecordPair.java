/*
 * Views three consecutive structures in one buffer: a 64-byte ApplicationRecord, a 98-byte
 * ConfigRecord and a 50-byte name field, for 212 bytes per entry. wrapBuffer places all three.
 * setOffset and skipRecord move them together by whole entries, so the three readers stay aligned.
 */
package smart6000;

import app.core.BinaryReader;

class RecordPair extends BinaryReader
{
    ApplicationRecord   first;
    ConfigRecord        second;

    static RecordPair read(byte[] buffer)
    {
        RecordPair  pair = new RecordPair();

        if(!pair.wrapBuffer(buffer, 0))
        {
            return null;
        }
        return pair;
    }

    @Override
    public boolean wrapBuffer(byte[] buffer, int offset)
    {
        // Fails if either sub-record cannot be wrapped. On success, the name field starts at
        // offset + 64 + 98 = offset + 162.
        if(((first = ApplicationRecord.read(buffer, offset)) == null) ||
           ((second = ConfigRecord.read(buffer, offset + first.size())) == null))
        {
            return false;
        }
        return super.wrapBuffer(buffer, offset + first.size() + second.size());
    }

    @Override
    protected int size()
    {
        return 50;
    }

    @Override
    public void setOffset(int index)
    {
        // Example: index 2 puts the application record at 424, the config record at 488 and the
        // name at 586.
        first.setOffset(index * 212);
        second.setOffset(index * 212 + first.size());
        super.setOffset(index * 212 + first.size() + second.size());
    }

    @Override
    public void skipRecord()
    {
        first.skip(212);
        second.skip(212);
        skip(212);
    }

    String getName()
    {
        return readString(0, 50);
    }
}

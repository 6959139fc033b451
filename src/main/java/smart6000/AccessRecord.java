/*
 * Reads and writes a fixed 32-byte binary record through byte offsets. parse wraps a buffer from
 * position 0 and returns null when wrapBuffer rejects it.
 */
package smart6000;

import app.core.BinaryReader;

class AccessRecord extends BinaryReader
    {
        static AccessRecord parse(byte[] buffer)
            {
                AccessRecord rc=new AccessRecord();
                return rc.wrapBuffer(buffer,0) ? rc:null;
            }

        void setStart(int start) {writeInt(8,start);}

        void setEnd(int value) {writeInt(12,value);}

        void setFlags(short value) {writeShort(0,value);}

        @Override
        protected int size() {return 32;}

        int getTimestamp() {return readInt(4);}

        byte getSiteCode() {return readByte(2);}

        /**
         * Keeps only the low 24 bits of the int at offset 16, which matches the three bytes
         * setCount writes.
         */
        int getCount24() {return readInt(16)&0xFFFFFF;}

        int getStart() {return readInt(8);}

        int getEnd() {return readInt(12);}

        boolean isBlacklisted() {return (readByte(19)&2)!=0;}

        boolean isDisabled() {return (readByte(19)&1)!=0;}

        /**
         * Writes the low 16 bits as a short at offset 16 and bits 16-23 as the byte at 18. Higher
         * bits are dropped.
         */
        void setCount(int value)
            {
                writeShort(16, (short) (value&0xFFFF));
                writeByte(18,(byte) (value>>16));
            }
    }

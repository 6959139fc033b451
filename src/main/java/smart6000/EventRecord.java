/*
 * Decodes a 10-byte event record whose fields are bit ranges of the ints at offsets 0 and 4 and of
 * the short at offset 8.
 */
package smart6000;

import app.core.BinaryReader;

class EventRecord extends BinaryReader
    {
        static EventRecord parse(byte[] buffer, int pos)
            {
                EventRecord rc=new EventRecord();
                return rc.wrapBuffer(buffer,pos) ? rc:null;
            }

        @Override
        protected int size() {return 10;}

        byte getType()
            {
                // Bits 7-9 of raw. For example, raw 0x485 (1157) gives type 1, tier 1 and a low
                // 7-bit value of 5.
                return (byte) ((getRaw()>>7)&7);
            }

        String getValueText()
            {
                int value=getRaw()&0x7F;
                if (getType()>=5)
                    {
                        if (value==0) return "";
                        return String.format("",(value+40)/10.0);
                    }
                else
                    return String.format("",(value+200)/100f);
            }

        short getCount() //14 bits
            {return (short) (readInt(4)&0x3FFF);}

        short getCode() //16 bits
            {return readShort(8);}

        int getTier() //8 bits
            {return getRaw()>>>10;}

        int getRaw() //18 bits
            {return readInt(4)>>>14;}

        /**
         * The low 28 bits count 4-second steps from a fixed base, so a stored 10 adds 40 seconds.
         */
        int getDate() //28 bits
            {return 315619200+4*(readInt(0)&0xFFFFFFF);}

        byte getFlag()  //4 bits
            {return (byte) ((readByte(3)>>4)&0x0F);}
    }

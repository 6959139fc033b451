/*
 * Decodes a 20-byte status block, holding a clock, usage counters, a run state and battery data,
 * from a shared buffer. It also maps the level byte to drawable and string resources for display.
 * read returns null when wrapping fails. After that, each getter reads a fixed offset.
 */
package smart6000;

import be.dinec.smart6000.R;

import app.core.BinaryReader;

class BatteryInfo extends BinaryReader
{
    static BatteryInfo read(byte[] buffer, int offset)
    {
        BatteryInfo  info = new BatteryInfo();

        if(!info.wrapBuffer(buffer, offset))
        {
            return null;
        }
        return info;
    }

    @Override
    protected int size()
    {
        return 20;
    }

    int getClock()
    {
        return readInt(0);
    }

    int getBadgesRead()
    {
        // The 16-bit counters are masked to unsigned, so a stored 0xFFFF reads as 65535 rather
        // than -1.
        return readShort(4) & 0xFFFF;
    }

    int getAllowed()
    {
        return readShort(6) & 0xFFFF;
    }

    int getIrDetections()
    {
        return readShort(8) & 0xFFFF;
    }

    /**
     * Running and rebooted are two distinct codes in the same 16-bit word at offset 10, so at most
     * one of them is true. Any other value makes both false.
     */
    boolean isRunning()
    {
        return readShort(10) == -21247;
    }

    boolean isRebooted()
    {
        return readShort(10) == -16895;
    }

    int getBatteryTime()
    {
        return readShort(12) & 0xFFFF;
    }

    byte getLevel()
    {
        return readByte(18);
    }

    /**
     * The unsigned byte is read as tenths: 123 gives 12.3.
     */
    float getVoltage()
    {
        return (readByte(19) & 0xFF) / 10.0f;
    }

    float getVoltageLevel()
    {
        // The same byte is read as hundredths on top of 2.00: 123 gives (200 + 123) / 100 = 3.23.
        return (200 + (readByte(19) & 0xFF)) / 100.0f;
    }

    int getIconRes()
    {
        // Levels 5 to 7 share icons with levels 1 to 3. Level 4, any level above 7 and any
        // negative byte fall through to bat4.
        switch(getLevel())
        {
            case 0:
                return R.drawable.bat0;

            case 1:
            case 5:
                return R.drawable.bat1;

            case 2:
            case 6:
                return R.drawable.bat2;

            case 3:
            case 7:
                return R.drawable.bat3;

            default:
                return R.drawable.bat4;
        }
    }

    int getLabelRes()
    {
        // Uses the same grouping as getIconRes. Level 4 is listed explicitly but shares the
        // default label.
        switch(getLevel())
        {
            case 0:
                return R.string.BAT_NEW;

            case 1:
            case 5:
                return R.string.BAT_OK;

            case 2:
            case 6:
                return R.string.BAT_WEAK;

            case 3:
            case 7:
                return R.string.BAT_VERY_WEAK;

            case 4:
            default:
                return R.string.BAT_DEAD;
        }
    }
}

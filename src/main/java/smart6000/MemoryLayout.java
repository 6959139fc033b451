/*
 * Fixes the size limits for a ConfigFile: from 2 KiB to 24 KiB, with a 256-byte header.
 */
package smart6000;

class MemoryLayout extends ConfigFile
{
    @Override
    public int getMinSize()
    {
        return 2 * 1024;
    }

    @Override
    public int getMaxSize()
    {
        return 24 * 1024;
    }

    @Override
    public int getHeaderSize()
    {
        return 256;
    }
}

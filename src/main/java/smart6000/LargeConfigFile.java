/*
 * Limits a loaded config file to 0x1000..0x14000 bytes (4 to 80 KiB), with a 256-byte header.
 */
package smart6000;

class LargeConfigFile extends ConfigFile {

	@Override
	public int getMaxSize() {
		return 0x14000;
	}

	@Override
	public int getMinSize() {
		return 0x1000;
	}

	@Override
	public int getHeaderSize() {
		return 0x100;
	}
}

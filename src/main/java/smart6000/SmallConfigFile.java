/*
 * Limits a loaded config file to 0x0800..0x5000 bytes (2 to 20 KiB), with a 256-byte header.
 */
package smart6000;

class SmallConfigFile extends ConfigFile {

	@Override
	public int getMaxSize() {
		return 0x5000;
	}

	@Override
	public int getMinSize() {
		return 0x0800;
	}

	@Override
	public int getHeaderSize() {
		return 0x100;
	}
}

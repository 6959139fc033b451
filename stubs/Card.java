package stubs;

/**
 * Stands in for what sits behind a tag: the chip that answers the raw frames the phone sends over
 * IsoDep (see ShadowIsoDep, which hands each frame to the Card bound to the tag's UID).
 */
public interface Card {
	/** The raw reply to one raw frame, as IsoDep.transceive would return it. */
	byte[] transceive(byte[] frame);

	/** The phone opened the link (IsoDep.connect): the chip starts afresh. */
	default void connected() {
	}
}

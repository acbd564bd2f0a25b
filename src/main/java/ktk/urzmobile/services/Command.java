package ktk.urzmobile.services;

/**
 * Chat commands. The ordinal is the command byte on the wire, so the order must not change.
 */
public enum Command {
	Null, Login, Message, GroupMsg, Img, QrCode, Heartbeat, Answer;

	/**
	 * Maps a command byte back to its constant. Unknown bytes yield Null.
	 */
	public static Command fromByte(byte b) {
		return b >= 0 && b < values().length ? values()[b] : Null;
	}
}

/*
 * Checks Data2 framing. A frame with a command, text and a large base64 image is built, then
 * parsed back with and without its length prefix; the parse without the prefix turns the image
 * into a file. Two short malformed arrays must report an error, and unknown numeric codes for
 * SendStatus and Command must map to Null.
 */
package ktk.urzmobile;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import ktk.urzmobile.Data2.DataKey;
import ktk.urzmobile.Message.SendStatus;
import ktk.urzmobile.services.Command;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Data2Test {

	@Test
	public void framesRoundTripAndIncomingImagesBecomeFiles() throws Exception {
		// The text is 300 characters; the image is 70000 seeded random bytes, so every run encodes
		// the same data.
		String text = "Сообщение ".repeat(30), img = "data:image/jpeg;base64,";
		byte[] jpeg = new byte[70000];
		new Random(1).nextBytes(jpeg);
		img += Base64.getEncoder().encodeToString(jpeg);
		Data2 d = new Data2();
		d.setCommand(Command.Img);
		d.addItem(DataKey.Message, text);
		d.addItem(DataKey.EmplID, "1");
		d.addItem(DataKey.Img, img);
		byte[] b = d.getBytesMsgEnd();
		// The first four bytes, read little-endian, equal the length of everything after them.
		assertEquals(b.length - 4, ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt());
		// With false, the whole buffer including the prefix is parsed, and the image item comes
		// back as the same data URI string.
		Data2 r = new Data2(b, false);
		assertFalse(r.hasError());
		assertEquals(Command.Img, r.getCommand());
		assertEquals(text, r.getMsg());
		assertEquals("1", r.getEmplId());
		assertEquals(img, r.getItem(DataKey.Img));
		// getBytesMsgEnd adds a MsgEnd item holding the single character "\3".
		assertEquals("\3", r.getItem(DataKey.MsgEnd));
		// Skipping the four-byte prefix and passing true makes the parsed image land in a file
		// whose bytes equal the original 70000.
		Data2 in = new Data2(Arrays.copyOfRange(b, 4, b.length), true);
		assertArrayEquals(jpeg, Files.readAllBytes(Paths.get(in.getImgUri())));
		assertTrue(new Data2(new byte[] {2, 1, 50, 0, 'a'}, true).hasError());
		assertTrue(new Data2(new byte[] {2, 8, 1}, true).hasError());
	}

	@Test
	public void unknownCodesFallBackToNull() {
		// Codes 3 and 7 map to SENT and Answer. Codes 9, 8 and byte -1 fall back to Null, so a
		// signed negative byte does not break the lookup.
		assertEquals(SendStatus.SENT, SendStatus.fromInt(3));
		assertEquals(SendStatus.Null, SendStatus.fromInt(9));
		assertEquals(Command.Answer, Command.fromByte((byte) 7));
		assertEquals(Command.Null, Command.fromByte((byte) 8));
		assertEquals(Command.Null, Command.fromByte((byte) -1));
	}
}

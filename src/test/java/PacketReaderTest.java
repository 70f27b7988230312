/*
 * Checks PacketReader on a piped stream: nothing shows as available until a whole packet has
 * arrived, and a length the reader refuses ends it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.Test;

public class PacketReaderTest {

	/**
	 * Polls up to 50 times, 20 ms apart, and returns either way; the caller's assertion reports a
	 * miss.
	 */
	private static void waitFor(PacketReader reader, int bytes) throws Exception {
		for (int i = 0; i < 50 && reader.available() != bytes; i++) {
			Thread.sleep(20);
		}
	}

	@Test
	public void packetArrivingInPartsIsReadWhole() throws Exception {
		PipedOutputStream out = new PipedOutputStream();
		PacketReader reader = new PacketReader(new DataInputStream(new PipedInputStream(out)));
		// The first two bytes give the whole packet's length, big-endian and counting themselves:
		// 0,6 means six bytes, so three more are still due.
		out.write(new byte[] { 0, 6, 0 });
		out.flush();
		Thread.sleep(100);
		assertEquals(0, reader.available());
		out.write(new byte[] { 3, 7, 9 });
		out.flush();
		waitFor(reader, 6);
		byte[] packet = new byte[6];
		reader.read(packet, 0, 6);
		assertEquals(3, packet[3]);
		assertEquals(9, packet[5]);
		assertEquals(0, reader.available());
		reader.close();
	}

	@Test
	public void lengthOutsideLimitsClosesReader() throws Exception {
		PipedOutputStream out = new PipedOutputStream();
		PacketReader reader = new PacketReader(new DataInputStream(new PipedInputStream(out)));
		// Length 0x0401, that is 1025, which the reader refuses.
		out.write(new byte[] { 0x04, 0x01 });
		out.flush();
		reader.thread.join(2000);
		try {
			reader.available();
			fail("a closed reader must throw");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}
}

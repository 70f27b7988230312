import java.io.DataInputStream;

/** Reads length-prefixed packets from a stream on a background thread. */
public final class PacketReader implements Runnable {

	public byte[] buffer = new byte[1024];
	public int pos;
	public int end;
	public DataInputStream input;
	public Thread thread;
	public boolean stopped;

	public PacketReader( DataInputStream  input) {
		this.input = input;
		this.end = 0;

		this.thread = new Thread(this);
		this.thread.start();
	}

	public final void run() {
		try {
			while (!stopped) {
				// A new packet is read only once the previous one has been fully consumed.
				if (available() <= 0) {
					// the first two bytes hold the packet length, header included
					input.readFully(this.buffer, 0, 2);
					// Big-endian unsigned length, so a 0x01 0x00 header gives 256.
					int len = (buffer[0] << 8) & 0xff00 | (buffer[1] & 0xff);
					// A length outside 2..1024 ends the reader and closes the stream.
					if (len < 2 || len > this.buffer.length) {
						break;
					}
					input.readFully(this.buffer, 2, len - 2);
					// pos and end change together, under the lock that available and read take
					synchronized (this) {
						this.pos = 0;
						this.end = len;
					}
				}

				// Polls every 200 ms while unread bytes remain.
				Thread.sleep(200);
			}
		} catch (Exception e) {
		}
		this.close();
	}

	public final synchronized int available() throws Exception {
		// deliberately throws once the stream has been closed
		if (input == null) {
			buffer[-1] = 0;
		}
		return end - pos;
	}

	public final synchronized int read(byte[] buffer, int offset, int length) {
		// The caller must check available first; length is not checked against end.
		System.arraycopy(this.buffer, pos, buffer, offset, length);
		this.pos += length;
		return length;
	}

	public final void close() {
		try {
			if (input != null) {
				input.close();
			}
		} catch (Exception e) {
		}
		input = null;

		stopped = true;
	}

}

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** Job: no server, a refusing server, and back while connecting all end where the online flow began. */
public class OnlineErrorTest {

	private static void assertErrorMessageThenRecords() throws Exception {
		Phone.waitFor("screenState", 2);
		assertEquals(Online.text(((byte[][]) Phone.get("uiTexts"))[9]), Online.text((byte[]) Phone.get("wrapSource")));
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 8);
	}

	@Test
	public void noServerOrRefusalShowsTheErrorAndReturnsAndBackWhileConnectingCancels() throws Exception {
		Phone.toMainMenu(false);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 8);
		// nothing listens on 15114
		Online.recordsToConnecting();
		assertErrorMessageThenRecords();

		ServerSocket server = new ServerSocket(15114, 50, InetAddress.getByName("127.0.0.1"));
		try {
			// the server reads the login and refuses it (id 1)
			Online.recordsToConnecting();
			Socket c = server.accept();
			DataInputStream in = new DataInputStream(c.getInputStream());
			in.readFully(new byte[81]);
			OutputStream out = c.getOutputStream();
			out.write(new byte[] { 0, 6, 109, 1, 11, 0 });
			out.flush();
			assertErrorMessageThenRecords();
			c.close();

			// the server takes the login and stays silent; back leaves the connecting screen and closes the socket
			Online.recordsToConnecting();
			c = server.accept();
			c.setSoTimeout(5000);
			in = new DataInputStream(c.getInputStream());
			in.readFully(new byte[81]);
			Phone.waitFor("screenState", 14);
			Online.gameKey(13);
			Phone.waitFor("screenState", 8);
			assertEquals(-1, in.read());
			c.close();
			Thread.sleep(300);
			assertEquals(8, Phone.getInt("screenState"));
		} finally {
			server.close();
		}
	}
}

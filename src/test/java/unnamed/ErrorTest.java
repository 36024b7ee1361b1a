package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

/**
 * Connection errors: a lost connection is retried up to preference 91's count, a bad frame is
 * reported at once; both end in an Alert.
 */
public class ErrorTest {
	private ServerSocket server;
	private Session session;
	private String saved;

	@After
	public void close() throws Exception {
		session.dispose();
		server.close();
		// Puts back the server address that serve replaced. Preference 91 is left at 3.
		Preferences.setString(2, saved);
	}

	/**
	 * A server that answers every connection with the given bytes and closes it; returns how many
	 * connections it took until none came for a second.
	 */
	private int serve(byte[] reply) throws Exception {
		Phone.start();
		saved = Preferences.getString(2);
		// Port 0 picks a free port. The one-second accept timeout ends the loop once the client
		// stops connecting.
		server = new ServerSocket(0);
		server.setSoTimeout(1000);
		Preferences.setString(2, "localhost:" + server.getLocalPort());
		Preferences.setInt(91, 3);
		session = new Session();
		// Runs on its own thread so this thread is free to accept the client's connections.
		new Thread() {
			public void run() {
				session.reinitialize();
			}
		}.start();
		int count = 0;
		try {
			for (;; count++) {
				Socket s = server.accept();
				s.getOutputStream().write(reply);
				s.close();
			}
		} catch (java.net.SocketTimeoutException e) {
		}
		return count;
	}

	private static String alertText() {
		return ((Alert) AppContext.current()).getString();
	}

	@Test
	public void lostConnectionRetriedThenReported() throws Exception {
		// An empty reply drops every connection: 3 tries, matching preference 91.
		assertEquals(3, serve(new byte[0]));
		assertTrue(alertText().startsWith("120"));
		assertFalse(session.isConnected());
	}

	@Test
	public void badFrameMarkerReported() throws Exception {
		// A frame that does not start with 42 is refused on the first connection, with no retry.
		assertEquals(1, serve(new byte[] { 7, 2, 0, 1, 0, 0 }));
		assertTrue(alertText().startsWith("124"));
	}
}
